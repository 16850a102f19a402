// Stand-in for admobadapter's ExpressAdPreset: an ad unit id and size.
package com.clockbyte.admobadapter.expressads;

import com.google.android.gms.ads.AdSize;

public class ExpressAdPreset {
    final String adUnitId;
    final AdSize adSize;

    public ExpressAdPreset(String adUnitId, AdSize adSize) {
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }
}
