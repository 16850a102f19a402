package com.zalverel.network;

import com.zalverel.object.PostsResponseObject;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/** {api}/posts with the given query: postsList posts the given fields as a form, postsListRaw is a GET. */
public interface WordpressGETRequestsAdapter {
    @FormUrlEncoded
    @POST("posts")
    Call<PostsResponseObject> postsList(@FieldMap Map<String, String> fields, @QueryMap Map<String, String> params);

    @GET("posts")
    Call<ResponseBody> postsListRaw(@QueryMap Map<String, String> params);
}
