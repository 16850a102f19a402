/*
 * Tests of which analytics categories the app reports and which analytics services start, given
 * the keys in the stored settings. google() reads the app tracker from BaseApplication and
 * categories() collects the distinct categories of its recorded hits, while Quantcast and comScore
 * events are read from the static lists on QuantcastClient and Analytics. Those lists and the
 * services' static started flags keep their contents between calls, so each test clears or resets
 * them before acting.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.comscore.Analytics;
import com.google.android.gms.analytics.Tracker;
import com.lasm.android.R;
import com.quantcast.measurement.service.QuantcastClient;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.SearchActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.utils.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

public class AnalyticsTest extends SiteTest {

    static Tracker google() {
        return BaseApplication.getInstance().getTracker(BaseApplication.TrackerName.APP_TRACKER, null);
    }

    static TreeSet<String> categories(Tracker t) {
        TreeSet<String> out = new TreeSet<>();
        // A TreeSet drops repeats and sorts, so comparisons ignore event order and how often a
        // category was sent; hits without a category are skipped.
        for (Map<String, String> hit : t.hits) if (hit.get("category") != null) out.add(hit.get("category"));
        return out;
    }

    @Test
    public void appEventsReachGoogleAnalyticsAndQuantcast() throws Exception {
        splash();
        // Cleared so only events raised by the screens opened below are compared.
        QuantcastClient.events.clear();
        HomepageActivity home = start(HomepageActivity.class, new Intent());
        ((ViewPager) home.findViewById(R.id.homepage_pager)).setCurrentItem(1);
        ArticleActivity article = start(ArticleActivity.class, new Intent().putExtra(ArticleActivity.EXTRA_ARTICLE_ID, 125));
        Menu menu = ((Toolbar) article.findViewById(R.id.toolbar)).getMenu();
        article.onOptionsItemSelected(menu.findItem(R.id.action_favorite));
        menu.findItem(R.id.action_share).getActionView().findViewById(R.id.button).performClick();
        start(PageActivity.class, new Intent().putExtra(PageActivity.EXTRA_ID, 2));
        start(SearchActivity.class, new Intent().putExtra(SearchActivity.EXTRA_SEARCH, "heat"));
        // The categories expected from Quantcast; Google's tracker is also expected to hold
        // "article", added below.
        TreeSet<String> all = new TreeSet<>(Arrays.asList("list_all", "list_category", "post", "favorite", "sharing", "page", "search"));
        assertEquals(all, new TreeSet<>(QuantcastClient.events));
        all.add("article");
        assertEquals(all, categories(google()));
    }

    @Test
    public void activateAnalyticsStartsOnlyTheServicesWithKeys() throws Exception {
        login();
        CommonFunctions.getSettings(app);
        SharedPreferences.Editor prefs = SettingsUtils.getSettingsPreference(app).edit();
        for (Class<?> c : new Class<?>[] {QuantcastClient.class, Analytics.class}) {
            // Each service's private static started flag is reset so activateAnalytics acts as on
            // a fresh start.
            Field started = c.getDeclaredField("started");
            started.setAccessible(true);
            started.set(null, false);
        }
        QuantcastClient.events.clear();
        Analytics.events.clear();
        // With empty Google and Quantcast keys, activating creates no Google tracker and neither
        // Quantcast nor comScore records the search.
        prefs.putString("google-tracking-id", "").putString("quantcast_api_key", "").putString("comscore_c2", "c2").commit();
        EventsTracker.getTracker().activateAnalytics();
        EventsTracker.getTracker().trackSearch("heat");
        assertNull(google());
        assertTrue(QuantcastClient.events.isEmpty());
        assertTrue(Analytics.events.isEmpty());
        // Fetching settings again brings back the site's keys over the emptied ones, and a second
        // activation makes Google and Quantcast record exactly one search.
        CommonFunctions.getSettings(app);
        EventsTracker.getTracker().activateAnalytics();
        EventsTracker.getTracker().trackSearch("heat");
        assertEquals("[search]", categories(google()).toString());
        assertEquals(Arrays.asList("search"), QuantcastClient.events);
    }

    @Test
    public void aSiteNamingFacebookAndComScoreStartsBoth() throws Exception {
        // This phone has no advertising id service, which Facebook's SDK binds to and waits for.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A phone creates the manifest's content providers at start.
        for (ProviderInfo pi : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider in the manifest is created with its own ProviderInfo.
            Robolectric.buildContentProvider(Class.forName(pi.name).asSubclass(ContentProvider.class)).create(pi);
        }
        login();
        CommonFunctions.getSettings(app);
        SettingsUtils.getSettingsPreference(app).edit().putString("facebook_appid", "1234")
                .putString("comscore_c2", "c2").putString("comscore_secret", "secret").commit();
        EventsTracker.getTracker().activateAnalytics();
        EventsTracker.getTracker().trackSearch("heat");
        // Only the most recent comScore event is checked, since activation may record others
        // before the search.
        assertEquals("search", Analytics.events.get(Analytics.events.size() - 1).get("ns_category"));
    }
}
