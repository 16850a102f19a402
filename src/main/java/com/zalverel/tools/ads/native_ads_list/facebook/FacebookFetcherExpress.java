/*
 * Prefetches Facebook native ads for the recycler wrapper and tracks their holders in setup order.
 * setupAd adds a holder to the list and attaches a listener, and fetchAd posts the load to the
 * main thread. The listener's callbacks then either initialise the holder's view and report its ad
 * index, or drop the holder and hide its view. Most methods synchronize on the fetcher, so the
 * list and the counters inherited from the base class change under one lock. While the failure
 * count is above 4, setup and fetch requests are ignored, and only a successful load resets the
 * count.
 */
package com.zalverel.tools.ads.native_ads_list.facebook;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FacebookFetcherExpress extends FacebookFetcherBase {
    /**
     * Number of ads the wrapper prefetches when it is created or reinitialised.
     */
    final public static int PREFETCHED_ADS_SIZE = 2;
    private final String TAG = FacebookFetcherExpress.class.getCanonicalName();
    private static final int MAX_FETCH_ATTEMPT = 4;

    /**
     * Holders kept in setup order. The wrapper reads them by its running count of created ad rows,
     * and the list size is what getFetchingAdsCount reports.
     */
    private List<NativeFacebookAdViewHolder> mPrefetchedAds = new ArrayList<>();

    public FacebookFetcherExpress(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    public synchronized NativeFacebookAdViewHolder getAdForIndex(int index) {
        // Returns null for a negative index or for one past the list end, for example index 2 when
        // there are two holders; on null the wrapper prefetches a fresh holder.
        return index >= 0 && mPrefetchedAds.size() > index ? mPrefetchedAds.get(index) : null;
    }

    synchronized protected void fetchAd(final NativeFacebookAdViewHolder adViewEx) {
        if (mFetchFailCount <= MAX_FETCH_ATTEMPT) {
            Context context = mContext.get();
            if (context != null) {
                Log.i(TAG, "Fetching Ad now");
                // The load is posted to the main looper, so the SDK call runs on the UI thread
                // whichever thread requested it.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adViewEx.getAd().loadAd();
                    }
                });
            } else {
                // A lost context counts as a failed attempt toward the limit.
                mFetchFailCount++;
                Log.i(TAG, "Context is null, not fetching Ad");
            }
        }
    }

    synchronized protected void setupAd(final NativeFacebookAdViewHolder adViewEx) {
        if (mFetchFailCount <= MAX_FETCH_ATTEMPT) {
            // The contains check keeps a holder that is set up again from being counted twice.
            if (!mPrefetchedAds.contains(adViewEx)) {
                mPrefetchedAds.add(adViewEx);
            }

            adViewEx.getAd().setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e(TAG, "Facebook ad failed to load, adError = " + adError.getErrorMessage());
                    onFailedToLoad(adViewEx, adError);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    onFetched(adViewEx);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
        }
    }

    synchronized private void onFetched(NativeFacebookAdViewHolder adViewEx) {
        Log.i(TAG, "onAdFetched");
        adViewEx.setFailedToLoad(false);
        mFetchFailCount = 0;
        // Example: the first successful load raises the count to 1 and reports ad index 0.
        ++mNoOfFetchedAds;
        adViewEx.initAdView();
        notifyObserversOfAdSizeChange(mNoOfFetchedAds - 1);
    }

    synchronized private void onFailedToLoad(NativeFacebookAdViewHolder adViewEx, AdError errorCode) {
        ++mFetchFailCount;
        adViewEx.setFailedToLoad(true);
        // Dropping the holder shrinks the fetching count, which shifts wrapper positions, so all
        // rows are refreshed.
        mPrefetchedAds.remove(adViewEx);
        notifyObserversOfAdSizeChange(-1);
        ViewParent viewParent = adViewEx.getAdViewContainer().getParent();
        // If the parent is the list itself, hiding the parent would hide every row, so only the
        // container is hidden; otherwise the enclosing view is hidden as well.
        if (viewParent == null || (viewParent instanceof RecyclerView) || viewParent instanceof ListView) {
            adViewEx.getAdViewContainer().setVisibility(View.GONE);
        } else {
            ((View)adViewEx.getAdViewContainer().getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    synchronized public int getFetchingAdsCount() {
        return mPrefetchedAds.size();
    }

    @Override
    synchronized public void destroyAllAds() {
        super.destroyAllAds();
        // Each ad is unregistered from its views before the list is cleared.
        for (NativeFacebookAdViewHolder adView : mPrefetchedAds) {
            adView.getAd().unregisterView();
        }
        mPrefetchedAds.clear();
    }

    @Override
    public void release() {
        super.release();
    }
}
