/*
 * Base activity that builds the side navigation drawer from the category, page and URL lists
 * loaded from the local database. setupNavigationDrawer fills navigationView's menu in a fixed
 * order: home controls, categories, content pages, URLs, then system pages. Each item carries the
 * Intent to start when it is chosen. The finished menu is then copied into the static Utils.menu
 * so other screens can reuse it without rebuilding. The drawer is also closed on pause and on a
 * new intent.
 */
package com.zalverel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.lasm.android.R;
import com.zalverel.config.Config;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.URL;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ShareUtils;
import com.zalverel.utils.Utils;

import java.util.List;

public class DrawerFragmentActivity extends BaseFragmentActivity {

    private ZalverelAPI api = new ZalverelAPI();
    /**
     * Null unless a subclass assigns it; both close calls below check for that.
     */
    protected DrawerLayout mDrawerLayout;


    protected NavigationView navigationView;

    @Override
    protected void onPause() {
        super.onPause();
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }


    /**
     * Lists loaded by the latest setupNavigationDrawer call, kept public for other code to read.
     */
    public CategoryPage cat_pages_menu;
    /**
     * ColorStateList uses the first row that matches, so selected beats focused-and-pressed, and
     * the empty row matches everything as the fallback. Rows pair with colors by index: a selected
     * item is red, a focused-and-pressed one blue, any other gray.
     */
    private int[][] states = new int[][]{
            new int[]{android.R.attr.state_selected}, // selected
            new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, // focused and pressed
            new int[]{} // default
    };

    private int[] colors = new int[]{
            Color.RED,
            Color.BLUE,
            Color.GRAY
    };

    protected void setupNavigationDrawer() {
        Menu menu = navigationView.getMenu();
        menu.clear();

        // A null result only empties the category, page and URL sections, because each of those
        // methods returns early on null; the home controls do not depend on it.
        cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(this);

        navigationView.setItemTextColor(new ColorStateList(states, colors));
        navigationView.setItemIconTintList(new ColorStateList(states, colors));

        //display controls in side menu
        displayHomepageControlsInMenu(menu);

        //Display navigation categories
        displayCatsInMenu(menu, cat_pages_menu);

        //Display content pages in side menu
        displayPagesInMenu(menu, cat_pages_menu, false);

        //Display urls in side menu
        displayUrlsInMenu(menu, cat_pages_menu);

        //Display system pages in side menu
        displayPagesInMenu(menu, cat_pages_menu, true);
        // A fresh MenuBuilder replaces the previous snapshot on every call. Only group, id, order,
        // title and intent are copied, which is exactly what CommentActivity restores.
        Utils.menu = new MenuBuilder(getApplicationContext());
        Utils.menu.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m1 = menu.getItem(i);
            MenuItem m2 = Utils.menu.add(m1.getGroupId(), m1.getItemId(), m1.getOrder(), m1.getTitle());
            m2.setIntent(m1.getIntent());
        }
    }


    protected void displayHomepageControlsInMenu(Menu menu) {

        if (SettingsUtils.hasStaticHome()) {
            MenuItem menuItem;
            // Static Homepage is Enabled
            int title = R.string.action_home;
            // Groups 1 to 4 separate home, categories, pages and URLs. Every item uses id 0 and
            // order 0, so items keep the order in which they were added and are told apart only by
            // their Intent.
            menuItem = menu.add(1, 0, 0, title);
            Intent intent = new Intent(this, HomepageActivity.class);
            intent.putExtra(HomepageActivity.EXTRA_HOMEPAGE, true);
            menuItem.setIntent(intent);

        }
    }

    /**
     * Adds one item per category, opening HomepageActivity with that category's slug as the
     * selected tab. The Config.ALL_POSTS slug gets an item only when the article list menu is
     * enabled. Its title is the stored article_list_menu_item_title (default Config.ARTICLES) when
     * a static home exists, and the home label otherwise.
     */
    protected void displayCatsInMenu(Menu menu, CategoryPage cat_pages) {
        if (cat_pages == null)
            return;

        List<Category> cats = cat_pages.getList_categories();
        if (cats == null)
            return;

        MenuItem menuItem;
        // intent carries over between iterations, but menuItem is reset each time, so an intent is
        // attached only to an item added in the same pass.
        Intent intent = null;

        for (Category cat : cats) {
            menuItem = null;
            if (cat.getSlug().equals(Config.ALL_POSTS)) {

                if (SettingsUtils.hasArticleListMenu()) {
                    // If Static Homepage is Enabled show title Articles otherwise Display Home
                    String title = "";
                    SharedPreferences settings = getSharedPreferences("ZalverelPreferences", MODE_PRIVATE);
                    if (SettingsUtils.hasStaticHome()) {
                        title = settings.getString("article_list_menu_item_title", Config.ARTICLES);
                    } else {
                        title = getString(R.string.action_home);
                    }
                    menuItem = menu.add(2, 0, 0, title);
                    intent = new Intent(this, HomepageActivity.class);
                    intent.putExtra(HomepageActivity.EXTRA_TAB_SELECTED, cat.getSlug());
                }
            } else {
                //All the category menu items go here
                menuItem = menu.add(2, 0, 0, cat.getName());
                intent = new Intent(this, HomepageActivity.class);
                intent.putExtra(HomepageActivity.EXTRA_TAB_SELECTED, cat.getSlug());

            }
            if (menuItem != null) {
                menuItem.setIntent(intent);

            }
        }
    }

    /**
     * Methods to handle menu item displaying in navigation
     */
    protected void displayPagesInMenu(Menu menu, CategoryPage cat_pages, boolean systemMenu) {

        // Called twice: with systemMenu false it adds only regular pages, and with true only
        // built-in entries, so the two kinds form separate runs around the URL items. Each page is
        // classified first and added only if its kind matches systemMenu.
        if (cat_pages == null)
            return;

        List<Page> pages = cat_pages.getList_pages();
        if (pages == null)
            return;

        Intent intent;
        int title;
        String titleString;
        boolean isSystem;

        for (Page page : pages) {
            intent = null;
            title = -1; // string resource title, -1 if none
            titleString = ""; // literal title, used when there is no resource title
            isSystem = true;
            // Fixed page ids select built-in entries. Any other id is a regular page that opens
            // PageActivity with its id and link.
            if (page.getId() == 2130706432) {
                // Favorites are hidden only when show_favorites is explicitly false; the default
                // is true.
                boolean showFav = CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(this), "show_favorites", true);
                if (!showFav) {
                    continue;
                }

                intent = new Intent(this, FavoritesActivity.class);
                title = R.string.page_title_favorites;
            } else if (page.getId() == 2130706436) {
                // Only a title is set in this branch and the next, so the item added below carries
                // no Intent.
                titleString = "Facebook";
            } else if (page.getId() == 2130706437) {
                titleString = "Twitter";
            } else if (page.getId() == 2130706433) {
                if (!SettingsUtils.showContactEmail())
                    continue;
                String destEmail = "";
                // With no contact email configured, the address stays empty and the URI is
                // "mailto:?subject=&body=".
                if (SettingsUtils.getContactEmail().length() > 0) {
                    destEmail = SettingsUtils.getContactEmail();
                }
                title = R.string.menu_email;
                intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse("mailto:" + destEmail + "?subject=" + "&body=");
                intent.setData(data);
            } else if (page.getId() == 2130706434) {
                title = R.string.action_settings;
                intent = new Intent(this, SettingsActivity.class);
            } else if (page.getId() == 2130706435 && CommonFunctions.getSubscriptionsEnable()) {
                title = R.string.action_logout;
                intent = new Intent(this, SplashScreenActivity.class);
                intent.putExtra("performLogout", true);
                // CLEAR_TASK with NEW_TASK finishes every screen of the task, Home among them, and
                // starts a new splash, so Back on its login dialog leaves the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                titleString = page.getTitle();
                isSystem = false;
                intent = new Intent(this, PageActivity.class);
                intent.putExtra(PageActivity.EXTRA_ID, page.getId());
                intent.putExtra(PageActivity.EXTRA_URL, page.getLink());
                intent.putExtra(PageActivity.EXTRA_IS_FROM_MENU, true);
            }

            // Example: a regular page (isSystem false) is added only in the systemMenu false pass.
            // A resource title is preferred over a literal one, and an entry with neither is
            // skipped.
            if ((isSystem && systemMenu) || (!isSystem && !systemMenu)) {
                MenuItem menuItem = null;
                if (title != -1)
                    menuItem = menu.add(3, 0, 0, title);
                else if (!TextUtils.isEmpty(titleString)) {
                    menuItem = menu.add(3, 0, 0, titleString);
                }
                if (menuItem != null && intent != null)
                    menuItem.setIntent(intent);
            }
        }
    }

    /**
     * Method to handle displaying URLs in the navigation menu
     */
    public void displayUrlsInMenu(Menu menu, CategoryPage cat_pages) {
        if (cat_pages == null)
            return;

        List<URL> urls = cat_pages.getList_urls();
        Intent intent;
        MenuItem menuItem;

        for (URL url : urls) {
            menuItem = menu.add(4, 0, 0, url.title);


            String pageUrl = "";
            String rootUrl = "";
            pageUrl = url.url;
            if (!pageUrl.startsWith("http://") && !pageUrl.startsWith("https://"))
                pageUrl = "http://" + pageUrl;

            rootUrl = SettingsUtils.getRootUrl();
            rootUrl = rootUrl.replace("http://", "");
            rootUrl = rootUrl.replace("https://", "");
            rootUrl = rootUrl.replace("www.", "");
            rootUrl = rootUrl.replace("//", "");

            // Links to a post id open in the article screen, everything else in the browser
            int number = 0;
            // The pattern matches only when the lowercased URL ends in "p=" followed by digits,
            // because $ must sit at the end and the trailing group can then only match empty. So
            // ".../?p=42" opens ArticleActivity with the id from CommonFunctions.getID, while
            // ".../?p=42&x=1" goes to the browser.
            if (pageUrl.toLowerCase().matches("(.*)p=[0-9]+$(.*)")) {
                number = CommonFunctions.getID(pageUrl);
                String article_url = SettingsUtils.getFullArticleUrl() + "?post_id=" + number + "&fullcontent=true";
                intent = new Intent(this, ArticleActivity.class);
                intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID, number);

            } else {
                intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("URL", pageUrl);
                intent.putExtra("OPENLINKS", true);
            }
            menuItem.setIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Request code 1 resumes sharing a feature image. On grant, it shares the image URL
            // carried in this activity's intent; a denied or cancelled request does nothing.
            case ShareUtils.REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShareUtils.shareFeatureImage(DrawerFragmentActivity.this,
                            getIntent().getStringExtra(ShareUtils.EXTRA_IMAGE_URL));
                }
                break;
            }

        }
    }

}
