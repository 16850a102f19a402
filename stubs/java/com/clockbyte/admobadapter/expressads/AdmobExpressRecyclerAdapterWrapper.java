// Stand-in for admobadapter's AdmobExpressRecyclerAdapterWrapper: wraps the app's adapter and puts plain "Ad" rows at the configured positions.
package com.clockbyte.admobadapter.expressads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.clockbyte.admobadapter.AdmobAdapterCalculator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class AdmobExpressRecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int AD_TYPE = 1000;
    private final AdmobAdapterCalculator calculator = new AdmobAdapterCalculator();
    private final Context context;
    private final ExpressAdPreset preset;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private int limitOfAds;

    /**
     * Only the first preset is kept; the library's wrapper rotates through all of the given
     * presets.
     */
    public AdmobExpressRecyclerAdapterWrapper(Context context, List<ExpressAdPreset> presets) {
        this.context = context;
        this.preset = presets.get(0);
    }

    public void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return adapter;
    }

    public AdmobAdapterCalculator getAdapterCalculator() {
        return calculator;
    }

    public void setLimitOfAds(int limitOfAds) {
        this.limitOfAds = limitOfAds;
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        calculator.setNoOfDataBetweenAds(noOfDataBetweenAds);
    }

    public void setFirstAdIndex(int firstAdIndex) {
        calculator.setFirstAdIndex(firstAdIndex);
    }

    // Every ad loads at once, so up to the limit all are fetched.
    public int getFetchedAdsCount() {
        return limitOfAds;
    }

    public int getFetchingAdsCount() {
        return limitOfAds;
    }

    /**
     * Empty here; the library's wrapper destroys the ad views it created.
     */
    public void release() {
    }

    protected ViewGroup getAdViewWrapper(ViewGroup parent) {
        return new FrameLayout(parent.getContext());
    }

    private int originalPosition(int position) {
        return calculator.getOriginalContentPosition(position, getFetchingAdsCount(), adapter.getItemCount());
    }

    @Override
    public int getItemCount() {
        if (adapter == null) {
            return 0;
        }
        int count = adapter.getItemCount();
        return count + calculator.getAdsCountToPublish(getFetchingAdsCount(), count);
    }

    @Override
    public int getItemViewType(int position) {
        if (calculator.canShowAdAtPosition(position, getFetchedAdsCount())) {
            return AD_TYPE;
        }
        return adapter.getItemViewType(originalPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != AD_TYPE) {
            return adapter.onCreateViewHolder(parent, viewType);
        }
        ViewGroup wrapper = getAdViewWrapper(parent);
        // A new ad view is made and loaded for every ad holder created, not taken from a pool of
        // fetched ads.
        NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdUnitId(preset.adUnitId);
        adView.setAdSize(preset.adSize);
        wrapper.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return new RecyclerView.ViewHolder(wrapper) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() != AD_TYPE) {
            adapter.onBindViewHolder(holder, originalPosition(position));
        }
    }
}
