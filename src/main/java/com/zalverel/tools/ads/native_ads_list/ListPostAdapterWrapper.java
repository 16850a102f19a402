package com.zalverel.tools.ads.native_ads_list;

import android.support.v7.widget.RecyclerView;

/**
 * Wraps {Admob}ListPostAdapter
 * @param <A> ListPostsAdapter | {Admob}ListPostAdapter
 */
public abstract class ListPostAdapterWrapper<A extends RecyclerView.Adapter> {
    /**
     * Set once in the constructor; every delegating call goes through it.
     */
    private A mAdapter;

    /**
     * Constructor
     *
     * @param encapsulatedAdapter
     */
    public ListPostAdapterWrapper(A encapsulatedAdapter) {
        this.mAdapter = encapsulatedAdapter;
    }

    /**
     * Return if position is an ad content
     *
     * @param position
     * @return
     */
    public abstract boolean isAdPosition(int position);

    /**
     * Return position in original content of this adapter position
     *
     * @param position
     * @return
     */
    public abstract int getOriginalContentPosition(int position);

    /**
     * Includes ad rows when the wrapped adapter inserts them.
     */
    public int getItemCount() {
        return getmAdapter().getItemCount();
    }

    public void notifyDataSetChanged() {
        // Refreshes the wrapped adapter; any wrapper above it learns of the change through its own
        // observer.
        mAdapter.notifyDataSetChanged();
    }

    public abstract void loadAds(String adUnitId);

    public abstract void release();

    public A getmAdapter() {
        return mAdapter;
    }
}
