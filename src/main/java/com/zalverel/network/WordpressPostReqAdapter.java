package com.zalverel.network;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/** A form POST to the base url itself; the query comes from the url as written, so it is not re-encoded. */
public interface WordpressPostReqAdapter {
    @FormUrlEncoded
    @POST(".")
    Call<ResponseBody> getRawResponseString(@FieldMap Map<String, String> params,
            @QueryMap(encoded = true) Map<String, String> queryParams);
}
