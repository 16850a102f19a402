/*
 * A static, process-wide list of listeners that holds strong references, so a screen that adds
 * itself has to remove itself again.
 */
package com.zalverel.tools;

import com.zalverel.object.Post;

import java.util.ArrayList;
import java.util.List;

/** Hands a post received from the network to every registered screen. */
public class PostNetworkStatusCommunicator {
    private static final List<PostUpdateListener> listeners = new ArrayList<>();

    public static void addListener(PostUpdateListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PostUpdateListener listener) {
        listeners.remove(listener);
    }

    public static void updatePost(Post post, int postId) {
        // Iterates a copy, so a listener may add or remove listeners inside postUpdated without a
        // ConcurrentModificationException.
        for (PostUpdateListener listener : new ArrayList<>(listeners)) {
            listener.postUpdated(post, postId);
        }
    }
}
