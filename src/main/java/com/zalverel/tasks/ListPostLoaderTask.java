/*
 * AsyncTask that reads a category's stored posts off the main thread through
 * CommonFunctions.getPostByCategoryFromDb and turns them into list rows. On the main thread it
 * then replaces the contents of the caller's list, refreshes the adapter and switches between the
 * list and the empty text. The list, adapter and views belong to the caller; the task changes them
 * only in onPostExecute.
 */
package com.zalverel.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.listener.ListPostRecyclerScrollListener;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;

import java.util.List;

// Shows the stored posts of the category slug it is run with, in the given list instance.
public class ListPostLoaderTask extends AsyncTask<String, Void, List<PostListItem>> {
    private Context context;
    private List<PostListItem> listPosts;
    private ListPostsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView txtNothing;
    private LinearLayout layoutLoading;
    private ListPostRecyclerScrollListener scrollListener;

    public ListPostLoaderTask(Context context, List<PostListItem> listPosts, ListPostsAdapter adapter, RecyclerView recyclerView, TextView txtNothing, LinearLayout layoutLoading, ListPostRecyclerScrollListener scrollListener) {
        this.context = context;
        this.listPosts = listPosts;
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        this.txtNothing = txtNothing;
        this.layoutLoading = layoutLoading;
        this.scrollListener = scrollListener;
    }

    @Override
    protected List<PostListItem> doInBackground(String... slugs) {
        // Only the first argument is used. PostListItem.of maps a null result to an empty list, so
        // onPostExecute never gets null.
        return PostListItem.of(CommonFunctions.getPostByCategoryFromDb(context, slugs[0]));
    }

    @Override
    protected void onPostExecute(List<PostListItem> items) {
        // Clearing and refilling in place keeps the adapter bound to the same list object.
        listPosts.clear();
        listPosts.addAll(items);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        txtNothing.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        layoutLoading.setVisibility(View.GONE);
        // Each reload brings a new scroll listener in place of the last one.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }
}
