/*
 * Tests of images in articles: a tap on a page image makes the app run a script that reports the
 * page's images, ArticleJavascriptInterface.fillImageArray turns that report into
 * ImagePagerActivity's image list and start position, and the viewer pages, zooms, shows a grid
 * and shares a file through DownloadManager. Long-pressed images and linked files end as
 * DownloadManager requests after a confirming dialog. Robolectric renders no page, so hit results
 * are set on the WebView shadow and fillImageArray is then called directly with what the script
 * would pass. Tests that open an article call splash first, and the viewer test calls login.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.ImagePagerActivity;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.views.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

public class ImagesTest extends ArticleSiteTest {

    /**
     * Builds a media URL under the site's uploads path from the configured root.
     */
    private String upload(String name) {
        return app.getString(R.string.root_url) + "/wp-content/uploads/" + name;
    }

    private DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Every event lands at (10, 10); the caller chooses the action and time, so pairs of calls
     * form taps.
     */
    private void touch(View v, long at, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, 10, 10, 0));
    }

    /** What the viewer is handed when the page's script reports its images. */
    private Intent viewer(String names, String matches, String url) {
        // A fresh plain Activity and two nulls are enough for fillImageArray to start the viewer,
        // whose intent is then read through started().
        new ArticleJavascriptInterface(Robolectric.setupActivity(Activity.class), null, null).fillImageArray(names, matches, url);
        return started();
    }

    @Test
    public void aTappedImageOpensTheViewerWithThePageImages() throws Exception {
        splash();
        ArticleActivity a = article(124, "news");
        WebView w = web(page(a, 124));
        String img = upload("heat-wave-how-the-city-keeps-cool-640x360.png");
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img));
        long t = SystemClock.uptimeMillis();
        touch(w, t, MotionEvent.ACTION_DOWN);
        touch(w, t + 50, MotionEvent.ACTION_UP);
        // Waits for the script the tap triggers; its call passes the tapped URL quoted as the
        // third argument.
        until(() -> shadowOf(w).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().endsWith("jsInterface.fillImageArray(String(names), String(matches), \"" + img + "\")"));
        ((ArticleJavascriptInterface) shadowOf(w).getJavascriptInterface("jsInterface")).fillImageArray(img, img, img);
        Intent i = started();
        assertEquals(ImagePagerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Arrays.asList(img), i.getStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES));
        // The only image sits at position 0.
        assertEquals(0, i.getIntExtra(ImagePagerActivity.EXTRA_POSITION, -1));
    }

    @Test
    public void theViewerGetsLinkedImageFilesAndAnImageNotInThePageFirst() {
        // The first image links a page, so a.png stays; the second links big.png, which takes its
        // place, and the tapped b.png maps to position 1.
        Intent i = viewer("http://s/page/,http://s/big.png", "http://s/a.png,http://s/b.png", "http://s/b.png");
        assertEquals(Arrays.asList("http://s/a.png", "http://s/big.png"), i.getStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES));
        assertEquals(1, i.getIntExtra(ImagePagerActivity.EXTRA_POSITION, -1));
        // An image not among the matches, here header.png, goes in first at position 0 and pushes
        // a.png to 1.
        i = viewer("http://s/a.png", "http://s/a.png", "http://s/header.png");
        assertEquals(Arrays.asList("http://s/header.png", "http://s/a.png"), i.getStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES));
        assertEquals(0, i.getIntExtra(ImagePagerActivity.EXTRA_POSITION, -1));
    }

    @Test
    public void theViewerPagesZoomsShowsTheGridAndSharesTheImage() throws Exception {
        login();
        // The third URL is relative, so the list mixes absolute and relative addresses.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(upload("a-640x360.png"), upload("b-640x360.png"), "/wp-content/uploads/c.png"));
        ImagePagerActivity v = start(ImagePagerActivity.class, new Intent()
                .putStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES, urls).putExtra(ImagePagerActivity.EXTRA_POSITION, 1));
        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        TextView count = (TextView) v.findViewById(R.id.image_count);
        // EXTRA_POSITION 1 is zero-based and shows as "2 of 3".
        assertEquals("2 of 3", count.getText().toString());
        v.findViewById(R.id.forward_button).performClick();
        assertEquals("3 of 3", count.getText().toString());
        // On the last image the forward button is disabled.
        assertFalse(v.findViewById(R.id.forward_button).isEnabled());
        v.findViewById(R.id.back_button).performClick();
        assertEquals(1, pager.getCurrentItem());

        TouchImageView image = null;
        // The pager keeps neighbouring pages as children too; the one whose left edge equals the
        // pager's scroll is the page on screen.
        for (int k = 0; k < pager.getChildCount(); k++) {
            if (pager.getChildAt(k).getLeft() == pager.getScrollX()) {
                image = (TouchImageView) pager.getChildAt(k).findViewById(R.id.image);
            }
        }
        final TouchImageView im = image;
        // Waits for the image to load before its matrix is read.
        until(() -> im.getDrawable() != null);
        float[] before = new float[9];
        float[] after = new float[9];
        // Copied first, since getImageMatrix returns the view's own matrix, which the zoom changes
        // in place.
        new Matrix(im.getImageMatrix()).getValues(before);
        long t = SystemClock.uptimeMillis();
        touch(im, t, MotionEvent.ACTION_DOWN);
        touch(im, t + 50, MotionEvent.ACTION_UP);
        // Two taps 100 ms apart count as a double tap, which must more than double the horizontal
        // scale.
        touch(im, t + 150, MotionEvent.ACTION_DOWN);
        touch(im, t + 200, MotionEvent.ACTION_UP);
        im.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 2);

        // Opens the grid by calling the click handler directly.
        v.openGallery(null);
        settle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.gallery_layout).getVisibility());
        GridView grid = (GridView) v.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        // Picking the first cell jumps to image 1 and closes the grid.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals("1 of 3", count.getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.gallery_layout).getVisibility());
        // With the grid open, the first back only closes it and the second finishes the viewer.
        v.openGallery(null);
        v.onBackPressed();
        assertFalse(v.isFinishing());
        v.onBackPressed();
        assertTrue(v.isFinishing());

        v.onShareImage(null);
        DownloadManager.Request r = shadowOf(downloads()).getRequest(0);
        assertEquals(urls.get(0), shadowOf(r).getUri().toString());
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(r)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        v.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        settle();
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/a-640x360.png"));
    }

    @Test
    public void aLongPressedImageIsSavedAndALinkedFileOffersADownload() throws Exception {
        splash();
        ArticleActivity a = article(124, "news");
        WebView w = web(page(a, 124));
        String img = upload("heat-wave-how-the-city-keeps-cool-640x360.png");
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, img));
        // The long-click listener is fired directly on the image hit set above.
        shadowOf(w).getOnLongClickListener().onLongClick(w);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog asks save_image, and confirming queues exactly one download of the hit image.
        assertEquals(app.getString(R.string.save_image), shadowOf(save).getMessage().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        DownloadManager.Request r = shadowOf(downloads()).getRequest(0);
        assertEquals(img, shadowOf(r).getUri().toString());

        // With another host name, a zip upload is handled by the client, which returns true and,
        // after background work, shows a support AlertDialog; confirming makes it the second
        // queued download.
        String file = upload("guide.zip").replace("127.0.0.1", "localhost");
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, file));
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(file, shadowOf(shadowOf(downloads()).getRequest(1)).getUri().toString());
    }
}
