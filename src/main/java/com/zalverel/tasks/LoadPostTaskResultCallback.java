/*
 * Callback that receives a loaded post together with the id that was requested.
 */
package com.zalverel.tasks;

import com.zalverel.object.Post;

public interface LoadPostTaskResultCallback {
    void onPostReceived(Post post, int postId);
}
