/*
 * Tests of how the app's WebViewClient routes taps on links inside a page: site pages, posts and
 * categories open their own screens with an id and an API URL, permalinks are looked up and open
 * their post or load in place, mailto starts a send, images start the viewer, outside links go to
 * the in-app browser or to the one app that claims them, and files offer a download. Before each
 * test the user logs in, settings and menu are fetched, and PageActivity opens page 7, whose
 * WebView is the one tap drives. Screens started by a tap are read through next, which settles up
 * to ten times while lookups run in the background.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.BrowserActivity;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.ImagePagerActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.views.MLWebViewWithLoading;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinksTest extends SiteTest {
    private String root;
    private WebView web;

    @Before
    public void openPage() throws Exception {
        login();
        // Routing and category titles need the stored settings and menu.
        CommonFunctions.getSettings(app);
        CommonFunctions.getAllForLeftMenu(app);
        root = app.getString(R.string.root_url);
        web = webOf(start(PageActivity.class, new Intent().putExtra(PageActivity.EXTRA_ID, 7)));
    }

    private static WebView webOf(Activity a) {
        return ((MLWebViewWithLoading) a.findViewById(R.id.txt_descr_art)).getWebView();
    }

    private boolean tap(String url) {
        // True means the app handled the link itself; false means the WebView loads it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The next started screen, waiting for the app's background work. */
    private Intent next() throws InterruptedException {
        // Still null after ten rounds means no screen started, and assertScreen then fails on
        // assertNotNull.
        Intent i = started();
        for (int k = 0; i == null && k < 10; k++) {
            settle();
            i = started();
        }
        return i;
    }

    private static void assertScreen(Class<?> type, Intent i) {
        assertNotNull(i);
        assertEquals(type.getName(), i.getComponent().getClassName());
    }

    @Test
    public void pageShowsItsContentAndItsPostLinkOpensThePost() throws Exception {
        // The page's HTML arrives through loadDataWithBaseURL, not a URL load; the pattern takes
        // the first href ending in ?p= and digits, which must open post 125.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Newsroom"));
        Matcher m = Pattern.compile("href=\"([^\"]*\\?p=\\d+)\"").matcher(html);
        assertTrue(m.find());
        assertTrue(tap(m.group(1)));
        Intent i = next();
        assertScreen(ArticleActivity.class, i);
        assertEquals(125, i.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
    }

    @Test
    public void siteLinksOpenPagesPostsAndCategories() throws Exception {
        // A page_ID link opens PageActivity with the id and the page endpoint built from the root.
        assertTrue(tap(root + "/?page_ID=9"));
        Intent i = next();
        assertScreen(PageActivity.class, i);
        assertEquals(9, i.getIntExtra(PageActivity.EXTRA_ID, 0));
        assertEquals(root + "/ml-api/v1/page/?page_ID=9", i.getStringExtra(PageActivity.EXTRA_URL));
        // Back shows the page that held the link, not the page it opened.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertTrue(tap(root + "/?p=112"));
        i = next();
        assertScreen(ArticleActivity.class, i);
        assertEquals(112, i.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        // A cat link opens CategoryActivity with the id and a posts URL asking for that category
        // with full content.
        assertTrue(tap(root + "/?cat=4"));
        i = next();
        assertScreen(CategoryActivity.class, i);
        assertEquals(4, i.getIntExtra(CategoryActivity.EXTRA_ID, 0));
        assertEquals(root + "/ml-api/v1/posts?category_id=4&fullcontent=true", i.getStringExtra(CategoryActivity.EXTRA_URL));
    }

    @Test
    public void otherSiteLinksOpenTheirPostOrLoadInPlace() throws Exception {
        // As the splash login does; the site's session cookie then goes with the permalink lookup.
        assertTrue(CommonFunctions.subscriptionLogin("reader", "secret"));
        // A pretty permalink needs a lookup first, hence next; one that matches no post starts no
        // screen and loads in the page's own WebView.
        assertTrue(tap(root + "/editor-s-pick-the-quiet-revolution-of-e-bikes/"));
        Intent i = next();
        assertScreen(ArticleActivity.class, i);
        assertEquals(112, i.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
        assertTrue(tap(root + "/no-such-page/"));
        settle();
        assertNull(started());
        assertEquals(root + "/no-such-page/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mailAndImageLinks() throws Exception {
        // The mailto address goes into the EXTRA_EMAIL array and the subject parameter into
        // EXTRA_SUBJECT.
        assertTrue(tap("mailto:editor@example.org?subject=Hello"));
        Intent i = next();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("editor@example.org", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", i.getStringExtra(Intent.EXTRA_SUBJECT));
        String img = root + "/wp-content/uploads/photo-640x360.png";
        // An image link runs the image-collecting script instead of opening a screen.
        assertTrue(tap(img));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("jsInterface.fillImageArray"));
        // What the page's script then calls with the page's images.
        Object js = shadowOf(web).getJavascriptInterface("jsInterface");
        // Invoked by reflection on the registered object, passing the one image as names, matches
        // and url.
        js.getClass().getMethod("fillImageArray", String.class, String.class, String.class).invoke(js, img, img, img);
        i = next();
        assertScreen(ImagePagerActivity.class, i);
        assertEquals(img, i.getStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES).get(0));
    }

    @Test
    public void outsideLinksOpenTheBrowserAndFilesOfferADownload() throws Exception {
        // Changing the host name makes the same paths count as outside links.
        String outside = root.replace("127.0.0.1", "localhost");
        assertTrue(tap(outside + "/?p=101"));
        Intent i = next();
        assertScreen(BrowserActivity.class, i);
        // The browser gets the link under "URL" and OPENLINKS set to true.
        assertEquals(outside + "/?p=101", i.getStringExtra("URL"));
        assertTrue(i.getBooleanExtra("OPENLINKS", false));
        assertTrue(tap(outside + "/wp-content/uploads/guide.pdf"));
        i = next();
        assertScreen(BrowserActivity.class, i);
        // A PDF opens in the browser through the public Google Docs viewer, with the file's
        // address encoded.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(outside + "/wp-content/uploads/guide.pdf"), i.getStringExtra("URL"));
        // A zip behind EXTERNAL_LINK_PREFIX starts no screen and, after background work, asks
        // whether to download the named file.
        assertTrue(tap(ZalverelWebViewClient.EXTERNAL_LINK_PREFIX + outside + "/wp-content/uploads/guide.zip"));
        for (int k = 0; k < 10 && ShadowDialog.getLatestDialog() == null; k++) {
            settle();
        }
        TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Download guide.zip?", msg.getText().toString());
        assertNull(started());
    }

    @Test
    public void anOutsideLinkAnAppOpensOpensOnlyThatApp() throws Exception {
        String outside = root.replace("127.0.0.1", "localhost") + "/?p=101";
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.reader";
        app.activityInfo.name = "org.example.reader.View";
        // A resolver registered for exactly this ACTION_VIEW intent makes one app claim the link;
        // the started intent is pinned to that package and nothing else starts after it.
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(outside)), app);
        assertTrue(tap(outside));
        Intent i = next();
        assertEquals("org.example.reader", i.getPackage());
        settle();
        assertNull(started());
    }

    @Test
    public void webScreensLoadTheirUrlAndTheBrowserOpensOutsideLinksInPlace() throws Exception {
        String url = root + "/?p=103";
        web = webOf(start(WebActivity.class, new Intent().putExtra(WebActivity.EXTRA_URL, url)));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Inside WebActivity the client returns false for a site post, so the WebView loads it
        // itself instead of opening ArticleActivity.
        assertFalse(tap(root + "/?p=112"));
        web = webOf(start(BrowserActivity.class, new Intent().putExtra("URL", url).putExtra("OPENLINKS", true)));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String outside = root.replace("127.0.0.1", "localhost") + "/?p=101";
        // Inside the browser with OPENLINKS, an outside link loads in the same WebView, possibly
        // after background work, and starts no screen.
        assertTrue(tap(outside));
        for (int k = 0; k < 10 && !outside.equals(shadowOf(web).getLastLoadedUrl()); k++) {
            settle();
        }
        assertEquals(outside, shadowOf(web).getLastLoadedUrl());
        assertNull(started());
    }

    @Test
    public void categoryScreenListsItsPostsAlsoWhenNotInTheStoredMenu() throws Exception {
        CategoryActivity c = start(CategoryActivity.class, new Intent().putExtra(CategoryActivity.EXTRA_ID, 4));
        assertEquals("Technology", c.getSupportActionBar().getTitle().toString());
        assertTrue(((RecyclerView) c.findViewById(R.id.gridViewArticles)).getAdapter().getItemCount() > 0);
        // With stored posts cleared, the category 8 screen has only its id and EXTRA_URL, and
        // still shows its title and a non-empty list.
        CommonFunctions.clearPostsFromDb(app);
        c = start(CategoryActivity.class, new Intent().putExtra(CategoryActivity.EXTRA_ID, 8)
                .putExtra(CategoryActivity.EXTRA_URL, root + "/ml-api/v1/posts?category_id=8&fullcontent=true"));
        assertEquals("Food", c.getSupportActionBar().getTitle().toString());
        assertTrue(((RecyclerView) c.findViewById(R.id.gridViewArticles)).getAdapter().getItemCount() > 0);
    }
}
