/*
 * Shows one article in a fragment: a header image loaded with Glide, the post's HTML in an
 * embedded web view, and banner and native ads picked from stored settings. The post comes from
 * the local database through loadPost or from a background task through onPostReceived, and both
 * feed mPost, which refreshPost renders. onCreateView configures the web view, and the web view's
 * progress callback inserts native ads once the page reaches 100. Scroll position is saved in
 * onPause and restored in onResume.
 */
package com.zalverel.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdView;
import com.lasm.android.R;
import com.zalverel.activity.FullScreenChromeClient;
import com.zalverel.application.BaseApplication;
import com.zalverel.interfaces.IsAddedInteface;
import com.zalverel.listener.ImageClickListener;
import com.zalverel.listener.ImageSaveListener;
import com.zalverel.listener.ProgressLoadListener;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tasks.LoadPostTaskResultCallback;
import com.zalverel.tools.AdType;
import com.zalverel.tools.ArticleJavascriptInterface;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CropTransformation;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ZalverelWebViewClient;
import com.zalverel.tools.PostNetworkStatusCommunicator;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;
import com.zalverel.views.MLWebViewWithLoading;
import com.zalverel.views.ZalverelChromeClient;

import java.util.List;

public class ArticleFragment extends Fragment implements ProgressLoadListener, IsAddedInteface, LoadPostTaskResultCallback {

    /**
     * Argument key for the article id. onCreate treats a missing value and the value -1 the same
     * way.
     */
    public static String ARG_ARTICLE_ID = "articleId";

	private SharedPreferences settings;
	private FullScreenChromeClient mWebChromeClient;
	private boolean originalSize = false;
	private int maxHeight = 0;
    private ImageView headerImage;

    private ScrollView scroll;
    private View layout = null;
    /**
     * Starts at 200, so the first onResume scrolls to 200 before any onPause has saved a real
     * position.
     */
    private int scrollY = 200;
    private boolean showImages;

	private String platform;
	private String bannerId;
	private String bannerTabletId;
	private String nativeAddId;

    private Post mPost;

	private ZalverelChromeClient.ValueCallbackSettable valueCallbackSettable;
    private MLWebViewWithLoading webView;
    private AdView adView;


    /**
     * Creates a new instance showing the article with the given id.
     */
    public static ArticleFragment newInstance(int articleId) {
        // The id goes into the arguments Bundle, so it survives the fragment being recreated.
        // Passing -1 makes onCreate throw.
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);

		ArticleFragment fragment = new ArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }


	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		settings = getActivity().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		showImages = CommonFunctions.getBooleanPreference(settings, "enable_featured_images", false);

        // -1 is the default returned when the key is absent, so an explicit id of -1 is rejected
        // as if nothing had been passed.
        if (getArguments().getInt(ARG_ARTICLE_ID, -1) == -1) {
            throw new IllegalArgumentException("ARG_ARTICLE_ID was not passed");
        }
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The callback is kept only when this fragment itself implements ValueCallbackSettable;
		// otherwise it stays null and null is handed to FullScreenChromeClient.
		if (this instanceof ZalverelChromeClient.ValueCallbackSettable) {
			valueCallbackSettable = (ZalverelChromeClient.ValueCallbackSettable) this;
		}
	}

    @Override
    public void onDestroy() {
        // The banner view exists only if an ad library created one; it is released before the
        // fragment's own teardown.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen width can change here, and the header's scaled size depends on that width.
        refreshHeaderImage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are looked up before loadDataToTheWebview runs, because it uses webView and,
        // through refreshPost, headerImage.
        layout = inflater.inflate(R.layout.layout_web, container, false);

        scroll = (ScrollView) layout.findViewById(R.id.scroll_view);
        headerImage = (ImageView) layout.findViewById(R.id.article_img);
        webView = (MLWebViewWithLoading) layout.findViewById(R.id.txt_descr_art);

        final RelativeLayout layout_error = (RelativeLayout) layout.findViewById(R.id.layout_error);
        Button btn_retry_connection = (Button) layout.findViewById(R.id.btn_retry_connection);
        btn_retry_connection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A retry only hides the error panel when a connection exists. The panel is passed
                // along so reloadArticle can show it again.
                if (CommonFunctions.hasInternet(getActivity())) {
                    layout_error.setVisibility(View.GONE);
                    webView.reloadArticle(getActivity(), mPost, layout_error);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Renders immediately only if mPost was set before the view was created, for example by
        // loadPost; otherwise it waits for onPostReceived.
        loadDataToTheWebview();

        // read ad settings
        platform = settings.getString("advertising_platform", "");
        nativeAddId = settings.getString("android_native_ad_article_unit_id", "");
        SharedPreferences pref = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
        // Banner ids come from a different preference store than the platform and native ad id.
        bannerId = pref.getString("android_phone_banner_unit_id", "");
        bannerTabletId = pref.getString("android_tablet_banner_unit_id", "");
        boolean tablet = Utils.isTablet(getActivity());
        // On tablets the tablet id replaces the phone id even when it is empty, and an empty id
        // means setupBanner loads no banner.
        if (tablet) {
            bannerId = bannerTabletId;
        }
        setupBanner();

        return layout;
    }

    @Override
    public void onProgressChanged(int progress) {
        // Native ads are inserted once the page reports full progress. Clearing the listener stops
        // repeat insertions, but a later loadDataToTheWebview call registers it again.
        if (progress == 100) {
            setupNativeAds();
            webView.setProgressLoadListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding the lifecycle lets the inner WebView resume its work, and focusFix then
        // restores the saved scroll position.
        webView.getWebView().onResume();
        focusFix();
    }


    @Override
    public boolean isFragmentAdded() {
        return isAdded();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.getWebView().onPause();
        // Saved here so that focusFix can return to the same position when the fragment resumes.
        scrollY = scroll.getScrollY();
    }

    @Override
    public void onPostReceived(Post post, int postId) {
        // The post and the shared status are updated even when the fragment is detached. Only the
        // view refresh needs it attached, because refreshPost uses the activity and resources.
        mPost = post;
        PostNetworkStatusCommunicator.updatePost(post, postId);

        if (!isAdded()) return;
        refreshPost();
    }

    /**
     * Reads synchronously from the database and only sets mPost. The content appears only if this
     * runs before onCreateView or if a later refresh happens.
     */
    public void loadPost(int postId) {
        PostsTable postsTable = new PostsTable(BaseApplication.getContext());
        mPost = loadLocalPost(postsTable, postId);
    }

    public Post getPost() {
        return mPost;
    }


    /**
     * Requires onCreateView to have run, because mWebChromeClient is created in
     * loadDataToTheWebview.
     */
    public void onHideCustomView() {
        mWebChromeClient.onHideCustomView();
    }


    private void setupNativeAds() {
        // Native ads are inserted only for the AdMob or Facebook platform and only when a native
        // unit id is stored. The id serves here as a gate and is not passed to insertAd.
        if (platform.equals(AdType.ADMOB.getSharedPreferencesName()) || platform.equals(AdType.FB.getSharedPreferencesName())) {
            if (nativeAddId.length() > 0) {
                switch (CommonFunctions.getAdPosition()) {
                    case TOP:
                        RelativeLayout adTarget = (RelativeLayout) layout.findViewById(R.id.top_ad);
                        CommonFunctions.insertAd(getActivity(), getContext(), adTarget, true, this);
                        break;
                    case BOTTOM:
                        adTarget = (RelativeLayout) layout.findViewById(R.id.bottom_ad);
                        CommonFunctions.insertAd(getActivity(), getContext(), adTarget, true, this);
                        break;
                    // BOTH fills the bottom slot first and then the top slot. Any other position
                    // inserts nothing.
                    case BOTH:
                        adTarget = (RelativeLayout) layout.findViewById(R.id.bottom_ad);
                        CommonFunctions.insertAd(getActivity(), getContext(), adTarget, true, this);
                        RelativeLayout adTarget1 = (RelativeLayout) layout.findViewById(R.id.top_ad);
                        CommonFunctions.insertAd(getActivity(), getContext(), adTarget1, true, this);
                        break;
                    default:
                }
            }
        }
    }

    private void setupBanner() {
        ViewGroup adTarget;
        // The slot is chosen before the id is checked. With an empty id, or a platform other than
        // AdMob or Facebook, the chosen container stays empty.
        if (SettingsUtils.isBottomAds()) {
            adTarget = (ViewGroup) layout.findViewById(R.id.bottom_ad_banner);
        } else {
            adTarget = (ViewGroup) layout.findViewById(R.id.top_ad_banner);
        }

        if (bannerId.length() > 0) {
            if (platform.equals(AdType.ADMOB.getSharedPreferencesName())) {
                //load AdMob banner
                CommonFunctions.loadAdMobBanner(bannerId, adTarget);
            } else if (platform.equals(AdType.FB.getSharedPreferencesName())) {
                //load FB banner
                CommonFunctions.loadFbBanner(bannerId, adTarget);
            }
        }
    }

    private Post loadLocalPost(PostsTable postsTable, int postId) {
        // The table is opened and closed around the single lookup, so no connection stays open
        // between calls.
        postsTable.open();
        Post post = postsTable.getPostsById(postId);
        postsTable.close();
        return post;
    }


    private void loadDataToTheWebview() {

		// The chrome client is kept in a field so that onHideCustomView can leave full-screen
		// video later.
		mWebChromeClient = new FullScreenChromeClient(getActivity(), webView.getWebView(), valueCallbackSettable);
		webView.setWebChromeClient(mWebChromeClient);
		webView.setParent(this);
		// The tag is set only when a post is already known. Otherwise the web view stays untagged
		// until this method runs again.
		if (mPost != null) webView.setTag(mPost.getId());

		webView.setup(getActivity(), new ZalverelWebViewClient(getActivity(), webView.getWebView()));
		webView.setProgressLoadListener(this);
		// Page scripts reach this object under the name jsInterface. It receives the post's image
		// list, or null when no post is loaded yet.
		webView.addJavascriptInterface(new ArticleJavascriptInterface(getActivity(), (mPost != null ? mPost.getList_images() : null), webView.getWebView()), "jsInterface");
		webView.setImageTouchListener(new ImageSaveListener(getActivity(), webView.getWebView()));
		webView.setDrawingCacheEnabled(true);

		//disable horizontal scrollbar
		webView.setHorizontalScrollBarEnabled(false);
		webView.getWebView().setHorizontalScrollBarEnabled(false);

		// Each setting is applied both through the wrapper's getSettings and directly on the inner
		// WebView below.
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		// setMixedContentMode exists only from API 21 (Lollipop), so older devices skip it.
		// Compatibility mode lets an HTTPS page load some HTTP content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setBlockNetworkLoads(false);
		webView.getSettings().setLoadsImagesAutomatically(true);

		// Enable JavaScript
		webView.getWebView().getSettings().setJavaScriptEnabled(true);
		webView.getWebView().getSettings().setSupportMultipleWindows(false);
		webView.getWebView().getSettings().setLoadWithOverviewMode(true);
		webView.getWebView().getSettings().setUseWideViewPort(true);
		webView.getWebView().getSettings().setAllowContentAccess(true);
		webView.getWebView().getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getWebView().getSettings().setDomStorageEnabled(true);
		webView.getWebView().getSettings().setBlockNetworkImage(false);
		webView.getWebView().getSettings().setBlockNetworkLoads(false);
		webView.getWebView().getSettings().setLoadsImagesAutomatically(true);
        // Loads the content at the end, after the clients, listeners and settings above are in
        // place.
        refreshPost();
	}


    private void refreshHeaderImage() {
        List<Image> images = null;
        if (mPost != null) {
            images = mPost.getList_images();
        }
        // The header is shown only when the featured-images preference is on and the post has at
        // least one image; only the first image is used.
        if (webView != null && images != null && showImages && !images.isEmpty()) {
            Image.ImageStructure imgStr = null;
            Image image = images.get(0);
            SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
            //check big size image
            if (image.getBig_thumb() != null && image.getBig_thumb().url != null && image.getBig_thumb().url.length() > 0) {
                // The big thumbnail is preferred. A URL starting with "/" is made absolute with
                // the site root and written back into the image object, so a later call sees the
                // absolute URL and does not prefix it again.
                headerImage.setScaleType(ImageView.ScaleType.CENTER);
                imgStr = image.getBig_thumb();
                if (imgStr.url.startsWith("/")){
                    imgStr.url = SettingsUtils.getRootUrl() + imgStr.url;
                }

            } else if (showImages) {
                String list_format = settings.getString("list_format", "extended");
                boolean extended = list_format.equals("extended");
                try {
                    // If reading the medium image throws, the error is logged and imgStr stays
                    // null, so no header is shown.
                    imgStr = extended ? image.getMedium() : image.getMedium();
                } catch(Exception e) {
                    Crashlytics.logException(e);
                }
            }

            if (imgStr != null) {
                originalSize = settings.getBoolean("original_size_featured_image", false);

                final int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                maxHeight = getResources().getInteger(R.integer.header_img_height);
                // With known dimensions the target size is computed up front and one request is
                // enough.
                if (imgStr.height > 0 && imgStr.width > 0) {
                    final DrawableRequestBuilder<String> imageProc = Glide
                            .with(getActivity())
                            .load(imgStr.url)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    // Height is scaled to the screen width, multiplying before dividing to limit
                    // truncation. For example, a 1000x333 image on a 1080-pixel screen gives
                    // 333*1080/1000 = 359 after integer division.
                    int scaledHeight = imgStr.height * width / imgStr.width;
                    headerImage.setMaxHeight(scaledHeight);
                    imageProc.override(width, scaledHeight);
                    // Taller results are cropped from the top to the header_img_height resource.
                    // If that were 500, an 800x600 image at width 1080 would scale to 810, exceed
                    // 500 and be cropped to 1080x500.
                    if (scaledHeight > maxHeight) {
                        imageProc.bitmapTransform(new CropTransformation(getActivity(), width, maxHeight, CropTransformation.CropType.TOP));
                        headerImage.setMaxHeight(maxHeight);
                    } else {
                        imageProc.bitmapTransform(new CropTransformation(getActivity(), width, scaledHeight, CropTransformation.CropType.TOP));
                    }
                    imageProc.into(headerImage);
                } else {
                    // size unknown: load the bitmap first to measure it
                    final DrawableRequestBuilder imageProcFinal = Glide
                                .with(getActivity())
                                .load(imgStr.url);
                    headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Without stored dimensions the bitmap is fetched once to measure it, and the
                    // second request is then sized from those measurements.
                    Glide.with(getActivity()).load(imgStr.url).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation glideAnimation) {
                            if (resource != null) {
                                int rbW = resource.getWidth();
                                int rbH = resource.getHeight();
                                if (rbW > 0 && rbH > 0) {
                                    // Same scaling as above, using the measured bitmap. If either
                                    // side is 0 the request still loads, just without an override
                                    // or a crop.
                                    int scaledHeight = width * rbH / rbW;

                                    imageProcFinal.override(width, scaledHeight);
                                    if (scaledHeight > maxHeight) {
                                        imageProcFinal.bitmapTransform(new CropTransformation(getActivity(), width, maxHeight, CropTransformation.CropType.TOP));
                                        headerImage.setMaxHeight(maxHeight);
                                    } else {
                                        headerImage.setMaxHeight(scaledHeight);
                                    }
                                    headerImage.setMaxWidth(width);
                                }
                                imageProcFinal.into(headerImage);

                            }
                        }
                    });
                }
                headerImage.setVisibility(View.VISIBLE);
                headerImage.setBaselineAlignBottom(false);
                final Image.ImageStructure imgStrFinal = imgStr;
                headerImage.setOnClickListener(new View.OnClickListener() {
                    // Tapping the header opens the image's URL through the same image listener the
                    // web view uses.
                    ImageClickListener imageSaveListener = new ImageSaveListener(getActivity(), webView.getWebView());

                    @Override
                    public void onClick(View v) {
                        imageSaveListener.launchImages(imgStrFinal.url);
                    }
                });
            }
        }
    }

    private void refreshPost() {
        if (mPost != null) {
            refreshHeaderImage();
            String data = mPost.getContent();
            // Using the post URL as the base URL lets relative links and images in the HTML
            // resolve against the article's address.
            webView.loadDataWithBaseURL(mPost.getURL(), data, "text/html", "UTF-8", null);
            System.out.println(mPost.getId());
            System.out.println(data);
            // Counts an article open on every refresh, including those triggered by onPostReceived
            // and stopJS.
            EventsTracker.getTracker().trackPostOpen(mPost);
        }
    }

	public void focusFix(){
	    // Restores the offset saved in onPause, or 200 when no pause has occurred yet.
	    scroll.scrollTo(0, scrollY);
	}

    public void stopJS(){
        if(webView != null && webView.getWebView() != null){
            // Loading a blank page stops the current page and its scripts. The full setup then
            // runs again, and refreshPost reloads the post if one is set.
            webView.getWebView().loadUrl("about:blank");
            loadDataToTheWebview();
        }
    }
}
