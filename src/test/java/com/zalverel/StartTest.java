/*
 * Tests the splash start and offline use against the stub site. The first test expects the splash
 * to load settings, a five-entry menu and ten posts, then open home. The second loads everything
 * once online, then reports the network as down and points appetizer_url at an unreachable
 * address. It then checks that the splash still opens home and that the list, menu, an article and
 * page 2 come from stored data. The third feeds getCategory a JSON menu and then an unreachable
 * site. find() collects views of one type by depth-first walk of the view tree; SiteAddressTest
 * uses it too.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.config.Config;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.CacheUtils;
import com.zalverel.utils.SettingsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends SiteTest {

    @Test
    public void splashLoadsSettingsMenuAndPostsThenOpensHome() throws Exception {
        assertEquals(HomepageActivity.class.getName(), splash().getComponent().getClassName());
        assertTrue(CacheUtils.isSettingPreviouslyLoaded());
        // the site's 4 categories and the app's "all posts"
        assertEquals(5, CommonFunctions.getAllForLeftMenuFromDB(app).getList_categories().size());
        assertEquals(10, CommonFunctions.getPostByCategoryFromDb(app, Config.ALL_POSTS).size());
    }

    @Test
    public void offlineTheStoredPostsMenuPagesAndContentShow() throws Exception {
        login();
        start(SplashScreenActivity.class, new Intent());
        // Page 2 is opened while online, so its content exists when it is opened again offline at
        // the end.
        start(PageActivity.class, new Intent().putExtra(PageActivity.EXTRA_ID, 2));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network info makes hasInternet return false, as the next line
        // asserts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(CommonFunctions.hasInternet(app));
        // and the site out of reach
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", "http://127.0.0.1:1").commit();
        // Drains every intent queued by the first splash and the page, so started() below sees
        // only the new splash's one; the loop ends when the queue returns null.
        while (started() != null) { }
        start(SplashScreenActivity.class, new Intent());
        assertEquals(HomepageActivity.class.getName(), started().getComponent().getClassName());
        Activity home = start(HomepageActivity.class, new Intent());
        // Only a lower bound: the ten stored posts must all be listed.
        assertTrue(find(home, RecyclerView.class).get(0).getAdapter().getItemCount() >= 10);
        // titles() puts bars round each title, so "|News|" matches a whole item and not part of a
        // longer title.
        assertTrue(titles(find(home, NavigationView.class).get(0).getMenu()).contains("|News|"));
        Post post = CommonFunctions.getPostByCategoryFromDb(app, Config.ALL_POSTS).get(0);
        assertEquals(post.getContent(), content(start(ArticleActivity.class, new Intent()
                .putExtra(ArticleActivity.EXTRA_ARTICLE_ID, post.getId()).putExtra(ArticleActivity.EXTRA_CATEGORY_SLUG, Config.ALL_POSTS))));
        assertTrue(content(start(PageActivity.class, new Intent().putExtra(PageActivity.EXTRA_ID, 2))).contains("About us"));
    }

    @Test
    public void menuPagesWithoutATitleAreLeftOutAndAnUnreachableCategoryMenuLeavesTheList() {
        // Favorites is already in the list; the parsed pages go before it, and id 7 is dropped for
        // its empty title, giving "Help|Terms|Favorites|".
        CategoryPage menu = new CategoryPage();
        menu.list_pages.add(new Page(1, "Favorites", Page.POST_FIELDS.LIST_TYPE_MENU));
        new ZalverelAPI().getCategory(app, "{\"posts\":[{\"categories\":[],\"pages\":[{\"id\":7,\"title\":\"\"},"
                + "{\"id\":8,\"title\":\"Help\"},{\"id\":9,\"title\":\"Terms\"}]}]}", menu);
        String t = "";
        for (Page p : menu.list_pages) {
            t += p.getTitle() + "|";
        }
        assertEquals("Help|Terms|Favorites|", t);
        // a category's menu from a site out of reach
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", "http://127.0.0.1:1").commit();
        // With the site out of reach, the passed menu object itself comes back.
        assertSame(menu, new ZalverelAPI().getCategory(app, 3, menu));
    }

    /**
     * Items "News" and "Sports" give "|News|Sports|".
     */
    private static String titles(Menu m) {
        String t = "|";
        for (int i = 0; i < m.size(); i++) {
            t += m.getItem(i).getTitle() + "|";
        }
        return t;
    }

    private static String content(Activity a) {
        WebView w = find(a, WebView.class).get(0);
        // The article and page screens put their HTML into the WebView through
        // loadDataWithBaseURL; this reads the data of the last such call.
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    static <T> List<T> find(Activity a, Class<T> type) {
        return find(a.getWindow().getDecorView(), type);
    }

    /**
     * Views come out in depth-first pre-order, and the root is included when it matches.
     */
    static <T> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        walk(root, type, out);
        return out;
    }

    private static <T> void walk(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        // The instanceof check stops the loop at once for views that have no children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            walk(((ViewGroup) v).getChildAt(i), type, out);
        }
    }
}
