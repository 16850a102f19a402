// Stand-in for Google Mobile Ads' InterstitialAd: loads at once, shows a plain closable "Ad" screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private final Context context;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            Log.i("Ads", getClass().getName() + " loaded");
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    /**
     * Shows even when nothing is loaded and reports only onAdClosed; the real ad also reports
     * onAdOpened.
     */
    public void show() {
        loaded = false;
        AdActivity.show(context, () -> {
            if (listener != null) {
                listener.onAdClosed();
            }
        });
    }
}
