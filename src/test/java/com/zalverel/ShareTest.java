/*
 * Checks sharing from the article screen's share button. A post with an image asks for storage
 * permission and, once it is granted, shares the image file. A post without an image shares its
 * title and link as text. shared() waits until an activity has been started, requires it to be a
 * chooser and returns the intent the chooser wraps.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.ShareUtils;

import org.junit.Test;

import java.io.File;
import java.util.Collections;

public class ShareTest extends ArticleSiteTest {

    private void tapShare(ArticleActivity a) {
        // The share menu item has an action view; the button inside it receives the tap.
        item(a, R.id.action_share).getActionView().findViewById(R.id.button).performClick();
    }

    /** The intent the share chooser offers. */
    private Intent shared() throws Exception {
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesThePostImageOnceStorageIsAllowed() throws Exception {
        splash();
        ArticleActivity a = article(124, "news");
        tapShare(a);
        // The first tap asks for write storage permission; the intent started before the grant is
        // taken with started() and left unchecked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        started();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the result callback directly with request code 1.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent send = shared();
        assertEquals("image/*", send.getType());
        // The stream URI is a file path named after the post's 640x360 image, and the file must
        // not be empty.
        File f = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("heat-wave-how-the-city-keeps-cool-640x360.png", f.getName());
        assertTrue(f.length() > 0);
    }

    @Test
    public void aPostWithoutImageSharesTitleAndLink() throws Exception {
        splash();
        // A post whose content has no image is stored directly in the database under id 130.
        Post p = new Post();
        p.id = 130;
        p.title = "Notice";
        p.content = "<p>No picture here.</p>";
        p.url = "http://127.0.0.1/notice/";
        CommonFunctions.storePostInDb(app, Collections.singletonList(p), null);
        ArticleActivity a = article(130, null);
        tapShare(a);
        Intent send = shared();
        assertEquals("text/plain", send.getType());
        // The text is the title, a colon, a newline, then the URL.
        assertEquals("Notice:\nhttp://127.0.0.1/notice/", send.getStringExtra(Intent.EXTRA_TEXT));
        // no post, nothing to share
        ShareUtils.sharePost(a, null);
        // With a null post, sharePost starts nothing.
        assertNull(started());
    }
}
