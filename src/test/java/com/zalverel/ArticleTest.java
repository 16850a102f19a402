/*
 * Tests that an article shows its title, image and HTML, that paging moves through its category,
 * that a post absent from the local store is fetched and stored, and that an unknown post leaves
 * the pager empty.
 */
package com.zalverel;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.fragment.ArticleFragment;
import com.zalverel.sqlite.PostsTable;

import org.junit.Test;

public class ArticleTest extends ArticleSiteTest {

    @Test
    public void articleShowsTitleImageAndContentAndSwipesThroughItsCategory() throws Exception {
        splash();
        ArticleActivity a = article(124, "news");
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Post 124 in "news" opens at pager index 1, and index 2 holds post 120.
        assertEquals(1, pager.getCurrentItem());
        ArticleFragment f = page(a, 124);
        // The HTML is loaded with the post's link under root_url as its base URL.
        assertEquals(app.getString(R.string.root_url) + "/heat-wave-how-the-city-keeps-cool/", shown(f).baseUrl);
        assertTrue(shown(f).data.contains("<h1>Heat wave: how the city keeps cool</h1>"));
        assertTrue(shown(f).data.contains("Fountains, shaded squares"));
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.article_img).getVisibility());

        pager.setCurrentItem(2);
        settle();
        assertTrue(shown(page(a, 120)).data.contains("<h1>Summer festival programme announced</h1>"));
    }

    @Test
    public void aPostNotStoredIsFetchedAndStored() throws Exception {
        splash();
        ArticleActivity a = article(101, null);
        // Post 101 is fetched in the background, so the test waits until its page exists.
        until(() -> page(a, 101) != null);
        assertTrue(shown(page(a, 101)).data.contains("<h1>City council approves new riverside park</h1>"));
        // The table is opened directly to confirm the fetched post was saved.
        PostsTable t = new PostsTable(app);
        t.open();
        assertEquals("City council approves new riverside park", t.getPostsById(101).title);
    }

    @Test
    public void aPostTheSiteLacksLeavesThePager() throws Exception {
        splash();
        ArticleActivity a = article(999, null);
        // For id 999 the test waits for the adapter to reach zero pages.
        until(() -> ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount() == 0);
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
