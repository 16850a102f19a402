/*
 * Feeds a view pager with article pages, one per entry in the id list, in list order. getItem
 * builds a fragment on first request, has it load its post, and starts a background fetch when
 * none came back. Built fragments are cached by position until the pager destroys them. removePost
 * drops an id; because getItemPosition returns POSITION_NONE, the pager then treats every shown
 * page as gone and asks for it again. getPost and getFragment both go through getItem, so they can
 * create a fragment and start a fetch.
 */
package com.zalverel.activity;

import android.os.AsyncTask;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalverel.fragment.ArticleFragment;
import com.zalverel.network.GetPostResult;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One ArticleFragment per post id; a post not stored locally is fetched. */
class ArticlePagerAdapter extends FragmentStatePagerAdapter {
    private final ArticleActivity activity;
    private final List<Integer> ids;
    /**
     * Keyed by pager position, not by post id; destroyItem removes an entry when the pager lets
     * its page go.
     */
    private final SparseArray<ArticleFragment> fragments = new SparseArray<>();

    public ArticlePagerAdapter(List<Integer> ids, ArticleActivity activity) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        // A null list becomes an empty one, so getCount returns 0. A non-null list is kept by
        // reference, so removePost also changes the caller's list.
        this.ids = ids != null ? ids : new ArrayList<Integer>();
    }

    /** No page for id -1. */
    public ArticlePagerAdapter(int id, ArticleActivity activity) {
        // The single id is wrapped in an ArrayList because removePost removes from it, and
        // Collections.singletonList cannot be changed.
        this(id != -1 ? new ArrayList<>(Collections.singletonList(id)) : null, activity);
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public ArticleFragment getItem(int position) {
        ArticleFragment fragment = fragments.get(position);
        if (fragment == null) {
            int id = ids.get(position);
            fragment = ArticleFragment.newInstance(id);
            fragment.loadPost(id);
            // A null post after loadPost starts a fetch; the fragment is still returned at once
            // and gets the post later through onPostReceived.
            if (fragment.getPost() == null) {
                fetchPost(fragment, id);
            }
            fragments.put(position, fragment);
        }
        return fragment;
    }

    public ArticleFragment getFragment(int position) {
        return getItem(position);
    }

    public Post getPost(int position) {
        // Past the end gives null instead of throwing: with 3 ids, position 3 returns null.
        return position < ids.size() ? getItem(position).getPost() : null;
    }

    public void removePost(int postId) {
        // Integer.valueOf selects remove(Object), which removes by value. With ids [7, 3],
        // removePost(3) removes the 3, whereas remove(int) would try index 3.
        ids.remove(Integer.valueOf(postId));
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone is what makes notifyDataSetChanged in removePost rebuild
        // the pages without the removed id.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** Fetches and stores the post; one the site no longer has arrives as null. */
    private void fetchPost(final ArticleFragment fragment, final int id) {
        new AsyncTask<Void, Void, GetPostResult>() {
            @Override
            protected GetPostResult doInBackground(Void... params) {
                GetPostResult result = new ZalverelAPI().getPostResult(id);
                // Both the network call and the store run on the background thread; when there is
                // no post, null is passed instead of a list.
                CommonFunctions.storePostInDb(activity, result.getPost() != null ? Collections.singletonList(result.getPost()) : null, null);
                return result;
            }

            @Override
            protected void onPostExecute(GetPostResult result) {
                // On failure the fragment keeps no post. On success the options menu is rebuilt so
                // it reflects the loaded post.
                if (result.isSuccess()) {
                    fragment.onPostReceived(result.getPost(), id);
                    activity.invalidateOptionsMenu();
                }
            }
        }.execute();
    }
}
