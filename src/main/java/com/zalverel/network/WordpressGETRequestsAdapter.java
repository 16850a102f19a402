package com.zalverel.network;

import com.zalverel.object.PostsResponseObject;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/** GET {api}/posts with the given query. */
public interface WordpressGETRequestsAdapter {
    @GET("posts")
    Call<PostsResponseObject> postsList(@QueryMap Map<String, String> params);

    @GET("posts")
    Call<ResponseBody> postsListRaw(@QueryMap Map<String, String> params);
}
