/*
 * Shows the user's saved favorite posts in a list fragment inside the drawer layout and reloads
 * them every time the screen resumes. onCreate sets up the toolbar, copies the navigation menu
 * held in Utils.menu into the drawer, and sets the fragment's empty-list message. onResume loads
 * the favorites on a background thread through CommonFunctions.getFavorites and posts
 * displayArticles back to the main thread through uiHandler. While the screen is resumed, a local
 * "downloading-posts" broadcast triggers the same reload on the main thread. list_posts is the
 * state shared by both paths, and displayArticles reads it.
 */
package com.zalverel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lasm.android.R;
import com.zalverel.fragment.ListPostFragment;
import com.zalverel.object.PostListItem;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class FavoritesActivity extends DrawerFragmentActivity {
    /**
     * Most recently read favorites, null until the first load finishes; written by the loader
     * thread and by the receiver, read by displayArticles.
     */
    private List<PostListItem> list_posts;

    private ListPostFragment mListFragment;
    private MaterialProgressBar loading_in_background;

    /**
     * Created during field initialisation on the main thread, so runnables posted from the loader
     * thread run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_posts);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ToolbarUtils.setTitle(this, toolbar, R.string.title_favorites);
        mListFragment = (ListPostFragment) getSupportFragmentManager().findFragmentById(R.id.headlines);

        navigationView = (NavigationView) findViewById(R.id.navigationView);
        loading_in_background = (MaterialProgressBar) findViewById(R.id.loading_in_background);
        loading_in_background.setVisibility(View.GONE);

        Menu menu = navigationView.getMenu();
        // Rebuilds the drawer from the menu held in Utils.menu, copying group, id, order, title
        // and intent of each item so taps launch the same intents; when Utils.menu is null, the
        // layout's own menu stays.
        if (Utils.menu != null) {
            menu.clear();
            for (int i = 0; i < Utils.menu.size(); i++) {
                MenuItem menuItem = Utils.menu.getItem(i);
                MenuItem newItem =  menu.add(menuItem.getGroupId(), menuItem.getItemId(), menuItem.getOrder(), menuItem.getTitle());
                newItem.setIntent(menuItem.getIntent());
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ToolbarUtils.setBackgroundColor(this, toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        if (mListFragment != null) {
            mListFragment.setNothingText(getString(R.string.msg_no_favorite));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default: break;
        }

        return(true);
    }

    /**
     * Hands the current list to the fragment and turns off pull-to-refresh, because reloads here
     * come from onResume and the broadcast.
     */
    public void displayArticles(){
        mListFragment.loadPosts(list_posts, null);
        mListFragment.disablePull();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Passing true always takes the background-load branch, so favorites changed on another
        // screen show up on return.
        initApp(true);
        // Registered here and unregistered in onPause, so the receiver fires only while the screen
        // is in the foreground; the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadingPostsReceiver,
                new IntentFilter("downloading-posts"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingPostsReceiver);
    }

    private BroadcastReceiver loadingPostsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, so the favorites are read there and displayed
            // directly.
            list_posts = CommonFunctions.getFavorites(getApplicationContext());

            displayArticles();
        }
    };

    private void initApp(Boolean getDataAgain){
        // The cached list is reused only when no reload is asked for and it holds at least one
        // post; a null or empty list always triggers a load.
        if(!getDataAgain && list_posts != null && list_posts.size() != 0){
            displayArticles();
        }else{

            // Reads favorites off the main thread; displayArticles touches views, so it is posted
            // back through uiHandler.
            new Thread(){
                public void run(){
                    list_posts = CommonFunctions.getFavorites(getApplicationContext());
                    uiHandler.post(new Runnable(){
                        public void run(){
                            displayArticles();

                        }
                    });
                }
            }.start();
        }
    }

}
