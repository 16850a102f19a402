/*
 * On a downward scroll that reaches the last item, it shows the progress bar and locks the UI. It
 * then counts the category's stored posts on a background thread and downloads more posts starting
 * at that count. Afterwards it hides the bar and unlocks the UI, but leaves the list itself alone.
 * The loading flag stops further scroll events from starting a second download while one runs.
 */
package com.zalverel.listener;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ProgressBar;

import com.zalverel.object.Category;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.UiLocker;

// At the end of a category list, downloads the next page; its stop broadcast reloads the list.
public class ListPostRecyclerScrollListener extends RecyclerView.OnScrollListener {
    private Context context;
    private StaggeredGridLayoutManager layoutManager;
    private Category category;
    private ProgressBar loadingMore;
    private UiLocker uiLocker;
    private boolean loading = false;

    public ListPostRecyclerScrollListener(Context context, StaggeredGridLayoutManager layoutManager, Category category, ProgressBar loadingMore, UiLocker uiLocker) {
        this.context = context;
        this.layoutManager = layoutManager;
        this.category = category;
        this.loadingMore = loadingMore;
        this.uiLocker = uiLocker;
    }

    /**
     * Passing null lets the manager allocate one entry per span. With last positions [8, 9] and 10
     * items, 9 >= 9 is at the end. With no items, -1 >= -1 also counts as the end.
     */
    static boolean isAtEnd(StaggeredGridLayoutManager layoutManager) {
        int last = -1;
        for (int position : layoutManager.findLastVisibleItemPositions(null)) {
            last = Math.max(last, position);
        }
        return last >= layoutManager.getItemCount() - 1;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // dy <= 0 ignores upward scrolls and passes with no vertical movement.
        if (loading || dy <= 0 || !isAtEnd(layoutManager)) {
            return;
        }
        loading = true;
        loadingMore.setVisibility(View.VISIBLE);
        uiLocker.lockUI();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The offset is the number of posts already stored for the category.
                long offset = CommonFunctions.getNoPostsByCategory(context, category.getSlug(), null, true);
                // The stored count is a long and is narrowed to int for the offset.
                CommonFunctions.downloadPosts(context, category.getSlug(), (int) offset);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                loadingMore.setVisibility(View.GONE);
                uiLocker.unlockUI();
                // Cleared whatever the download brought, so the next downward scroll at the end
                // tries again.
                loading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
