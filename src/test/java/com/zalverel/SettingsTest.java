/*
 * Checks loading of the site settings. It covers values stored and read back through
 * SettingsUtils, other value forms and missing keys falling to defaults, and an unreachable site
 * leaving settings marked unloaded. It also checks that post downloads come from the store for
 * half an hour after a settings load. serve() starts a local HttpServer that answers every request
 * with the given JSON and stores its address as the appetizer_url setting, where the settings
 * request then goes.
 */
package com.zalverel;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.lasm.android.R;
import com.sun.net.httpserver.HttpServer;
import com.zalverel.config.Config;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.CacheUtils;
import com.zalverel.utils.SettingsUtils;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SettingsTest extends SiteTest {

    @Test
    public void siteSettingsAreStoredAndReadBackAndAReloadReportsNoChange() throws Exception {
        assertFalse(CacheUtils.isSettingPreviouslyLoaded());
        // The first load returns true and marks the settings as loaded.
        assertTrue(CommonFunctions.getSettings(app));
        assertTrue(CacheUtils.isSettingPreviouslyLoaded());
        assertFalse(SettingsUtils.hasStaticHome());
        assertTrue(SettingsUtils.hasArticleListMenu());
        assertTrue(SettingsUtils.isBottomAds());
        assertTrue(SettingsUtils.isFollowImageLinks());
        assertFalse(SettingsUtils.isActionBarTextDark());
        assertEquals("wordpress", SettingsUtils.getCommentSystem());
        assertEquals("editor@example.org", SettingsUtils.getContactEmail());
        assertEquals("(c) 2024 Stub Site", SettingsUtils.getCopyrightString());
        // The Disqus address is the plugins URL plus a path carrying the site's shortname.
        assertEquals(SettingsUtils.getPluginsUrl() + "/comments/disqus/?shortname=stubsite", SettingsUtils.getDisqusUrl());
        assertEquals("UA-00000000-1", SettingsUtils.getGoogleAnalyticsId());
        // An absent Comscore key reads as null.
        assertNull(SettingsUtils.getComscoreKey());
        // Loading the same reply again returns false because nothing changed.
        assertFalse(CommonFunctions.getSettings(app));
    }

    @Test
    public void otherValueFormsAndMissingKeysGiveTheDefaults() throws Exception {
        // The number 1 and the string "1" both read as true, but the string "true" reads as false.
        // A page-type home with id "7" gives a static home at page 7.
        HttpServer site = serve("{\"enable_dates\":1,\"show_excerpts\":\"1\",\"enable_featured_images\":\"true\","
                + "\"home_page_type\":\"page\",\"home_page_id\":\"7\"}");
        try {
            CommonFunctions.getSettings(app);
        } finally {
            // Stopped in finally so a failed load does not leave the server running.
            site.stop(0);
        }
        SharedPreferences p = SettingsUtils.getSettingsPreference(app);
        assertTrue(p.getBoolean("enable_dates", false));
        assertTrue(p.getBoolean("show_excerpts", false));
        assertFalse(p.getBoolean("enable_featured_images", true));
        assertTrue(SettingsUtils.hasStaticHome());
        assertEquals(7, p.getInt("home_page_id", 0));
        // Keys the reply lacks take defaults, with the rating prompt's flag and interval taken
        // from app resources.
        assertFalse(SettingsUtils.hasArticleListMenu());
        assertEquals(Config.ARTICLES, p.getString("article_list_menu_item_title", null));
        assertTrue(SettingsUtils.willUseAndroidTab(app));
        assertTrue(SettingsUtils.showContactEmail());
        assertTrue(SettingsUtils.isFollowImageLinks());
        assertTrue(p.getBoolean("show_comments_count", false));
        assertFalse(p.getBoolean("show_favorites", true));
        assertEquals("", p.getString("list_format", null));
        assertEquals(app.getResources().getBoolean(R.bool.show_rate_me), p.getBoolean("show_rating_prompt", false));
        assertEquals(app.getResources().getInteger(R.integer.rateme_days_initial), p.getInt("days_interval_rating_prompt", 0));
        assertTrue(CacheUtils.isSettingPreviouslyLoaded());
    }

    @Test
    public void aSiteThatDoesNotAnswerLeavesTheSettingsToLoadAgain() throws Exception {
        // With nothing answering at the settings address, the load is not marked done, so settings
        // stay due to load again.
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", "http://127.0.0.1:1").commit();
        CommonFunctions.getSettings(app);
        assertFalse(CacheUtils.isSettingPreviouslyLoaded());
    }

    @Test
    public void postsComeFromTheStoreForHalfAnHourAfterTheSettingsThenFromTheSite() throws Exception {
        login();
        CommonFunctions.getAllForLeftMenuViaHttp(app);
        // Two pages of ten are stored first, at offsets 0 and 10.
        CommonFunctions.downloadPosts(app, Config.ALL_POSTS, 0);
        CommonFunctions.downloadPosts(app, Config.ALL_POSTS, 10);
        SharedPreferences p = SettingsUtils.getSettingsPreference(app);
        // With settings 29 minutes old, offset 0 returns both stored pages, 20 posts, and a null
        // offset returns 10.
        p.edit().putLong("settings_update_time", System.currentTimeMillis() - 29 * 60000).commit();
        assertEquals(20, CommonFunctions.downloadPosts(app, Config.ALL_POSTS, 0).size());
        assertEquals(10, CommonFunctions.downloadPosts(app, Config.ALL_POSTS, null).size());
        // At 31 minutes, offset 0 goes to the site and returns a single page of 10.
        p.edit().putLong("settings_update_time", System.currentTimeMillis() - 31 * 60000).commit();
        assertEquals(10, CommonFunctions.downloadPosts(app, Config.ALL_POSTS, 0).size());
    }

    // A site whose settings reply is the given JSON; the app is pointed at it as by the launch extra.
    private HttpServer serve(String config) throws Exception {
        final byte[] body = config.getBytes(StandardCharsets.UTF_8);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // The reply's length is sent in the headers before the same bytes, whatever path is
            // asked for.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        // commit writes the address before serve returns and the load runs.
        SettingsUtils.getSettingsPreference(app).edit()
                .putString("appetizer_url", "http://127.0.0.1:" + s.getAddress().getPort()).commit();
        return s;
    }
}
