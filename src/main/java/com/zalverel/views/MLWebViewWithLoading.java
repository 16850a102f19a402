/*
 * Builds an MLWebView that fills the layout and a centred ProgressBar, then forwards most web
 * calls to that view. setup has to run before any call that reaches the web view's client, because
 * it creates that client and registers this layout as its progress listener. After that, progress
 * reports toggle the spinner and pass on to an optional outer listener. setImageTouchListener
 * sends image taps and long presses to an ImageClickListener, and reloadArticle fetches the
 * content off the main thread.
 */
package com.zalverel.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalverel.listener.ImageClickListener;
import com.zalverel.listener.ProgressLoadListener;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ZalverelWebViewClient;

/** An MLWebView with a loading indicator and image tap/long-press handling. */
public class MLWebViewWithLoading extends FrameLayout implements ProgressLoadListener {
    private final MLWebView webView;
    private final ProgressBar progress;
    /**
     * Off by default, so the spinner stays hidden until enableProgress(true).
     */
    private boolean progressEnabled = false;
    private ProgressLoadListener progressLoadListener;
    /**
     * Optional; when set, reloadArticle drops its result once this fragment is no longer added.
     */
    private Fragment parent;

    public MLWebViewWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new MLWebView(context, null);
        // Added first, so the progress bar added after it draws on top.
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public MLWebView getWebView() {
        return webView;
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setup(Activity activity, ZalverelWebViewClient client) {
        webView.setup(activity, client);
        // webView.client exists only after webView.setup, so this line has to follow it.
        webView.client.setProgressLoadListener(this);
    }

    public void setAllowOpenBrowserActivity(boolean allow) {
        webView.setAllowOpenBrowserActivity(allow);
    }

    public void loadHomepage(String url) {
        webView.loadHomepage(url);
    }

    public void enableProgress(boolean enable) {
        progressEnabled = enable;
    }

    public void setProgressLoadListener(ProgressLoadListener listener) {
        progressLoadListener = listener;
    }

    @Override
    public void onProgressChanged(int value) {
        // While enabled, it is visible for every value except 100, so -1 (page started) and 0 show
        // the spinner and 100 hides it.
        progress.setVisibility(progressEnabled && value != 100 ? VISIBLE : GONE);
        if (progressLoadListener != null) {
            // Passed on whether or not the spinner is enabled.
            progressLoadListener.onProgressChanged(value);
        }
    }

    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void setParent(Fragment parent) {
        this.parent = parent;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setImageTouchListener(final ImageClickListener listener) {
        // onSingleTapConfirmed fires only once the double-tap timeout passes, so a double tap does
        // not open images.
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The hit test describes the element last touched; for an image, getExtra holds
                // its URL.
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result != null && result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    listener.launchImages(result.getExtra());
                }
                return false;
            }
        });
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Returning false lets the WebView still handle every touch; the detector only
                // watches.
                return false;
            }
        });
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                // Long presses also accept images inside links, which taps do not.
                if (result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    listener.saveImage(result.getExtra());
                    // true marks the long press as handled; other long presses return false and
                    // are left to the WebView.
                    return true;
                }
                return false;
            }
        });
    }

    /** Fetches the article's content again and shows it, or shows layoutError when that fails. */
    public void reloadArticle(final Activity activity, final Post post, final View layoutError) {
        // The content fetch runs on a new thread, and the views are updated only through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null post skips the fetch, so it leads straight to the error layout.
                final String content = post != null ? CommonFunctions.getPostContent(activity, post) : null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops if the owning fragment was detached while the content loaded, so
                        // no view of a closed screen is touched.
                        if (parent != null && !parent.isAdded()) return;
                        if (content == null || content.length() == 0) {
                            layoutError.setVisibility(VISIBLE);
                        } else {
                            // Using the post's URL as the base lets relative links and images in
                            // the content resolve against the post page.
                            loadDataWithBaseURL(post.getURL(), content, "text/html", "UTF-8", null);
                        }
                    }
                });
            }
        }).start();
    }
}
