/*
 * Controls how an in-app WebView loads pages. When a page finishes, it runs a script that adds the
 * external: prefix to target=_blank links and cancels clicks on image-only links, then injects the
 * configured JavaScript and CSS. Every link the page follows goes through handleUrlLoad. That
 * method sends images to an image viewer and mailto links to an email app. Internal page, post and
 * category links go to their activities, other internal links go to ProcessUrl, and the rest go to
 * proceedExternalLink. proceedExternalLink checks the content type on a background thread and then
 * opens an app, the system browser, an image viewer or the in-app browser on the UI thread.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.BrowserActivity;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.listener.ImageSaveListener;
import com.zalverel.listener.ProgressLoadListener;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ShareUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.MLWebView;

import org.json.JSONObject;

import java.util.List;

public class ZalverelWebViewClient extends WebViewClient {
    /**
     * Shared by all instances. They are read from the settings preferences only while either is
     * null, so later changes to those preferences are not picked up.
     */
    private static String webview_js;
    private static String webview_css;
    /**
     * The page script adds this prefix so handleUrlLoad can tell a link was meant to open outside.
     * It is removed before the URL is used.
     */
    public static String EXTERNAL_LINK_PREFIX = "external:";

    private Activity mContext;
    /**
     * When set, the next onPageFinished clears it and re-enables bAllowBrowserActivity.
     */
    private boolean ignoreFirstUrl;
    private ProgressLoadListener progressLoadListener;
    /**
     * Optional view that mRunnable makes visible 250 ms after each page finishes.
     */
    private View childView = null;
    /**
     * One-shot flag: the next URL that reaches the check is consumed with no action, and the flag
     * is cleared.
     */
    private boolean fromImagePager = false;
    /**
     * While false, handleUrlLoad returns false for every URL, so the WebView loads each link
     * itself.
     */
    private boolean bAllowBrowserActivity = true;
    private MLWebView webView;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(childView != null) {
                childView.setVisibility(View.VISIBLE);
            }
        }
    };

    public ZalverelWebViewClient(Activity context, MLWebView webView) {
        if(webview_css == null || webview_js == null) {
            SharedPreferences pref = SettingsUtils.getSettingsPreference(context);
            webview_js = pref.getString("webview_js", "");
            webview_css = pref.getString("webview_css", "");
        }

        mContext = context;
        this.webView = webView;
    }

    /**
     * Builds an ACTION_SEND intent with the email MIME type message/rfc822. A null cc puts a null
     * extra rather than an array.
     */
    public static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    public void onPageFinished(WebView view, String url) {
        // Toggling clears the flag, so only the first page finish after setIgnoreFirstUrl(true)
        // re-enables link handling.
        if(this.ignoreFirstUrl){
            this.ignoreFirstUrl=!this.ignoreFirstUrl;
            bAllowBrowserActivity = true;
        }
        if(this.childView != null) {
            // The Handler is created on the calling thread and runs mRunnable there after the
            // delay.
            new Handler().postDelayed(this.mRunnable, 250);
        }
        // When an input_5_2 element exists, a click on it calls showPicker on a JavaScript object
        // named test. Anchors whose only child is an IMG have navigation cancelled. A _blank
        // anchor whose href does not already start with the prefix gets the prefix put before its
        // absolute href.
        String javascript = "javascript: ( function() { " +
                "if(document.getElementById('input_5_2')) document.getElementById('input_5_2').addEventListener('click', function(event){test.showPicker();});" +
                "var elements = document.getElementsByTagName('a'); " +
                "for(var i = 0; i < elements.length; i++) { " +
                "\t\tvar elem = elements[i];" +
                "if(elem.children.length==1){" +
                "           if(elem.children[0].tagName=='IMG') "+
                "              elem.addEventListener('click', function(event){    event.preventDefault();});"+
                "       } "+
                "\t\tif(elem.target == '_blank' && elem.getAttribute('href') != undefined && elem.getAttribute('href').indexOf('"+EXTERNAL_LINK_PREFIX+"') != 0) { " +
                "\t\t\telem.href = '"+EXTERNAL_LINK_PREFIX+"' + elem.href; " +
                "\t\t} " +
                "} })();";
        view.loadUrl(javascript);
        // The stored script goes straight to loadUrl, so it must be a complete javascript: URL.
        // Any other value would be treated as a page address.
        if(webview_js.length() > 0) {
            view.loadUrl(webview_js);
        }
        if(webview_css.length() > 0) {
            injectCSS(view, webview_css);
        }
        // Added after the configured CSS on every page so elements with the ml_hide class are
        // hidden.
        injectCSS(view, ".ml_hide { display: none; }");
    }

    /**
     * The CSS is put in the script as a quoted JavaScript string.
     */
    public void injectCSS(WebView view, String css) {
        // JSONObject.quote escapes quotes, backslashes and newlines, so CSS that contains a double
        // quote or a line break cannot end the JavaScript string early.
        String injectStr = "javascript:(function() { var head = document.getElementsByTagName('head')[0]; var style = document.createElement('style');" +
                "style.type = 'text/css'; style.innerHTML = " + JSONObject.quote(css) + "; head.appendChild(style); })()";
        view.loadUrl(injectStr);
        // Each injection, including the fixed ml_hide one, reports 100, so the indicator ends once
        // the page has finished.
        hideLoadingIndicator();
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // -1 marks a page start, separate from 0 (work started by this client) and 100 (done).
        if(progressLoadListener != null)
            progressLoadListener.onProgressChanged(-1);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The indicator is hidden before routing. Branches that start background work show it
        // again.
        hideLoadingIndicator();
        // True stops the WebView from loading the URL itself. False lets it load normally.
        return handleUrlLoad(url);
    }

    public void onLoadResource(WebView view, String url) {
    }

    public void setIgnoreFirstUrl(boolean ignoreFirstUrl) {
        this.ignoreFirstUrl = ignoreFirstUrl;
    }

    public void setProgressLoadListener(ProgressLoadListener progressLoadListener) {
        this.progressLoadListener = progressLoadListener;
    }

    public void setChildView(View v) {
        childView = v;
    }

    public boolean handleUrlLoad(String url) {
        boolean consumed = false;
        if(bAllowBrowserActivity) {
            if (CommonFunctions.hasImageSuffix(url)) {
                new ImageSaveListener(mContext, webView).launchImageViewer(url);
                consumed = true;
            } else {
                String rootUrl = SettingsUtils.getRootUrl().replace("http://", "").replace("https://", "").replace("www.", "");
                if (!url.equals("file:///android_asset/webkit/")) {
                    if (fromImagePager) {
                        fromImagePager = false;
                        consumed = true;
                    } else {
                        boolean external = false;
                        // The prefix is removed here but recorded in external for
                        // proceedExternalLink.
                        if(url.startsWith(EXTERNAL_LINK_PREFIX)) {
                            external = true;
                            url = url.substring(EXTERNAL_LINK_PREFIX.length());
                        }

                        boolean detectInternal = SettingsUtils.willDetectInternalLink();

                        if (url.contains("mailto:")) {
                            MailTo mt = MailTo.parse(url.replace(url.substring(0, url.indexOf("mailto:")), ""));
                            Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                            mContext.startActivity(i);
                            consumed = true;
                        } else if (detectInternal && url.contains(rootUrl) && !url.contains("twitter.com") && !url.contains("facebook.com")) {
                            //redirect internal link to app
                            if (url.toLowerCase().matches("(.*)page_id=[0-9]+$(.*)")) {//this is WP Page, handle our way
                                // Matches only when the id ends the URL, because the $ inside the
                                // pattern must fall at end of input. "?page_id=42" matches, while
                                // "?page_id=42&x=1" falls through to the later checks.
                                int number = CommonFunctions.getID(url);
                                // The page is opened through the app's page endpoint, not the site
                                // address.
                                url = SettingsUtils.getPageUrl() + number;
                                Intent i = new Intent(mContext, PageActivity.class);
                                i.putExtra(PageActivity.EXTRA_ID, number);
                                i.putExtra(PageActivity.EXTRA_IS_FROM_MENU, false);
                                i.putExtra(PageActivity.EXTRA_URL, url);
                                mContext.startActivity(i);
                                consumed = true;
                            } else if (url.toLowerCase().matches("(.*)p=[0-9]+$(.*)")) {//this is WP post
                                int number = CommonFunctions.getID(url);
                                Intent i = new Intent(mContext, ArticleActivity.class);
                                i.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, number);
                                mContext.startActivity(i);
                                consumed = true;
                            } else if (url.toLowerCase().matches("(.*)cat=[0-9]+$(.*)")) {//this is WP category
                                int number = CommonFunctions.getID(url);
                                // For example, id 7 gives the posts URL followed by
                                // "?category_id=7&fullcontent=true".
                                url = SettingsUtils.getPostsUrl() + "?category_id=" + number + "&fullcontent=true";
                                Intent i = new Intent(mContext, CategoryActivity.class);
                                i.putExtra(CategoryActivity.EXTRA_ID, number);
                                i.putExtra(CategoryActivity.EXTRA_URL, url);
                                mContext.startActivity(i);
                                consumed = true;
                            } else {
                                //this is not WP post
                                showLoadingIndicator();
                                // ProcessUrl runs asynchronously, so this method returns true at
                                // once. The callback loads file_url directly when ProcessUrl
                                // reports the same URL, otherwise sends it back through
                                // shouldOverrideUrlLoading, and hides the indicator in either
                                // case.
                                new ProcessUrl(mContext, new ProcessUrl.OnProcessUrlFinished() {
                                    @Override
                                    public void onProcessUrlFinish(boolean isTheSameUrl, String file_url, boolean shouldProceed) {
                                        if (shouldProceed) {
                                            if (isTheSameUrl)
                                                webView.loadUrl(file_url);
                                            else
                                                ZalverelWebViewClient.this.shouldOverrideUrlLoading(webView, file_url);
                                        }
                                        hideLoadingIndicator();
                                    }
                                }).execute(url);
                                consumed = true;
                            }
                        } else {
                            // Reached for links outside rootUrl, for any link when internal
                            // detection is off, and for links that mention twitter.com or
                            // facebook.com.
                            proceedExternalLink(url, rootUrl, external);
                            consumed = true;
                        }

                    }
                }
            }
        }
        return consumed;
    }

    /**
     * Called on the UI thread. The network check runs on a new Thread, and every UI action is
     * posted back with runOnUiThread.
     */
    private void proceedExternalLink(final String url, final String rootUrl, final boolean external) {
        showLoadingIndicator();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, kept off the UI thread.
                final String newUrl = checkContentTypeDownload(url);
                // Same as newUrl != null. A null result (a download prompt) opens nothing; the
                // prompt hides the loading indicator.
                if((newUrl != null && newUrl.equals(url)) || newUrl != null) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingIndicator();
                            List<String> pns = ShareUtils.isUrlOpenableWithExternalApp(mContext, url);
                            // When a matching app is found it is launched and nothing else opens.
                            // The external browser is used only for _blank links outside the root
                            // domain, unless the internal browser is disabled altogether.
                            if(pns != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // When several packages match, the first one is used.
                                intent.setPackage(pns.get(0));
                                mContext.startActivity(intent);
                            } else if (SettingsUtils.isInternalBrowserDisabled() || (mContext.getResources().getBoolean(R.bool.use_external_browser) && !url.contains(rootUrl) && external)) {
                                // Uses newUrl, so a PDF opens at the viewer address, while the app
                                // and image checks use the original url.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                                mContext.startActivity(intent);
                            } else if (CommonFunctions.hasImageSuffix(url)) {
                                new ImageSaveListener(mContext, webView).launchImageViewer(url);
                            } else {
                                // Also gets newUrl, so PDFs open in the viewer inside the app.
                                openUrlInBrowserActivity(newUrl);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void showLoadingIndicator() {
        if(progressLoadListener != null)
            progressLoadListener.onProgressChanged(0);
    }

    private void hideLoadingIndicator() {
        if(progressLoadListener != null)
            progressLoadListener.onProgressChanged(100);
    }

    private String checkContentTypeDownload(String url) {
        String resUrl = url;
        final ZalverelAPI api = new ZalverelAPI();
        String contentType = api.getContentType(url);
        if(contentType != null) {
            if(contentType.startsWith("application")) {
                // Only the PDF case rewrites the URL. Uri.encode escapes the original so its own ?
                // and & stay inside the url parameter.
                if (contentType.startsWith("application/pdf")) {
                    // PDFs are shown through the Google Docs viewer.
                    resUrl = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
                } else {
                    final String downloadURL = url;
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingIndicator();
                            // The message replaces the __X__ marker with the file name taken from
                            // the URL. Yes starts the download and no just closes the dialog.
                            new AlertDialog.Builder(mContext).setTitle(R.string.app_name).setMessage(mContext.getString(R.string.will_download).replace("__X__", Utils.getFileName(downloadURL))).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ZalverelDownloadManager.getDownloadManager().downloadImage(downloadURL);
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
                        }
                    });

                    // Null tells proceedExternalLink to open nothing.
                    resUrl = null;
                }
            } else if(!contentType.startsWith("image")){
                resUrl = url;
            }
        }
        return resUrl;
    }

    private void openUrlInBrowserActivity(String url)
    {
        // When the WebView handles its own links, the page loads in place and BrowserActivity is
        // not started.
        if(webView.canHandleOwnLinks) {
            webView.loadUrl(url);
        } else {
            Intent i = new Intent(mContext, BrowserActivity.class);
            i.putExtra("URL", url);
            i.putExtra("OPENLINKS", true);
            mContext.startActivity(i);
        }
    }

    public void setFromImagePager(boolean fromImagePager)
    {
        // Consumed and cleared by the next handleUrlLoad that reaches the check.
        this.fromImagePager = fromImagePager;
    }

    public void setAllowOpenBrowserActivity(boolean allow){
        // onPageFinished also sets this back to true when ignoreFirstUrl was set.
        this.bAllowBrowserActivity = allow;
    }
}
