// Stand-in for MoPub's MoPubRecyclerAdapter: once ads are loaded, every fifth row is a plain "Ad" row.
package com.mopub.nativeads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubView;

public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int AD_TYPE = 1000;
    private static final int EVERY = 5;
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private boolean loaded;

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter,
            MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
        this.adapter = adapter;
        // Passes on only whole-data changes, not the wrapped adapter's inserts, moves or removals.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    public void loadAds(String adUnitId) {
        loaded = true;
        Log.i("Ads", getClass().getName() + " loaded");
        notifyDataSetChanged();
    }

    public void destroy() {
        loaded = false;
    }

    public int getOriginalPosition(int position) {
        return loaded ? position - (position + 1) / EVERY : position;
    }

    @Override
    public int getItemCount() {
        int count = adapter.getItemCount();
        return loaded ? count + count / (EVERY - 1) : count;
    }

    @Override
    public int getItemViewType(int position) {
        // Ads sit at fixed positions 4, 9, 14 and so on, not where server positioning puts them.
        if (loaded && position % EVERY == EVERY - 1) {
            return AD_TYPE;
        }
        return adapter.getItemViewType(getOriginalPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == AD_TYPE) {
            return new RecyclerView.ViewHolder(new MoPubView(parent.getContext())) {
            };
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() != AD_TYPE) {
            adapter.onBindViewHolder(holder, getOriginalPosition(position));
        }
    }
}
