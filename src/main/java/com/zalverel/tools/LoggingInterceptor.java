/*
 * Times the rest of the OkHttp chain and writes one info line under the tag HTTP for each
 * completed call; the query string is left out because only the encoded path is logged.
 */
package com.zalverel.tools;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Logs each request's method, host and path, its response code and time. */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        // If proceed throws, nothing is logged and the exception passes on.
        Response response = chain.proceed(request);
        Log.i("HTTP", request.method() + " " + request.url().host() + request.url().encodedPath() + " -> "
                + response.code() + " in " + (System.nanoTime() - start) / 1000000 + " ms");
        return response;
    }
}
