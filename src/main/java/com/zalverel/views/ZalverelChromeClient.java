package com.zalverel.views;

import android.app.Activity;
import android.webkit.WebChromeClient;

public class ZalverelChromeClient extends WebChromeClient {

    /** A screen that can take a web view's file-chooser callback. */
    public interface ValueCallbackSettable {
    }

    protected final Activity activity;

    public ZalverelChromeClient(Activity activity, MLWebView webView, ValueCallbackSettable valueCallbackSettable) {
        this.activity = activity;
    }
}
