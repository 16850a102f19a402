/*
 * Static helpers that sit between the app's screens and its data sources. Each read checks
 * hasInternet: online it calls ZalverelAPI and writes the result into the SQLite tables, and
 * offline it reads back what an earlier online call stored there. The left menu, post lists, post
 * and page content, search and favorites all follow this path; menu tables are cleared and
 * refilled, while posts and cached content go through checked inserts. getSettings copies a
 * downloaded JSON config into shared preferences and reports whether any tracked key changed, and
 * insertAd reads advertising keys of the same names to build a MoPub, GDFP, AdMob or Facebook ad
 * inside a target view. The public downloading flag is shared static state, set while
 * downloadPosts runs.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lasm.android.R;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.interfaces.IsAddedInteface;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;
import com.zalverel.object.PostListItem;
import com.zalverel.object.URL;
import com.zalverel.sqlite.CacheTable;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PagesTable;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.sqlite.UrlsTable;
import com.zalverel.tools.ads.native_ads_list.facebook.NativeFacebookAdViewHolder;
import com.zalverel.utils.CacheUtils;
import com.zalverel.utils.IntentUtils;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

// extension methods for commonly used common activities of app


public class CommonFunctions {
	/**
	 * Set to true when downloadPosts starts and back to false just before it returns, so other
	 * code can read it to tell whether a post download is running; it is one plain static field
	 * shared by every caller thread.
	 */
	public static boolean downloading=false; 
    /**
     * Log tag used by the Facebook native ad retry messages.
     */
    private static final String TAG = CommonFunctions.class.getSimpleName();
	
	/**
	 * Type names passed to checkDifferenceAndPut to choose which SharedPreferences getter and
	 * setter it uses; a string matching none of the three reaches none of its branches.
	 */
	public static final String CONFIG_TYPE_BOOL = "bool" ;
	public static final String CONFIG_TYPE_INT = "int" ;
	public static final String CONFIG_TYPE_STRING = "string" ;

    /**
     * Number of retries loadFacebookNativeAd schedules after the first failed load, so at most
     * four load attempts run for one insertAd call.
     */
    private static int MAX_RETRIES_FOR_FACEBOOK = 3;
    /**
     * Wait in milliseconds before each Facebook retry; it is divided by 1000 only for the log
     * message, which shows 30.
     */
    private static long DELAY_BETWEEN_RETRIES_FOR_FACEBOOK = 30000;//30 second

	//return true if the phone has connection to internet
	public static boolean hasInternet(Context context){
		boolean has_internet = false;
		// Only the active network is checked; getActiveNetworkInfo returns null when there is
		// none, which leaves the result false.
		ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo info = connectivity_manager.getActiveNetworkInfo();
	      if (info != null) {
	          NetworkInfo.State eStateInfo= info.getState();
	          // Only the exact CONNECTED state counts; CONNECTING, SUSPENDED or DISCONNECTED all
	          // return false.
	          if (eStateInfo.compareTo(NetworkInfo.State.CONNECTED)==0) {
	        	  has_internet = true;
	          }
	      }
		return has_internet;
	}
	
	//save categories and pages	to db
	public static void storeCatPageInDb(CategoryPage cat_pages, Context context){
		// A null argument writes nothing and leaves the three tables as they were; otherwise each
		// table is emptied and refilled, so afterwards it holds only the entries passed in.
		if (cat_pages != null) {
			PagesTable pagesTable = new PagesTable(context);
			CategoriesTable categoriesTable = new CategoriesTable(context);
			UrlsTable urlsTable = new UrlsTable(context);
			
			// save pages
			Iterator<Page> it = cat_pages.getList_pages().iterator();
			pagesTable.open();
			// Clearing before inserting makes this a full replace: a page missing from cat_pages
			// is no longer stored after the call.
			pagesTable.clearTable();
			while(it.hasNext()){
				Page item = it.next();
				// Pages with a null or empty title are skipped, so they will not come back when
				// getAllForLeftMenuFromDB reads the table.
				if(item.getTitle() != null && !item.getTitle().equals(""))
					pagesTable.insertItem(item);
			}
			pagesTable.close();
			
			// save categories
			Iterator<Category> it2 = cat_pages.getList_categories().iterator();
			categoriesTable.open();
			categoriesTable.clearTable();
			while(it2.hasNext()){
				Category item = it2.next();
				// Categories are inserted without any filter, including the local home entry that
				// getAllForLeftMenuViaHttp puts first.
				categoriesTable.insertItem(item);
			}
			categoriesTable.close();

			// save urls
			Iterator<URL> it3 = cat_pages.getList_urls().iterator();
			urlsTable.open();
			urlsTable.clearTable();
			while(it3.hasNext()){
				URL url = it3.next();
				// The table was just cleared, so hasUrl only catches duplicates within this list;
				// a url listed twice is stored once, with the title of its first occurrence.
				if (!urlsTable.hasUrl(url.url))
					urlsTable.insertUrl(url.url, url.title);
			}
			urlsTable.close();
		}

	}
	
	//save posts in db
	public static void storePostInDb(Context context,List<Post> list_posts,String categorySlug){
		// A null list writes nothing; otherwise the table is opened once, every post goes through
		// insertPostWithCheck with the same categorySlug (null for search results and favorites),
		// and the table is closed after the last one.
		if (list_posts != null) {
			// save posts
			PostsTable postsTable = new PostsTable(context);
			postsTable.open();
			for(Post post:list_posts){
				postsTable.insertPostWithCheck(post,categorySlug);
			}
			postsTable.close();
		}

	}
	
	//clear posts and related data from db
	public static void clearPostsFromDb(Context context){
		// clear the content in posts table
		PostsTable postsTable = new PostsTable(context);
		// Empties five tables in turn: posts, cached content, post-category links, categories and
		// urls. The pages table and the favorites table are not touched.
		postsTable.open();
		postsTable.clearTable();
		postsTable.close();
		
		// clear the content in cache table
		CacheTable cacheTable = new CacheTable(context);
		cacheTable.open();
		cacheTable.clearTable();
		cacheTable.close();

		// clear the content in cat-posts table -->
		PostsCategoriesTable catPostsTable = new PostsCategoriesTable(context);
		catPostsTable.open();
		catPostsTable.clearTable();
		catPostsTable.close();

		CategoriesTable catTable = new CategoriesTable(context);
		catTable.open();
		catTable.clearTable();
		catTable.close();

		UrlsTable urlTable = new UrlsTable(context);
		urlTable.open();
		urlTable.clearTable();
		urlTable.close();
	}
	
	//save cache in db
	public static void storeCacheInDb(final Context context, final int type, final int id, final String content){
		// The write runs on a new thread so the caller returns at once; a read of the same type
		// and id right after this call may not see the new content yet. Callers in this class pass
		// type 1 for pages and 2 for posts, keyed by the page or post id.
		Thread th = new Thread(){
			public void run(){
				try{
					// store the content in cache table
					CacheTable cacheTable = new CacheTable(context);
					cacheTable.open();
					cacheTable.insertItemWithCheck(type, id, content);
					cacheTable.close();
				} catch (Exception e) {
					// Any failure is only logged; the caller never learns that the content was not
					// cached.
					Log.e("cache", "Exception in CommonFunctions.storeCacheInDb");
				}
			}
		};
		th.start();
	}

	// create pages and categories for homepage left menu
	public static CategoryPage getAllForLeftMenuViaHttp(Context context) {
	      // create category_pages object
	      String page_title_favorites, menu_email, menu_settings, logout, cat_title_all_posts;
	      // Builds the menu in order: local entries first, then the object returned by
	      // getAllCategoriesPages, which receives those local entries, then stores that result so
	      // getAllForLeftMenuFromDB can rebuild the menu offline.
	      CategoryPage cat_pages = new CategoryPage();
	      // The home category is added first to list_categories; getPostsForHomepage reads only
	      // index 0 of that list.
	      cat_title_all_posts = context.getResources().getString(R.string.action_home);
	     
	      // get page names
	      page_title_favorites = context.getResources().getString(R.string.page_title_favorites);
	      menu_email = context.getResources().getString(R.string.menu_email);
	      menu_settings = context.getResources().getString(R.string.action_settings);
	      logout = context.getResources().getString(R.string.action_logout);
	      
	      // add virtual categories and pages to the list: ALL POSTS +
          cat_pages.list_categories.add(new Category(cat_title_all_posts, Config.ALL_POSTS, null, Category.CATEGORY_FIELDS.LIST_TYPE_MENU));
          // Local pages use fixed, consecutive ids that are the same on every call; favorites and
          // email are always added.
          cat_pages.list_pages.add(new Page(2130706432, page_title_favorites, Page.POST_FIELDS.LIST_TYPE_MENU));
          cat_pages.list_pages.add(new Page(2130706433, menu_email, Page.POST_FIELDS.LIST_TYPE_MENU));
          // The settings page depends on the show_settings resource flag and the logout page on
          // the subscriptions resource flag, so neither is controlled by server settings.
          if (BaseApplication.getContext().getResources().getBoolean(R.bool.show_settings))
              cat_pages.list_pages.add(new Page(2130706434, menu_settings, Page.POST_FIELDS.LIST_TYPE_MENU));
          if (getSubscriptionsEnable())
            cat_pages.list_pages.add(new Page(2130706435, logout, Page.POST_FIELDS.LIST_TYPE_MENU));

		  // The returned object replaces cat_pages; if the API returns null, storeCatPageInDb
		  // writes nothing and null is returned to the caller.
		  cat_pages = new ZalverelAPI().getAllCategoriesPages(context, cat_pages);
          storeCatPageInDb(cat_pages, context);
		  // The leftmenu_update timer is reset only after the store, so it marks when the database
		  // copy was last replaced.
		  CacheUtils.refreshCacheTimer("leftmenu_update");
			return cat_pages;
	}
	
	// create pages and categories for homepage left menu
	public static CategoryPage getAllForLeftMenuFromDB(Context context) {
		// Returns null only when all three tables hold no menu rows; otherwise each list that has
		// rows replaces the matching default list of a new CategoryPage, and the others keep their
		// defaults.
		CategoryPage cat_pages = new CategoryPage();
		PagesTable pagesTable = new PagesTable(context);
		CategoriesTable categoriesTable = new CategoriesTable(context);
		UrlsTable urlsTable = new UrlsTable(context);

		// check if there is something in db.
		boolean nothing_to_display = false;
		// Counts are taken first, each table opened and closed on its own, and only tables with
		// rows are opened again to read them.
		categoriesTable.open();
		int count_cats_in_db = categoriesTable.checkIfHasData(Category.CATEGORY_FIELDS.LIST_TYPE_MENU);
		categoriesTable.close();
		pagesTable.open();
		int count_pages_in_db = pagesTable.checkIfHasData(Page.POST_FIELDS.LIST_TYPE_MENU);
		pagesTable.close();
		urlsTable.open();
		int count_urls_in_db = urlsTable.checkIfHasData();
		urlsTable.close();
		
		// set the category_pages object.
		if (count_cats_in_db > 0) {
			categoriesTable.open();
			cat_pages.setList_categories(categoriesTable.getWithType(Category.CATEGORY_FIELDS.LIST_TYPE_MENU));
			categoriesTable.close();
		}
		if (count_pages_in_db > 0) {
			pagesTable.open();
			cat_pages.setList_pages(pagesTable.getByType(Page.POST_FIELDS.LIST_TYPE_MENU));
			pagesTable.close();
		}
		if (count_urls_in_db > 0) {
			urlsTable.open();
			cat_pages.setList_urls(urlsTable.getAllUrl());
			urlsTable.close();
		}
		
		if (count_cats_in_db == 0 && count_pages_in_db == 0 && count_urls_in_db == 0) nothing_to_display = true;
		if (nothing_to_display)
            cat_pages = null;
		return cat_pages;
	}
	
	// return int value for the characters at the end (after, for ex. tags_17. returns 17 )
	public static int getID(String str) {
		// the int value is in the suffix of the str
		int i = str.length();
		// Scans back from the end while the characters are digits, then parses that suffix:
		// "tags_17" stops at '_', parses "17" and returns 17. A string with no trailing digits
		// leaves nothing to parse, and Integer.parseInt throws NumberFormatException.
		while (i > 0 && Character.isDigit(str.charAt(i - 1))) {
			i--;
		}
		return Integer.parseInt(str.substring(i));
	}
	
	
	// create pages and categories for homepage left menu
	public static CategoryPage getAllForLeftMenu(Context context) {
		// check if we have internet
		boolean has_internet = CommonFunctions.hasInternet(context);
		CategoryPage cat_pages;
		// Online, the menu comes from the server and is also written to the database; offline, it
		// is the copy stored by the last online call, or null if nothing was stored.
		if(has_internet){
  		    System.out.println("TESTING: HAS INTERNET!!!");
			cat_pages = getAllForLeftMenuViaHttp(context);
		}else{
		    System.out.println("TESTING: NO INTERNET!!!");
			cat_pages = getAllForLeftMenuFromDB(context);
		}
		return cat_pages;
	}
	
	// create a category and it's posts for homepage
	public static CategoryPage getPostsForHomepage(Context context, CategoryPage cat_pages, Integer offset) {
		// Only the first category of the menu is loaded. Its posts come through getPostsByCategory
		// with homepage true, which prefers the database copy.
		if ( cat_pages==null || cat_pages.getList_categories() == null || cat_pages.getList_categories().size() == 0 ) {
			cat_pages = null;
		} else {
			Category item = cat_pages.getList_categories().get(0);
			item.setList_articles(getPostsByCategory(context, item.getSlug(), offset, true));
			// set the category as loaded if we allow him to refresh.
			if (CommonFunctions.hasInternet(context)) item.loaded = true;
	
			// An empty or null article list makes the result null, the same as a null menu or an
			// empty category list; loaded stays false when the device is offline.
			if (item.list_articles == null || item.list_articles.isEmpty())
				cat_pages = null;
		}
		return cat_pages;
	}
	
	// get posts for a category
	public static List<Post> getPostsByCategory(Context context, String categorySlug, Integer offset, boolean homepage) {
		List<Post> list_posts = null;
		// Three cases. Offline reads only the database. Online with homepage false skips the
		// database and downloads. Online with homepage true reads the database and downloads only
		// if the database returned null. For example, online, homepage true and 10 stored posts
		// returns those 10 with no network call.
		if ((!CommonFunctions.hasInternet(context)) || homepage) {// just for the database posts list is used for homepage
			// get from db
			PostsCategoriesTable postsTable = new PostsCategoriesTable(context);
			postsTable.open();
			list_posts = postsTable.getPostsForCategoryId(categorySlug, offset);
			postsTable.close();
		}
		if ((CommonFunctions.hasInternet(context) && !homepage) || (CommonFunctions.hasInternet(context) && list_posts == null && homepage)) {// from website
			// downloadPosts can itself fall back to this method with homepage true, so the two
			// methods can call each other.
			list_posts = downloadPosts(context, categorySlug, offset);
		}
		// Always returns a new list, empty rather than null, so callers can change it without
		// touching the list the table returned.
		return (list_posts != null)?new ArrayList<>(list_posts):new ArrayList<>();
	}
	
	/**
	 * Database only, with a null offset passed to getPostsForCategoryId; the result is never null,
	 * just empty when nothing is stored.
	 */
	public static List<Post> getPostByCategoryFromDb(Context context, String categorySlug) {
		List<Post> list_posts = null;
		// get from db
		PostsCategoriesTable postsTable = new PostsCategoriesTable(context);
		postsTable.open();
		list_posts = postsTable.getPostsForCategoryId(categorySlug, null);
		postsTable.close();
		return (list_posts != null)?new ArrayList<>(list_posts):new ArrayList<>();
	}
	
	// get num of posts for a category
	public static long getNoPostsByCategory(Context context, String categorySlug, Integer offset, boolean homepage) {
		// The count comes from the database only; the network is never checked here.
		long no_posts = 0;
			// get from db
			PostsCategoriesTable postsTable = new PostsCategoriesTable(context);
			postsTable.open();
			no_posts = postsTable.getNoPostsForCategorySlug(categorySlug, offset);
			postsTable.close();
		return no_posts;
	}
	

    public static boolean hasImageSuffix ( String url ) {
        // Lower-casing makes the check case-insensitive, so "photo.JPG" returns true. Only the
        // very end of the string counts, so "a.jpg?x=1" and "pic.webp" both return false.
        String lowercase = url.toLowerCase ();
        return  lowercase.endsWith ( ".jpeg" ) ||
                lowercase.endsWith ( ".png" ) ||
                lowercase.endsWith ( ".jpg" ) ||
                lowercase.endsWith ( ".gif" );

    }
	
	/**
	 * get posts from zalverel
	 */
    @Nullable
    public static List<Post> downloadPosts(Context context, String categorySlug, Integer offset) {
		// The flag and the start intent are set before any work; the stop intent and the reset
		// come just before the return, so listeners get a start/stop pair for each call that
		// returns normally.
		downloading=true;
		IntentUtils.sendDownloadingStartIntent(context, categorySlug);
		ZalverelAPI api = new ZalverelAPI();

	List<Post> list_posts = null;
		// The network is used only when online and at least one of these holds:
		// CacheUtils.isCacheAliveCall reports the settings_update_time entry is no longer alive
		// for 0.5, fewer than 15 posts are stored for this category, or offset is null. For
		// example, online with a live entry, offset 20 and 40 stored posts reads the database
		// instead.
		if(CommonFunctions.hasInternet(context) && (
				!CacheUtils.isCacheAliveCall("settings_update_time", 0.5F)
				|| getNoPostsByCategory(context, categorySlug, offset, true) < 15l
				|| offset == null)) {
			if ( categorySlug != null && !categorySlug.isEmpty () ) {
				list_posts = api.getPostsByCategorySlug ( categorySlug, offset );
				if ( list_posts != null ) {
					// Every downloaded post that does not already list the requested slug gets it
					// appended to list_categories, creating the list if needed, before the posts
					// are stored.
					for ( Post p : list_posts ) {
						boolean found = false;
						if ( p.list_categories != null ) {
							for ( PostCategory c : p.list_categories ) {
								if ( c.getSlug () != null && c.getSlug ().equals ( categorySlug ) ) {
									found = true;
									break;
								}
							}
						}
						if ( !found ) {
							if ( p.list_categories == null ) p.list_categories = new ArrayList<> ();
							p.list_categories.add ( new PostCategory ( categorySlug ) );
						}
					}
				}
			} else {
				// A null or empty slug requests posts with no category through getAllPosts, and no
				// slug is added to them.
				list_posts = api.getAllPosts ( context, offset );
			}

			// Posts are stored with the raw slug, which is null or empty in the getAllPosts
			// branch; storePostInDb does nothing with a null list.
			storePostInDb ( context, list_posts, categorySlug );
		}else {
			// Offline, or online while the conditions above all fail, posts are read back through
			// getPostsByCategory in homepage mode.
			list_posts = getPostsByCategory ( context, categorySlug, offset, true);
		}
		downloading=false;
		IntentUtils.sendDownloadingStopIntent(context, categorySlug);
		return list_posts;
	}


    // get post content
    public static String getPostContent(Context context, Post post) {
		String content = "";
		// Online, the content is fetched and cached in the background as type 2 under post.id; a
		// null fetch is returned but not cached. Offline, the same type and id are read back,
		// which may miss content whose background write has not finished yet.
		if(CommonFunctions.hasInternet(context)) {
			ZalverelAPI api = new ZalverelAPI();
			content = api.getPostContent(post);
			// save the fetched content in db
			if(content != null)
				CommonFunctions.storeCacheInDb(context, 2, post.id, content);
		}else{
			// get the post content from local db
			CacheTable cacheTable = new CacheTable(context);
			cacheTable.open();
			content = cacheTable.getContent(2, post.id);
			cacheTable.close();
		}
		return content;
	}
	
	// get page content
	public static String getPageContent(Context context, Page page, String url) {
		String content = "";
		// The content is fetched from the url argument but cached and read back under page.id with
		// type 1, so the offline read depends only on page.id.
		if(CommonFunctions.hasInternet(context)) {
			ZalverelAPI api = new ZalverelAPI();
			content = api.getUrlContent(url);
			// save the fetched content in db
			if(content!=null)
				CommonFunctions.storeCacheInDb(context, 1, page.id, content);
		}else{
			// get the page content from local db
			CacheTable cacheTable = new CacheTable(context);
			cacheTable.open();
			content = cacheTable.getContent(1, page.id);
			cacheTable.close();
		}
		return content;
	}
	
	// get posts by search
	public static List<Post> getPostsBySearch(Context context, String search, Integer offset) {
		List<Post> list_posts = null;
		// Search needs the network: offline the method returns null without consulting the
		// database. Online results are stored with a null category slug.
		if (CommonFunctions.hasInternet(context)) {
			ZalverelAPI api = new ZalverelAPI();
			// get posts from api
			list_posts = api.getPostsBySearch(search, offset);
			// save posts in db
			CommonFunctions.storePostInDb(context,list_posts,null);
		}
		return list_posts;
	}
	
	// add a post to Favoris
	public static void addFavoritePost(Context context, Post post, Boolean is_favorite) {
		if (post != null) {
			FavoritesTable favoritesTable = new FavoritesTable(context); 
			// is_favorite is the current state, so the call toggles it: true removes the post id
			// and tracks OFF, false adds it and tracks ON, each with the post url.
			if(is_favorite){
				EventsTracker.getTracker().trackFavorite("OFF", post.url);
				// remove from favorite list
				favoritesTable.open();
				favoritesTable.removeFav(post.getId());
				favoritesTable.close();
			}else{
				EventsTracker.getTracker().trackFavorite("ON", post.url);
				// add to favorite list
				favoritesTable.open();
				favoritesTable.insertFav(post.getId());
				favoritesTable.close();
			}

			// The post itself is saved too, so PostsTable holds a row for the id that getFavorites
			// looks up later.
			PostsTable postTable = new PostsTable(context);
			postTable.open();
			postTable.insertPostWithCheck (post, null);
			postTable.close();
		}
	}
	
	// returns user favorites posts
	public static List<PostListItem> getFavorites(Context context) {
		// Two steps: read favorite ids, then fetch the matching posts from PostsTable; null is
		// returned when the id list is null.
		List<PostListItem> list_posts = null;
		List<Integer> list_favorites_id;
		
		// get the IDs from the favorites table
		FavoritesTable favoritesTable = new FavoritesTable(context);
		favoritesTable.open();
		list_favorites_id = favoritesTable.getAllFav();
		favoritesTable.close();

		if(list_favorites_id != null){
			// get the posts by the IDs
			PostsTable postsTable = new PostsTable(context);
			postsTable.open();
			list_posts = postsTable.getFavoritePosts(list_favorites_id);
			postsTable.close();
		}
		return list_posts;
	}
	/**
	 * Read from the subscriptions resource flag on the application context; it also decides
	 * whether the logout page is added to the menu.
	 */
	public static boolean getSubscriptionsEnable(){
		return BaseApplication.getContext().getResources ().getBoolean ( R.bool.subscriptions );
	}

	public static boolean subscriptionLogin(String username, String password){
        // The login url is the plugins url from SettingsUtils with /login appended.
        String plugin_url = SettingsUtils.getPluginsUrl();
        String subscriptions_path = "/login";
        String url = plugin_url + subscriptions_path;
        Response response;
		try
		{
            // A new client is built for each call; its cookie jar wraps the default java.net
            // CookieHandler, so cookies from the login response go to that handler.
            OkHttpClient client = new OkHttpClient.Builder ()
                    .addInterceptor ( new LoggingInterceptor () )
                    .cookieJar ( new JavaNetCookieJar ( CookieHandler.getDefault () ) )
                    .build ();

            RequestBody formBody = new FormBody.Builder ()
                    .add ( "username", username )
                    .add ( "password", password )
                    .build ();
            Request request = new Request.Builder ()
                    .url ( url )
                    .post ( formBody )
                    .build ();
            // execute() blocks until the response arrives, so this method must run off the Android
            // main thread; an IOException returns false before any body is read.
            response = client.newCall ( request ).execute ();
		}
		catch (IOException e) {
	          e.printStackTrace();
            Crashlytics.logException(e);

			e.printStackTrace();
			Log.e("subscriptions", "Error in http connection "+e.toString());
	        return false;
	    }
		try
		{
            // Success needs only a JSON object whose capabilities value is an array; its length is
            // not used, so an empty array still counts. On success the username and password are
            // stored through MySharedPreferences.
            JSONObject json_data = new JSONObject ( response.body ().string () );
            if ( json_data.has ( "capabilities" ) ) {
                JSONArray capabilities_array = json_data.getJSONArray ( "capabilities" );
                if ( capabilities_array != null ) {
                    if (capabilities_array.length() == 0) {
                    }
                    MySharedPreferences sharedPreferences = new MySharedPreferences(BaseApplication.getContext());
                    sharedPreferences.setSubscriptionProfile(username, password);
                    return true;
                }
            }
            // A body without capabilities returns false, as does a body that is not JSON (caught
            // below); the stored profile stays unchanged in both cases.
            return false;
		}
	    catch (Exception e)
	    {
            Crashlytics.logException(e);
	          e.printStackTrace();
	          Log.e("subscriptions", "Error converting result "+e.toString());
	          return false;
	    }            
	}
	
	public static void subscriptionLogout(){
        // Passing nulls to setSubscriptionProfile clears the credentials that subscriptionLogin
        // stored.
        MySharedPreferences sharedPreferences = new MySharedPreferences(BaseApplication.getContext());
        sharedPreferences.setSubscriptionProfile(null, null);
	}

	/**
	 * Insert ads on the passed view
	 */
	public static void insertAd(final Activity activity, final Context context, final ViewGroup target, final boolean isArticleFragmentScreen, final IsAddedInteface isAddedInteface) {
		// Nothing is added when context is null or BaseApplication reports that all ads are
		// disabled.
		if ( context != null && !BaseApplication.shouldDisableAllKindOfAds() ) {
			SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
			// The platform defaults to the ADMOB name when the key is missing; the strings "null"
			// and "NONE", and any name other than the four AdType values, add no ad.
			String platform = pref.getString("advertising_platform", AdType.ADMOB.getSharedPreferencesName());
			if(	!platform.equals("null")
					&& !platform.equals("NONE")
					&& ( platform.equals( AdType.MOPUB.getSharedPreferencesName() )
					|| platform.equals( AdType.GDFP.getSharedPreferencesName() )
					|| platform.equals( AdType.ADMOB.getSharedPreferencesName() )
					|| platform.equals( AdType.FB.getSharedPreferencesName() )
			) ) {
				// Unit ids default to empty and the height to 0; an empty unit id makes the
				// matching branch below add nothing.
				String advertisingUnitIdPhone = pref.getString("android_phone_banner_unit_id", "");
				String advertisingUnitIdTablet = pref.getString("android_tablet_banner_unit_id", "");
				String nativeAdsUnitId = pref.getString("android_native_ad_article_unit_id", "");
				String nativeAdsType = pref.getString("android_native_ad_article_type", "");
				int nativeAdsHeight = pref.getInt("android_native_ad_article_height", 0);
				boolean isTablet = Utils.isTablet ( context );
				// Tablets use the tablet banner id and phones the phone id; a phone with only a
				// tablet id configured gets an empty key and no MoPub, GDFP or banner ad.
				String API_KEY = isTablet ? advertisingUnitIdTablet : advertisingUnitIdPhone;

				//mopub
				if(platform.equals( AdType.MOPUB.getSharedPreferencesName() ) && API_KEY.length() > 0){
					MoPubView mopubView;
					mopubView = new MoPubView(activity);
					mopubView.setAdUnitId(API_KEY); // filled up banner id
					mopubView.loadAd();
					mopubView.setBannerAdListener(new MoPubView.BannerAdListener() {
						@Override
						public void onBannerLoaded(MoPubView banner) {
							try {
								target.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								Crashlytics.logException(e);
								e.printStackTrace();
							}
						}

						@Override
						public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
							try {
								target.setVisibility(View.GONE);
							} catch (Exception e) {
								Crashlytics.logException(e);
								e.printStackTrace();
							}
						}

						@Override
						public void onBannerClicked(MoPubView banner) {
						}

						@Override
						public void onBannerExpanded(MoPubView banner) {
						}

						@Override
						public void onBannerCollapsed(MoPubView banner) {
						}
					});
					target.addView(mopubView);
				}

				//GDFP
				else if(platform.equals( AdType.GDFP.getSharedPreferencesName() ) && API_KEY.length() > 0){
					// GDFP banner sizes: tablets in portrait offer FULL_BANNER or BANNER, and
					// tablets in landscape (by current orientation or the is_landscape resource)
					// offer LEADERBOARD or BANNER. Phones get BANNER only.
					PublisherAdView mAdView = new PublisherAdView(activity);
					// Default ad formats are use for tablet code.
					if (isTablet) {
						Resources resources = context.getResources ();
						if ( resources.getConfiguration ().orientation != Configuration.ORIENTATION_LANDSCAPE && !resources.getBoolean ( R.bool.is_landscape ) ) {
							mAdView.setAdSizes( AdSize.FULL_BANNER, AdSize.BANNER );
						} else {
							mAdView.setAdSizes( AdSize.LEADERBOARD, AdSize.BANNER );
						}
					}
					// Phone and unknown devices will use a standard banner if IAB sizes were not
					//   designated.
					else {
						mAdView.setAdSizes(AdSize.BANNER);
					}

					mAdView.setAdUnitId(API_KEY);

					mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							try {
								target.setVisibility(View.GONE);
							} catch (Exception e) {
								Crashlytics.logException(e);
								e.printStackTrace();
							}
						}

						@Override
						public void onAdLoaded() {
							try {
								target.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								Crashlytics.logException(e);
								e.printStackTrace();
							}
						}
					});

					PublisherAdRequest adRequest =
							new PublisherAdRequest.Builder()
									.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
					mAdView.loadAd(adRequest);
					target.addView(mAdView);
				}

				// ADMOB
				else if (platform.equals(AdType.ADMOB.getSharedPreferencesName())){
					// AdMob: on the article fragment screen with a native unit id, a full-width
					// native express ad is shown; otherwise a banner is loaded, but only when a
					// key exists and the activity is not an ArticleActivity.
					if (nativeAdsUnitId.length() > 0 && isArticleFragmentScreen){
						final NativeExpressAdView admobAdView = new NativeExpressAdView(context);
						admobAdView.setAdUnitId(nativeAdsUnitId);
						// The height is the configured value or, when that is 0, the default for
						// the type. target gets it as its minimum height and is made visible
						// before loading so the space is kept, then hidden if loading fails.
						nativeAdsHeight = getAdmobNativeHeight(nativeAdsType, nativeAdsHeight);
						admobAdView.setAdSize(new com.google.android.gms.ads.AdSize(AdSize.FULL_WIDTH, nativeAdsHeight));
						target.setMinimumHeight(nativeAdsHeight);

						target.setVisibility(View.VISIBLE);

						AdRequest adRequest =
								new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
										.build();
						admobAdView.loadAd(adRequest);
						admobAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
							@Override
							public void onAdFailedToLoad(int errorCode) {
								try {
									target.setVisibility(View.GONE);
								} catch (Exception e) {
									Crashlytics.logException(e);
									e.printStackTrace();
								}
							}

							@Override
							public void onAdLoaded() {
								try {
									target.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									Crashlytics.logException(e);
									e.printStackTrace();
								}
							}
						});

						target.addView(admobAdView);
					} else if(API_KEY.length() > 0 && !(activity instanceof ArticleActivity)) {
						loadAdMobBanner(API_KEY, target);
					}
				}

				//FB/
				else if(platform.equals( AdType.FB.getSharedPreferencesName()) ){
                    // Facebook uses the same split: native ad in the article fragment, banner
                    // elsewhere. The native layout is inflated and added to target before loading,
                    // and loadFacebookNativeAd starts at zero retries with activity as its
                    // context.
                    if (nativeAdsUnitId.length() > 0 && isArticleFragmentScreen){
                        NativeAdView.Type type = getFacebookNativeHeight(nativeAdsType, nativeAdsHeight);
                        View mNativeLayout = getFacebookAdView(LayoutInflater.from(context), type);
                        target.addView(mNativeLayout);
                        loadFacebookNativeAd(activity, target, nativeAdsUnitId, type, 0, isAddedInteface);


                    } else if (API_KEY.length() > 0&& !(activity instanceof ArticleActivity)) {
						loadFbBanner(API_KEY, target);
                    }
				}
			}
		}
	}

    private static void loadFacebookNativeAd ( final Context context, final ViewGroup target, final String nativeAddId, final NativeAdView.Type type, final int currentRetries, final IsAddedInteface isAddedInteface ) {
        // Each attempt builds a new NativeAd and a new view holder, so a retry never reuses the ad
        // that failed.
        final NativeAd nativeAd = new NativeAd(context, nativeAddId);
        final NativeFacebookAdViewHolder nativeFacebookAdViewHolder = new NativeFacebookAdViewHolder(nativeAd, type, target,
                                                                                                        getFacebookNativeAdViewAttributes());
        nativeAd.setAdListener(new com.facebook.ads.AdListener () {
            @Override
            public void onError ( Ad ad, AdError adError ) {
                // Retries are scheduled only while isAddedInteface reports the fragment added;
                // otherwise the failure is dropped without logging.
                if ( isAddedInteface.isFragmentAdded() ) {
                    Log.e ( TAG, "Facebook native ad failed to load, error = " + adError.getErrorMessage () );
                    // Retry trace: the first failure, at 0, gives 1 and schedules a retry after
                    // 30000 ms; the failure with currentRetries 3 gives 4, which exceeds
                    // MAX_RETRIES_FOR_FACEBOOK and stops, so at most four loads run.
                    int newRetries = currentRetries + 1;
                    if ( newRetries <= MAX_RETRIES_FOR_FACEBOOK ) {
                        Log.i ( TAG, "Retrying to load in " + DELAY_BETWEEN_RETRIES_FOR_FACEBOOK / 1000 + " seconds" );
                        // new Handler() binds to the looper of the thread running this callback,
                        // and the delayed runnable calls this method again with the new count.
                        new Handler ().postDelayed ( new Runnable () {
                            @Override
                            public void run () {
                                Log.i ( TAG, "Retrying to load, failed to load tries = " + newRetries );
                                loadFacebookNativeAd ( context, target, nativeAddId, type, newRetries, isAddedInteface );
                            }
                        }, DELAY_BETWEEN_RETRIES_FOR_FACEBOOK );
                        // target is hidden each time a retry is scheduled.
                        target.setVisibility ( View.GONE );
                    }
                }
            }

            @Override
            public void onAdLoaded ( Ad ad ) {
                // On load, any earlier view registration of this ad is removed before initAdView
                // is called on the holder made for this attempt.
                nativeAd.unregisterView();
                nativeFacebookAdViewHolder.initAdView ();
            }

            @Override
            public void onAdClicked ( Ad ad ) {

            }

            @Override
            public void onLoggingImpression ( Ad ad ) {

            }
        });
        nativeAd.loadAd();
    }

    public static ViewGroup getFacebookAdView ( LayoutInflater inflater, NativeAdView.Type type) {
        // The medium layout is the default for any type not listed: HEIGHT_100 gives small,
        // HEIGHT_120 medium, HEIGHT_300 and HEIGHT_400 large.
        int adLayoutRes = R.layout.fb_medium_ad;

        switch ( type ) {
            case HEIGHT_100:
                adLayoutRes = R.layout.fb_small_ad;
                break;

            case HEIGHT_120:
                adLayoutRes = R.layout.fb_medium_ad;
                break;

            case HEIGHT_300:
            case HEIGHT_400:
                adLayoutRes = R.layout.fb_large_ad;
        }

        // Inflating with a null root returns the layout's own root without attaching it, so layout
        // params declared on that root are not applied; insertAd adds the view to target itself.
        return  (ViewGroup) inflater.inflate ( adLayoutRes, null, false);
    }


    public static NativeAdViewAttributes getFacebookNativeAdViewAttributes() {
        // White background and black title; description and button use the toolbar background
        // color and button text the toolbar text color, all read from the application context on
        // each call.
        return new NativeAdViewAttributes()
                .setBackgroundColor(Color.WHITE)
                .setTitleTextColor(Color.BLACK)
                .setDescriptionTextColor(ToolbarUtils.getBackgroundColor(BaseApplication.getContext()))
                .setButtonColor(ToolbarUtils.getBackgroundColor(BaseApplication.getContext()))
                .setButtonBorderColor(Color.TRANSPARENT)
                .setButtonTextColor(ToolbarUtils.getBackgroundTextColor(BaseApplication.getContext()));
    }

    /**
     * Where native article ads are placed, as parsed by getAdPosition; UNDEFINED covers missing or
     * unrecognized settings.
     */
    public enum AdPosition {
        TOP,
        BOTTOM,
        BOTH,
        UNDEFINED,
    }

    public static AdPosition getAdPosition () {
        // Matching is exact and case-sensitive: "top", "bottom" and "both" map to their values,
        // while "Top" or an unset key gives UNDEFINED.
        final String nativeAdScreenPosition = SettingsUtils.getSettingsPreference(BaseApplication.getInstance ()).getString ( "android_native_ad_article_position", "" );
        AdPosition position;
        switch (nativeAdScreenPosition){
            case "top":
                position = AdPosition.TOP;
                break;
            case "bottom":
                position = AdPosition.BOTTOM;
                break;
            case "both":
                position = AdPosition.BOTH;
                break;
            default:
                position = AdPosition.UNDEFINED;
        }
        return position;
    }

	public static int getAdmobNativeHeight ( String nativeAdsType, int nativeAdsHeight ) {
		// A configured height other than 0 always wins; only 0 is replaced by the resource default
		// for small, medium or large. For example ("medium", 0) gives the medium default,
		// ("small", 250) gives 250 and ("huge", 0) stays 0.
		if (nativeAdsHeight == 0) {
            if (nativeAdsType.equals("small")) {
                nativeAdsHeight = BaseApplication.getContext().getResources().getInteger(R.integer.small_native_ad_default_height);
            } else if (nativeAdsType.equals("medium")) {
                nativeAdsHeight = BaseApplication.getContext().getResources().getInteger(R.integer.medium_native_ad_default_height);
            } else if (nativeAdsType.equals("large")) {
                nativeAdsHeight = BaseApplication.getContext().getResources().getInteger(R.integer.large_native_ad_default_height);
            }
        }
        return nativeAdsHeight;
	}

	public static NativeAdView.Type getFacebookNativeHeight ( String nativeAdsType, int nativeAdsHeight ) {
		// Any configured height other than 0 gives HEIGHT_300 whatever its value; with 0, small
		// maps to HEIGHT_100, medium to HEIGHT_120 and anything else to HEIGHT_300. For example
		// ("small", 90) returns HEIGHT_300.
		NativeAdView.Type type = NativeAdView.Type.HEIGHT_300;
        if (nativeAdsHeight == 0) {
            if (nativeAdsType.equals("small")) {
                type = NativeAdView.Type.HEIGHT_100;
            } else if (nativeAdsType.equals("medium")) {
                type = NativeAdView.Type.HEIGHT_120;
            } else if (nativeAdsType.equals("large")) {
                type = NativeAdView.Type.HEIGHT_300;
            }
        }
        return type;
	}

	public static void loadAdMobBanner ( String api_key, final ViewGroup targetView ) {
		// The global ad switch is checked here as well, so callers other than insertAd also
		// respect it.
		if ( !BaseApplication.shouldDisableAllKindOfAds() ) {
			AdView adView = new AdView(BaseApplication.getContext());
			adView.setAdUnitId(api_key);
			// SMART_BANNER spans the screen width, so target is forced to MATCH_PARENT width to
			// give it room.
			adView.setAdSize(AdSize.SMART_BANNER);

			ViewGroup.LayoutParams lp = targetView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			targetView.setLayoutParams(lp);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			// Visibility follows the load result: hidden on failure, visible on success.
			adView.setAdListener(new com.google.android.gms.ads.AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					targetView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLoaded() {
					targetView.setVisibility(View.VISIBLE);
				}
			});
			targetView.addView(adView);
		}
	}

	public static void loadFbBanner ( String api_key, final ViewGroup adTarget ) {
		com.facebook.ads.AdSize adSize;
		// Tablets get the BANNER_HEIGHT_90 size and phones BANNER_HEIGHT_50; the view is added to
		// adTarget before loading, and its visibility then follows the load result.
		if (Utils.isTablet( BaseApplication.getContext())) {
			adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
		} else {
			adSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
		}

		com.facebook.ads.AdView adView = new com.facebook.ads.AdView(BaseApplication.getContext(), api_key, adSize);
		adTarget.addView(adView);
		adView.setAdListener(new com.facebook.ads.AdListener() {

			@Override
			public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
				adTarget.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded(com.facebook.ads.Ad ad) {
				adTarget.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
				// Ad clicked callback
			}

			@Override
			public void onLoggingImpression(com.facebook.ads.Ad ad) {
				// Ad impression callback
			}
		});

		adView.loadAd();
	}

	public static boolean isCategoryFilterSet(Context context) {
		String strCategoriesFilter = context.getResources().getString(R.string.category_filter);
		// An empty category_filter resource or the word "all" means no filter; any other value,
		// such as "news,12", counts as a filter.
		if (strCategoriesFilter.length() == 0) {
			return false;
		}
		else if (strCategoriesFilter.equals("all")) {
			return false;
		}
		return true;
	}

	public static Set<String> categoryIdsInFilter(Context context, List<Category> categories) {
		String[] categoriesArray;
		HashSet<String> categoryIds = new HashSet<>();

		String strCategoriesFilter = context.getResources().getString(R.string.category_filter);
		// With no filter the set holds the single marker "all" rather than being empty.
		if (strCategoriesFilter.length() == 0 || strCategoriesFilter.equals("all")) {
			categoryIds.add("all");
		}
		else {
			// Without a category list the filter entries are returned as written, split on commas,
			// so "5,news" gives {"5", "news"}, mixing ids and slugs.
			if (categories == null) {
				categoriesArray = strCategoriesFilter.split(",");
				for (int i = 0; i < categoriesArray.length; i++) {
					categoryIds.add(categoriesArray[i]);
				}
			}
			else {
				// With a list only ids are returned: filter "news" with categories (id 7, slug
				// news) and (id 9, slug sport) gives {"7"}.
				for (int i = 0; i < categories.size(); i++) {
					Category c = categories.get(i);
					if (isCategoryInFilter(context, c)) {
						categoryIds.add(String.valueOf(c.getId()));
					}
				}
			}
		}
		return categoryIds;
	}

	public static boolean isCategoryInFilter(Context context, Category c) {
		String strCategoriesFilter = context.getResources().getString(R.string.category_filter);
		if (strCategoriesFilter.length() == 0 || strCategoriesFilter.equals("all")) {
			return true;
		}
		// Each entry is trimmed and compared with both the id as text and the slug, so filter
		// "news, 12" matches a category with id 12 or slug news.
		String[] categories = strCategoriesFilter.split(",");
		for (int catIdx = 0; catIdx < categories.length; catIdx++) {
			if (String.valueOf(c.getId()).equals(categories[catIdx].trim())) {
				return true;
			}
			if (c.getSlug().equals(categories[catIdx].trim())) {
				return true;
			}
		}
		return false;
	}

	private static boolean getBooleanValue(JSONObject json_data, String param, boolean def) {
		boolean res = def;
		// opt returns null for a missing key, which keeps def. A Boolean is used as is, Integer 1
		// and String "1" mean true, other integers and strings mean false, and other types keep
		// def; so "true" as a string gives false and 1.0 as a Double keeps def.
		Object value = json_data.opt(param);
		if (value != null) {
			if (value instanceof Boolean)
				res = (Boolean)value;
			else if (value instanceof Integer)
				res = ((Integer)value == 1) ? true : false;
			else if (value instanceof String) {
				res = value.equals("1");
			}
		}
		return res;
	}

	public static boolean getBooleanPreference(SharedPreferences settings, String key, boolean defaultValue) {
		// SharedPreferences throws ClassCastException when the stored value has another type; it
		// is logged and the default returned, so a key stored as a string reads here as
		// defaultValue.
		try {
			defaultValue = settings.getBoolean(key, defaultValue);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		return defaultValue;
	}

	public static int getIntPreference(SharedPreferences settings, String key, int defaultValue) {
		// Same pattern as getBooleanPreference: a type mismatch is logged and the passed default
		// returned.
		try {
			defaultValue = settings.getInt(key, defaultValue);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static String getStringPreference(SharedPreferences settings, String key, String defaultValue) {
		try {
			defaultValue = settings.getString(key, defaultValue);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return defaultValue;
	}

	public static boolean checkDifferenceAndPut(SharedPreferences settings, String type, String key, Object val) {
		// put "val" into shared preferences (as "type") if the value is different
		// return true if different key is found
		SharedPreferences.Editor prefEditor = settings.edit();
		// Returns false only when the key already exists with an equal value. A missing key always
		// counts as a change, even when val equals the default, so on a first run enable_dates
		// false is written and true returned.
		if (type.equals(CONFIG_TYPE_BOOL)) {
			if (settings.contains(key)) {
				// The old value is read through getBooleanPreference, so a stored value of another
				// type reads as false, and a true val then counts as different.
				boolean oldval = getBooleanPreference(settings, key, false);
				if ((Boolean)val == oldval)
					return false;
			}
			prefEditor.putBoolean(key, (Boolean)val);
		}
		else if (type.equals(CONFIG_TYPE_INT)) {
			if (settings.contains(key)) {
				int oldval = getIntPreference(settings, key, 0);
				// Both sides unbox to int, so values are compared, not Integer objects.
				if ((Integer)val == oldval)
					return false;
			}
			prefEditor.putInt(key, (Integer)val);
		}
		else if (type.equals(CONFIG_TYPE_STRING)) {
			if (settings.contains(key)) {
				String oldval = getStringPreference(settings, key, "");
				if (val.equals(oldval))
					return false;
			}
			prefEditor.putString(key, (String)val);
		}
		// Each changed key gets its own apply, which updates memory at once and writes to disk in
		// the background.
		prefEditor.apply();
		return true;
	}
	
	public static boolean getSettings(Context context){
		boolean changed = false;
		String result = null;
		JSONObject json_data = null;
		try {
			// Stage one downloads the config JSON from SettingsUtils.getConfigUrl; for a non-200
			// status the error stream is read instead, and a body that parses as JSON is used like
			// a normal config.
			java.net.URL address = new java.net.URL(SettingsUtils.getConfigUrl());
			// open input stream and get results
			HttpURLConnection urlConnection = (HttpURLConnection) address.openConnection();
			final InputStream is;
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = urlConnection.getInputStream();
			} else {
				is = urlConnection.getErrorStream();
			}
			if (is != null) {
				result = readStream(is);
				is.close();
			}
			urlConnection.disconnect();
			// Any failure in this stage is logged and leaves json_data null; stage two still runs.
			if (result != null) {
				json_data = new JSONObject(result);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		try {
			// put the settings values in shared preferences
			SharedPreferences settings = context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();

			
			ZalverelAPI api = new ZalverelAPI();
			// The plugin version is fetched from the stored root_url, or the root_url resource
			// when none is stored, plus the plugin path.
			String root_url = CommonFunctions.getStringPreference(settings, "root_url", BaseApplication.getContext().getString(R.string.root_url));
			String pluginVersion = api.getPluginVersion(root_url+SettingsUtils.getPluginUrl());
			// |= on booleans does not short-circuit, so every later call still runs and writes its
			// key after changed becomes true.
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "plugin_version", pluginVersion);

            changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "enable_dates", getBooleanValue(json_data, "enable_dates", false));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "enable_featured_images", getBooleanValue(json_data, "enable_featured_images", false));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "enable_hierarchical_pages", getBooleanValue(json_data, "enable_hierarchical_pages", false));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "original_size_image_list", getBooleanValue(json_data, "original_size_image_list", false));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "original_size_featured_image", getBooleanValue(json_data, "original_size_featured_image", false));

			// A missing or unrecognized home_page_type falls to LIST; the enum identifier, such as
			// 1 for page, is what gets stored.
			String type = json_data.optString("home_page_type");
            final HomePageType homePageType;
			if (type.equals("page")) {
                homePageType = HomePageType.PAGE;
			} else if (type.equals("url")) {
                homePageType = HomePageType.URL;
			} else {
                homePageType = HomePageType.LIST;
			}
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "home_page_type", homePageType.getIdentifier());

			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "home_page_full", getBooleanValue(json_data, "home_page_full", false));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_article_list_menu_item", getBooleanValue(json_data, "show_article_list_menu_item", false));
			
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "home_page_url", json_data.optString("home_page_url"));

			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "home_page_id", json_data.optInt("home_page_id"));

			String article = json_data.optString("article_list_menu_item_title");
			// A missing or empty title falls back to Config.ARTICLES before the comparison, so
			// that constant is what gets stored.
			if (article.length() == 0)
				article = Config.ARTICLES;
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "article_list_menu_item_title", article);
			
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_favorites", getBooleanValue(json_data, "show_favorites", false));

			// A non-empty override_google_analytics_id resource is passed straight to the tracker,
			// and the server's google-tracking-id is not written in that case.
			if (!TextUtils.isEmpty(BaseApplication.getContext().getResources().getString(R.string.override_google_analytics_id))) {
				// Take the google analytics id from here
				EventsTracker.getTracker().setGoogleAnalyticsId(BaseApplication.getContext().getResources().getString(R.string.override_google_analytics_id));
			}
			else {
				// take it from the server
				String ga_id = json_data.optString("google-tracking-id", "");
				prefEditor.putString("google-tracking-id", ga_id);
			}
			// These keys and the rtl flag go through prefEditor, so they are written without
			// change detection and never affect the return value.
			String quantcastKey = json_data.optString("quantcast_api_key", "");
			prefEditor.putString("quantcast_api_key", quantcastKey);
			String comscore_c2 = json_data.optString("comscore_c2", "");
			String comscore_secret = json_data.optString("comscore_secret", "");
			prefEditor.putString("comscore_c2", comscore_c2);
			prefEditor.putString("comscore_secret", comscore_secret);
			String facebook_appid = json_data.optString("facebook_appid", "");
			prefEditor.putString("facebook_appid", facebook_appid);

			boolean showRtl = getBooleanValue(json_data, "rtl_text_enable", false);
			prefEditor.putBoolean("rtl_text_enable", showRtl);

			// Category tabs default to shown when the key is missing, unlike most flags here,
			// which default to false.
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show-android-cat-tabs", getBooleanValue(json_data, "show-android-cat-tabs", true));

			JSONObject inf_colorsObj = json_data.optJSONObject("interface_colors");
			// Color and logo keys are only touched when their nested objects exist, so a config
			// without them keeps the values stored before.
			if (inf_colorsObj != null) {
				changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "navigation_bar_background", inf_colorsObj.optString("navigation_bar_background", ""));
				changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "navigation_bar_text", inf_colorsObj.optString("navigation_bar_text", ""));
				changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "navigation_bar_button_text", inf_colorsObj.optString("navigation_bar_button_text", ""));
			}

			JSONObject inf_imagesObj = json_data.optJSONObject("interface_images");
			if (inf_imagesObj != null) {
				String logo = inf_imagesObj.optString("navigation_bar_logo", "");
				changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "navigation_bar_logo", logo);
			}

			// advertising
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "advertising_platform", json_data.optString("advertising_platform"));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_phone_banner_unit_id", json_data.optString("android_phone_banner_unit_id"));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_tablet_banner_unit_id", json_data.optString("android_tablet_banner_unit_id"));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_banner_position", json_data.optString("android_banner_position"));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_interstitial_unit_id", json_data.optString("android_interstitial_unit_id"));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "android_interstitial_interval", json_data.optInt("android_interstitial_interval", 0));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_unit_id", json_data.optString("android_native_ad_unit_id", ""));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "android_native_ad_interval", json_data.optInt("android_native_ad_interval", 0));

			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_type", json_data.optString("android_native_ad_type", ""));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "android_native_ad_height", json_data.optInt("android_native_ad_height", 0));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_article_unit_id", json_data.optString("android_native_ad_article_unit_id", ""));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_article_position", json_data.optString("android_native_ad_article_position", ""));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_native_ad_article_type", json_data.optString("android_native_ad_article_type", ""));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "android_native_ad_article_height", json_data.optInt("android_native_ad_article_height", 0));

			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "android_banner_position", json_data.optString("android_banner_position"));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_excerpts", getBooleanValue(json_data, "show_excerpts", false));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_custom_field", getBooleanValue(json_data, "show_custom_field", false));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_comments_count", getBooleanValue(json_data, "show_comments_count", true));

			// this ones have no differences checkup
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "copyright_string", json_data.optString("copyright_string"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "contact_email", json_data.optString("contact_email"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_contact_email", getBooleanValue(json_data, "show_contact_email", true));

			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "app_name", json_data.optString("app_name"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "comments_system", json_data.optString("comments_system"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "datetype", json_data.optString("datetype"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "dateformat", json_data.optString("dateformat"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "timezone", json_data.optString("timezone"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "disqus_shortname", json_data.optString("disqus_shortname"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "list_format", json_data.optString("list_format"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "followimagelinks", getBooleanValue(json_data, "followimagelinks", true));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "webview_js", json_data.optString("webview_js"));
			checkDifferenceAndPut(settings, CONFIG_TYPE_STRING, "webview_css", json_data.optString("webview_css"));

			// Here the defaults come from app resources, so a missing key keeps the built-in
			// choice instead of false.
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "AlignCompactImageTop", getBooleanValue(json_data, "AlignCompactImageTop", context.getResources().getBoolean(R.bool.AlignCompactImageTop)));


			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_BOOL, "show_rating_prompt", getBooleanValue(json_data, "show_rating_prompt", context.getResources().getBoolean(R.bool.show_rate_me)));
			changed |= checkDifferenceAndPut(settings, CONFIG_TYPE_INT, "days_interval_rating_prompt",
					json_data.optInt("days_interval_rating_prompt", context.getResources().getInteger(R.integer.rateme_days_initial)));
	
			// save the time of this call to settings
			long now = Calendar.getInstance().getTimeInMillis();
			// The update time is saved only when stage two finishes without an exception, together
			// with the other prefEditor values; downloadPosts checks an entry of the same name
			// through CacheUtils.
			prefEditor.putLong("settings_update_time", now);
			prefEditor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception part-way through leaves the keys written so far in place and returns
		// whatever changed had reached.
		return changed;
	}

	
	// get inputstream object and return string
	public static String readStream(InputStream in) {
		StringBuilder sb = new StringBuilder();	
		try {
			// Lines are joined with no separator, so two lines a and b become "ab". The reader
			// uses the platform default charset, and an IOException returns what was read so far.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			for (String line = null; (line = reader.readLine()) != null;) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	//get the ID used for push notifications
	public static String getSenderId(){
	    // Read from the gcm_sender_id string resource on the application context.
	    return BaseApplication.getContext().getString(R.string.gcm_sender_id);
	}

    public static void setOneSignalToDefaultNotificationSettings() {
        // The same word is used as tag key and value.
        String acceptAllTag = "all";
        OneSignal.sendTag ( acceptAllTag, acceptAllTag );
    }


    /**
     * Reloads a WebView at a fixed period for as long as its activity lives; the task schedules
     * itself on its own Timer in the constructor, and stops both task and timer once the activity
     * is gone.
     */
    protected static class ReloadWebView extends TimerTask {
        Activity context;
        WebView wv;
        Timer timer;
        public ReloadWebView(Activity context, int seconds, WebView wv) {
            this.context = context;
            this.wv = wv;
            this.timer = new Timer();
            // The first run and each later one are seconds*1000 ms apart, so 60 gives a reload
            // every 60000 ms starting a minute after construction; a TimerTask can be scheduled
            // only once, so each reload schedule needs a new instance.
            this.timer.schedule(this, seconds * 1000, seconds * 1000);
        }

        @Override
        public void run() {
            if (context != null && !context.isFinishing()) {
                // Timer runs on a background thread, so the reload is posted to the UI thread,
                // where WebView calls must happen.
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        wv.reload();
                    }
                });
            } else {
                // A null or finishing activity cancels this task and the whole timer, ending all
                // further reloads.
                this.cancel();
                timer.cancel();
            }
        }
    }


    /**
     * Home screen kinds, stored by getSettings as their int identifier under home_page_type.
     */
    public enum HomePageType {
        LIST(0),
        PAGE(1),
        URL(2);

        private int identifier;

        public static HomePageType identifierToHomepageType (int identifier) {
            HomePageType foundType = null;
            // Linear search over the three values: 2 returns URL, and an identifier with no match,
            // such as 5, throws IllegalArgumentException.
            for ( HomePageType type : values() ) {
                if ( type.identifier == identifier ) {
                    foundType = type;
                }
            }
            if (foundType == null) throw new IllegalArgumentException("Not registered identifier passed");
            return foundType;
        }

        HomePageType(int identifier) {

            this.identifier = identifier;
        }

        public int getIdentifier() {
            return identifier;
        }
    }
}
