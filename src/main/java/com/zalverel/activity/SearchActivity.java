/*
 * Sets up the results screen: a toolbar titled with the search term, and drawer items copied from
 * Utils.menu. It prepares the layout's ListPostFragment with pull-to-refresh off and loading
 * shown, then tracks the search. The first page of matches is fetched on a background thread and
 * handed to the fragment together with the search term.
 */
package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lasm.android.R;
import com.zalverel.fragment.ListPostFragment;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;

import java.util.List;

/** Lists the site's posts matching EXTRA_SEARCH; more are added on scrolling. */
public class SearchActivity extends DrawerFragmentActivity {

    public static String EXTRA_SEARCH = "EXTRA_SEARCH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_posts);
        final String search = getIntent().getStringExtra(EXTRA_SEARCH);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setTitle(this, toolbar, search);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar's own title is hidden; the search term is set on the toolbar through
            // ToolbarUtils.setTitle.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ToolbarUtils.setBackgroundColor(this, toolbar);

        // navigationView is not declared here; it is inherited from DrawerFragmentActivity.
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        if (Utils.menu != null) {
            for (int i = 0; i < Utils.menu.size(); i++) {
                MenuItem m = Utils.menu.getItem(i);
                // Each copy keeps the group, id, order, title and intent of the drawer item; any
                // other item properties are not copied.
                navigationView.getMenu().add(m.getGroupId(), m.getItemId(), m.getOrder(), m.getTitle()).setIntent(m.getIntent());
            }
        }

        // The fragment must already sit in the layout under R.id.headlines; this lookup does not
        // create it.
        final ListPostFragment fragment = (ListPostFragment) getSupportFragmentManager().findFragmentById(R.id.headlines);
        fragment.disablePull();
        fragment.displayLoading();
        EventsTracker.getTracker().trackSearch(search);
        new AsyncTask<Void, Void, List<PostListItem>>() {
            @Override
            protected List<PostListItem> doInBackground(Void... params) {
                // A null offset asks for the first page of matches; later pages come through the
                // search scroll listener with a number.
                return PostListItem.of(CommonFunctions.getPostsBySearch(getApplicationContext(), search, null));
            }

            @Override
            protected void onPostExecute(List<PostListItem> items) {
                fragment.loadPosts(items, search);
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
