/*
 * Fits a MoPub recycler adapter to the common list-wrapper interface, passing each position query
 * and the ad loading and teardown straight to that adapter.
 */
package com.zalverel.tools.ads.native_ads_list;

import com.mopub.nativeads.MoPubRecyclerAdapter;

public class MopubListPostAdapterWrapper extends ListPostAdapterWrapper<MoPubRecyclerAdapter> {
    /**
     * Constructor
     *
     * @param encapsulatedAdapter
     */
    public MopubListPostAdapterWrapper(MoPubRecyclerAdapter encapsulatedAdapter) {
        super(encapsulatedAdapter);
    }

    @Override
    public boolean isAdPosition(int position) {
        // Any view type other than 0 counts as an ad row, so the content rows must report view
        // type 0.
        return getmAdapter().getItemViewType(position) != 0;
    }

    @Override
    public int getOriginalContentPosition(int position) {
        return getmAdapter().getOriginalPosition(position);
    }

    @Override
    public void loadAds(String adUnitId) {
        getmAdapter().loadAds(adUnitId);
    }

    @Override
    public void release() {
        getmAdapter().destroy();
    }
}
