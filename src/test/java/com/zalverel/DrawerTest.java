/*
 * Tests of the home screen's navigation drawer: which entries it lists, in what order, and what
 * choosing each one starts. pick runs an entry's action as a tap does and returns the intent it
 * started; entries that belong to the home screen itself are handed back through newIntent, which
 * switches the pager or the home web view. Settings are committed before homeNow builds the
 * screen, since the drawer is filled from them when the screen is created.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.BrowserActivity;
import com.zalverel.activity.FavoritesActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.SettingsActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.config.Config;
import com.zalverel.sqlite.UrlsTable;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerTest extends HomeBase {

    private static Menu drawer(HomepageActivity h) {
        return ((NavigationView) h.findViewById(R.id.navigationView)).getMenu();
    }

    private static List<String> titles(Menu m) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < m.size(); i++) {
            out.add(m.getItem(i).getTitle().toString());
        }
        return out;
    }

    private static MenuItem item(Menu m, String title) {
        // A missing title gives index -1 and getItem then throws, so a wrong title fails the test.
        return m.getItem(titles(m).indexOf(title));
    }

    /** Chooses the entry as a tap does; the screen it starts. */
    private Intent pick(HomepageActivity h, String title) {
        Menu m = drawer(h);
        ((MenuBuilder) m).performItemAction(item(m, title), 0);
        return started();
    }

    private static String screen(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        ActivityController<HomepageActivity> c = homeNow();
        settle();
        HomepageActivity h = c.get();
        assertEquals(Arrays.asList("Home", "News", "Technology", "Travel", "Food", "About us", "Contact",
                "Privacy policy", "Editor's pick", "Example.org", "Favorites", "Contact us", "Settings", "Log out"), titles(drawer(h)));
        ViewPager pager = (ViewPager) h.findViewById(R.id.homepage_pager);
        // The intent a category entry starts is delivered back to the home screen, which moves the
        // pager: Technology to index 2, Home to 0.
        c.newIntent(pick(h, "Technology"));
        assertEquals(2, pager.getCurrentItem());
        c.newIntent(pick(h, "Home"));
        assertEquals(0, pager.getCurrentItem());

        Intent i = pick(h, "Contact");
        assertEquals(PageActivity.class.getName(), screen(i));
        assertEquals(7, i.getIntExtra(PageActivity.EXTRA_ID, 0));
        // A page entry carries its id, 7 here, and the URL root_url plus "/?page_ID=7".
        assertEquals(app.getString(R.string.root_url) + "/?page_ID=7", i.getStringExtra(PageActivity.EXTRA_URL));
        i = pick(h, "Editor's pick");
        assertEquals(ArticleActivity.class.getName(), screen(i));
        assertEquals(112, i.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        i = pick(h, "Example.org");
        assertEquals(BrowserActivity.class.getName(), screen(i));
        assertEquals("http://example.org/", i.getStringExtra("URL"));
        assertEquals(FavoritesActivity.class.getName(), screen(pick(h, "Favorites")));
        // The contact entry builds a mailto with empty subject and body.
        assertEquals("mailto:editor@example.org?subject=&body=", pick(h, "Contact us").getDataString());
        assertEquals(SettingsActivity.class.getName(), screen(pick(h, "Settings")));
        i = pick(h, "Log out");
        assertEquals(SplashScreenActivity.class.getName(), screen(i));
        // Log out returns to the splash screen with performLogout set.
        assertTrue(i.getBooleanExtra("performLogout", false));
    }

    @Test
    public void drawerEntriesFollowTheSettings() throws Exception {
        // Hiding favorites and contact email drops those two entries, and with home_page_type 1
        // and the article list entry on, "Stories" appears second.
        prefs().edit().putBoolean("show_favorites", false).putBoolean("show_contact_email", false)
                .putInt("home_page_type", 1).putBoolean("show_article_list_menu_item", true)
                .putString("article_list_menu_item_title", "Stories").commit();
        ActivityController<HomepageActivity> c = homeNow();
        Menu m = drawer(c.get());
        assertEquals(Arrays.asList("Home", "Stories", "News", "Technology", "Travel", "Food", "About us", "Contact",
                "Privacy policy", "Editor's pick", "Example.org", "Settings", "Log out"), titles(m));
        // With a static home, Home shows its web view and the article list entry hides it.
        View web = c.get().findViewById(R.id.home_webview);
        // Delivering the "Stories" intent hides the home web view, and delivering Home's intent
        // shows it again.
        c.newIntent(m.getItem(1).getIntent());
        assertEquals(View.GONE, web.getVisibility());
        c.newIntent(m.getItem(0).getIntent());
        assertEquals(View.VISIBLE, web.getVisibility());

        prefs().edit().putBoolean("show_article_list_menu_item", false).commit();
        // On a newly built screen with the entry off, "Stories" is gone and "News" moves up to
        // second.
        List<String> t = titles(drawer(homeNow().get()));
        assertFalse(t.contains("Stories"));
        assertEquals("News", t.get(1));
        settle();
    }

    @Test
    public void menuUrlsOpenAPostOnlyForATrailingPostId() throws Exception {
        UrlsTable urls = new UrlsTable(app);
        urls.open();
        urls.insertUrl("example.org/shop", "Shop");
        // This URL names a post in its query, but not at the end, so it still opens in the
        // browser.
        urls.insertUrl("http://example.org/?p=42&ref=menu", "Tracked");
        urls.close();
        Menu m = drawer(homeNow().get());
        Intent i = item(m, "Shop").getIntent();
        assertEquals(BrowserActivity.class.getName(), screen(i));
        assertEquals("http://example.org/shop", i.getStringExtra("URL"));
        assertEquals(BrowserActivity.class.getName(), screen(item(m, "Tracked").getIntent()));
        settle();
    }
}
