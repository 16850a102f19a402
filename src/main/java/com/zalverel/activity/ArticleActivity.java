/*
 * Shows articles one per page in a swipeable pager: either just the requested article, or every
 * post of a category with the pager opened at the requested one. onCreate reads the intent extras,
 * looks up the category and its post ids in SQLite tables, builds the adapter, copies a shared
 * navigation menu into the drawer and places banner and interstitial ads. The toolbar's comment,
 * share and favourite actions always act on the post at the pager's current item, so
 * onPageSelected refreshes the comment count, share handler and star icon. Post updates are
 * received only between onResume and onPause.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.fragment.ArticleFragment;
import com.zalverel.object.Category;
import com.zalverel.object.Post;
import com.zalverel.sqlite.CategoriesTable;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.sqlite.PostsCategoriesTable;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.PostNetworkStatusCommunicator;
import com.zalverel.tools.PostUpdateListener;
import com.zalverel.tools.RateMeMaybe;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.ShareUtils;
import com.zalverel.utils.ToolbarUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.ArticleViewPager;
import com.zalverel.views.ZalverelChromeClient;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ArticleActivity extends DrawerFragmentActivity implements ShareActionProvider.OnShareTargetSelectedListener,
		ViewPager.OnPageChangeListener, PostUpdateListener {

	/**
	 * Intent extra keys: the category slug picks multi-article mode, the article id picks the
	 * starting post.
	 */
	public static String	 EXTRA_CATEGORY_SLUG  = "CATEGORY_SLUG"; 
	public static String	 EXTRA_ARTICLE_ID    = "ARTICLE_ID";
	/**
	 * Created only in onPrepareOptionsMenu, so onPageSelected rereads favourite state only after
	 * the menu has been prepared once.
	 */
	private FavoritesTable mFavoritesTable;
	/**
	 * Reloaded from the favourites table on menu preparation and page change, and flipped locally
	 * after each toggle.
	 */
	boolean mIsFavorite = false;

	MenuItem			itemShare;
	private ArticleViewPager	mViewPager;
	private ArticlePagerAdapter	mViewPagerAdapter;
	private Post post;
	private Category category;

	private MenuItem			mFavouriteItem;
	private ViewGroup adTarget;

	private InterstitialAdsController adsController;

	private MenuItem mItemComments;
	private TextView mTextComments;
	
	private ZalverelChromeClient mWebChromeClient = null;
	
	/**
	 * Index of the page whose fragment was last shown; -1 means none yet, so no fragment's
	 * JavaScript is stopped.
	 */
	private int mLastPage = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		adsController = InterstitialAdsController.getInstance();
		adsController.loadInterstitial();

		// With no id extra the id is -1: in category mode nothing matches and page 0 is used,
		// otherwise the adapter receives -1.
		int articleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, -1);
		String categorySlug = getIntent().getStringExtra(EXTRA_CATEGORY_SLUG);
		// If the slug is missing or the lookup yields null, category stays null and only the
		// single article is shown.
		if (categorySlug != null) {
			CategoriesTable table = new CategoriesTable(this);
			table.open();
			category = table.getCategoryBySlug(categorySlug);
			table.close();
		}
		
		setContentView(R.layout.activity_article);

		mViewPager = (ArticleViewPager) findViewById(R.id.pager);
		navigationView = (NavigationView) findViewById(R.id.navigationView);

		// The banner goes in the bottom or top container according to the ad position setting.
		if (SettingsUtils.isBottomAds()) {
			adTarget = (ViewGroup) findViewById(R.id.bottom_ad);
		} else {
			adTarget = (ViewGroup) findViewById(R.id.top_ad);
		}

		Menu menu = navigationView.getMenu();
		// The drawer menu is replaced only when a shared menu exists; each copy keeps group, id,
		// order, title and intent, but no other item attributes.
		if (Utils.menu != null) {
			menu.clear();
			for (int i = 0; i < Utils.menu.size(); i++) {
				MenuItem m1 = Utils.menu.getItem(i);
				MenuItem m2 = menu.add(m1.getGroupId(), m1.getItemId(), m1.getOrder(), m1.getTitle());
				m2.setIntent(m1.getIntent());
			}
		}


		// Finds the requested article's position in the category's id list, e.g. ids [12, 7, 30]
		// with articleId 7 give page 1; each Integer is unboxed, so ids compare by value.
		int currentPageNumber = 0;
		if(category != null) {
			PostsCategoriesTable t = new PostsCategoriesTable(this);
			t.open();
			List<Integer> posts = t.getPostIdsForCategorySlug(category.getSlug());
			t.close();
			if(posts != null) {
				for(int i = 0; i < posts.size(); i++) {
					if(posts.get(i) == articleId) {
						currentPageNumber = i;
						break;
					}
				}
			}
			// The id list is passed as is, including null when the table returned none.
			mViewPagerAdapter = new ArticlePagerAdapter(posts, this);
			
		} else {
			mViewPagerAdapter = new ArticlePagerAdapter(articleId, this);
		}

		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(currentPageNumber);
		// Recorded after positioning so the next page change stops JavaScript in this starting
		// fragment.
		mLastPage = currentPageNumber;
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setUpActionBar(toolbar);

		SharedPreferences settings = getSharedPreferences("ZalverelPreferences", MODE_PRIVATE);
		settings.getString("advertising_platform", "");

		addBannerAd();

		// Opening on the first page shows an interstitial here; later page changes show one in
		// onPageSelected.
		if (mViewPager.getCurrentItem() == 0) {
			adsController.showInterstitial(this, true);
		}
		
		// Runs on every creation of this screen.
		tryToShowRatingPrompt();
	}

	public void setUpActionBar(Toolbar toolbar) {

		ActionBar mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}
		ToolbarUtils.setBackgroundColor(this, toolbar);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false when the current page has no post leaves the menu empty, so
		// onPrepareOptionsMenu finds no favourite item.
		boolean result = false;
		Post post  = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
		if(post != null) {
			getMenuInflater().inflate(R.menu.menu_article, menu);

			mItemComments = menu.findItem(R.id.action_comment);
            // A comment system of "disabled" hides the button; otherwise the icon opens comments
            // and the count label is refreshed.
            if(!SettingsUtils.getCommentSystem().equals("disabled")) {
                ImageButton actionView = (ImageButton) mItemComments.getActionView().findViewById(R.id.button);
                Drawable chatIcon = getResources().getDrawable(R.drawable.ic_mode_comment_white_24dp);
                chatIcon = DrawableCompat.wrap(chatIcon);
                // Dark action bar text gets a gray icon; otherwise the white icon is kept.
                if (SettingsUtils.isActionBarTextDark()) {
                    setTint(chatIcon, Color.GRAY);
                }
                actionView.setImageDrawable(chatIcon);
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openComments();
                    }
                });
                mTextComments = (TextView) mItemComments.getActionView().findViewById(R.id.comments);
                // The count text uses the toolbar background color.
                mTextComments.setTextColor(ToolbarUtils.getBackgroundColor(this));

                updateCommentsCount(post.getComments_count());
            } else {
                mItemComments.setVisible(false);
            }

			itemShare = menu.findItem(R.id.action_share);

			// Sharing visibility comes from a build-time boolean resource.
			boolean show_share = BaseApplication.getContext().getResources().getBoolean(R.bool.show_share);
			if (show_share) {
				configureShareItem();
			} else {
				itemShare.setVisible(false);
			}
			result = true;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only while in the foreground; onPause removes this listener again.
		PostNetworkStatusCommunicator.addListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PostNetworkStatusCommunicator.removeListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The banner is rebuilt after a configuration change.
		addBannerAd();
	}

	@Override
	public void postUpdated(Post post, int postId) {
		// A null post means the id should no longer be paged, so the adapter drops it; otherwise
		// only the comment count is refreshed, and only if the update concerns the visible post.
		if(post == null) {
			mViewPagerAdapter.removePost(postId);
		} else {
			Post currentPost = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
			if(currentPost != null && currentPost.id == post.id) {
				updateCommentsCount(post.comments_count);
			}
		}
	}

	private void addBannerAd() {
		// Clearing first keeps repeated calls from stacking banners in the same container.
		adTarget.removeAllViews();
		adTarget.setVisibility(View.VISIBLE);
		CommonFunctions.insertAd(this, this, adTarget, false, null);
	}

	private void tryToShowRatingPrompt() {
		SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", MODE_PRIVATE);
		// A stored preference overrides the resource default for whether to prompt.
		boolean show_rate_me = settings.getBoolean("show_rating_prompt", getResources().getBoolean(R.bool.show_rate_me));
		if (show_rate_me) {
			int rateme_launches_initial = BaseApplication.getContext().getResources().getInteger(R.integer.rateme_launches_initial);
			int rateme_launches_after = BaseApplication.getContext().getResources().getInteger(R.integer.rateme_launches_after);
			int rateme_days_initial = settings.getInt("days_interval_rating_prompt", getResources().getInteger(R.integer.rateme_days_initial));
			int rateme_days_after = settings.getInt("days_interval_rating_prompt", getResources().getInteger(R.integer.rateme_days_initial));
			// The launch thresholds come from resources, the day intervals from preferences with a
			// resource default.
			RateMeMaybe rmm = new RateMeMaybe(this);
			rmm.setPromptMinimums(rateme_launches_initial, rateme_days_initial, rateme_launches_after, rateme_days_after);
			rmm.setDialogMessage(BaseApplication.getContext().getResources().getString(R.string.rate_me_message));
			rmm.setDialogTitle(BaseApplication.getContext().getResources().getString(R.string.rate_me_title));
			rmm.setPositiveBtn(BaseApplication.getContext().getResources().getString(R.string.rate_me_positive));
			rmm.setNeutralBtn(BaseApplication.getContext().getResources().getString(R.string.rate_me_neutral));
			rmm.setNegativeBtn(BaseApplication.getContext().getResources().getString(R.string.rate_me_negative));
			rmm.run();
		}
	}

	private void configureShareItem() {
		// itemShare is null until the menu is built. The click listener reads the current item at
		// click time, so it shares whichever page is visible.
		if (itemShare != null) {
			ImageButton actionView = (ImageButton) itemShare.getActionView().findViewById(R.id.button);
			Drawable shareIcon = getResources().getDrawable(R.drawable.ic_share_white_24dp);
			shareIcon = DrawableCompat.wrap(shareIcon);
			if (SettingsUtils.isActionBarTextDark()) {
				setTint(shareIcon, Color.GRAY);
			}
			actionView.setImageDrawable(shareIcon );
			actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
					ShareUtils.sharePost(ArticleActivity.this, post);
					EventsTracker.getTracker().trackShare("share", post.getURL());
				}
			});
		}
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
		// Records the chosen package and the intent's "EXTRA_URL" value, then starts the intent
		// itself; returning true reports the selection handled.
		EventsTracker.getTracker().trackShare(intent.getComponent().getPackageName(), intent.getStringExtra("EXTRA_URL"));
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The toolbar home button closes this screen.
			finish();
			break;
		case R.id.action_favorite:

			Post post = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
			// The state before the toggle is passed, then flipped locally and the icon redrawn
			// without rereading the table.
			CommonFunctions.addFavoritePost(getApplicationContext(), post,mIsFavorite);
			mIsFavorite = !mIsFavorite;
			changeIcFav();

			break;
		}
		return true;
	}

    public void openDisqusComment(Post post) {
        MySharedPreferences prefs = new MySharedPreferences(getApplicationContext());
        prefs.getUserPreferences();
        String url = SettingsUtils.getDisqusUrl();
        
        // The post id is appended with "&", so the configured URL is expected to carry a query
        // string already.
        url += "&post_id=" + post.id;
        Intent disscusIntent = new Intent(getApplicationContext(), DisscusCommentsActivity.class);
        disscusIntent.putExtra(WebActivity.EXTRA_URL, url);
        startActivity(disscusIntent);
    }
    /**
     * Facebook comments load from the post's own URL.
     */
    public void openFacebookComment(Post post) {
    	
        String url =  post.url;
        Intent disscusIntent = new Intent(getApplicationContext(), FacebookCommentsActivity.class);
        disscusIntent.putExtra(WebActivity.EXTRA_URL, url);
        startActivity(disscusIntent);
    	
    }
    public void openWpComment(Post post) {
        Intent commentIntent = new Intent(getApplicationContext(), CommentActivity.class);
        // Only the post id is passed, under the "post" key.
        commentIntent.putExtra("post", post.getId());
        startActivity(commentIntent);
    }

    public void openComments() {
    	Post post  = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
        // Without a connection a toast is shown; a comment system other than the three handled
        // values opens nothing.
        if (CommonFunctions.hasInternet(getApplicationContext())) {

        	String comSys = SettingsUtils.getCommentSystem();
        	
            switch (comSys) {
                case "disqus":
                    openDisqusComment(post);
                    break;
                case "facebook":
                	openFacebookComment(post);
                	break;
                case "wordpress":
                    openWpComment(post);
                    break;
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
        }


    }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Looked up on every preparation; null when onCreateOptionsMenu inflated nothing.
		mFavouriteItem = menu.findItem(R.id.action_favorite);


		Post post  = mViewPagerAdapter.getPost(mViewPager.getCurrentItem());
		if(post != null) {
			mFavoritesTable = new FavoritesTable(getApplicationContext());
			mFavoritesTable.open();
			// Favourite state is read fresh from the table each time the menu is prepared.
			mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(post.getId());
			mFavoritesTable.close();

			SharedPreferences sPref = SettingsUtils.getSettingsPreference(this);
			// Favourites show unless the settings preference turns them off, in which case the
			// item is removed rather than hidden.
			boolean showFav = CommonFunctions.getBooleanPreference(sPref, "show_favorites",true);
			if(!showFav) {
				menu.removeItem(R.id.action_favorite);
			} else {
				changeIcFav();
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// While a chrome client is held, back hides the current fragment's custom view and the
		// client's instead of leaving the screen.
		if(mWebChromeClient != null) {
			mViewPagerAdapter.getItem(mViewPager.getCurrentItem()).onHideCustomView();
			mWebChromeClient.onHideCustomView();
		} else {
			super.onBackPressed();	
		}
	}

	public void changeIcFav(){
		if(mFavouriteItem!=null){
			Drawable starIcon = getResources().getDrawable(R.drawable.ic_star_white_24dp);
			starIcon = DrawableCompat.wrap(starIcon);
			// A favourite gets the filled star; otherwise a dark or white outline star matches the
			// action bar text color.
			if (mIsFavorite) {
				starIcon = getResources().getDrawable(R.drawable.ic_star_on);
			} else {
				starIcon = getResources().getDrawable(SettingsUtils.isActionBarTextDark()?R.drawable.ic_star_dark:R.drawable.ic_star_white_24dp);
			}
			mFavouriteItem.setIcon(starIcon);
		}
	}

	private void setTint(Drawable icon, int color) {
		// SRC_IN replaces the icon's opaque pixels with the given color and keeps its shape.
		icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Swiping from page 2 to page 3 loads post 3 into its fragment, stops JavaScript in
		// fragment 2, sets mLastPage to 3 and refreshes count, share, star and interstitial; pages
		// without a post change nothing.
		Post post = mViewPagerAdapter.getPost(position);
		if(post != null) {
			mViewPagerAdapter.getFragment(position).loadPost(post.getId());
			if (mLastPage != -1) {
				ArticleFragment lastFragment = mViewPagerAdapter.getItem(mLastPage);
				lastFragment.stopJS();
			}
			mLastPage = position;
			updateCommentsCount(post.comments_count);
			configureShareItem();
			if (mFavoritesTable != null) {
				mFavoritesTable.open();
				mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(post.getId());
				mFavoritesTable.close();
			}
			changeIcFav();

			// Every page change with a post asks the controller to show an interstitial.
			adsController.showInterstitial(this, true);
		}
	}

	private void updateCommentsCount(int count) {
		// Both views exist only after the menu was built with comments enabled; before that,
		// counts are ignored.
		if (mItemComments != null && mTextComments != null) {
			String comSys = SettingsUtils.getCommentSystem();
			// Disqus and Facebook counts are not shown; for other systems 5 shows "5" and 0 or
			// less shows an empty label.
			if(comSys.equals("disqus")
					|| comSys.equals("facebook")) {
				mTextComments.setText("");
			} else {
				if (count > 0) {
					mTextComments.setText("" + count);
				} else {
					mTextComments.setText("");
				}
			}
		}
	}
}
