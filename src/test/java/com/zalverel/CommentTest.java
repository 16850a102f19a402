/*
 * Tests of the comment flows reached from an article's comment action: a WordPress comment posted
 * with name and email, and the screen or URL chosen for each "comments_system" value. tapComments
 * clicks the action's button and returns the intent it started, and thread reads the HTML last
 * loaded into the comments web view. Tests change "comments_system" and then call
 * invalidateOptionsMenu and settle, because the count and visibility of the comment entry are read
 * when the menu is built.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.CommentActivity;
import com.zalverel.activity.DisscusCommentsActivity;
import com.zalverel.activity.FacebookCommentsActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.MLWebViewWithLoading;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;

public class CommentTest extends ArticleSiteTest {

    private Intent tapComments(ArticleActivity a) {
        item(a, R.id.action_comment).getActionView().findViewById(R.id.button).performClick();
        return started();
    }

    private String thread(CommentActivity c) throws Exception {
        WebView w = ((MLWebViewWithLoading) c.findViewById(R.id.webview_comments)).getWebView();
        // Empty when nothing was loaded; otherwise the data is URL-decoded as UTF-8 so plain-text
        // searches match.
        return shadowOf(w).getLastLoadData() == null ? "" : URLDecoder.decode(shadowOf(w).getLastLoadData().data, "utf-8");
    }

    @Test
    public void wordpressCommentIsAddedWithNameAndEmailAndThenShows() throws Exception {
        splash();
        ArticleActivity a = article(101, null);
        until(() -> page(a, 101) != null);
        Intent i = tapComments(a);
        assertEquals(CommentActivity.class.getName(), i.getComponent().getClassName());
        CommentActivity c = start(CommentActivity.class, i);
        // Waits for the empty-thread view, after which the title must read "0 Comments".
        until(() -> c.findViewById(R.id.txt_nothing).getVisibility() == View.VISIBLE);
        assertEquals("0 Comments", ((TextView) c.findViewById(R.id.toolbarTitle)).getText().toString());

        ((EditText) c.findViewById(R.id.txt_comment)).setText("Lovely park");
        c.findViewById(R.id.btn_send).performClick();
        // Sending opens a dialog whose positive button stays disabled until both name and email
        // are filled.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) d.findViewById(R.id.txt_name)).setText("Dana");
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) d.findViewById(R.id.txt_email)).setText("dana@example.org");
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the thread shows the new comment; the name given is then also kept in the
        // user preferences.
        until(() -> thread(c).contains("Lovely park"));
        assertTrue(thread(c).contains("Dana"));
        assertEquals(View.VISIBLE, c.findViewById(R.id.webview_comments).getVisibility());
        assertEquals("Dana", new com.zalverel.tools.MySharedPreferences(app).getUserPreferences().getName());
    }

    @Test
    public void commentsOpenForEachCommentSystem() throws Exception {
        splash();
        ArticleActivity a = article(124, "news");
        TextView count = (TextView) item(a, R.id.action_comment).getActionView().findViewById(R.id.comments);
        // The WordPress count for post 124 is "1"; after switching to disqus and rebuilding the
        // menu the count is empty.
        assertEquals("1", count.getText().toString());
        SharedPreferences prefs = SettingsUtils.getSettingsPreference(app);
        prefs.edit().putString("comments_system", "disqus").commit();
        a.invalidateOptionsMenu();
        settle();
        count = (TextView) item(a, R.id.action_comment).getActionView().findViewById(R.id.comments);
        assertEquals("", count.getText().toString());
        Intent i = tapComments(a);
        // The disqus URL carries the site's shortname and the post id, and the started screen
        // loads exactly that URL.
        String url = app.getString(R.string.root_url) + "/ml-api/v1/comments/disqus/?shortname=stubsite&post_id=124";
        assertEquals(url, i.getStringExtra(WebActivity.EXTRA_URL));
        WebActivity d = start(DisscusCommentsActivity.class, i);
        assertEquals(url, shadowOf(((MLWebViewWithLoading) d.findViewById(R.id.txt_descr_art)).getWebView()).getLastLoadedUrl());

        prefs.edit().putString("comments_system", "facebook").commit();
        i = tapComments(a);
        assertEquals(FacebookCommentsActivity.class.getName(), i.getComponent().getClassName());
        // For facebook the intent carries the post's link instead of an API URL.
        assertEquals(app.getString(R.string.root_url) + "/heat-wave-how-the-city-keeps-cool/", i.getStringExtra(WebActivity.EXTRA_URL));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap starts nothing and shows the error_internet toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(tapComments(a));
        assertEquals(app.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("comments_system", "disabled").commit();
        a.invalidateOptionsMenu();
        settle();
        // With comments disabled the entry stays in the menu but is hidden.
        assertFalse(item(a, R.id.action_comment).isVisible());
    }
}
