/*
 * Full-screen viewer that pages through image URLs passed in the launching intent and offers a
 * thumbnail grid for jumping straight to an image. The ViewPager and the GridView both read
 * imageUrls, prefix paths that start with "/" with SettingsUtils.getRootUrl(), and load them
 * through Glide. onPageSelected keeps the back and forward buttons and the "n of total" counter in
 * step with the current page. Single taps toggle the app bar and button bar with slide animations.
 * Sharing enqueues a DownloadManager request into the external cache directory; downloadReceiver,
 * registered for the activity's lifetime, opens a share chooser when that download completes
 * successfully.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lasm.android.R;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.views.TouchImageView;

import java.io.File;
import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ImagePagerActivity extends BaseFragmentActivity implements GestureDetector.OnDoubleTapListener, ViewPager.OnPageChangeListener {
    public static final int FINGER_RELEASED = 0;
    public static final int FINGER_TOUCHED = 1;
    public static final int FINGER_DRAGGING = 2;
    public static final int FINGER_TWOFINGERS = 3;
    public static final int FINGER_UNDEFINED = 4;

    /**
     * Bundle key for the current page; in onCreate it overrides EXTRA_POSITION when state is
     * restored.
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    /**
     * Extras the caller supplies: an ArrayList<String> of image URLs under EXTRA_IMAGES and a
     * starting index under EXTRA_POSITION (default 0).
     */
    public static String EXTRA_IMAGES = "IMAGES";
    public static String EXTRA_POSITION = "POSITION";


    ArrayList<String> imageUrls;
    ViewPager pager;
    GridView gallery;
    RelativeLayout gallery_layout;
    RelativeLayout buttonBar;

    ImageButton forward;
    ImageButton back;
    TextView counter;
    /**
     * True while the thumbnail grid overlay is shown; back press closes the grid before it leaves
     * the activity.
     */
    boolean galleryOpen = false;
    /**
     * Whether the app bar and button bar are visible; single taps flip it.
     */
    boolean toolsShown = true;

    private ActionBar actionBar;
    private Toolbar toolbar;
    private MaterialProgressBar progressBar;
    private AppBarLayout appBar;

    /**
     * Set on each single tap and cleared when a tools animation ends; gallery animations do not
     * touch it.
     */
    boolean animating = false;


    BroadcastReceiver downloadReceiver = new
            BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // The spinner is hidden on every broadcast received, whether the download
                    // succeeded or not.
                    progressBar.setVisibility(View.GONE);
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        long downloadId = intent.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        // The query is filtered by the completed download's id, so only that
                        // download's row is examined; when no row matches, moveToFirst is false
                        // and nothing more happens.
                        query.setFilterById(downloadId);
                        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        Cursor c = downloadManager.query(query);
                        if (c.moveToFirst()) {
                            int columnIndex = c
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == c
                                    .getInt(columnIndex)) {
                                // COLUMN_LOCAL_URI is where the file was written, the
                                // cache-directory destination set in saveToGalleryAndShare, and
                                // that URI is sent as the shared stream.
                                String uri = c
                                        .getString(c
                                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                context.getContentResolver();
                                // Share the downloaded image file
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                                shareIntent.setType("image/*");
                                startActivityForResult(
                                        Intent.createChooser(shareIntent, getResources()
                                                .getString(R.string.action_share)), 893);
                            } else if (DownloadManager.STATUS_FAILED == c
                                    .getInt(columnIndex)) {
                                Toast.makeText(context, R.string.not_downloaded, Toast.LENGTH_LONG).show();
                            }
                        }
                        c.close();
                    }
                }
            };

    /**
     * Hides only the button bar and leaves the app bar alone, unlike hideTools.
     */
    Runnable hideToolsRunnable = new Runnable() {

        @Override
        public void run() {
            toolsShown = false;
            hideView(buttonBar, true, false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_pager);

        appBar = (AppBarLayout) findViewById(R.id.gallery_app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setStatusBarColor exists only from API 21, hence the version check before blacking out
        // the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        toolbar.setBackgroundColor(getResources().getColor(R.color.gallery_button_bar_color));


        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        progressBar = (MaterialProgressBar) findViewById(R.id.progress_image_pager);
        Bundle bundle = getIntent().getExtras();
        assert bundle != null;
        imageUrls = bundle.getStringArrayList(EXTRA_IMAGES);
        // Starting page from the caller, 0 when absent; after a configuration change the saved
        // STATE_POSITION replaces it.
        int pagerPosition = bundle.getInt(EXTRA_POSITION, 0);

        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        // The pager and the grid adapter both read the same imageUrls list, so positions in the
        // grid match pager pages.
        pager.setAdapter(new ImagePagerAdapter(imageUrls));
        pager.setCurrentItem(pagerPosition);
        pager.setOnPageChangeListener(this);
        gallery = (GridView) findViewById(R.id.gridview);
        gallery.setAdapter(new ImageAdapter());
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Picking a thumbnail closes the grid and jumps the pager to that image.
                galleryOpen = false;
                hideView(gallery_layout, false, false);
                pager.setCurrentItem(position);
            }
        });
        buttonBar = (RelativeLayout) findViewById(R.id.buttonBar);
        gallery_layout = (RelativeLayout) findViewById(R.id.gallery_layout);
        gallery_layout.setVisibility(View.GONE);
        forward = (ImageButton) findViewById(R.id.forward_button);
        back = (ImageButton) findViewById(R.id.back_button);
        counter = (TextView) findViewById(R.id.image_count);

        // The listener was attached after setCurrentItem, so no callback fired; calling
        // onPageSelected directly sets buttons and counter for the first page. It must run after
        // forward, back and counter are looked up above.
        onPageSelected(pagerPosition);


        // Registered for the activity's whole lifetime and unregistered in onDestroy, so a
        // download finishing while paused still opens the chooser.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    public void onImageForward(View v) {
        int pagerPosition = pager.getCurrentItem();
        // Moves only while a next image exists: with 5 images at index 4, 4 + 1 < 5 is false and
        // the pager stays.
        if (pagerPosition + 1 < imageUrls.size()) {
            pager.setCurrentItem(++pagerPosition);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    public void onImageBack(View v) {
        int pagerPosition = pager.getCurrentItem();
        // Moves back only from index 1 upward, so index 0 stays put.
        if (pagerPosition > 0) {
            pager.setCurrentItem(--pagerPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, pager.getCurrentItem());
    }


    public void openGallery(View v) {
        galleryOpen = true;
        showView(gallery_layout, false, false);
    }

    /**
     * Back press first closes an open thumbnail grid; only a press with the grid closed finishes
     * the activity.
     */
    public void onExitGallery() {

        if (galleryOpen) {
            galleryOpen = false;
            hideView(gallery_layout, false, false);
        } else {
            finish();
        }
    }

    private void saveToGalleryAndShare() {
        String current_image_url = imageUrls.get(pager.getCurrentItem());
        // Relative paths such as "/images/a.jpg" get the site root prepended before download,
        // matching how the adapters load them.
        if (current_image_url.startsWith("/")) {
            current_image_url = SettingsUtils.getRootUrl() + current_image_url;
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(current_image_url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file name is the text after the last '/', e.g. ".../photos/cat.jpg" becomes
        // "cat.jpg" inside the external cache directory.
        File destFile = new File(getExternalCacheDir(), current_image_url.substring(current_image_url.lastIndexOf('/') + 1));
        request.setDestinationUri(Uri.fromFile(destFile));
        downloadManager.enqueue(request);
    }

    public void onShareImage(View v) {

        // The spinner stays visible until downloadReceiver gets a broadcast.
        progressBar.setVisibility(View.VISIBLE);
        saveToGalleryAndShare();

    }

    /**
     * Slides a view out and sets it GONE only when the animation ends, so it stays visible while
     * moving; the tools flag limits clearing of animating to toolbar and button-bar animations.
     */
    private void hideView(final View v, final boolean tools, boolean bottomToTop) {
        Animation a;
        if (bottomToTop) {
            a = AnimationUtils.loadAnimation(this, R.anim.top_out);
        } else {
            a = AnimationUtils.loadAnimation(this, R.anim.top_to_bottom);
        }
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                if (tools) {
                    animating = false;
                }
            }
        });
        v.startAnimation(a);
    }

    /**
     * Makes the view visible when the animation starts so the slide-in is seen; the tools flag
     * again decides whether animating is cleared.
     */
    private void showView(final View v, final boolean tools, boolean bottomToTop) {
        Animation a;
        if (bottomToTop) {
            a = AnimationUtils.loadAnimation(this, R.anim.top_in);
        } else {
            a = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top);
        }
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tools) {
                    animating = false;
                }
            }
        });
        v.startAnimation(a);
    }

    public void showTools() {
        toolsShown = true;
        showView(buttonBar, true, false);
        // The app bar uses the top_in/top_out pair (bottomToTop true) while the button bar uses
        // the bottom_to_top/top_to_bottom pair, so each slides toward its own screen edge.
        showView(appBar, true, true);
    }

    public void hideTools() {
        toolsShown = false;
        hideView(buttonBar, true, false);
        hideView(appBar, true, true);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    private float oldX;
    private float oldY;
    private float newX;
    private float newY;
    private int fingerState = FINGER_RELEASED;

    /**
     * Each confirmed single tap toggles both bars and returns false, so the event is not consumed
     * here.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        animating = true;
        if (toolsShown) {
            hideTools();
        } else {
            showTools();
        }
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {


    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }


    /**
     * Disabled end buttons are drawn at alpha 64 of 255. setImageAlpha is used from API 16 and
     * setAlpha(int) below it. Example with 3 images at position 2: back is enabled, 2 + 1 >= 3
     * disables forward, and the counter reads "3", the "of" string, "3".
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onPageSelected(int position) {
        boolean isJellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        if (position == 0) {
            back.setEnabled(false);
        } else {
            back.setEnabled(true);
        }
        if (!isJellyBeanOrLater) {
            back.setAlpha(back.isEnabled() ? 255 : 64);
        } else {
            back.setImageAlpha(back.isEnabled() ? 255 : 64);
        }

        if (position + 1 >= imageUrls.size()) {
            forward.setEnabled(false);
        } else {
            forward.setEnabled(true);
        }
        if (!isJellyBeanOrLater) {
            forward.setAlpha(forward.isEnabled() ? 255 : 64);
        } else {
            forward.setImageAlpha(forward.isEnabled() ? 255 : 64);
        }

        // Negative positions are clamped to 0 before the counter text is built.
        if (position < 0) {
            position = 0;
        }

        counter.setText((position + 1) + " " + getResources().getString(R.string.of) + " " + imageUrls.size());
        // instantiateItem tags each page view with its position under R.id.image (Glide holds
        // the plain tag); when the selected page is attached and has a TouchImageView, its zoom
        // is reset.
        View v = null;
        for (int k = 0; k < pager.getChildCount(); k++) {
            if (Integer.valueOf(position).equals(pager.getChildAt(k).getTag(R.id.image))) {
                v = pager.getChildAt(k);
            }
        }
        if (v != null) {
            TouchImageView im = (TouchImageView) v.findViewById(R.id.image);
            if (im != null) {
                im.resetZoom();
            }
        }
    }

    /**
     * Builds one page per URL from item_pager_image; the inflated page view itself is the key
     * object returned to the pager.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<String> images;
        private LayoutInflater inflater;

        ImagePagerAdapter(ArrayList<String> images) {
            this.images = images;
            this.inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Called when the pager drops a page outside its kept range; the view is removed from
            // the container.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            assert imageLayout != null;
            imageLayout.setTag(R.id.image, position);
            TouchImageView imageView = (TouchImageView) imageLayout
                    .findViewById(R.id.image);

            // Double-tap callbacks go to the activity, which returns false for both, so they are
            // not consumed here.
            imageView.setOnDoubleTapListener(ImagePagerActivity.this);

            String imageUrl = imageUrls.get(position);
            if (imageUrl.startsWith("/")) {
                imageUrl = SettingsUtils.getRootUrl() + imageUrl;
            }

            // DiskCacheStrategy.ALL caches both the source data and the transformed result, so the
            // pager and the grid can reuse disk-cached data for the same URL.
            Glide
                    .with(ImagePagerActivity.this)
                    .load(imageUrl)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);

            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No adapter state is saved or restored; the current page comes back through
         * STATE_POSITION instead.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }


    @Override
    public void onBackPressed() {
        onExitGallery();
    }

    /**
     * The home button finishes directly even while the grid is open, unlike the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Grid of thumbnails for all images; each cell reuses its recycled view and holder.
     */
    public class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            // Cells are identified by position alone; getItem supplies no object.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
                holder = new ViewHolder();
                assert convertView != null;
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                // For a recycled cell the holder comes from the view's tag, so no lookup is
                // needed; Glide's into() on the same ImageView replaces the earlier request for
                // that target.
                holder = (ViewHolder) convertView.getTag();
            }

            String imageUrl = imageUrls.get(position);
            if (imageUrl.startsWith("/")) {
                imageUrl = SettingsUtils.getRootUrl() + imageUrl;
            }
            Glide
                    .with(ImagePagerActivity.this)
                    .load(imageUrl)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.imageView);
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView imageView;
    }

}
