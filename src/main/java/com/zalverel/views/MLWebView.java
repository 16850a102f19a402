package com.zalverel.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.ZalverelWebViewClient;

/** The app's WebView with a ZalverelWebViewClient and the "jsInterface" bridge. */
public class MLWebView extends WebView {
    /** When true, outside links open in this view instead of a new BrowserActivity. */
    public boolean canHandleOwnLinks = false;
    ZalverelWebViewClient client;

    public MLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Uses the given client, or a new ZalverelWebViewClient when it is null. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setup(Activity activity, ZalverelWebViewClient webViewClient) {
        client = webViewClient != null ? webViewClient : new ZalverelWebViewClient(activity, this);
        setWebViewClient(client);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new ArticleJavascriptInterface(activity, null, this), "jsInterface");
    }

    public void setAllowOpenBrowserActivity(boolean allow) {
        client.setAllowOpenBrowserActivity(allow);
    }

    public void setIgnoreFirstUrl(boolean ignoreFirstUrl) {
        client.setIgnoreFirstUrl(ignoreFirstUrl);
    }

    public void loadHomepage(String url) {
        if (url != null) {
            loadUrl(url);
        }
    }
}
