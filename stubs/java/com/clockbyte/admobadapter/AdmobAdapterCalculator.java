// Stand-in for admobadapter's position calculator: the first ad after firstAdIndex rows, then one after every noOfDataBetweenAds rows.
package com.clockbyte.admobadapter;

public class AdmobAdapterCalculator {
    private int firstAdIndex;
    private int noOfDataBetweenAds;

    public void setFirstAdIndex(int firstAdIndex) {
        this.firstAdIndex = firstAdIndex;
    }

    public void setNoOfDataBetweenAds(int noOfDataBetweenAds) {
        this.noOfDataBetweenAds = noOfDataBetweenAds;
    }

    public int getAdsCountToPublish(int fetchedAds, int sourceCount) {
        if (sourceCount < firstAdIndex) {
            return 0;
        }
        return Math.min(fetchedAds, (sourceCount - firstAdIndex) / noOfDataBetweenAds + 1);
    }

    public boolean canShowAdAtPosition(int position, int fetchedAds) {
        int offset = position - firstAdIndex;
        return offset >= 0 && offset % (noOfDataBetweenAds + 1) == 0
                && offset / (noOfDataBetweenAds + 1) < fetchedAds;
    }

    public int getOriginalContentPosition(int position, int fetchedAds, int sourceCount) {
        int adsBefore = position <= firstAdIndex ? 0 : (position - firstAdIndex - 1) / (noOfDataBetweenAds + 1) + 1;
        return position - Math.min(adsBefore, getAdsCountToPublish(fetchedAds, sourceCount));
    }
}
