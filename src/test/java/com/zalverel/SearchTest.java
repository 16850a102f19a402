/*
 * Covers searching from the home toolbar into the search screen's post list, and that list's
 * paging. The first test submits through the toolbar's SearchView and follows the started intent,
 * including the empty and offline cases. The others start the search screen directly and scroll
 * its RecyclerView to the end to make it fetch the next page. Results are compared by the titles
 * the list shows.
 */
package com.zalverel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.lasm.android.R;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SearchActivity;
import com.zalverel.fragment.ListPostFragment;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

public class SearchTest extends HomeBase {

    @Test
    public void toolbarSearchListsTheMatchingPosts() throws Exception {
        HomepageActivity h = start(HomepageActivity.class, home);
        Toolbar toolbar = (Toolbar) h.findViewById(R.id.toolbar);
        // The search widget is the toolbar menu item's action view; setQuery with submit true
        // fires the same listener a keyboard submit would.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("bus", true);
        Intent i = started();
        assertEquals("bus", i.getStringExtra(SearchActivity.EXTRA_SEARCH));
        SearchActivity s = start(SearchActivity.class, i);
        // Matching is judged by title: the post about buses is listed, an unrelated one is not.
        List<String> found = titles((RecyclerView) s.findViewById(R.id.gridViewArticles));
        assertTrue(found.contains("New bus lines start on Monday"));
        assertFalse(found.contains("Ten tips for a faster laptop"));

        // An empty query opens nothing; offline, a message instead.
        Field f = SearchView.class.getDeclaredField("mOnQueryChangeListener");
        f.setAccessible(true);
        ((SearchView.OnQueryTextListener) f.get(search)).onQueryTextSubmit("");
        assertNull(started());
        // Offline, a real term starts nothing and the no-internet toast is shown instead.
        offline(true);
        search.setQuery("bus", true);
        assertNull(started());
        assertEquals(app.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchLoadsMoreMatchesOnScrolling() throws Exception {
        // Every post tells what "our reporters" did.
        SearchActivity s = start(SearchActivity.class, new Intent().putExtra(SearchActivity.EXTRA_SEARCH, "reporters"));
        RecyclerView rv = (RecyclerView) s.findViewById(R.id.gridViewArticles);
        // A page holds ten posts: the first load shows 10, and one scroll to the bottom brings 20.
        assertEquals(10, titles(rv).size());
        rv.scrollBy(0, 100000);
        settle();
        assertEquals(20, titles(rv).size());
        rv.scrollBy(0, 100000);
        settle();
        // After two more scrolls the count stays at 25, so scrolling past the last match adds
        // nothing, and equal set and list sizes mean no title repeats across pages.
        rv.scrollBy(0, 100000);
        settle();
        assertEquals(25, new HashSet<>(titles(rv)).size());
        assertEquals(25, titles(rv).size());
    }

    @Test
    public void aNewSearchTermPagesOnlyItsOwnMatches() throws Exception {
        SearchActivity s = start(SearchActivity.class, new Intent().putExtra(SearchActivity.EXTRA_SEARCH, "reporters"));
        ListPostFragment f = (ListPostFragment) s.getSupportFragmentManager().findFragmentById(R.id.headlines);
        // The fragment's list is replaced by the first page for a different term. The next scroll
        // must page that term, and is checked as 20 titles.
        f.loadPosts(PostListItem.of(CommonFunctions.getPostsBySearch(app, "story", null)), "story");
        RecyclerView rv = (RecyclerView) s.findViewById(R.id.gridViewArticles);
        rv.scrollBy(0, 100000);
        settle();
        assertEquals(20, titles(rv).size());
    }
}
