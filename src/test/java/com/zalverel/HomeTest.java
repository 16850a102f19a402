/*
 * Robolectric tests of the home screen, starting from the state HomeBase's splash leaves: category
 * tabs and their post lists, the scroll place kept after opening an article, paging on scroll and
 * refresh on pull, row layouts driven by stored list settings, image preloading, the API's
 * category filter and offset paging, stored-post reuse while settings are fresh, menu reordering,
 * and the no-content and static-home screens. Lists fill from background loads, so most tests call
 * settle after creating or changing the screen and before reading views. Static flags such as
 * SplashScreenActivity.nothing_to_display and BaseApplication.wasInBackground are set only around
 * the single call that needs them and cleared straight after. Preferences committed through
 * prefs() take effect in the activity or adapter built after the commit.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.config.Config;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;
import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tools.CommonFunctions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeTest extends HomeBase {

    /**
     * Looks a tab's list up by the tag FragmentPagerAdapter gives each page fragment:
     * "android:switcher:", the pager id, then the position. The fragment must already exist or
     * this throws a NullPointerException, which is why tab 2 is read only after it is selected and
     * settled.
     */
    private static RecyclerView list(HomepageActivity h, int tab) {
        String tag = "android:switcher:" + R.id.homepage_pager + ":" + tab;
        return (RecyclerView) h.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.gridViewArticles);
    }

    /**
     * Assumes the id names a TextView inside the row; a missing view ends in a
     * NullPointerException rather than a clear failure.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListShowsThePostsInCategoryTabs() throws Exception {
        HomepageActivity h = start(HomepageActivity.class, home);
        TabLayout tabs = (TabLayout) h.findViewById(R.id.sliding_tabs);
        // The tab count and tab texts come from the menu the splash stored.
        assertEquals(5, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Technology", tabs.getTabAt(2).getText());
        RecyclerView rv = list(h, 0);
        // titles binds every adapter position, so 10 is the whole first page and not just the rows
        // that fit on screen; ad rows have no title view and are not counted.
        assertEquals(10, titles(rv).size());
        // The site's settings: extended rows with dates, comment counts and excerpts.
        View row = rv.getChildAt(0);
        // No compact container means the extended row layout was inflated, the opposite of the
        // compact case in rowsFollowTheListSettings.
        assertNull(row.findViewById(R.id.article_list_item_compact_container));
        assertEquals("Welcome to the Stub Site reader app", text(row, R.id.txt_title_art));
        assertEquals("June 24, 2024", text(row, R.id.txt_date_art));
        assertEquals("2", text(row, R.id.text_comments));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_excerpt).getVisibility());

        ((ViewPager) h.findViewById(R.id.homepage_pager)).setCurrentItem(2);
        // Lets the newly selected tab create its fragment and load its category before list(h, 2)
        // looks it up.
        settle();
        List<String> tech = titles(list(h, 2));
        assertEquals(7, tech.size());
        assertTrue(tech.contains("Password managers explained"));
        // The missing title shows that the tab lists only its own category rather than all posts.
        assertFalse(tech.contains("Five soups for cold evenings"));
    }

    /**
     * Passing null makes StaggeredGridLayoutManager allocate the result array, one entry per span;
     * only the first span's position is used.
     */
    private static int first(RecyclerView rv) {
        return ((StaggeredGridLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPositions(null)[0];
    }

    /**
     * A down and an up at the same point 50 ms apart make a tap, and (50, 50) lands on whichever
     * row sits at the list's top left.
     */
    private static void tapFirstRow(RecyclerView rv) {
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void theListGoesBackToItsPlaceOnceAfterAnArticle() throws Exception {
        // homeNow rather than start, so the controller can pause and resume this same activity.
        ActivityController<HomepageActivity> c = homeNow();
        settle();
        RecyclerView rv = list(c.get(), 0);
        tapFirstRow(rv);
        assertEquals(ArticleActivity.class.getName(), started().getComponent().getClassName());
        // Coming back from the article restores the list's place once.
        c.pause().resume();
        settle();
        rv = list(c.get(), 0);
        // Scrolling 1500 px moves the first visible position past 0, so a place wrongly applied
        // again would show as a different position.
        rv.scrollBy(0, 1500);
        settle();
        int at = first(rv);
        assertTrue(at > 0);
        // A second resume with no new article in between must leave the scrolled position alone.
        c.pause().resume();
        settle();
        rv = list(c.get(), 0);
        assertEquals(at, first(rv));

        // A tap while more posts load opens nothing and leaves no place to go back to.
        rv.scrollBy(0, 100000);
        tapFirstRow(rv);
        assertNull(started());
        settle();
        // Back at the top, the resume must keep position 0, which would not hold if the ignored
        // tap had saved a place.
        rv.scrollBy(0, -100000);
        c.pause().resume();
        settle();
        assertEquals(0, first(list(c.get(), 0)));
    }

    @Test
    public void homeListLoadsMoreOnScrollingAndRefreshesOnPull() throws Exception {
        HomepageActivity h = start(HomepageActivity.class, home);
        RecyclerView rv = list(h, 0);
        // Each scroll to the end adds a page: 10, then 20, then 25, so the last page holds 5.
        // Counting distinct titles keeps a page added twice from passing as more posts.
        rv.scrollBy(0, 100000);
        settle();
        assertEquals(20, titles(rv).size());
        rv.scrollBy(0, 100000);
        settle();
        assertEquals(25, new HashSet<>(titles(rv)).size());

        // A pull fetches the first page again, here into emptied storage.
        PostsTable posts = new PostsTable(app);
        posts.open();
        posts.clearTable();
        posts.close();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) rv.getParent();
        // SwipeRefreshLayout has no public call that fires its listener, so the private mListener
        // field is read by reflection and called as a pull would; the test breaks if the support
        // library renames that field.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(pull)).onRefresh();
        settle();
        assertEquals(10, titles(rv).size());
        // The refresh must end the spinner once the page is in.
        assertFalse(pull.isRefreshing());
    }

    /**
     * A new adapter for each call binds only position 0 with view type 0 inside a bare
     * FrameLayout, so preferences committed before the call are the ones the row shows.
     */
    private static View row(Activity a, List<PostListItem> items) {
        ListPostsAdapter adapter = new ListPostsAdapter(a, items);
        RecyclerView.ViewHolder h = adapter.createViewHolder(new FrameLayout(a), 0);
        adapter.bindViewHolder(h, 0);
        return h.itemView;
    }

    @Test
    public void rowsFollowTheListSettings() throws Exception {
        // A plain Activity is enough as context; the rows need no home screen.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<PostListItem> items = new ArrayList<>();
        for (Post p : CommonFunctions.getPostByCategoryFromDb(app, Config.ALL_POSTS)) {
            items.add(new PostListItem(p));
        }
        // Compact layout, the empty datetype, no comment count, no excerpt and the custom field
        // shown; the empty datetype is what yields the relative date ending in " ago" checked
        // below.
        prefs().edit().putString("list_format", "compact").putString("datetype", "")
                .putBoolean("show_comments_count", false).putBoolean("show_excerpts", false)
                .putBoolean("show_custom_field", true).commit();
        View row = row(a, items);
        assertNotNull(row.findViewById(R.id.article_list_item_compact_container));
        assertTrue(text(row, R.id.txt_date_art).endsWith(" ago"));
        assertEquals(View.GONE, row.findViewById(R.id.text_comments).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txt_excerpt).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_custom1).getVisibility());
        // The custom field holds a reading time ending in "min read".
        assertTrue(text(row, R.id.txt_custom1).endsWith("min read"));
        // Neither a date nor a count: the line holding them goes.
        prefs().edit().putBoolean("enable_dates", false).commit();
        assertEquals(View.GONE, row(a, items).findViewById(R.id.commentsLine).getVisibility());
    }

    @Test
    public void anImageMeasuredForItsSizeStaysUsable() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A single post with its stored size set to zero, so preloading has to measure the image
        // to learn its size.
        List<PostListItem> items = PostListItem.of(CommonFunctions.getPostByCategoryFromDb(app, Config.ALL_POSTS).subList(0, 1));
        items.get(0).image_width = items.get(0).image_height = 0;
        new ListPostsAdapter(a, items).startImagePreloading();
        settle();
        final Bitmap[] got = new Bitmap[1];
        // After the preload, the same URL is loaded with full disk caching at original size; a
        // bitmap recycled during measuring would come back recycled here.
        Glide.with(a).load(items.get(0).image_url).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(Bitmap b, GlideAnimation<? super Bitmap> anim) {
                        got[0] = b;
                    }
                });
        // Waits up to 50 settle rounds for the callback; if it never fires, got[0] stays null and
        // the check below throws a NullPointerException instead of failing plainly.
        for (int i = 0; i < 50 && got[0] == null; i++) {
            settle(); // Glide decodes on its own threads
        }
        assertFalse(got[0].isRecycled());
    }

    @Test
    public void postRequestsFilterByCategoryAndPageByOffset() {
        ZalverelAPI api = new ZalverelAPI();
        // A null offset asks for the first page; every returned post must carry the tech slug
        // among its categories.
        List<Post> tech = api.getPostsByCategorySlug("tech", null);
        assertEquals(7, tech.size());
        for (Post p : tech) {
            Set<String> slugs = new HashSet<>();
            for (PostCategory c : p.list_categories) {
                slugs.add(c.getSlug());
            }
            assertTrue(slugs.contains("tech"));
        }
        Set<Integer> ids = new HashSet<>();
        // Offsets null, 10 and 20 fetch three pages; 25 distinct ids, for example 10 + 10 + 5,
        // show the pages neither overlap nor skip posts.
        for (Integer offset : new Integer[] {null, 10, 20}) {
            for (Post p : api.getPostsByCategorySlug(Config.ALL_POSTS, offset)) {
                ids.add(p.id);
            }
        }
        assertEquals(25, ids.size());
    }

    @Test
    public void pagingReadsStoredPostsOnlyWhileTheSettingsAreFresh() {
        // Pages at offsets 10 and 20 join the first page already stored, giving 25 stored posts.
        CommonFunctions.downloadPosts(app, Config.ALL_POSTS, 10);
        CommonFunctions.downloadPosts(app, Config.ALL_POSTS, 20);
        assertEquals(25, CommonFunctions.getNoPostsByCategory(app, Config.ALL_POSTS, null, true));
        // 15 or more stored from the offset and settings just loaded: the stored posts.
        assertEquals(25, CommonFunctions.downloadPosts(app, Config.ALL_POSTS, 0).size());
        // Setting the settings time to 0 makes the settings look stale, so the same call fetches
        // one 10-post page instead of reading storage.
        prefs().edit().putLong("settings_update_time", 0).commit();
        assertEquals(10, CommonFunctions.downloadPosts(app, Config.ALL_POSTS, 0).size());
    }

    @Test
    public void aTabKeepsItsCategoryAfterTheDrawerReloadsAReorderedMenu() throws Exception {
        ActivityController<HomepageActivity> c = homeNow();
        settle();
        CategoryPage menu = CommonFunctions.getAllForLeftMenuFromDB(app);
        // Swapping menu entries 3 and 4 and storing the menu acts as the site reordering its
        // categories.
        Collections.swap(menu.getList_categories(), 3, 4);
        CommonFunctions.storeCatPageInDb(menu, app);
        // The background flag is true only across this resume so the return counts as coming back
        // from the background; it is cleared before settle so later code and tests see the
        // default.
        BaseApplication.wasInBackground = true;
        c.pause().resume();
        BaseApplication.wasInBackground = false;
        settle();
        ((ViewPager) c.get().findViewById(R.id.homepage_pager)).setCurrentItem(4);
        // Checked straight after setCurrentItem with no settle, so mCurrentCat has to be set
        // during the page change itself.
        assertEquals("Food", c.get().mCurrentCat.getName());
    }

    @Test
    public void aDestroyedHomeIgnoresTheEndOfALoad() throws Exception {
        // A top banner setting gives the screen a top_ad view to watch, and nothing_to_display is
        // true only while the screen is created.
        prefs().edit().putString("android_banner_position", "top").commit();
        SplashScreenActivity.nothing_to_display = true;
        ActivityController<HomepageActivity> c = homeNow();
        SplashScreenActivity.nothing_to_display = false;
        View top = c.get().findViewById(R.id.top_ad);
        // After destroy, the synchronous "downloading-posts" broadcast reaches any receiver still
        // registered; the top ad must stay GONE, so the load's end changes nothing on the
        // destroyed screen.
        c.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("downloading-posts"));
        settle();
        assertEquals(View.GONE, top.getVisibility());
    }

    @Test
    public void retryOnTheNoContentScreenShowsTheHome() throws Exception {
        // True only during creation, so the screen opens on the error layout; it is cleared before
        // the retry so the retry can load content.
        SplashScreenActivity.nothing_to_display = true;
        HomepageActivity h = homeNow().get();
        SplashScreenActivity.nothing_to_display = false;
        assertEquals(View.VISIBLE, h.findViewById(R.id.layout_error).getVisibility());
        h.findViewById(R.id.btn_retry_connection).performClick();
        // Lets the retry's loads finish before the tabs and the first page are counted.
        settle();
        assertEquals(View.VISIBLE, h.findViewById(R.id.layout_content).getVisibility());
        assertEquals(5, ((TabLayout) h.findViewById(R.id.sliding_tabs)).getTabCount());
        assertEquals(10, titles(list(h, 0)).size());
    }

    @Test
    public void staticHomeShowsThePageOrTheUrl() throws Exception {
        // Expected URLs are built from root_url so they follow whatever site the resources point
        // at.
        String root = app.getString(R.string.root_url);
        // Home page type 1 with id 7 loads that page through the page endpoint, full=true coming
        // from home_page_full, and hides the tab strip.
        prefs().edit().putInt("home_page_type", 1).putInt("home_page_id", 7).putBoolean("home_page_full", true).commit();
        HomepageActivity h = homeNow().get();
        WebView web = (WebView) h.findViewById(R.id.home_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(root + "/ml-api/v1/page/?page_ID=7&full=true", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, h.findViewById(R.id.sliding_tabs).getVisibility());

        // Type 2 loads home_page_url exactly as stored.
        prefs().edit().putInt("home_page_type", 2).putString("home_page_url", root + "/?page_ID=9").commit();
        web = (WebView) homeNow().get().findViewById(R.id.home_webview);
        assertEquals(root + "/?page_ID=9", shadowOf(web).getLastLoadedUrl());
        // Drains the work the second screen queued before the test ends.
        settle();
    }

    @Test
    public void staticHomeOfflineOffersRetry() throws Exception {
        // No home_page_full is set here, so the page URL checked later ends without a full
        // parameter.
        prefs().edit().putInt("home_page_type", 1).putInt("home_page_id", 2).commit();
        // With no active network, creation shows the error layout and loads no URL.
        offline(true);
        HomepageActivity h = homeNow().get();
        WebView web = (WebView) h.findViewById(R.id.home_webview);
        assertEquals(View.VISIBLE, h.findViewById(R.id.layout_error).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.layout_content).getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        // Comparing with the count taken just before means earlier toasts do not matter; an
        // offline retry adds exactly one error_internet toast.
        int toasts = ShadowToast.shownToastCount();
        h.findViewById(R.id.btn_retry_connection).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());

        // With the network back, the same retry swaps in the content and loads the page within the
        // click, with no settle needed.
        offline(false);
        h.findViewById(R.id.btn_retry_connection).performClick();
        assertEquals(View.GONE, h.findViewById(R.id.layout_error).getVisibility());
        assertEquals(View.VISIBLE, h.findViewById(R.id.layout_content).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/page/?page_ID=2"));
        settle();
    }
}
