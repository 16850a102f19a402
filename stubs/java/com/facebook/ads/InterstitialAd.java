// Stand-in for Audience Network's InterstitialAd: loads at once, shows a plain closable "Ad" screen.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdActivity;

public class InterstitialAd implements Ad {
    private final Context context;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Succeeds on the next main-looper pass without any request, where the real ad fetches one and
     * may call onError.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            Log.i("Ads", getClass().getName() + " loaded");
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        });
    }

    public void show() {
        loaded = false;
        listener.onInterstitialDisplayed(this);
        AdActivity.show(context, () -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
