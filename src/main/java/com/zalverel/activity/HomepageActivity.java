/*
 * The home screen of the app. It builds the toolbar, tab strip, navigation drawer and a view pager
 * of categories, can show a web view as a static home page, and places ads. It also sends
 * notification opens to a page, article or web screen. onCreate looks up the views and then, if
 * the splash screen found content, fills cat_pages_menu, which the drawer, pager and push routing
 * all read. If not, it shows a retry screen whose LoadHomepage task runs the same setup later.
 * Push opens come in through onCreate, onNewIntent or onOpenedFromPush, and each ends in
 * loadFromPush reading the current intent's extras.
 */
package com.zalverel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.interfaces.HomePageFirstLoad;
import com.zalverel.listener.ShakeSensorListener;
import com.zalverel.network.GetPostResult;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.push.Device;
import com.zalverel.push.OneSignalNotificationOpenedHandler;
import com.zalverel.tasks.LoadingSettingData;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.HomePageViewPager;
import com.zalverel.views.MLWebView;
import com.zalverel.views.ZalverelChromeClient;

import java.util.ArrayList;
import java.util.List;

public class HomepageActivity extends DrawerFragmentActivity implements HomePageFirstLoad,
        OneSignalNotificationOpenedHandler.OpenedFromPushListener {

    /**
     * Log tag for the push-routing trace written by loadFromPush.
     */
    private static final String TAG = "HomepageActivity";

    private final int REQUEST_WRITE_EXTERNAL_STORAGE = 99;

    /**
     * Category being viewed. It is replaced on each page selection, set to the only category when
     * the menu holds a single entry, and set to the first category after a pushed article loads.
     * It starts as an empty Category rather than null.
     */
    public Category mCurrentCat = new Category();

    /**
     * Post fetched for a push open; it is replaced by whatever the fetch returns, which may be
     * null.
     */
    public Post mCurrentArticle = new Post();

    /**
     * String extra holding the slug of the tab to select when a new intent arrives; onNewIntent
     * matches it through getPositionBySlug.
     */
    public static String EXTRA_TAB_SELECTED = "TAB_SELECTED";

    /**
     * Boolean extra read by onNewIntent: true shows the home web view, while false or absent hides
     * it.
     */
    public static String EXTRA_HOMEPAGE = "SHOW_HOMEPAGE";

    /**
     * Only the presence of this extra is checked, so it marks an intent as a push open whatever
     * its value.
     */
    public static String EXTRA_IS_FROM_PUSH = "EXTRA_IS_FROM_PUSH";

    /**
     * Int extra with the pushed post or page id; 0 leads to no navigation.
     */
    public static String EXTRA_POST_ID = "EXTRA_POST_ID";

    /**
     * String extra opened in WebActivity when a push intent carries no post id.
     */
    public static String EXTRA_URL = "EXTRA_URL";

    private BroadcastReceiver loadingPostsReceiver;

    /**
     * True when no menu content is available. It is copied from the splash screen in onCreate and
     * reset by LoadHomepage, chooses between the content and retry screens, and is written into
     * the saved instance state.
     */
    private boolean nothing_to_display = false;

    /**
     * True while the web view home page is in use; onBackPressed then steps back through the web
     * view's history before leaving the screen.
     */
    private boolean homeShowing = false;

    private ActionBar actionBar;

    private MLWebView homeWebView;

    /**
     * Client used by loadFromPush to fetch a pushed post off the main thread.
     */
    private ZalverelAPI api = new ZalverelAPI();

    /**
     * Built once by setupViewPager from cat_pages_menu; it stays null until then, so lifecycle
     * callbacks check for null before notifying it.
     */
    private MyFragmentPagerAdapter pagerAdapter;

    /**
     * Looked up and wired once in setupViewPager; setUpActionBar needs it to exist, so it must run
     * after setupViewPager.
     */
    private HomePageViewPager mViewPager;

    private InterstitialAdsController adsController;

    private TabLayout tabLayout;

    private ImageView logo;

    /**
     * True when right-to-left text is wanted, by preference or locale, and the platform is at or
     * below JELLY_BEAN_MR1. The adapter receives it, and the pager then starts on its last page.
     */
    private boolean isRtlPre17Api;

    /**
     * Exposed through the HomePageFirstLoad getter and setter; it is set to false once a pushed
     * article has loaded.
     */
    private Boolean firstLoad = true;

    private LinearLayout layout_content;

    private LinearLayout layout_error;

    private Button btn_retry_connection;

    /**
     * The receiver is built here so the field already exists when onCreate registers it and when
     * onDestroy unregisters it.
     */
    public HomepageActivity() {
        // The receiver stays registered until a "downloading-posts" broadcast arrives whose
        // "start" extra is false or absent; it then adds the top ad once and unregisters itself,
        // so later broadcasts are ignored. onDestroy unregisters it as well.
        this.loadingPostsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean start = intent.getBooleanExtra("start", false);
                if (!start) {
                    initializeTopAdd();
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animation resources suppress the window transition into this screen.
        overridePendingTransition(0, 0);
        adsController = InterstitialAdsController.getInstance();
        // Static flag left by the splash screen; true means no menu content could be loaded.
        nothing_to_display = SplashScreenActivity.nothing_to_display;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // This lifts StrictMode checks on the main thread. The menu fallback over HTTP runs
            // synchronously on this thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        initializeView();

        initializeBottomAdd();

        // Being offline only warns here; setup still continues from cached menu data.
        if (!CommonFunctions.hasInternet(getApplicationContext())) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error_internet),
                    Toast.LENGTH_LONG).show();
        }

        // The calls depend on order. initializeView must already have found the views,
        // loadMenuData fills cat_pages_menu before the drawer and pager are built from it, and
        // setupViewPager must create mViewPager before setUpActionBar binds the tabs to it.
        if (!nothing_to_display) {
            loadMenuData();
            setupNavigationDrawer();
            displayViewPost();
            setupHomePage();
            setupViewPager();
            // Settings reload is deferred by two seconds and then runs on the thread pool rather
            // than the main thread.
            setupSettingsWithDelay(2000);
            setUpActionBar();
            // Runs after the menu is loaded, so a pushed id can be matched against the menu's
            // pages.
            loadFromPush();
        } else {
            layout_error.setVisibility(View.VISIBLE);
            layout_content.setVisibility(View.GONE);
            // The listener only starts loading when online. setupHomePage may later replace it
            // with its own retry listener on the same button.
            btn_retry_connection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonFunctions.hasInternet(getApplicationContext())) {
                        // This task loads the menu, registers the device and then sets up the
                        // drawer, home page and pager.
                        new LoadHomepage().execute();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_internet),
                                Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        // Passing the saved state lets the demo dialog appear only on a fresh start.
        initializeDemoMode(savedInstanceState);

        // Paired with removeListener in onDestroy.
        OneSignalNotificationOpenedHandler.addListener(this);

        // Registered last, after the views exist; the receiver's only action is initializeTopAdd,
        // which looks up a view.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadingPostsReceiver,
                new IntentFilter("downloading-posts"));
    }

    @Override
    protected void onDestroy() {
        // Tears down the interstitial before the listener and receiver are released.
        adsController.destroyInterstitial();

        OneSignalNotificationOpenedHandler.removeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingPostsReceiver);

        super.onDestroy();
    }

    /**
     * The Handler is bound to the calling thread's Looper, here the main thread, and the delay is
     * in milliseconds.
     */
    private void setupSettingsWithDelay(int delay) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                new LoadingSettingData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }, delay);
    }

    @Override
    public void setFirstLoad(Boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    @Override
    public Boolean getFirstLoad() {
        return firstLoad;
    }

    @Override
    public void onOpenedFromPush() {
        // Marking the intent as a push open is what allows loadFromPush to act on it.
        getIntent().putExtra(EXTRA_IS_FROM_PUSH, true);
        // The push handler's stored id and url are copied into the current intent, so loadFromPush
        // can read them in the same way as extras that arrived with a launch intent. The id's -1
        // ("none") is not copied, so a push with only a url opens that url.
        if (OneSignalNotificationOpenedHandler.getOnesignal_post_id() > -1)
            getIntent().putExtra(EXTRA_POST_ID, OneSignalNotificationOpenedHandler.getOnesignal_post_id());
        getIntent().putExtra(EXTRA_URL, OneSignalNotificationOpenedHandler.getOnesignal_post_url());
        loadFromPush();
    }

    protected void initializeView() {
        setContentView(R.layout.activity_homepage);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);

        // Reads the stored right-to-left switch from the app preferences, defaulting to false.
        boolean isRtlFromConfig = CommonFunctions.getBooleanPreference(
                getSharedPreferences("ZalverelPreferences", MODE_PRIVATE),
                "rtl_text_enable", false);
        // For example, with the preference on at API 16 the flag is true; at API 21 it is false
        // whatever the preference or locale say.
        isRtlPre17Api = (isRtlFromConfig || Utils.isRTL()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1;

        // navigationView and mDrawerLayout are fields set here but not declared in this class.
        navigationView = (NavigationView) findViewById(R.id.navigationView);

        logo = (ImageView) findViewById(R.id.actionbar_logo);

        // The title is hidden so the logo image stands in for it; the home button shows the menu
        // icon, which onOptionsItemSelected turns into opening the drawer.
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ToolbarUtils.setupActionBar(this, toolbar);
        ToolbarUtils.setBackgroundColor(this, toolbar);

        // A color of 0 leaves the tab strip with its layout background.
        int color = ToolbarUtils.getBackgroundColor(this);
        if (color != 0) {
            tabLayout.setBackgroundColor(color);
        }
        if (SettingsUtils.isActionBarTextDark()) {
            tabLayout.setTabTextColors(Color.GRAY, Color.GRAY);
            tabLayout.setSelectedTabIndicatorColor(Color.GRAY);

            // ActionBar burger dark (darker color)
            Drawable sandwish = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
            Drawable compatSandwish = DrawableCompat.wrap(sandwish);
            DrawableCompat.setTint(compatSandwish, Color.GRAY);
            actionBar.setHomeAsUpIndicator(compatSandwish);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }

        homeWebView = (MLWebView) findViewById(R.id.home_webview);

        btn_retry_connection = (Button) findViewById(R.id.btn_retry_connection);
        layout_error = (LinearLayout) findViewById(R.id.layout_error);
        layout_content = (LinearLayout) findViewById(R.id.layout_content);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    /**
     * Bottom and top ads exclude each other through isBottomAds. The bottom one is filled on
     * create and again on every configuration change, with old views cleared first each time.
     */
    protected void initializeBottomAdd() {
        if (SettingsUtils.isBottomAds()) {
            RelativeLayout adTarget = (RelativeLayout) findViewById(R.id.bottom_ad);
            adTarget.setVisibility(View.VISIBLE);
            adTarget.removeAllViews();
            CommonFunctions.insertAd(this, this, adTarget, false, null);
        }
    }

    /**
     * The visibility check makes this fill the container once. The first call, from the receiver
     * or a configuration change, shows and fills it, and later calls do nothing while it is
     * visible.
     */
    protected void initializeTopAdd() {
        if (!SettingsUtils.isBottomAds()) {
            RelativeLayout adTarget = (RelativeLayout) findViewById(R.id.top_ad);
            if (adTarget.getVisibility() != View.VISIBLE) {
                adTarget.setVisibility(View.VISIBLE);
                adTarget.removeAllViews();
                CommonFunctions.insertAd(this, this, adTarget, false, null);
            }
        }
    }

    protected void initializeDemoMode(Bundle savedInstanceState) {
        // A null saved state means first creation rather than recreation, so rotation does not
        // show the dialog again.
        if (SettingsUtils.isInDemoModeButHasNoUrl() && savedInstanceState == null) {
            ShakeSensorListener.getShakeListener().showDialog(null);
        }
    }

    /**
     * Clearing each category's loaded flag lets its posts be fetched again.
     */
    protected void setAllCategoriesToUnloaded() {
        for (int i = 0; i < cat_pages_menu.getList_categories().size(); i++) {
            cat_pages_menu.getList_categories().get(i).loaded = false;
        }
    }

    /**
     * Reads the menu from the database, and only when that yields null and the device is online,
     * over HTTP. LoadHomepage also calls this on a background thread.
     */
    protected void loadMenuData() {
        cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(this);

        if (CommonFunctions.hasInternet(this) && cat_pages_menu == null) {
            cat_pages_menu = CommonFunctions.getAllForLeftMenuViaHttp(this);
        }

        if (cat_pages_menu != null && cat_pages_menu.getList_categories() != null) {
            // With 3 categories and 1 page the total is 4, so all categories are marked unloaded.
            // With 1 category and no pages, that category becomes mCurrentCat. With no categories
            // and 1 page, neither happens.
            if (cat_pages_menu.getList_categories().size() + cat_pages_menu.getList_pages().size() > 1) {
                setAllCategoriesToUnloaded();
            } else if (!cat_pages_menu.getList_categories().isEmpty()) {
                mCurrentCat = cat_pages_menu.getList_categories().get(0);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the web view, which onPause paused.
        if (homeWebView != null) {
            homeWebView.onResume();
        }
        // The drawer is rebuilt after a return from the background.
        if (BaseApplication.wasInBackground) {
            setupNavigationDrawer();
        }
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An unknown or missing slug gives -1, which leaves the current tab selected.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (pagerAdapter != null) {
            String selTab = intent.getStringExtra(EXTRA_TAB_SELECTED);
            int posTab = pagerAdapter.getPositionBySlug(selTab);
            if (posTab != -1) {
                mViewPager.setCurrentItem(posTab);
            }
        }

        // Any new intent without the home extra hides the web view.
        if (homeWebView != null)
            if (intent.getBooleanExtra(EXTRA_HOMEPAGE, false)) {
                homeWebView.setVisibility(View.VISIBLE);
            } else {
                homeWebView.setVisibility(View.GONE);
            }

        // setIntent must come before loadFromPush, which reads its extras from getIntent().
        setIntent(intent);
        loadFromPush();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (homeWebView != null) {
            homeWebView.onPause();
        }
        BaseApplication.activityPaused();
    }

    @Override
    public void onBackPressed() {
        // Only while the static home is shown and has history does Back navigate the web view;
        // otherwise the normal back handling runs.
        if (homeShowing && homeWebView != null && homeWebView.canGoBack()) {
            homeWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Pages are refreshed and the ads re-run: the bottom ad is always rebuilt, and the top ad only
     * if it is not yet visible.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        initializeBottomAdd();
        initializeTopAdd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_homepage, menu);

        final MenuItem itemSearch = menu.findItem(R.id.action_search);
        // The resource boolean decides whether search is offered at all.
        if (!BaseApplication.getContext().getResources().getBoolean(R.bool.show_search)) {
            itemSearch.setVisible(false);
        } else {
            final SearchView searchView = (SearchView) itemSearch.getActionView();

            // With dark action bar text the search field and buttons are tinted gray; each
            // listener below applies the same tint again as the search view changes state.
            if (SettingsUtils.isActionBarTextDark()) {
                ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                ((EditText) searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
                ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
            }

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Search opens a separate screen, and the box is then cleared and collapsed
                    // back to its icon.
                    searchFor(query);
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                    // Returning false lets SearchView also perform its default submit action.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (SettingsUtils.isActionBarTextDark()) {
                        ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                        ((EditText) searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
                        ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
                    }
                    return false;
                }
            });

            searchView.findViewById(R.id.search_close_btn).setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                    if (SettingsUtils.isActionBarTextDark()) {
                        ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                        ((EditText) searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
                        ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
                    }
                    return false;
                }
            });

            // The close button clears the text, collapses the action view and brings the logo
            // back.
            ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText et = (EditText) findViewById(R.id.search_src_text);
                    if (SettingsUtils.isActionBarTextDark()) {
                        ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                        ((EditText) searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
                        ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
                    }
                    et.setText("");
                    searchView.setQuery("", false);
                    searchView.onActionViewCollapsed();
                    itemSearch.collapseActionView();
                    logo.setVisibility(View.VISIBLE);
                }
            });

            // Opening the search box hides the logo to leave room for the field.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (logo != null) {
                        logo.setVisibility(View.GONE);
                    }
                    if (SettingsUtils.isActionBarTextDark()) {
                        ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(Color.GRAY);
                        ((EditText) searchView.findViewById(R.id.search_src_text)).setHintTextColor(Color.LTGRAY);
                        ((ImageView) searchView.findViewById(R.id.search_button)).setColorFilter(Color.GRAY);
                        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.GRAY);
                    }
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    if (logo != null) {
                        logo.setVisibility(View.VISIBLE);
                    }
                    // Returning false lets SearchView carry out its default clear and collapse.
                    return false;
                }
            });
            searchView.setQueryHint(getResources().getString(R.string.msg_search));
        }


        return true;
    }

    /**
     * An empty query is ignored without feedback. When offline the toast shows whatever the query.
     */
    private void searchFor(String search) {
        Log.i("SEARCH", "query: " + search);
        if (CommonFunctions.hasInternet(getApplicationContext())) {
            if (!search.equals("")) {
                Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                intent.putExtra(SearchActivity.EXTRA_SEARCH, search);
                startActivity(intent);
                overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The category index is always saved as 0.
        outState.putInt("catIndex", 0);
        outState.putBoolean("nothingToDisplay", nothing_to_display);
        // Any exception from the superclass is logged to Crashlytics and swallowed, so saving
        // state does not crash the activity.
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            Crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the drawer from the start edge instead of navigating up.
                mDrawerLayout.openDrawer(Gravity.START);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Safe to call more than once: the adapter and pager are created on the first call from
     * cat_pages_menu as it is then, and later calls only refresh the pages.
     */
    protected void setupViewPager() {
        if (pagerAdapter == null) {
            pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), cat_pages_menu, this.isRtlPre17Api, this);
        }

        if (mViewPager == null) {
            mViewPager = (HomePageViewPager) findViewById(R.id.homepage_pager);

            // ViewPager raises limits below 1 to 1, so neighbouring pages are still kept.
            mViewPager.setOffscreenPageLimit(0);
            mViewPager.setAdapter(pagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // The category comes from the pager's own list, which the drawer's reload of
                    // cat_pages_menu does not change. A category with id 0 counts as the home
                    // category.
                    mCurrentCat = pagerAdapter.getCategory(position);
                    boolean isHomePage = mCurrentCat.getId() == 0;
                    if (isHomePage) {
                        EventsTracker.getTracker().trackHomeCategoryOpen();
                    } else {
                        EventsTracker.getTracker().trackNotHomeCategoryOpen(mCurrentCat.getSlug());
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // In right-to-left mode the last index is the visual first page; with 5 pages the
            // pager starts at item 4, and the resulting page selection is tracked there.
            if (isRtlPre17Api) {
                mViewPager.setCurrentItem(pagerAdapter.getCount() - 1);
            } else {
                // Setting the adapter fires no page selection for page 0, so the initial home open
                // is tracked here.
                EventsTracker.getTracker().trackHomeCategoryOpen();
            }

        }

        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only on intents marked as push opens. A post id takes precedence over a URL. An id that
     * matches a menu page opens PageActivity; any other non-zero id is fetched and opened in
     * ArticleActivity; 0 does nothing. The extras stay on the intent after handling.
     */
    protected void loadFromPush() {
        Log.i(TAG, "loadFromPush(): EXTRA_IS_FROM_PUSH = " + getIntent().hasExtra(EXTRA_IS_FROM_PUSH)
                + ", post id = " + getIntent().getIntExtra(EXTRA_POST_ID, -1)
                + ", url = " + getIntent().getStringExtra(EXTRA_URL));
        if (getIntent().hasExtra(EXTRA_IS_FROM_PUSH)) {
            if (getIntent().hasExtra(EXTRA_POST_ID)) {
                // The default of 0 stands for no id and blocks both branches below.
                int postid = getIntent().getIntExtra(EXTRA_POST_ID, 0);
                if (cat_pages_menu == null) {
                    // When the menu was never loaded, as on the retry path, it is fetched here so
                    // pages can be matched.
                    cat_pages_menu = CommonFunctions.getAllForLeftMenu(this);
                }
                Intent intent = null;
                if (cat_pages_menu != null) {
                    Page page = PageActivity.getPage(postid, cat_pages_menu.getList_pages());
                    if (postid != 0 && page != null) {
                        //push notification page
                        intent = new Intent(this, PageActivity.class);
                        intent.putExtra(PageActivity.EXTRA_ID, postid);
                        intent.putExtra(PageActivity.EXTRA_URL, page.getMl_link());
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
                        return;
                    }
                }
                if (postid != 0) {
                    final int id = postid;
                    // The post is fetched on a background thread; the rest runs back on the main
                    // thread.
                    new AsyncTask<Void, Void, GetPostResult>() {
                        @Override
                        protected GetPostResult doInBackground(Void... params) {
                            return api.getPostResult(id);
                        }

                        @Override
                        protected void onPostExecute(GetPostResult result) {
                            mCurrentArticle = result.getPost();

                            if (mCurrentArticle != null) {
                                List<Post> posts = new ArrayList<Post>();
                                posts.add(mCurrentArticle);
                                // The post is stored in the database first; ArticleActivity is
                                // then given only its id.
                                CommonFunctions.storePostInDb(getApplicationContext(), posts, null);

                                if (cat_pages_menu != null && !cat_pages_menu.getList_categories().isEmpty()) {
                                    mCurrentCat = cat_pages_menu.getList_categories().get(0);
                                }

                                // Marks the first load as done for HomePageFirstLoad callers.
                                firstLoad = false;

                                if (mCurrentArticle != null) {
                                    Intent intent = new Intent(HomepageActivity.this, ArticleActivity.class);
                                    intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, id);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (getIntent().hasExtra(EXTRA_URL)) {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra(PageActivity.EXTRA_URL, getIntent().getStringExtra(EXTRA_URL));
                startActivity(intent);
                overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Tabs are used only when Android tabs are enabled and there is no static home. Otherwise
     * paging is switched off through the pager's enabled flag and the tab strip is hidden.
     */
    public void setUpActionBar() {
        boolean usesTabs = SettingsUtils.willUseAndroidTab(this) && !SettingsUtils.hasStaticHome();
        if (usesTabs) {
            mViewPager.enabled = true;
            if (tabLayout != null) {
                tabLayout.setVisibility(View.VISIBLE);
                tabLayout.setupWithViewPager(mViewPager);
            }
        } else {
            mViewPager.enabled = false;
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    public void displayViewPost() {
        // Shows content over the retry screen; setupHomePage reverses this when offline.
        layout_content.setVisibility(View.VISIBLE);
        layout_error.setVisibility(View.GONE);
    }

    /**
     * Handling home page functionality
     */
    void setupHomePage() {
        // The home type comes from the app preferences, and an unset value is read as identifier
        // 0.
        SharedPreferences settings = getSharedPreferences("ZalverelPreferences", MODE_PRIVATE);
        String url = null;
        CommonFunctions.HomePageType type = CommonFunctions.HomePageType.identifierToHomepageType(
                settings.getInt("home_page_type", 0));
        // The web view is set up only for the PAGE and URL types; LIST uses the pager alone.
        if (type != CommonFunctions.HomePageType.LIST) {
            homeWebView.setup(this, null);

            homeWebView.setWebChromeClient(new ZalverelChromeClient(this,
                    homeWebView, this));
        }

        switch (type) {
            case LIST:
                // LIST returns before showStaticHome, so homeShowing stays false and Back is not
                // routed to the web view.
                hideStaticHome();
                return;
            case PAGE:
                int number = settings.getInt("home_page_id", 0);
                // The page id is appended to the base URL; for id 42 the URL is the base followed
                // by 42, plus "&full=true" when full display is set.
                url = SettingsUtils.getPageUrl() + number;
                if (CommonFunctions.getBooleanPreference(settings, "home_page_full", false)) {
                    url += "&full=true";
                }
                break;
            case URL:
                // For a stored URL, links are not handed to a browser activity and the first URL
                // load is ignored.
                homeWebView.setAllowOpenBrowserActivity(false);
                url = settings.getString("home_page_url", null);
                homeWebView.setIgnoreFirstUrl(true);
                break;
        }

        showStaticHome();

        // The home page loads only when online. Otherwise the retry screen is shown, and its
        // button re-runs this whole method, web view setup included.
        if (CommonFunctions.hasInternet(getApplicationContext())) {
            homeWebView.loadHomepage(url);
            layout_error.setVisibility(View.GONE);
            layout_content.setVisibility(View.VISIBLE);
        } else {
            layout_error.setVisibility(View.VISIBLE);
            layout_content.setVisibility(View.GONE);
            homeWebView.setVisibility(View.INVISIBLE);
            btn_retry_connection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonFunctions.hasInternet(getApplicationContext())) {
                        setupHomePage();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_internet),
                                Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
    }

    void showStaticHome() {
        homeShowing = true;
        // Standard navigation mode is set whenever the static home is shown.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        homeWebView.setVisibility(View.VISIBLE);
    }

    void hideStaticHome() {
        homeShowing = false;
        // INVISIBLE hides the web view but keeps its layout space.
        homeWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * Started by the retry button. It hides both layouts while loading, then runs the same setup
     * as onCreate or shows the retry screen again.
     */
    private class LoadHomepage extends AsyncTask<Void, Void, Void> {

        public LoadHomepage() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layout_error.setVisibility(View.GONE);
            layout_content.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Loads the menu, then updates the flag and registers the device; onPostExecute
            // redraws.
            loadMenuData();
            // A null menu means there is still nothing to show; otherwise the device is registered
            // on this background thread.
            if (cat_pages_menu != null) {
                nothing_to_display = false;
                Device.getInstance().register();
            } else {
                Log.e("posts", "nothing in posts");
                nothing_to_display = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The same setup as onCreate's once there is content, else the retry screen again.
            if (!nothing_to_display) {
                setupNavigationDrawer();
                displayViewPost();
                setupHomePage();
                setupViewPager();
                setUpActionBar();
            } else {
                // Only the error layout comes back; the content layout stays hidden from
                // onPreExecute.
                layout_error.setVisibility(View.VISIBLE);
            }
        }
    }
}
