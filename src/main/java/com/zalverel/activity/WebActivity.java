/*
 * Shows the page named by the EXTRA_URL intent extra in a loading web view under a toolbar.
 * JavaScript is on, but scripts may not open windows by themselves. A custom chrome client is
 * attached before setup, and the home button closes the screen.
 */
package com.zalverel.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebSettings;

import com.lasm.android.R;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.views.MLWebViewWithLoading;
import com.zalverel.views.ZalverelChromeClient;

public class WebActivity extends BaseFragmentActivity {

	/**
	 * Intent extra key read in onCreate for the page to load.
	 */
	public static String EXTRA_URL = "EXTRA_URL";

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webpage);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		String url = getIntent().getStringExtra(EXTRA_URL);
		MLWebViewWithLoading mWebView = (MLWebViewWithLoading)findViewById(R.id.txt_descr_art);

		WebSettings webSettings = mWebView.getSettings();
		if (webSettings != null) {
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		}

		
		//add custom webChromeClient
		ZalverelChromeClient mChromeClient = new ZalverelChromeClient(this, mWebView.getWebView(), this);
		mWebView.setWebChromeClient(mChromeClient);
		
		mWebView.setup(this, null);
		mWebView.setAllowOpenBrowserActivity(false);
		mWebView.loadHomepage(url);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		ToolbarUtils.setBackgroundColor(this, toolbar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Every item is reported as handled, not only home.
		return true;
	}
}
