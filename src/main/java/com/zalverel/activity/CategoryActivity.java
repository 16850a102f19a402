/*
 * Builds its layout in code: a vertical LinearLayout holding a toolbar and a FrameLayout with id
 * R.id.headlines. A background task looks up the category by id in the stored menu. Only if it is
 * missing and the device is online does the task download EXTRA_URL, parse categories from it and
 * search again. Back on the main thread, the title is set, the open is tracked, and a
 * ListPostFragment with the category as its argument is put into the container.
 */
package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lasm.android.R;
import com.zalverel.fragment.ListPostFragment;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.ToolbarUtils;

/** Lists category EXTRA_ID's posts; one not in the stored menu is looked up at EXTRA_URL. */
public class CategoryActivity extends BaseFragmentActivity {

    public static String EXTRA_ID = "EXTRA_ID";
    public static String EXTRA_URL = "EXTRA_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.headlines);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ToolbarUtils.setBackgroundColor(this, toolbar);

        // Converted to a string because filterById compares String.valueOf(getId()) with it; a
        // missing extra gives "0".
        final String id = "" + getIntent().getIntExtra(EXTRA_ID, 0);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        new AsyncTask<Void, Void, Category>() {
            @Override
            protected Category doInBackground(Void... params) {
                CategoryPage menu = CommonFunctions.getAllForLeftMenuFromDB(getApplicationContext());
                Category category = menu != null ? menu.filterById(id) : null;
                if (category == null && CommonFunctions.hasInternet(getApplicationContext())) {
                    ZalverelAPI api = new ZalverelAPI();
                    String content = api.getUrlContent(url);
                    // A null means the download failed, so the category stays null.
                    if (content != null) {
                        // The categories are parsed into a fresh, empty CategoryPage, and the
                        // lookup by id can still give null.
                        category = api.getCategory(getApplicationContext(), content, new CategoryPage()).filterById(id);
                    }
                }
                return category;
            }

            @Override
            protected void onPostExecute(Category category) {
                // Null means the category was not found or the device was offline, and only the
                // toolbar stays on screen. A finishing activity gets no fragment transaction.
                if (category == null || isFinishing()) {
                    return;
                }
                actionBar.setTitle(category.getName());
                EventsTracker.getTracker().trackNotHomeCategoryOpen(category.getSlug());
                ListPostFragment fragment = new ListPostFragment();
                Bundle args = new Bundle();
                args.putSerializable(ListPostFragment.SERIALIZATION, category);
                args.putSerializable(ListPostFragment.FIRST_LOAD, false);
                fragment.setArguments(args);
                // commitAllowingStateLoss is used because this callback can arrive after the
                // activity saved its state, where a plain commit throws IllegalStateException.
                getSupportFragmentManager().beginTransaction().replace(R.id.headlines, fragment).commitAllowingStateLoss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item counts as handled; only Home does anything, closing the screen.
        return true;
    }
}
