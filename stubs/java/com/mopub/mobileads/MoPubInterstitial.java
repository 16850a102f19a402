// Stand-in for MoPub's MoPubInterstitial: loads at once, shows a plain closable "Ad" screen.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdActivity;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds on the next main-loop turn with no network request, so onInterstitialFailed
     * and onInterstitialClicked are never called.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            Log.i("Ads", getClass().getName() + " loaded");
            if (listener != null) {
                listener.onInterstitialLoaded(this);
            }
        });
    }

    public void forceRefresh() {
        load();
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        listener.onInterstitialShown(this);
        AdActivity.show(activity, () -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
