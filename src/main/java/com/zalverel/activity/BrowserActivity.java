package com.zalverel.activity;

import android.os.Bundle;

import com.lasm.android.R;
import com.zalverel.views.MLWebViewWithLoading;

/** The in-app browser: shows extra "URL"; with "OPENLINKS" its outside links open in place. */
public class BrowserActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(EXTRA_URL, getIntent().getStringExtra("URL"));
        super.onCreate(savedInstanceState);
        MLWebViewWithLoading webView = (MLWebViewWithLoading) findViewById(R.id.txt_descr_art);
        webView.getWebView().canHandleOwnLinks = getIntent().getBooleanExtra("OPENLINKS", false);
        webView.setAllowOpenBrowserActivity(true);
    }
}
