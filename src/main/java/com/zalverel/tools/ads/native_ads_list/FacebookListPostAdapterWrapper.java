/*
 * Exposes the Facebook native recycler wrapper through the common list-wrapper interface. Both
 * position queries go to that wrapper's calculator together with its current fetching count.
 * Loading and release do nothing here, since the wrapper starts prefetching ads in its own
 * constructor.
 */
package com.zalverel.tools.ads.native_ads_list;

import com.zalverel.tools.ads.native_ads_list.facebook.FacebookNativeRecyclerAdapterWrapper;

public class FacebookListPostAdapterWrapper extends ListPostAdapterWrapper<FacebookNativeRecyclerAdapterWrapper> {
    /**
     * Constructor
     *
     * @param encapsulatedAdapter
     */
    public FacebookListPostAdapterWrapper(FacebookNativeRecyclerAdapterWrapper encapsulatedAdapter) {
        super(encapsulatedAdapter);
    }

    @Override
    public boolean isAdPosition(int position) {
        // Uses the fetching count, as the wrapper's getItemViewType and the content mapping below do.
        return getmAdapter().getAdapterCalculator().canShowAdAtPosition(position, getmAdapter().getFetchingAdsCount());
    }

    @Override
    public int getOriginalContentPosition(int position) {
        // The source item count comes from the adapter that the wrapper decorates, so setAdapter
        // must have been called on the wrapper before positions are mapped.
        return getmAdapter().getAdapterCalculator().getOriginalContentPosition(position, getmAdapter().getFetchingAdsCount(), getmAdapter().getAdapter().getItemCount());
    }

    @Override
    public void loadAds(String adUnitId) {

    }

    @Override
    public void release() {

    }
}
