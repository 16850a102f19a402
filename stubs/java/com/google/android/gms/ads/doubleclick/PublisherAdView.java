// Stand-in for Ad Manager's PublisherAdView: the plain "Ad" box of the first size given.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public class PublisherAdView extends BaseAdView {
    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... sizes) {
        setAdSize(sizes[0]);
    }

    public void loadAd(PublisherAdRequest request) {
        loadAd((AdRequest) null);
    }
}
