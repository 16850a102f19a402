/*
 * Adapts the AdMob express recycler wrapper to the common list-wrapper interface. Both position
 * queries go to that wrapper's calculator, and release is passed on to the wrapper.
 */
package com.zalverel.tools.ads.native_ads_list;

import com.clockbyte.admobadapter.expressads.AdmobExpressRecyclerAdapterWrapper;

public class AdmobListPostAdapterWrapper extends ListPostAdapterWrapper<AdmobExpressRecyclerAdapterWrapper> {
    /**
     * Constructor
     *
     * @param admobRecyclerAdapter
     */
    public AdmobListPostAdapterWrapper(AdmobExpressRecyclerAdapterWrapper admobRecyclerAdapter) {
        super(admobRecyclerAdapter);
    }

    @Override
    public boolean isAdPosition(int position) {
        // An ad row is decided from the count of ads already fetched, not from the count still
        // being fetched.
        return getmAdapter().getAdapterCalculator().canShowAdAtPosition(position, getmAdapter().getFetchedAdsCount());
    }

    @Override
    public int getOriginalContentPosition(int position) {
        // Mapping a list position back to a source row uses the fetching count and the item count
        // of the decorated source adapter.
        return getmAdapter().getAdapterCalculator().getOriginalContentPosition(position, getmAdapter().getFetchingAdsCount(), getmAdapter().getAdapter().getItemCount());
    }

    @Override
    public void loadAds(String adUnitId) {
        // nothing to do here...
    }

    @Override
    public void release() {
        getmAdapter().release();
    }
}
