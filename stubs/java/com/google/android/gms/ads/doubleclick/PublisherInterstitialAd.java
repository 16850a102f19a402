// Stand-in for Ad Manager's PublisherInterstitialAd.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {
    public PublisherInterstitialAd(Context context) {
        super(context);
    }

    /**
     * The request's contents are dropped.
     */
    public void loadAd(PublisherAdRequest request) {
        loadAd((AdRequest) null);
    }
}
