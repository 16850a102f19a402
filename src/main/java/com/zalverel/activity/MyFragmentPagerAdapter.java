/*
 * Supplies one ListPostFragment page per category of a CategoryPage to a tabbed ViewPager. All
 * fragments from getItem share one SerialExecutor backed by a single-thread executor. Only the
 * first fragment created gets a true first-load flag from HomePageFirstLoad. getItemPosition
 * decides on each data-set change whether a page is rebuilt, using the category's loaded flag and
 * the stored extended-view preference. getPositionBySlug maps a category slug to its tab index.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.executor.SerialExecutor;
import com.zalverel.fragment.ListPostFragment;
import com.zalverel.interfaces.HomePageFirstLoad;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.tools.MySharedPreferences;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private CategoryPage cat_pages_menu;
    private HomePageFirstLoad homePageFirstLoad;
    private SerialExecutor serialExecutor;

    public MyFragmentPagerAdapter(FragmentManager fm, CategoryPage cat_pages, Boolean isRtl, HomePageFirstLoad homePageFirstLoad) {
        super(fm);
        this.cat_pages_menu = cat_pages;
        this.homePageFirstLoad = homePageFirstLoad;
        // For right-to-left layouts the list is reversed and stored back, so index 0 now holds
        // what was the last category and titles, pages and slug lookups all use the reversed
        // order.
        if(isRtl){
            List<Category> cat_list = cat_pages.getList_categories();
            Collections.reverse(cat_list);
            cat_pages.setList_categories(cat_list);
        }

        // One background thread wraps the SerialExecutor that is shared by every page's fragment.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        serialExecutor = new SerialExecutor(executor);
    }

    @Override
    public int getCount() {
        // A null CategoryPage or a null category list both give zero pages.
        return (cat_pages_menu != null)?((cat_pages_menu.getList_categories() == null)?0:cat_pages_menu.getList_categories().size()) : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Category cat = cat_pages_menu.getList_categories().get(position);
        CharSequence result;

        // Category id 0 gets the localized home title; every other id uses the category's own
        // name.
        switch (cat.getId()) {
            case 0:
                result = BaseApplication.getContext().getString(R.string.action_home);
                break;
            default:
                result = cat.getName();
        }
        return result;
    }

    @Override
    public Fragment getItem(int position) {
        ListPostFragment fragment;
        if(cat_pages_menu != null) {
            Category cat = cat_pages_menu.getList_categories().get(position);


            fragment = new ListPostFragment();
            fragment.setExecutor(serialExecutor);
            Bundle args = new Bundle();
            args.putSerializable(ListPostFragment.SERIALIZATION, cat);
            // The flag is read and then cleared, so only the first fragment created gets true;
            // later and recreated pages get false.
            args.putSerializable(ListPostFragment.FIRST_LOAD, homePageFirstLoad.getFirstLoad());

            homePageFirstLoad.setFirstLoad(false);

            fragment.setArguments(args);
        }else{
            fragment = null;
        }

        return fragment;
    }

    /**
     * Returning POSITION_NONE makes the pager destroy and rebuild the page. Unloaded categories
     * are always rebuilt; loaded ones only when the view preference changed. Example: loaded
     * category with extended_view false and preference true stores true and returns NONE; the next
     * call returns UNCHANGED.
     */
    @Override
    public int getItemPosition(Object object) {
        boolean new_extended_view = new MySharedPreferences(BaseApplication.getContext()).getPreferencesView();

        ListPostFragment f = (ListPostFragment) object;
        android.os.Bundle args = f.getArguments();
        Category cat = (Category) args.getSerializable(ListPostFragment.SERIALIZATION);

        if(!cat.loaded){
            Log.i("Update Cat", "Updated " + cat.name);
            cat.extended_view = new_extended_view;
            return POSITION_NONE;
        }else{
            if(new_extended_view != cat.extended_view){
                cat.extended_view = new_extended_view;
                return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;
    }

    Category getCategory(int position) {
        return cat_pages_menu.getList_categories().get(position);
    }

    int getPositionBySlug(String slug) {
        if (slug != null) {
            List<Category> categories = cat_pages_menu.getList_categories();
            if (categories != null) {
                for (Category category : categories) {
                    if (slug.equals(category.getSlug())) {
                        // Returns the index of the first matching category; a null slug, a null
                        // list or no match all give -1.
                        return categories.indexOf(category);
                    }
                }
            }
        }
        return -1;
    }

}
