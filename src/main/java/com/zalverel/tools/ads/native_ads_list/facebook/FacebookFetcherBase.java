/*
 * Common state for ad fetchers: a weakly held context, counts of fetched ads and failures, and
 * listeners that are told on the main thread when ads change. Subclasses supply
 * getFetchingAdsCount. The public methods and the notifier are synchronized on the instance, so
 * the counters and the listener list share one lock.
 */
package com.zalverel.tools.ads.native_ads_list.facebook;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class FacebookFetcherBase {

    public interface FacebookListener {
        void onAdChanged(int adIdx);

        void onAdChanged();
    }

    /**
     * Starts empty; notifications are dropped while it holds no context.
     */
    protected WeakReference<Context> mContext = new WeakReference<>(null);
    protected int mFetchFailCount;
    protected int mNoOfFetchedAds;
    private final List<FacebookListener> listeners = new ArrayList<>();

    public synchronized int getFetchedAdsCount() {
        return mNoOfFetchedAds;
    }

    public abstract int getFetchingAdsCount();

    public synchronized void addListener(FacebookListener listener) {
        listeners.add(listener);
    }

    public synchronized void destroyAllAds() {
        mFetchFailCount = 0;
        mNoOfFetchedAds = 0;
        notifyObserversOfAdSizeChange(-1);
    }

    public synchronized void release() {
        destroyAllAds();
        // The notice from destroyAllAds is posted before the context is cleared; after that, no
        // further notices go out.
        mContext.clear();
    }

    /** Tells the listeners on the main thread; a negative index means all ads changed. */
    protected synchronized void notifyObserversOfAdSizeChange(final int adIdx) {
        Context context = mContext.get();
        if (context != null) {
            // The listener loop runs later on the main thread, after this method has returned.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (FacebookListener listener : listeners) {
                        if (adIdx < 0) {
                            listener.onAdChanged();
                        } else {
                            listener.onAdChanged(adIdx);
                        }
                    }
                }
            });
        }
    }
}
