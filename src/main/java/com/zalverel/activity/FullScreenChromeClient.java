/*
 * Puts a web view's full-screen content over the whole window by adding it to the activity's decor
 * view at full size. The view and its callback are kept until hidden. Showing again first hides
 * any view already shown.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zalverel.views.MLWebView;
import com.zalverel.views.ZalverelChromeClient;

/** Shows a web view's full-screen content (such as video) over the whole activity. */
public class FullScreenChromeClient extends ZalverelChromeClient {
    private View customView;
    private CustomViewCallback customViewCallback;

    public FullScreenChromeClient(Activity activity, MLWebView webView, ValueCallbackSettable valueCallbackSettable) {
        super(activity, webView, valueCallbackSettable);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Clears any earlier view first, so two views never stack and the earlier callback is told
        // its view is hidden.
        onHideCustomView();
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (customView != null) {
            ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
            customView = null;
            // Runs only when a view was shown, so a second hide does nothing; the callback hears
            // of it after the view is removed.
            customViewCallback.onCustomViewHidden();
        }
    }
}
