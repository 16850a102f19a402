package com.zalverel.tools.ads.native_ads_list.facebook;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.lasm.android.R;
import com.zalverel.tools.CommonFunctions;

/**
 * This is an adapter wrapper class which handles native ads. This can decorate
 * any adapters implemented with {@link android.support.v7.widget.RecyclerView.Adapter}
 */
public class FacebookNativeRecyclerAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FacebookFetcherBase.FacebookListener {
    /**
     * default biggest view type of the source adapter
     */
    private static final int DEFAULT_VIEWTYPE_SOURCE_MAX = 0;
    /**
     * ads will be inserted after 10 source data like 1,2,3,4,5,6,7,8,9,10,ad1
     * 11,12,13,14,15,16,17,18,19,20,ad2,...
     */
    private static final int DEFAULT_NO_OF_DATA_BETWEEN_ADS = 10;
    /**
     * no more than 3 ads
     */
    private static final int DEFAULT_LIMIT_OF_ADS = 3;
    /**
     * view type
     */
    private static final int VIEW_TYPE_AD_NATIVE = DEFAULT_VIEWTYPE_SOURCE_MAX;
    /**
     * default ad template
     */
    private static final NativeAdView.Type DEFAULT_AD_TYPE = NativeAdView.Type.HEIGHT_120;
    /**
     * Position math, ad fetching and delegation to the source adapter all happen here.
     */
    private final String TAG = FacebookNativeRecyclerAdapterWrapper.class.getCanonicalName();
    /**
     * calculator
     */
    private FacebookAdapterCalculator adapterCalculator = new FacebookAdapterCalculator();
    /**
     * this is your adapter
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    /**
     * view type
     */
    private int viewTypeBiggestSource;
    /**
     * count created ad
     */
    private int mCntAdCreated = 0;
    private Context mContext;

    private NativeAdView.Type nativeAdViewType = DEFAULT_AD_TYPE;
    private FacebookFetcherExpress adFetcher;
    private String unitId;

    /**
     * Prefetching starts at construction, so the context and ad id must be valid already.
     */
    public FacebookNativeRecyclerAdapterWrapper(Context context, String facebookId, NativeAdView.Type nativeAdViewType) {
        this.unitId = facebookId;
        this.nativeAdViewType = nativeAdViewType;
        this.init(context);
    }

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        return mAdapter;
    }

    /**
     * Here is a trick to avoid 2 holders.. we will put actual adapter inside another adapter
     * holders
     */
    public void setAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        // Call once only; each call registers another observer on the given adapter.
        mAdapter = adapter;
        // notify wrapper if source is notified
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            // Source positions are not list positions once ads sit between the rows, and the
            // number of ads shown follows the source count, so every change refreshes the list.
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
        // Refresh the whole list, since row count and positions change with the new source.
        notifyDataSetChanged();
    }

    public FacebookAdapterCalculator getAdapterCalculator() {
        return adapterCalculator;
    }

    public void setAdapterCalculator(FacebookAdapterCalculator adapterCalculator) {
        this.adapterCalculator = adapterCalculator;
    }

    public int getFetchedAdsCount() {
        return adFetcher.getFetchedAdsCount();
    }

    public int getFetchingAdsCount() {
        return adFetcher.getFetchingAdsCount();
    }

    /**
     * view type
     *
     * @return
     */
    private int getViewTypeAdNative() {
        // Sits one above the largest source view type: with the default 0, ads use type 1.
        return getViewTypeBiggestSource() + VIEW_TYPE_AD_NATIVE + 1;
    }

    public int getNoOfDataBetweenAds() {
        return this.adapterCalculator.getNoOfDataBetweenAds();
    }

    /**
     * number of source items between ads
     *
     * @param mNoOfDataBetweenAds
     */
    public void setNoOfDataBetweenAds(int mNoOfDataBetweenAds) {
        this.adapterCalculator.setNoOfDataBetweenAds(mNoOfDataBetweenAds);
    }

    public int getFirstAdIndex() {
        return this.adapterCalculator.getFirstAdIndex();
    }

    /**
     * if first ad is in position 2. there will be no ad until 2 data
     *
     * @param firstAdIndex ex:2
     */
    public void setFirstAdIndex(int firstAdIndex) {
        this.adapterCalculator.setFirstAdIndex(firstAdIndex);
    }

    /**
     * max ads
     *
     * @return
     */
    public int getLimitOfAds() {
        return this.adapterCalculator.getLimitOfAds();
    }

    /**
     * max ads
     *
     * @param mLimitOfAds
     */
    public void setLimitOfAds(int mLimitOfAds) {
        this.adapterCalculator.setLimitOfAds(mLimitOfAds);
    }

    public int getViewTypeBiggestSource() {
        return viewTypeBiggestSource;
    }

    public void setViewTypeBiggestSource(int viewTypeBiggestSource) {
        this.viewTypeBiggestSource = viewTypeBiggestSource;
    }

    /**
     * initialize here
     *
     * @param context
     */
    private void init(Context context) {
        // Defaults are applied before any fetch so the calculator is ready when the first counts
        // come in.
        setViewTypeBiggestSource(DEFAULT_VIEWTYPE_SOURCE_MAX);
        setNoOfDataBetweenAds(DEFAULT_NO_OF_DATA_BETWEEN_ADS);
        setLimitOfAds(DEFAULT_LIMIT_OF_ADS);
        mContext = context;
        adFetcher = new FacebookFetcherExpress(mContext);
        // The listener is registered before prefetching so no load result is missed.
        adFetcher.addListener(this);
        prefetchAds(FacebookFetcherExpress.PREFETCHED_ADS_SIZE);
    }

    /**
     * Returns the last holder created, or null when asked for zero.
     */
    private NativeFacebookAdViewHolder prefetchAds(int cntToPrefetch) {
        NativeFacebookAdViewHolder lastAdView = null;
        for (int i = 0; i < cntToPrefetch; i++) {
            NativeAd nativeAd = new NativeAd(mContext, unitId);
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // The outline layout holds the container into which the ad template is placed.
            ViewGroup adLayoutOutline = (ViewGroup) layoutInflater.inflate(R.layout.item_facebook_native_ad_outline, null, false);
            ViewGroup vg = adLayoutOutline.findViewById(R.id.ad_container);
            ViewGroup adLayoutContent = CommonFunctions.getFacebookAdView(layoutInflater, nativeAdViewType);
            vg.addView(adLayoutContent);
            final NativeFacebookAdViewHolder adViewHolder = new NativeFacebookAdViewHolder(nativeAd, nativeAdViewType, adLayoutOutline, CommonFunctions.getFacebookNativeAdViewAttributes());
            /** setup a facebook Ad*/
            adFetcher.setupAd(adViewHolder);
            lastAdView = adViewHolder;
            // Cause Facebook Ad fetching to happen some delay apart.
            new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    /** fetch a facebook Ad*/
                    adFetcher.fetchAd(adViewHolder);
                }
            }, 2 * i * 1000);
        }
        return lastAdView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows get nothing bound here; their view is filled when the ad loads.
        if (holder != null && holder.getItemViewType() != getViewTypeAdNative()) {
            // Subtracts the ads placed before this row to find the source position.
            int pos = adapterCalculator.getOriginalContentPosition(position, adFetcher.getFetchingAdsCount(), mAdapter.getItemCount());
            mAdapter.onBindViewHolder(holder, pos);
        }
    }

    @Override
    final public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == getViewTypeAdNative()) {
            // Hands out prefetched holders in order and creates a new one when they run out.
            NativeFacebookAdViewHolder adViewHolder = adFetcher.getAdForIndex(mCntAdCreated++);
            if (adViewHolder == null) {
                adViewHolder = prefetchAds(1);
            }
            View view = wrapAdView(adViewHolder, viewGroup, viewType);
            holder = new ViewWrapper<View>(view);
        } else {
            holder = mAdapter.onCreateViewHolder(viewGroup, viewType);
        }
        return holder;
    }

    /**
     * @param adViewHolder
     * @param viewGroup
     * @param viewType
     * @return the view shown for the ad
     */
    protected View wrapAdView(NativeFacebookAdViewHolder adViewHolder, ViewGroup viewGroup, int viewType) {
        return adViewHolder.getAdViewContainer();
    }

    /**
     * Get item count. here is the magic
     *
     * @return the original adapter count plus fake ads count, or 0 if the original adapter is empty
     */
    @Override
    public int getItemCount() {
        // Shows no ads when the source is empty, so an empty list stays empty.
        return mAdapter == null ? 0 : (mAdapter.getItemCount() > 0 ? adapterCalculator.getAdsCountToPublish(adFetcher.getFetchingAdsCount(), mAdapter.getItemCount()) + mAdapter.getItemCount() : 0);
    }

    /**
     * if there are multiple types in the recyclerview.. use int or enum for
     * identifying ids
     *
     * @param position
     * @return
     */
    @Override
    public long getItemId(int position) {
        // over simplification.. handle it
        return position;
    }

    /**
     * as identification works with integers..
     * the native ad view type is placed right after the source view types
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // if ads are empty.. do a fetch for future
        checkNeedFetchAd(position);
        // Ad slots count all fetching ads, so an ad row can appear before its ad has loaded.
        return adapterCalculator.canShowAdAtPosition(position, adFetcher.getFetchingAdsCount()) ? getViewTypeAdNative() : (mAdapter.getItemViewType(adapterCalculator.getOriginalContentPosition(position, adFetcher.getFetchingAdsCount(), mAdapter.getItemCount())));
    }

    /**
     * prefetch one more ad if the calculator says one is needed for this position
     *
     * @param position
     */
    private void checkNeedFetchAd(int position) {
        // Fetches one more ad whenever the calculator asks for one at this position.
        if (adapterCalculator.hasToFetchAd(position, adFetcher.getFetchingAdsCount())) {
            prefetchAds(1);
        }
    }

    /**
     * destroys the current ads and prefetches new ones.
     */
    public void reinitialize() {
        // Existing ads are destroyed before reuse restarts at the first holder.
        adFetcher.destroyAllAds();
        this.mCntAdCreated = 0;
        prefetchAds(FacebookFetcherExpress.PREFETCHED_ADS_SIZE);
        notifyDataSetChanged();
    }

    public void release() {
        adFetcher.release();
    }

    @Override
    public void onAdChanged(int adIdx) {
        // Refreshes the row before the ad, or row 1 when the ad sits at 0.
        int position = this.getAdapterCalculator().translateAdToWrapperPosition(adIdx);
        // We need to update the view before ad
        notifyItemChanged(position == 0 ? 1 : Math.max(0, position - 1));
    }

    @Override
    public void onAdChanged() {
        notifyDataSetChanged();
    }
}
