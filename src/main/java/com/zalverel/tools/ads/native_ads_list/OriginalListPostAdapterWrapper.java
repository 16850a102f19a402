/*
 * Wraps the plain posts adapter with no ads: no position is an ad, every list position is its own
 * content position, and loading and release have nothing to do.
 */
package com.zalverel.tools.ads.native_ads_list;

import com.zalverel.adapter.ListPostsAdapter;

public class OriginalListPostAdapterWrapper extends ListPostAdapterWrapper<ListPostsAdapter> {
    /**
     * Constructor
     *
     * @param encapsulatedAdapter
     */
    public OriginalListPostAdapterWrapper(ListPostsAdapter encapsulatedAdapter) {
        super(encapsulatedAdapter);
    }

    @Override
    public boolean isAdPosition(int position) {
        return false;
    }

    @Override
    public int getOriginalContentPosition(int position) {
        return position;
    }

    @Override
    public void loadAds(String adUnitId) {
        // nothing to do here...
    }

    @Override
    public void release() {
        // nothing to do here...
    }
}
