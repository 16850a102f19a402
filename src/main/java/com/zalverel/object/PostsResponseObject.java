/*
 * Gson target whose "posts" array fills postList.
 */
package com.zalverel.object;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostsResponseObject {
    @SerializedName("posts")
    public List<Post> postList;
}
