/*
 * Tests that the star in an article's menu adds and removes a favorite, that the Favorites screen
 * lists favorite titles, and that favorites survive a new online start while other stored posts
 * are dropped. favorites() opens FavoritesActivity and reads titles from the rows currently laid
 * out in its list.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.FavoritesActivity;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.utils.SettingsUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FavoritesTest extends ArticleSiteTest {

    private void star(ArticleActivity a) {
        a.onOptionsItemSelected(item(a, R.id.action_favorite));
    }

    /** The titles the Favorites screen lists. */
    private List<String> favorites() throws Exception {
        FavoritesActivity f = start(FavoritesActivity.class, new Intent());
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) f.findViewById(R.id.gridViewArticles);
        // Reads nothing when the list is not visible, and only rows laid out as children; rows
        // without a title view are skipped.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txt_title_art);
            if (t != null) {
                titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void starAddsAndRemovesAndFavoritesListsThem() throws Exception {
        splash();
        ArticleActivity a = article(124, "news");
        star(a);
        // A starred post's menu icon is created from ic_star_on.
        assertEquals(R.drawable.ic_star_on, shadowOf(item(a, R.id.action_favorite).getIcon()).getCreatedFromResId());
        assertEquals("[Heat wave: how the city keeps cool]", favorites().toString());
        star(a);
        assertEquals("[]", favorites().toString());
        SettingsUtils.getSettingsPreference(app).edit().putBoolean("show_favorites", false).commit();
        a.invalidateOptionsMenu();
        settle();
        // With show_favorites off the entry is absent from the rebuilt menu, not just hidden.
        assertNull(item(a, R.id.action_favorite));
    }

    @Test
    public void favoritesStayAfterANewOnlineStart() throws Exception {
        splash();
        // Post 101 is starred and 102 only viewed; after a new start 102 is gone from the store
        // while 101 is still listed.
        star(article(101, null));
        settle();
        article(102, null);
        splash();
        PostsTable t = new PostsTable(app);
        t.open();
        assertNull(t.getPostsById(102));
        assertEquals("[City council approves new riverside park]", favorites().toString());
    }
}
