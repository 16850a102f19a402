/*
 * Finds the page by id in the stored menu to get its title, or falls back to an untitled Page. It
 * then tracks the open and fetches the page content on a background thread. Non-empty HTML is
 * loaded into the web view with the page URL as its base; empty or null content shows an internet
 * error toast instead.
 */
package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.lasm.android.R;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.views.MLWebViewWithLoading;

import java.util.List;

/** Shows a site page from EXTRA_URL, kept for offline reading under the page id. */
public class PageActivity extends BaseFragmentActivity {

    public static String EXTRA_ID = "EXTRA_ID";
    public static String EXTRA_URL = "EXTRA_URL";
    public static String EXTRA_IS_FROM_MENU = "EXTRA_IS_FROM_MENU";

    /**
     * A linear search that returns the first page with this id. It returns null for a null list or
     * when no page matches.
     */
    public static Page getPage(int id, List<Page> pages) {
        if (pages != null) {
            for (Page page : pages) {
                if (page.getId() == id) {
                    return page;
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webpage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final MLWebViewWithLoading webView = (MLWebViewWithLoading) findViewById(R.id.txt_descr_art);
        webView.setup(this, null);

        int id = getIntent().getIntExtra(EXTRA_ID, 0);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A page's own link (from the drawer) is read through the plugin's page URL.
        if (url == null || !url.startsWith(SettingsUtils.getPluginsUrl())) {
            // Builds the URL from the id: for id 42 it is SettingsUtils.getPageUrl() + "42".
            url = SettingsUtils.getPageUrl() + id;
        }
        CategoryPage menu = CommonFunctions.getAllForLeftMenuFromDB(this);
        Page page = getPage(id, menu != null ? menu.getList_pages() : null);
        if (page == null) {
            // The fallback has an empty title, so the action bar and the tracker get "" when the
            // page is not in the menu.
            page = new Page(id, "", null);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(page.getTitle());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);
        EventsTracker.getTracker().trackPageOpen(page.getTitle());

        final Page shownPage = page;
        final String pageUrl = url;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return CommonFunctions.getPageContent(getApplicationContext(), shownPage, pageUrl);
            }

            @Override
            protected void onPostExecute(String content) {
                // TextUtils.isEmpty covers both null and "", so either one shows the error.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(getApplicationContext(), R.string.error_internet, Toast.LENGTH_LONG).show();
                } else {
                    // The page URL as base makes relative links and images in the HTML resolve
                    // against it.
                    webView.loadDataWithBaseURL(pageUrl, content, "text/html", "UTF-8", null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
