/*
 * Helpers for tests of the article screen: article starts ArticleActivity for a post id and
 * optional category slug, page finds that post's fragment, web and shown reach the fragment's web
 * view and the last HTML it loaded, item reads a toolbar menu entry, and until settles repeatedly
 * while a condition is still false.
 */
package com.zalverel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.fragment.ArticleFragment;
import com.zalverel.views.MLWebViewWithLoading;

import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** A logged-in start as the splash does it, then articles opened as the list does. */
public abstract class ArticleSiteTest extends SiteTest {

    protected ArticleActivity article(int id, String slug) throws Exception {
        return start(ArticleActivity.class, new Intent().putExtra(ArticleActivity.EXTRA_ARTICLE_ID, id)
                .putExtra(ArticleActivity.EXTRA_CATEGORY_SLUG, slug));
    }

    /** The page of post id, or null. */
    protected ArticleFragment page(ArticleActivity a, int id) {
        // Fragments whose post is not set yet are skipped; the first fragment holding the id is
        // returned.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ArticleFragment && ((ArticleFragment) f).getPost() != null
                    && ((ArticleFragment) f).getPost().id == id) {
                return (ArticleFragment) f;
            }
        }
        return null;
    }

    protected WebView web(ArticleFragment f) {
        // The view under txt_descr_art is an MLWebViewWithLoading wrapper, and the real WebView is
        // inside it.
        return ((MLWebViewWithLoading) f.getView().findViewById(R.id.txt_descr_art)).getWebView();
    }

    protected ShadowWebView.LoadDataWithBaseURL shown(ArticleFragment f) {
        // Null when the web view has had no loadDataWithBaseURL call.
        return shadowOf(web(f)).getLastLoadDataWithBaseURL();
    }

    protected MenuItem item(ArticleActivity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Settles until done (e.g. work on plain threads) or a few rounds passed. */
    protected void until(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round and at most 20 rounds run; when it never
        // holds the method just returns, leaving the caller's assertion to fail.
        for (int i = 0; i < 20 && !done.call(); i++) {
            settle();
        }
    }
}
