/*
 * AsyncTask that calls CommonFunctions.downloadPosts for the category's slug from the given
 * offset. Afterwards, on the main thread, it stops the swipe-refresh indicator and unlocks the UI
 * through the supplied UiLocker.
 */
package com.zalverel.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;

import com.zalverel.object.Category;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.UiLocker;

// Downloads a category's posts from offset; the stop broadcast reloads the list.
public class LoadMoreListItems extends AsyncTask<Void, Void, Void> {
    private Category category;
    private Context context;
    private Integer offset;
    private SwipeRefreshLayout swipeToRefresh;
    private UiLocker uiLocker;

    public LoadMoreListItems(Category category, Context context, Integer offset, SwipeRefreshLayout swipeToRefresh, Boolean firstLoad, UiLocker uiLocker) {
        this.category = category;
        this.context = context;
        this.offset = offset;
        this.swipeToRefresh = swipeToRefresh;
        this.uiLocker = uiLocker;
    }

    @Override
    protected Void doInBackground(Void... params) {
        CommonFunctions.downloadPosts(context, category.getSlug(), offset);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // doInBackground reports no result, so both steps run after any download call that
        // returns, whatever it fetched.
        swipeToRefresh.setRefreshing(false);
        uiLocker.unlockUI();
    }
}
