/*
 * Uses the same end-of-list check as the category listener. It fetches the next page of search
 * matches from the current offset on a background thread. Results are appended in place to
 * listPosts, and the adapter is notified; listPosts must be the list the adapter shows for them to
 * appear. The offset grows by the number of items received.
 */
package com.zalverel.listener;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ProgressBar;

import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;

import java.util.List;

// At the end of the search results, appends the next page of matches to the shown list.
public class SearchPostRecyclerScrollListener extends RecyclerView.OnScrollListener {
    private Context context;
    private StaggeredGridLayoutManager layoutManager;
    private String searchTerm;
    private ProgressBar loadingMore;
    /**
     * Where the next page starts: beginning at 10, a page of 10 results moves it to 20.
     */
    private int offset;
    private List<PostListItem> listPosts;
    private ListPostsAdapter adapter;
    private boolean loading = false;

    public SearchPostRecyclerScrollListener(Context context, StaggeredGridLayoutManager layoutManager, String searchTerm, ProgressBar loadingMore, int offset, List<PostListItem> listPosts, ListPostsAdapter adapter) {
        this.context = context;
        this.layoutManager = layoutManager;
        this.searchTerm = searchTerm;
        this.loadingMore = loadingMore;
        this.offset = offset;
        this.listPosts = listPosts;
        this.adapter = adapter;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (loading || dy <= 0 || !ListPostRecyclerScrollListener.isAtEnd(layoutManager)) {
            return;
        }
        loading = true;
        loadingMore.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<PostListItem>>() {
            @Override
            protected List<PostListItem> doInBackground(Void... params) {
                // The offset read here is the value as the task starts; only onPostExecute moves
                // it.
                return PostListItem.of(CommonFunctions.getPostsBySearch(context, searchTerm, offset));
            }

            @Override
            protected void onPostExecute(List<PostListItem> items) {
                // The bar is hidden whether or not any matches came back.
                loadingMore.setVisibility(View.GONE);
                // An empty page ends the paging: loading stays set.
                if (!items.isEmpty()) {
                    listPosts.addAll(items);
                    adapter.notifyDataSetChanged();
                    // Moved only after a non-empty page, so the next request starts right after
                    // the last shown item.
                    offset += items.size();
                    loading = false;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
