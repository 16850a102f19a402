package com.zalverel.tools;

import com.zalverel.object.Post;

/** A null post means the post is no longer available. */
public interface PostUpdateListener {
    void postUpdated(Post post, int postId);
}
