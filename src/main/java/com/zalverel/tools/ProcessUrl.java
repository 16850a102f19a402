/*
 * Looks the link up through ZalverelAPI.getPostFromUrlRetrofit off the main thread. Back on the
 * main thread it starts ArticleActivity with the result's ID when posts were found, and in every
 * case it calls the listener.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalverel.activity.ArticleActivity;
import com.zalverel.network.ZalverelAPI;

/** Opens a site link that is a post in ArticleActivity, else the caller loads it. */
public class ProcessUrl extends AsyncTask<String, Void, ZalverelAPI.permalinkResponse> {

    public interface OnProcessUrlFinished {
        void onProcessUrlFinish(boolean isTheSameUrl, String file_url, boolean shouldProceed);
    }

    private final Activity activity;
    private final OnProcessUrlFinished listener;
    private String url;

    public ProcessUrl(Activity activity, OnProcessUrlFinished listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected ZalverelAPI.permalinkResponse doInBackground(String... urls) {
        // Only the first url is used; it is kept in a field so onPostExecute can hand it back.
        url = urls[0];
        return new ZalverelAPI().getPostFromUrlRetrofit(url);
    }

    @Override
    protected void onPostExecute(ZalverelAPI.permalinkResponse result) {
        boolean found = result != null && !result.posts.isEmpty();
        if (found) {
            Intent intent = new Intent(activity, ArticleActivity.class);
            intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, result.ID);
            activity.startActivity(intent);
        }
        // isTheSameUrl is always true here; shouldProceed is true only when no post was found,
        // telling the caller to load the link itself.
        listener.onProcessUrlFinish(true, url, !found);
    }
}
