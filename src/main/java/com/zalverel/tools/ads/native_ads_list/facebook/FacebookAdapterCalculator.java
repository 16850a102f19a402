/*
 * Position arithmetic for a wrapped list with an ad slot at firstAdIndex and then after every
 * noOfDataBetweenAds items, up to limitOfAds slots. Every method reads these three settings, so
 * they must be set first.
 */
package com.zalverel.tools.ads.native_ads_list.facebook;

/** Ad positions in a wrapped list. */
public class FacebookAdapterCalculator {
    private int noOfDataBetweenAds;
    private int firstAdIndex;
    private int limitOfAds;

    public int getNoOfDataBetweenAds() {
        return noOfDataBetweenAds;
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        this.noOfDataBetweenAds = noOfDataBetweenAds;
    }

    public int getFirstAdIndex() {
        return firstAdIndex;
    }

    public void setFirstAdIndex(int firstAdIndex) {
        this.firstAdIndex = firstAdIndex;
    }

    public int getLimitOfAds() {
        return limitOfAds;
    }

    public void setLimitOfAds(int limitOfAds) {
        this.limitOfAds = limitOfAds;
    }

    // Index of the ad slot at or before this wrapper position, -1 before the first one.
    private int getAdIndex(int position) {
        // With firstAdIndex 2 and 3 items between ads, slots sit at 2, 6 and 10; position 7 gives
        // (7 - 2) / 4 = 1.
        return position >= firstAdIndex ? (position - firstAdIndex) / (noOfDataBetweenAds + 1) : -1;
    }

    public int getAdsCountToPublish(int fetchedAdsCount, int sourceItemCount) {
        if (fetchedAdsCount <= 0 || noOfDataBetweenAds <= 0 || sourceItemCount <= firstAdIndex) {
            return 0;
        }
        // Example: 10 source items, firstAdIndex 2 and 3 between give (10 - 2) / 3 + 1 = 3 ads,
        // then capped by the fetched count and limitOfAds.
        int expected = (sourceItemCount - firstAdIndex) / noOfDataBetweenAds + 1;
        return Math.min(Math.min(expected, fetchedAdsCount), limitOfAds);
    }

    public int getOriginalContentPosition(int position, int fetchedAdsCount, int sourceItemCount) {
        // Subtracts the slots at or before the position, never more than are published: position 7
        // above maps to 7 - 2 = 5.
        return position - Math.min(getAdIndex(position) + 1, getAdsCountToPublish(fetchedAdsCount, sourceItemCount));
    }

    public boolean canShowAdAtPosition(int position, int fetchedAdsCount) {
        int adIndex = getAdIndex(position);
        // True only on a slot itself, where the remainder is zero, whose ad is fetched and within
        // the limit.
        return adIndex >= 0 && (position - firstAdIndex) % (noOfDataBetweenAds + 1) == 0
                && adIndex < limitOfAds && adIndex < fetchedAdsCount;
    }

    public boolean hasToFetchAd(int position, int fetchingAdsCount) {
        int adIndex = getAdIndex(position);
        // Any position at or past a slot whose ad is not yet being fetched asks for one.
        return adIndex >= 0 && adIndex < limitOfAds && adIndex >= fetchingAdsCount;
    }

    public int translateAdToWrapperPosition(int adIdx) {
        return adIdx * (noOfDataBetweenAds + 1) + firstAdIndex;
    }
}
