/*
 * Shows the posts of one category, or of a search, in a RecyclerView grid and keeps the list, the
 * ad wrapper and the loading indicators in step. onCreate reads the category, registers a local
 * receiver for "downloading-posts" and creates the post adapter over list_posts. onCreateView
 * builds the grid, picks an ad wrapper from the stored settings, then either loads posts through
 * ListPostLoaderTask (all-posts category) or starts a LoadMoreListItems task. That same list_posts
 * instance is shared with the adapter, the loader task and the search scroll listener, so it is
 * only ever changed in place. Taps open ArticleActivity only while canOpen is true, which lockUI
 * and unlockUI switch.
 */
package com.zalverel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clockbyte.admobadapter.expressads.AdmobExpressRecyclerAdapterWrapper;
import com.clockbyte.admobadapter.expressads.ExpressAdPreset;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdSize;
import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.listener.ListPostRecyclerScrollListener;
import com.zalverel.listener.OnPostSelectedListener;
import com.zalverel.listener.SearchPostRecyclerScrollListener;
import com.zalverel.object.Category;
import com.zalverel.object.PostListItem;
import com.zalverel.tasks.ListPostLoaderTask;
import com.zalverel.tasks.LoadMoreListItems;
import com.zalverel.tools.AdType;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.UiLocker;
import com.zalverel.tools.ads.native_ads_list.AdmobListPostAdapterWrapper;
import com.zalverel.tools.ads.native_ads_list.FacebookListPostAdapterWrapper;
import com.zalverel.tools.ads.native_ads_list.ListPostAdapterWrapper;
import com.zalverel.tools.ads.native_ads_list.MopubListPostAdapterWrapper;
import com.zalverel.tools.ads.native_ads_list.OriginalListPostAdapterWrapper;
import com.zalverel.tools.ads.native_ads_list.facebook.FacebookNativeRecyclerAdapterWrapper;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.CustomStaggeredGridLayoutManager;
import com.zalverel.views.ListPostItemTouchListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.jetbrains.annotations.NotNull;

public class ListPostFragment extends Fragment implements UiLocker {
    public static String SERIALIZATION = "CATEGORY";
    public static String FIRST_LOAD = "FIRST_LOAD";
    /**
     * Shared by reference with mAdapter, the loader task and the search scroll listener; it must
     * be cleared and refilled rather than reassigned, or those holders would keep showing the old
     * list.
     */
    private List<PostListItem> list_posts = new ArrayList<>();
    private ListPostsAdapter mAdapter;
    private ListPostItemTouchListener mRecyclerTouchListener;
    private TextView txt_nothing;
    private RecyclerView mRecyclerView;
    private Category clicked_cat;
    private LinearLayout layout_loading;
    private String text_nothing;
    private StaggeredGridLayoutManager mLayoutManager;
    private ProgressBar loading_more;
    private SwipeRefreshLayout swipe_to_refresh;
    SearchPostRecyclerScrollListener scrollListener;
    private String searchTerm;
    private BroadcastReceiver loadingPostsReceiver;
    /**
     * Upper bound on ads handed to the Facebook and AdMob wrappers; the MoPub path does not use
     * it.
     */
    private int admobNativeAdsLimit = 100;
    private final int DIVIDER_SIZE_IN_DP = 1;
    private Parcelable recyclerViewState;
    private Executor executor;
    /**
     * The one running LoadMoreListItems task; every new start cancels the previous one first so at
     * most one is live per fragment.
     */
    private LoadMoreListItems loadMoreItemsThread;
    private Boolean firstLoad = false;
    private MaterialProgressBar loading_in_background;
    /**
     * False between lockUI and unlockUI; while false, taps on posts are ignored by the touch
     * listener.
     */
    private boolean canOpen = true;

    /**
     * Ad settings from the last refreshAdsSettings call; null until the first call, which makes
     * that first call always build a wrapper.
     */
    private String platform = null;
    private Boolean isLandscape = null;
    private String nativeAdId;
    private String nativeType;
    private Integer adsRepeat;
    private Integer nativeHeight;
    private ListPostAdapterWrapper listPostAdapterWrapper;

    /**
     * Locks taps, cancels any running task and starts a new LoadMoreListItems on the shared thread
     * pool, passing this fragment as its UiLocker. Here canOpen is set back to true only by
     * unlockUI, which this class calls from loadPosts(posts, term) when it cancels a running task.
     */
    private void onRefresh() {
        lockUI();
        if (loadMoreItemsThread != null && !loadMoreItemsThread.isCancelled()) {
            Log.d("Load_posts:", "canceled on swipe");
            loadMoreItemsThread.cancel(true);
        }
        loading_in_background.setVisibility(View.VISIBLE);
        loadMoreItemsThread = new LoadMoreListItems(clicked_cat, getActivity(), null, swipe_to_refresh, firstLoad, this);
        loadMoreItemsThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Only the first task started after creation receives the firstLoad flag as true.
        firstLoad = false;

    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            ListPostFragment.this.onRefresh();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // firstLoad is only read from the arguments; without arguments it keeps its false default.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            clicked_cat = (Category) bundle.getSerializable(SERIALIZATION);
            firstLoad = (Boolean) bundle.getSerializable(FIRST_LOAD);
        }

        // A blank Category stands in when no category was passed, so later getSlug and getName
        // calls have an object to act on.
        if (clicked_cat == null) {
            clicked_cat = new Category();
        }

        loadingPostsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose "category-slug" extra equals this fragment's slug are
                // handled; any other category's progress is ignored.
                if (ListPostFragment.this.clicked_cat != null && intent.getStringExtra("category-slug") != null) {
                    if (intent.getStringExtra("category-slug").equals(ListPostFragment.this.clicked_cat.getSlug())) {
                        boolean start = intent.getBooleanExtra("start", false);
                        Log.d("Downloading_posts", "Match on category " + ListPostFragment.this.clicked_cat.getId());
                        Log.d("Downloading_posts", Boolean.toString(start));
                        // On start, the background spinner is shown only if nothing is listed yet
                        // and the shared downloading flag is set; on finish it is hidden and the
                        // list is reloaded from the loader task.
                        if (start) {
                            if (ListPostFragment.this.list_posts.isEmpty() && CommonFunctions.downloading && ListPostFragment.this.loading_in_background != null) {
                                ListPostFragment.this.loading_in_background.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (ListPostFragment.this.loading_in_background != null) {
                                ListPostFragment.this.loading_in_background.setVisibility(View.GONE);
                            }
                            ListPostFragment.this.loadPosts();
                        }
                    }
                }
            }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment, not its view.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(loadingPostsReceiver, new IntentFilter("downloading-posts"));
        mAdapter = new ListPostsAdapter(getContext(), list_posts);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshDualPaneMode(newConfig);
    }

    /**
     * Two spans in landscape or when the is_dual resource is true, otherwise one; a null manager
     * (no view yet) leaves nothing to update.
     */
    private void refreshDualPaneMode(Configuration newConfig) {
        boolean is_dual = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getBoolean(R.bool.is_dual);
        if (mLayoutManager != null) {
            mLayoutManager.setSpanCount(is_dual ? 2 : 1);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        boolean is_dual = getResources().getBoolean(R.bool.is_dual);
        boolean is_landscape = getResources().getBoolean(R.bool.is_landscape);
        // The list format preference defaults to "extended" when it was never saved.
        boolean extended_post = getActivity().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE).getString("list_format", "extended").equals("extended");

        // When the resource does not force dual mode, two columns are used only in landscape with
        // the extended format, e.g. landscape with a compact format gives one column.
        if (!is_dual) {
            if (is_landscape && extended_post) {
                is_dual = true;
            } else {
                is_dual = false;
            }
        }

        final View rootView = inflater.inflate(R.layout.fragment_grid_posts, container, false);
        txt_nothing = (TextView) rootView.findViewById(R.id.txt_no_result);
        loading_more = (ProgressBar) rootView.findViewById(R.id.loading_more);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gridViewArticles);
        // Draws the post_items_divider drawable between rows.
        DividerItemDecoration decor = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decor.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.post_items_divider));
        mRecyclerView.addItemDecoration(decor);

        layout_loading = (LinearLayout) rootView.findViewById(R.id.layout_loading);
        swipe_to_refresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        loading_in_background = (MaterialProgressBar) rootView.findViewById(R.id.loading_in_background);

        setNothingLabel();


        swipe_to_refresh.setOnRefreshListener(refreshListener);

        mLayoutManager = new CustomStaggeredGridLayoutManager(is_dual ? 2 : 1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setItemViewCacheSize(5);

        // The touch listener is created once and reused when the view is rebuilt, so the tap
        // handler is not duplicated.
        if (mRecyclerTouchListener == null) {
            mRecyclerTouchListener = new ListPostItemTouchListener(getActivity());
            mRecyclerTouchListener.setListener(new OnPostSelectedListener() {
                @Override
                public boolean onPostSelected(int position) {
                    // Ignores taps past the wrapper's item count, on ad slots, or while the UI is
                    // locked; returning false leaves the tap unhandled.
                    if (listPostAdapterWrapper.getItemCount() > position && !listPostAdapterWrapper.isAdPosition(position) && canOpen) {
                        // The scroll position is saved before opening the article so that
                        // onResume can restore it when returning from it.
                        recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                        // Ads shift adapter positions, so the wrapper converts the tapped position
                        // back to an index into list_posts.
                        int npos = listPostAdapterWrapper.getOriginalContentPosition(position);
                        Intent intent = new Intent(getActivity(), ArticleActivity.class);
                        intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, list_posts.get(npos).id);
                        if (clicked_cat != null) {
                            intent.putExtra(ArticleActivity.EXTRA_CATEGORY_SLUG, clicked_cat.getSlug());
                        }
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }
            });
        }

        Log.i("frag", "frag create view");
        // Resets the span count from the live configuration, so in landscape two columns are used
        // whatever the list format chosen above.
        refreshDualPaneMode(getResources().getConfiguration());
        // Must run after mRecyclerView is assigned: the AdMob path reads its padding, and the
        // chosen wrapper's adapter is set on it here.
        refreshAdsSettings();
        mRecyclerView.addOnItemTouchListener(mRecyclerTouchListener);

        if (firstLoad && loading_in_background != null) {
            loading_in_background.setVisibility(View.VISIBLE);
        }

        // A task left from an earlier view of this fragment is cancelled, since it was given that
        // view's SwipeRefreshLayout.
        if (loadMoreItemsThread != null && !loadMoreItemsThread.isCancelled()) {
            Log.d("Load_posts:", "canceled on load");
            loadMoreItemsThread.cancel(true);
        }

        // The all-posts category loads straight through the loader task and hides the spinner; any
        // other category starts a LoadMoreListItems task on the executor set by setExecutor, or
        // the thread pool when none was set.
        if (clicked_cat != null && clicked_cat.getSlug() != null && clicked_cat.getSlug().equals(Config.ALL_POSTS)) {
            loadPosts();
            loading_in_background.setVisibility(View.GONE);
        } else {
            loadMoreItemsThread = new LoadMoreListItems(clicked_cat, getActivity(), null, swipe_to_refresh, firstLoad, this);
            Log.d("AN536", "Adding category " + clicked_cat.getName() + " to " + (executor != null ? "Serial Executor" : "Parallel executor"));
            loadMoreItemsThread.executeOnExecutor(executor != null ? executor : AsyncTask.THREAD_POOL_EXECUTOR);
        }
        firstLoad = false;

        return rootView;
    }

    /**
     * Re-reads the six ad settings and rebuilds the wrapper only when at least one differs from
     * the cached value, e.g. the ad interval going from 5 to 3, or the orientation flipping. The
     * interval defaults to 5 and the height to 0 when unset.
     */
    public void refreshAdsSettings() {
        SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        String lastNativeAdId = pref.getString("android_native_ad_unit_id", "");
        String lastNativeType = pref.getString("android_native_ad_type", "");
        int lastAdsRepeat = pref.getInt("android_native_ad_interval", 5);
        int lastNativeHeight = pref.getInt("android_native_ad_height", 0);
        boolean lastIsLandscape = getResources().getBoolean(R.bool.is_landscape);
        String lastPlatform = pref.getString("advertising_platform", "");

        boolean isLandscapeSetOrChanged = isLandscape == null || !isLandscape.equals(lastIsLandscape);
        boolean platformSetOrChanged = platform == null || !platform.equals(lastPlatform);
        boolean nativeAddIdSetOrChanged = nativeAdId == null || !nativeAdId.equals(lastNativeAdId);
        boolean nativeTypeSetOrChanged = nativeType == null || !nativeType.equals(lastNativeType);
        boolean adsRepeatSetOrChanged = adsRepeat == null || !adsRepeat.equals(lastAdsRepeat);
        boolean nativeHeightSetOrChanged = nativeHeight == null || !nativeHeight.equals(lastNativeHeight);

        // The cache is updated before setupAdapter runs because setupAdapter reads the platform
        // field, not a parameter.
        platform = lastPlatform;
        isLandscape = lastIsLandscape;
        nativeAdId = lastNativeAdId;
        nativeType = lastNativeType;
        adsRepeat = lastAdsRepeat;
        nativeHeight = lastNativeHeight;

        if (isLandscapeSetOrChanged || platformSetOrChanged || nativeAddIdSetOrChanged || nativeTypeSetOrChanged || adsRepeatSetOrChanged || nativeHeightSetOrChanged) {
            // The wrapper being replaced frees its ads first.
            if (listPostAdapterWrapper != null) {
                listPostAdapterWrapper.release();
            }
            boolean is_dual = getResources().getBoolean(R.bool.is_dual);
            setupAdapter(nativeAdId, nativeType, adsRepeat, nativeHeight, is_dual);
        }

        // The wrapper's adapter is set on the list on every call, even when the wrapper was kept.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(listPostAdapterWrapper.getmAdapter());
        }
    }

    public void disablePull() {
        swipe_to_refresh.setOnRefreshListener(null);
        swipe_to_refresh.setEnabled(false);
        swipe_to_refresh.setRefreshing(false);
    }

    /**
     * Applies text given through setNothingText once the label view exists, and keeps it hidden
     * until a load finds no posts; with either side missing nothing happens.
     */
    private void setNothingLabel() {
        if ((text_nothing != null) && (txt_nothing != null)) {
            txt_nothing.setText(text_nothing);
            txt_nothing.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the wrapper in this order: MoPub needs a unit id and an interval above 1, AdMob and
     * Facebook need a unit id, an interval above 0 and a native type; anything else, including an
     * empty platform, falls back to the plain adapter wrapper with no ads.
     */
    private void setupAdapter(String nativeAdId, String nativeType, int adsRepeat, int nativeHeight, Boolean is_dual) {
        ListPostAdapterWrapper listPostAdapterWrapper;
        if (platform.equals(AdType.MOPUB.getSharedPreferencesName()) && nativeAdId.length() > 0 && adsRepeat > 1) {
            listPostAdapterWrapper = createMopubAd();
        } else if (platform.equals(AdType.ADMOB.getSharedPreferencesName()) && nativeAdId.length() > 0 && adsRepeat > 0 && nativeType.length() > 0) {
            listPostAdapterWrapper = createAdmobAdapter(nativeAdId, nativeType, adsRepeat, nativeHeight, is_dual);
        } else if (platform.equals(AdType.FB.getSharedPreferencesName()) && nativeAdId.length() > 0 && adsRepeat > 0 && nativeType.length() > 0) {
            listPostAdapterWrapper = createFacebookAdapter(nativeAdId, adsRepeat);
        } else {
            listPostAdapterWrapper = new OriginalListPostAdapterWrapper(mAdapter);
        }
        this.listPostAdapterWrapper = listPostAdapterWrapper;
    }

    private FacebookListPostAdapterWrapper createFacebookAdapter(String nativeAdId, int adsRepeat) {
        // The Facebook view type is derived from the stored native type and height fields, not
        // from parameters.
        NativeAdView.Type nativeAdViewType = CommonFunctions.getFacebookNativeHeight(nativeType, nativeHeight);
        FacebookNativeRecyclerAdapterWrapper facebookNativeRecyclerAdapterWrapper = new FacebookNativeRecyclerAdapterWrapper(getContext(), nativeAdId, nativeAdViewType);
        facebookNativeRecyclerAdapterWrapper.setAdapter(mAdapter);
        facebookNativeRecyclerAdapterWrapper.setLimitOfAds(admobNativeAdsLimit);
        facebookNativeRecyclerAdapterWrapper.setNoOfDataBetweenAds(adsRepeat);
        // The interval is used both as the first ad index and as the number of posts between ads,
        // so with an interval of 5 the first ad comes after the first five posts.
        facebookNativeRecyclerAdapterWrapper.setFirstAdIndex(adsRepeat);
        return new FacebookListPostAdapterWrapper(facebookNativeRecyclerAdapterWrapper);
    }

    private AdmobListPostAdapterWrapper createAdmobAdapter(String nativeAdId, String nativeType, int adsRepeat, int nativeHeight, Boolean is_dual) {
        // The ad height comes from the native type and stored height; the width is the screen
        // width less the list's side padding, split per column and converted from pixels to dp.
        int adHeight = CommonFunctions.getAdmobNativeHeight(nativeType, nativeHeight);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        double scale = displayMetrics.density;
        int width = displayMetrics.widthPixels - mRecyclerView.getPaddingLeft() - mRecyclerView.getPaddingRight();
        int widthDivider = is_dual ? 2 : 1;
        // Integer division happens before the density division; e.g. 1080 px less 16+16 padding is
        // 1048, halved in dual mode to 524, then 524 / 2.625 gives 199.6, cast down to 199 dp.
        int adWidth = (int) ((width / widthDivider) / scale);

        AdSize adSize = new AdSize(adWidth, adHeight);

        ExpressAdPreset[] presets = {
                new ExpressAdPreset(nativeAdId, adSize),
        };
        // Each AdMob ad is placed in the native_express_ad_container layout instead of the
        // library's default wrapper view.
        AdmobExpressRecyclerAdapterWrapper admobExpressRecyclerAdapterWrapper = new AdmobExpressRecyclerAdapterWrapper(getContext(), Arrays.asList(presets)) {
            @NotNull
            @Override
            protected ViewGroup getAdViewWrapper(ViewGroup parent) {
                return (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.native_express_ad_container, parent, false);
            }
        };
        admobExpressRecyclerAdapterWrapper.setAdapter(mAdapter);
        // Same placement rule as the Facebook path: the interval sets both the first ad index and
        // the spacing, capped at admobNativeAdsLimit ads.
        admobExpressRecyclerAdapterWrapper.setLimitOfAds(admobNativeAdsLimit);
        admobExpressRecyclerAdapterWrapper.setNoOfDataBetweenAds(adsRepeat);
        admobExpressRecyclerAdapterWrapper.setFirstAdIndex(adsRepeat);
        return new AdmobListPostAdapterWrapper(admobExpressRecyclerAdapterWrapper);
    }

    private MopubListPostAdapterWrapper createMopubAd() {
        // Binds each MoPub native ad field to a view id in native_ad_layout.
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout)
                .mainImageId(R.id.native_ad_main_image)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.native_ad_cta_text)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .build();
        // Ad positions come from the MoPub server settings rather than from the interval
        // preference.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubRecyclerAdapter mMopubAdapter = new MoPubRecyclerAdapter(getActivity(), mAdapter, adPositioning);
        mMopubAdapter.registerAdRenderer(adRenderer);
        return new MopubListPostAdapterWrapper(mMopubAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads ads on every resume using the current unit id from the settings.
        loadAds();

        // The position saved on opening an article is restored once, then dropped.
        if (recyclerViewState != null) {
            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            recyclerViewState = null;
        }
        if (mAdapter != null) {
            // Image preloading runs only while resumed; onPause cancels it.
            mAdapter.startImagePreloading();
        }

        // After the application returns from the background the list is refreshed as if swiped.
        if (BaseApplication.wasInBackground) {
            this.onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.cancelImagePreloading();
        }
    }

    private void loadAds() {
        String adId = SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("android_native_ad_unit_id", "");
        listPostAdapterWrapper.loadAds(adId);
    }

    @Override
    public void onDestroy() {
        // Ads are released before the adapter is notified, so the list redraws without them.
        if (listPostAdapterWrapper != null) {
            listPostAdapterWrapper.release();
        }
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
        if (swipe_to_refresh != null) {
            swipe_to_refresh.removeAllViews();
        }
        if (loading_in_background != null) {
            loading_in_background.setVisibility(View.GONE);
        }

        if (loadMoreItemsThread != null && !loadMoreItemsThread.isCancelled()) {
            loadMoreItemsThread.cancel(true);
        }
        // Unregistered before super.onDestroy, matching the registration made in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loadingPostsReceiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The task holds views that are about to be destroyed, so it is cancelled with the view.
        if (loadMoreItemsThread != null && !loadMoreItemsThread.isCancelled()) {
            Log.d("Load_posts:", "canceled on load");
            loadMoreItemsThread.cancel(true);
        }
        super.onDestroyView();
    }

    /**
     * May be called before the view exists; the text is kept and applied in onCreateView.
     */
    public void setNothingText(String txt) {
        text_nothing = txt;
        setNothingLabel();
    }

    public void loadPosts() {
        // This local listener shadows the search scroll listener field and is only handed to the
        // loader task.
        ListPostRecyclerScrollListener scrollListener = new ListPostRecyclerScrollListener(getContext(), mLayoutManager, clicked_cat, loading_more, this);

        ListPostLoaderTask listPostLoaderTask = new ListPostLoaderTask(getContext(),
                list_posts, mAdapter, mRecyclerView, txt_nothing, layout_loading, scrollListener);
        // The serial executor makes loader tasks run one after another in start order, each given
        // the category slug.
        listPostLoaderTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, clicked_cat.getSlug());
    }

    /**
     * Shows the given posts, or the empty label when posts is null or empty; in the empty case
     * list_posts keeps its old items but the list is hidden. Every loading indicator is hidden at
     * the end.
     */
    public void loadPosts(List<PostListItem> posts, String searchTerm) {
        Log.i("frag", "frag load");

        // A running task is cancelled and taps are re-enabled, since its result would be replaced
        // by these posts.
        if (loadMoreItemsThread != null && !loadMoreItemsThread.isCancelled()) {
            Log.d("Load_posts:", "canceled on load");
            loadMoreItemsThread.cancel(true);
            unlockUI();
        }

        if ((posts != null)) {
            if (posts.size() > 0) {
                list_posts.clear();
                list_posts.addAll(posts);

                mRecyclerView.setVisibility(View.VISIBLE);
                txt_nothing.setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                txt_nothing.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerView.setVisibility(View.GONE);
            txt_nothing.setVisibility(View.VISIBLE);
        }

        // Notifies through the wrapper so ad positions are recomputed with the new post count.
        listPostAdapterWrapper.notifyDataSetChanged();

        // A new search scroll listener is created only for a new term. The one added before is
        // removed first, so only the current term's listener stays on the list.
        mRecyclerView.removeOnScrollListener(scrollListener);
        if ((searchTerm != null)) {
            // For the same term the existing listener is reused; a new term, or none made yet,
            // creates one seeded with the current post count and list.
            if ((scrollListener == null) || !searchTerm.equals(this.searchTerm)) {
                scrollListener = new SearchPostRecyclerScrollListener(getContext(), mLayoutManager, searchTerm, loading_more, list_posts.size(), list_posts, mAdapter);
            }
            mRecyclerView.addOnScrollListener(scrollListener);
        }
        // A null term removes search paging and is stored, so the next search with any term builds
        // a fresh listener.
        this.searchTerm = searchTerm;

        loading_more.setVisibility(View.GONE);
        layout_loading.setVisibility(View.GONE);
        loading_in_background.setVisibility(View.GONE);
    }

    /**
     * Hides the list and the empty label and shows only the background spinner.
     */
    public void displayLoading() {
        mRecyclerView.setVisibility(View.GONE);
        loading_in_background.setVisibility(View.VISIBLE);
        txt_nothing.setVisibility(View.GONE);
    }

    /**
     * Must be set before onCreateView to take effect; it is used only for the first
     * LoadMoreListItems task, while refreshes use the thread pool.
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * lockUI and unlockUI only switch canOpen, which gates opening articles from taps.
     */
    @Override
    public void lockUI() {
        canOpen = false;
    }

    @Override
    public void unlockUI() {
        canOpen = true;
    }
}
