/*
 * Robolectric tests of where ads are placed and when interstitials show, driven through the home
 * list, the article screen, CommonFunctions.insertAd and the InterstitialAdsController singleton.
 * find walks a view tree, pagesLoaded drives each web view's client through a page start and
 * finish, and interstitialsShown counts "interstitial shown" lines under the "Ads" log tag. Most
 * tests commit new values for "advertising_platform", unit ids or the interstitial interval
 * between calls, so each assertion depends on the settings committed just before it.
 * disableAdvertising swaps BaseApplication's static context by reflection, and its test switches
 * it back off before the final checks.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lasm.android.R;
import com.mopub.mobileads.MoPubView;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.zalverel.utils.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AdsTest extends SiteTest {

    /** Views of the given type under root, in layout order. */
    static <T> List<T> find(View root, Class<T> type) {
        // Depth-first with the root before its children, so results come in layout order; a
        // FrameLayout holding an AdView and then a LinearLayout with another AdView yields those
        // two in that order.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        // WebView is itself a ViewGroup, so it is excluded explicitly to keep the search out of
        // its internal children.
        if (root instanceof ViewGroup && !(root instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Reports each article web view's page as loaded, as the phone's web view does. */
    static void pagesLoaded(Activity a) {
        for (WebView w : find(decor(a), WebView.class)) {
            // The client is the one the app set on the web view; calling start then finish copies
            // the order a loading page reports, and the article test checks its ad slots only
            // after these calls and a settle.
            WebViewClient c = shadowOf(w).getWebViewClient();
            c.onPageStarted(w, "about:blank", null);
            c.onPageFinished(w, "about:blank");
        }
    }

    static int interstitialsShown() {
        int n = 0;
        // Counts every matching line logged so far, so callers compare a before and after value
        // rather than an absolute count.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Ads")) n += l.msg.equals("interstitial shown") ? 1 : 0;
        return n;
    }

    ArticleActivity openArticle(int id) throws InterruptedException {
        return start(ArticleActivity.class, new Intent().putExtra(ArticleActivity.EXTRA_ARTICLE_ID, id));
    }

    /** Settings fetched and stored as the splash's LoadingSettingData does. */
    SharedPreferences.Editor loadSettings() {
        // The editor is taken after settings are fetched, so values the tests commit through it
        // replace the fetched ones.
        login();
        CommonFunctions.getSettings(app);
        return SettingsUtils.getSettingsPreference(app).edit();
    }

    @Test
    public void siteAdsShowInHomeListArticlesAndEveryThirdArticleOpen() throws Exception {
        splash();
        HomepageActivity home = start(HomepageActivity.class, new Intent());
        ViewGroup bottom = home.findViewById(R.id.bottom_ad);
        assertTrue(bottom.getChildAt(0) instanceof AdView);
        RecyclerView list = find(home.findViewById(R.id.homepage_pager), RecyclerView.class).get(0);
        // Scrolling to position 5 makes the list bind rows past the first few, and the next
        // assertion expects one of them to be a NativeExpressAdView.
        list.scrollToPosition(5);
        settle();
        assertFalse(find(list, NativeExpressAdView.class).isEmpty());

        ArticleActivity article = openArticle(125);
        pagesLoaded(article);
        settle();
        View page = article.findViewById(R.id.pager);
        assertFalse(find(page.findViewById(R.id.bottom_ad_banner), AdView.class).isEmpty());
        assertFalse(find(page.findViewById(R.id.bottom_ad), NativeExpressAdView.class).isEmpty());

        List<Integer> shownAt = new ArrayList<>();
        // Opens post 124 six times and records which opens raised the count; shows at opens 2 and
        // 5, for example, give two entries three apart, so the checks fix the spacing but not
        // which open comes first.
        for (int open = 1; open <= 6; open++) {
            int before = interstitialsShown();
            openArticle(124);
            if (interstitialsShown() > before) shownAt.add(open);
        }
        assertEquals(2, shownAt.size());
        assertEquals(3, shownAt.get(1) - shownAt.get(0));
    }

    @Test
    public void aFacebookListAdRowStillLoadingOpensNoPost() throws Exception {
        splash();
        // Committed before the home screen starts so its list is built with Facebook ad rows.
        SettingsUtils.getSettingsPreference(app).edit().putString("advertising_platform", "fban").commit();
        HomepageActivity home = start(HomepageActivity.class, new Intent());
        RecyclerView list = find(home.findViewById(R.id.homepage_pager), RecyclerView.class).get(0);
        // The second ad, after posts 6 to 10, starts loading 2 s after the first.
        list.scrollToPosition(11);
        settle();
        // Position 11 must already be bound, which the scroll and settle above ensure; the row
        // then has to hold the Facebook native container.
        View row = list.findViewHolderForAdapterPosition(11).itemView;
        assertNotNull(row.findViewById(R.id.fb_native_ad_container));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up 5 pixels inside the row's top-left corner, sent through the
            // RecyclerView as a tap would be; started() must then stay null, meaning no post
            // screen was opened.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getLeft() + 5, row.getTop() + 5, 0));
        }
        settle();
        assertNull(started());
    }

    ViewGroup insert(Activity screen, boolean articleFragment) {
        ViewGroup slot = new FrameLayout(app);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        slot.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        CommonFunctions.insertAd(screen, app, slot, articleFragment, null);
        return slot;
    }

    @Test
    public void insertAdPutsTheNamedPlatformsBanner() throws Exception {
        SharedPreferences.Editor prefs = loadSettings();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // With no platform stored the banner is AdMob's; an empty platform gives an empty slot,
        // and each named platform gives its own banner type.
        prefs.remove("advertising_platform").commit();
        assertTrue(insert(screen, false).getChildAt(0) instanceof AdView);
        prefs.putString("advertising_platform", "").commit();
        assertEquals(0, insert(screen, false).getChildCount());
        prefs.putString("advertising_platform", "mopub").commit();
        assertTrue(insert(screen, false).getChildAt(0) instanceof MoPubView);
        prefs.putString("advertising_platform", "gdfp").commit();
        assertTrue(insert(screen, false).getChildAt(0) instanceof PublisherAdView);
        prefs.putString("advertising_platform", "fban").commit();
        assertTrue(insert(screen, false).getChildAt(0) instanceof com.facebook.ads.AdView);
        // Emptying the phone banner unit id while "fban" is set leaves the slot empty.
        prefs.putString("android_phone_banner_unit_id", "").commit();
        assertEquals(0, insert(screen, false).getChildCount());
    }

    @Test
    public void insertAdInArticlesGivesNativeAdsAndNoActivityBanner() throws Exception {
        SharedPreferences.Editor prefs = loadSettings();
        // The article activity is built but not set up; outside an article fragment it gets no
        // banner, while inside one it gets a native ad and the slot's minimum height becomes 250.
        Activity article = Robolectric.buildActivity(ArticleActivity.class).get();
        assertEquals(0, insert(article, false).getChildCount());
        ViewGroup slot = insert(article, true);
        assertTrue(slot.getChildAt(0) instanceof NativeExpressAdView);
        assertEquals(250, slot.getMinimumHeight());
        prefs.putString("android_native_ad_article_unit_id", "").commit();
        assertEquals(0, insert(article, true).getChildCount());
        // With "fban" and a non-empty article native unit id the slot gets the Facebook native
        // container, and the activity-level call still adds nothing.
        prefs.putString("advertising_platform", "fban").putString("android_native_ad_article_unit_id", "n").commit();
        assertNotNull(insert(article, true).findViewById(R.id.fb_native_ad_container));
        assertEquals(0, insert(article, false).getChildCount());
    }

    int shownBy(Activity screen, int calls) throws InterruptedException {
        int before = interstitialsShown();
        for (int i = 0; i < calls; i++) {
            // Each round loads then shows, settling after each so an asynchronous load can finish
            // before the show; the result is how many shows were logged over all rounds.
            InterstitialAdsController.getInstance().loadInterstitial();
            settle();
            InterstitialAdsController.getInstance().showInterstitial(screen, true);
            settle();
        }
        return interstitialsShown() - before;
    }

    @Test
    public void interstitialIntervalZeroShowsNoneAndMopubGdfpLoadOnTheSpot() throws Exception {
        SharedPreferences.Editor prefs = loadSettings();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Interval 0 shows nothing in three rounds; with interval 1 and "gdfp" or "mopub", each of
        // two rounds shows one, since the ad loaded in a round is shown in that same round.
        prefs.putInt("android_interstitial_interval", 0).commit();
        assertEquals(0, shownBy(screen, 3));
        prefs.putInt("android_interstitial_interval", 1).putString("advertising_platform", "gdfp").commit();
        assertEquals(2, shownBy(screen, 2));
        prefs.putString("advertising_platform", "mopub").commit();
        assertEquals(2, shownBy(screen, 2));
        // An empty interstitial unit id leaves nothing to show.
        prefs.putString("android_interstitial_unit_id", "").commit();
        assertEquals(0, shownBy(screen, 2));
    }

    /** Points BaseApplication's context at resources whose disable_advertising is on, or back at the app. */
    void disableAdvertising(boolean on) throws Exception {
        // mContext is a private static field, so it is made accessible and set with a null target.
        Field f = BaseApplication.class.getDeclaredField("mContext");
        f.setAccessible(true);
        final Resources r = app.getResources();
        // When on, the context is a wrapper whose resources share the app's assets, metrics and
        // configuration and differ only in getBoolean below; when off, the app itself is restored.
        f.set(null, !on ? app : new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Reports true for disable_advertising and defers every other flag to the
                        // real resources.
                        return id == R.bool.disable_advertising || super.getBoolean(id);
                    }
                };
            }
        });
    }

    @Test
    public void disableAdvertisingStopsBannersAndInterstitials() throws Exception {
        SharedPreferences.Editor prefs = loadSettings();
        prefs.putString("advertising_platform", "fban").putInt("android_interstitial_interval", 1).commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Drops any interstitial left loaded from before, so the first count reflects only the
        // disabled state.
        InterstitialAdsController.getInstance().destroyInterstitial();
        disableAdvertising(true);
        assertEquals(0, shownBy(screen, 1));
        assertEquals(0, insert(screen, false).getChildCount());
        ViewGroup slot = insert(screen, true);
        // A direct AdMob banner load adds nothing while advertising is disabled.
        CommonFunctions.loadAdMobBanner("b", slot);
        assertEquals(0, slot.getChildCount());
        // Once re-enabled, the same settings give one interstitial in one round and a Facebook
        // banner.
        disableAdvertising(false);
        assertEquals(1, shownBy(screen, 1));
        assertTrue(insert(screen, false).getChildAt(0) instanceof com.facebook.ads.AdView);
    }
}
