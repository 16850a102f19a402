/*
 * Binds a list of posts into RecyclerView rows in one of two layouts, compact or extended. The
 * layout is chosen once from stored preferences, together with the toggles for dates, comment
 * counts, the custom field and excerpts. Each bind sizes the post's image and loads it through
 * Glide, fills in the text fields, and hides whatever the settings or the post leave empty. The
 * image width lives in a shared field that is recomputed from the screen width on every bind and
 * halved in two-column mode. The adapter can also start and cancel an ImageDownloaderTask over the
 * same post list, which stores image sizes in the database for posts whose size is still unknown.
 */
package com.zalverel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.lasm.android.R;
import com.zalverel.object.Post;
import com.zalverel.object.PostListItem;
import com.zalverel.object.WordpressDate;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CropTransformation;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;

import java.util.List;
import java.util.Locale;

public class ListPostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String DATETIME = "datetime";
    /**
     * Glide disk cache strategy chosen in the constructor: SOURCE when original-size images are
     * enabled, ALL otherwise.
     */
    private DiskCacheStrategy strategy;

    boolean showDates;
    boolean showComments;
    boolean showCustom;
    boolean showExcerpt;
    boolean showExtended;
    private int cropHeight = 0;
    /**
     * Shared by every row. It is overwritten on each bind and by the layout listener of extended
     * rows, so it always holds the latest value written, not a per-row value.
     */
    private int imageWidth;
    private boolean originalSize = false;
    private final boolean cropFromTheTop;
    /**
     * True when rows are laid out two to a screen width. It halves the image width and changes the
     * compact card's minimum height.
     */
    boolean isDual;
    boolean isLandscape;
    /**
     * Null until startImagePreloading runs.
     */
    private AsyncTask<Void, Void, Void> imagePreloaderTask;

    private List<PostListItem> mDataset;
    private Context mContext;

    public ListPostsAdapter(Context c, List<PostListItem> myDataset) {
        mDataset = myDataset;
        mContext = c;
        SharedPreferences pref = c.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        showDates = CommonFunctions.getBooleanPreference(pref, "enable_dates", true);
        showComments = CommonFunctions.getBooleanPreference(pref, "show_comments_count", false);
        showCustom = CommonFunctions.getBooleanPreference(pref, "show_custom_field", false);
        showExcerpt = CommonFunctions.getBooleanPreference(pref, "show_excerpts", false);
        // Any stored list format other than "extended" selects the compact layout.
        showExtended = pref.getString("list_format", "extended").equals("extended");
        originalSize = pref.getBoolean("original_size_image_list", false);
        cropFromTheTop = pref.getBoolean("AlignCompactImageTop", false);
        if (originalSize) {
            strategy = DiskCacheStrategy.SOURCE;
        } else {
            strategy = DiskCacheStrategy.ALL;
        }

        isDual  = c.getResources().getBoolean(R.bool.is_dual);
        isLandscape = c.getResources().getBoolean(R.bool.is_landscape);
        // A two-column screen resource keeps two-column mode on. Otherwise landscape mode with the
        // extended layout also turns it on.
        if (!isDual) {
            isDual = isLandscape && showExtended;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        // Only extended rows track their measured width. Compact rows get their image size from
        // fixed dimension resources.
        if (!showExtended) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_list_item_compact, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_list_item_extended, parent, false);
            final View finalV = v;
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout can fire before the row is measured, so the listener waits for a
                    // positive width and only then removes itself, which makes it run to
                    // completion once per row.
                    if (finalV.getWidth() > 0) {
                        if (parent.getWidth() != imageWidth) {
                            imageWidth = finalV.getWidth();
                        }
                        // removeGlobalOnLayoutListener is the name of this call before API 16. The
                        // newer name is used from Jelly Bean on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            finalV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            finalV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }

        // The RTL flag is read from preferences each time a holder is created, not cached like the
        // other settings.
        SharedPreferences pref = mContext.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        boolean isRtlFromConfig = CommonFunctions.getBooleanPreference(pref, "rtl_text_enable", false );

        return new ViewHolder(v, isRtlFromConfig);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder mHolder, int position) {
        final ViewHolder holder = (ViewHolder) mHolder;

		holder.itemView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The touch point is shifted by the view's left and top offsets before it is used
				// as the ripple hotspot.
				final float x = event.getX() + v.getLeft();
				final float y = event.getY() + v.getTop();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					holder.itemView.drawableHotspotChanged(x, y);
				}
				// Pressed state is set on down and cleared on up or cancel so the row shows touch
				// feedback. Returning false leaves the event unconsumed, so click handling still
				// receives it.
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						holder.itemView.setPressed(true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						holder.itemView.setPressed(false);
						break;
				}
				return false;
			}
		});

        // The context is cast to Activity to reach the window manager, so this adapter must be
        // created with an Activity context.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        // For example, a 1080 px wide screen gives 540 px in two-column mode and 1080 px
        // otherwise. This replaces any width recorded by the layout listener.
        if (isDual) {
            imageWidth = screenWidth / 2;
        } else {
            imageWidth = screenWidth ;
        }

        // A position past the end of the list falls back to the first post, which assumes the list
        // is not empty.
        if (position >= mDataset.size()) {
            position = 0;
        }
        final PostListItem post = mDataset.get(position);

        holder.mTitle.setText(post.title);
        Log.d("AN535", post.title);

        if (!showExtended) {
            // Compact cards are taller in two-column mode: the full card height plus 15 dp,
            // against half height in single-column mode.
            if (isDual) {
                holder.mContainer.setMinimumHeight( (int) mContext.getResources().getDimension(R.dimen.compact_card_height) +  Utils.dpToPx(mContext, 15f));
            } else {
                holder.mContainer.setMinimumHeight( (int) mContext.getResources().getDimension(R.dimen.compact_card_height_half));
            }
        }

        if (!TextUtils.isEmpty(post.image_url)) {
            holder.mImageArt.setVisibility(View.VISIBLE);
            if (Utils.isTablet(mContext)) {
                double tabletImageRatio = Double.parseDouble(mContext.getResources().getString(R.string.tabletImageRatioDivider));
                cropHeight = (int)(imageWidth / tabletImageRatio);
            } else {
                cropHeight = mContext.getResources().getInteger(R.integer.imageMaxHeightPhone);
            }

            // Relative image paths are made absolute with the site root. The change is written
            // back into the shared post, the same one the preloader task reads.
            if (post.image_url.startsWith("/")) {
                post.image_url = SettingsUtils.getRootUrl() + post.image_url;
            }

            System.out.println("Prepare to load: " + post.image_url);
            DrawableRequestBuilder<String> imageProc = null;
            // The extended image path is used only once a positive image width is known. Compact
            // rows, and extended rows without a width, take the cropped compact path below.
            if (showExtended && imageWidth > 0) {
                // Missing sizes are filled with defaults and stored on the post. After that the
                // post no longer has both sizes zero, so a preloader started on this list skips
                // it.
                if (post.image_width == 0) {
                    post.image_width = imageWidth;
                }
                if (post.image_height == 0) {
                    post.image_height = mContext.getResources().getInteger(R.integer.header_img_height);
                }
				
                if (originalSize) {
                    // The height follows the image's own ratio. For example, an 800 by 600 image
                    // in a 540 px wide slot gives a ratio of 0.75 and a height of 405 px. When
                    // both sizes were just defaulted, the width equals imageWidth and the height
                    // comes out as header_img_height.
                    double aspectRatio = (double) post.image_height / post.image_width;
                    final int imageHeight = (int) (imageWidth * aspectRatio);
					
					final String url = post.image_url;
                    imageProc = Glide.with(mContext)
                            .load(url)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
									// The load error is wrapped with its request details and the
									// computed size so Crashlytics records the context. Returning
									// false still lets Glide show its normal failure state.
									final RuntimeException ex = new RuntimeException(String.format(Locale.ROOT, "onException(%s, %s, %s, %s), imageSize(%d, %d), showExtended = %s, originalSize = %s, url = %s", e, model, target, isFirstResource, imageWidth , imageHeight, true, true, url), e);
                                    Crashlytics.logException(ex);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                                        boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .dontAnimate()
                            .diskCacheStrategy(strategy);

                    // The view's layout size is set to the computed width and height so the row
                    // has its final height before the image arrives.
                    holder.mImageArt.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));

                } else {
					
					final String url = post.image_url;
                    imageProc = Glide.with(mContext)
                            .load(url)
                            .listener(new RequestListener<String, GlideDrawable>() {
							
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
									
									
									int imageHeight;
									// This height is read again here only for the error report. It
									// is the same fixed height given to the view below.
									imageHeight = mContext.getResources().getInteger(R.integer.imageStandardHeightPhone);
									
									final RuntimeException ex = new RuntimeException(String.format(Locale.ROOT, "onException(%s, %s, %s, %s), imageSize(%d, %d), showExtended = %s, originalSize = %s, url = %s", e, model, target, isFirstResource, imageWidth , imageHeight, true, false, url), e);
                                    Crashlytics.logException(ex);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                                        boolean isFirstResource) {
									
									
                                    return false;
                                }
                            })
                            .dontAnimate()
                            .diskCacheStrategy(strategy)
                            .centerCrop();

                    holder.mImageArt.setLayoutParams(
                            new LinearLayout.LayoutParams(imageWidth, mContext.getResources().getInteger(R.integer.imageStandardHeightPhone)));
                }

                imageProc.into(holder.mImageArt);
            } else {
                int compactImgCropWidth = mContext.getResources().getDimensionPixelSize( R.dimen.compact_card_image_width);
                int compactImgCropHeight = mContext.getResources().getDimensionPixelSize( R.dimen.compact_card_height);

                // The crop is anchored at the top or in the center, depending on the
                // AlignCompactImageTop preference.
                CropTransformation.CropType type = cropFromTheTop ? CropTransformation.CropType.TOP : CropTransformation.CropType.CENTER;
				final String url = post.image_url;
                imageProc = Glide.with(mContext)
                        .load(url)
                        .dontAnimate()
						.listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
									// Here the logged size is the compact crop box, and
									// originalSize is passed as a string.
									final RuntimeException ex = new RuntimeException(String.format(Locale.ROOT, "onException(%s, %s, %s, %s), imageSize(%d, %d), showExtended = %s, originalSize = %s, url = %s", e, model, target, isFirstResource, compactImgCropWidth , compactImgCropHeight, false, "" + originalSize, url), e);
                                    Crashlytics.logException(ex);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
                                        boolean isFirstResource) {
                                    return false;
                                }
                            })
                        .diskCacheStrategy(strategy)
                        .bitmapTransform(new CropTransformation(mContext, compactImgCropWidth, compactImgCropHeight, type));

                imageProc.into(holder.mImageArt);
            }
        } else {
            // The drawable is cleared as well as hidden, so a recycled holder does not keep the
            // previous post's image.
            holder.mImageArt.setVisibility(View.GONE);
            holder.mImageArt.setImageDrawable(null);
        }

        if (showDates && post.date != null) {
            // The "datetime" date type formats through WordpressDate. Any other type uses Post's
            // date string.
            if (SettingsUtils.getDateType().equals(DATETIME)) {
                holder.mDate.setText(WordpressDate.getInstance().parse(post.date));
            } else {
                holder.mDate.setText(Post.setDateString(post.date));
            }
        } else {
            // A blank placeholder replaces text left over from a recycled row when dates are off
            // or the post has no date.
            holder.mDate.setText(" ");
        }

        int comments = post.comments_count;
        // A count is shown only when it is above zero and the comment-count setting allows it.
        // Otherwise both the icon and the number are hidden.
        if (comments > 0 && MySharedPreferences.willShowCommentsCount(mContext)) {
            holder.mCommentsText.setText(Integer.toString(comments));
            holder.mCommentsImage.setVisibility(View.VISIBLE);
            holder.mCommentsText.setVisibility(View.VISIBLE);
        } else {
            holder.mCommentsImage.setVisibility(View.GONE);
            holder.mCommentsText.setVisibility(View.GONE);
        }

        // Since && binds tighter than ||, this reads as showDates or a visible comment count. The
        // shared line is hidden only when neither of the two is shown.
        if (!(showDates || comments > 0 && MySharedPreferences.willShowCommentsCount(mContext))) {
            holder.mCommentsAndDateLine.setVisibility(View.GONE);
        } else {
            holder.mCommentsAndDateLine.setVisibility(View.VISIBLE);
        }

        // Custom field and excerpt views are nullable because a layout may not contain them. The
        // else branches check for null before hiding them.
        if (post.custom1 != null && showCustom && !TextUtils.isEmpty(post.custom1)) {
            Log.d("AN535", post.custom1);
            holder.mCustom1.setVisibility(View.VISIBLE);
            holder.mCustom1.setText(post.custom1);
        } else if (holder.mCustom1 != null) {
            holder.mCustom1.setVisibility(View.GONE);
        }

        if (showExcerpt && !TextUtils.isEmpty(post.excerpt) && holder.excerpt != null) {
            holder.excerpt.setText(post.excerpt);
            holder.excerpt.setVisibility(View.VISIBLE);
        } else if (holder.excerpt != null) {
            holder.excerpt.setVisibility(View.GONE);
        }
    }

    /**
     * Must follow startImagePreloading, since the task field is null until then. cancel(true)
     * marks the task cancelled, and its loop stops after the current post.
     */
    public void cancelImagePreloading() {
        imagePreloaderTask.cancel(true);
    }

    public void startImagePreloading()
    {
        // Each call creates a new task over the adapter's own list and replaces the field, so only
        // the latest task can be cancelled through this adapter.
        imagePreloaderTask = new ImageDownloaderTask(mContext, mDataset);
        // The thread pool executor lets the preload run alongside other AsyncTasks rather than
        // queueing behind them on the default serial executor.
        imagePreloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Looks up the views of either row layout by id. Views a layout lacks come back null, hence
     * the nullable fields.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mDate;
        public TextView mCommentsText;
        public ImageView mCommentsImage;
        public ImageView mImageArt;
        public ViewGroup mCommentsAndDateLine;
		
		
        @Nullable
        public TextView excerpt;
        @Nullable
        public TextView mCustom1;
        @Nullable
        private View mContainer;
        @Nullable
        private View mArticleTextContainer;

        public ViewHolder(View v, boolean forceRtl) {
            super(v);
			
            mContainer = v.findViewById(R.id.article_list_item_compact_container);
            mImageArt = (ImageView) v.findViewById(R.id.img_art);
            mArticleTextContainer = v.findViewById(R.id.article_compact_text_container);
            mTitle = (TextView) v.findViewById(R.id.txt_title_art);

            excerpt = (TextView) v.findViewById(R.id.txt_excerpt);
            mCustom1 = (TextView) v.findViewById(R.id.txt_custom1);
            mDate = (TextView) v.findViewById(R.id.txt_date_art);
            mCommentsText = (TextView) v.findViewById(R.id.text_comments);
            mCommentsImage = (ImageView) v.findViewById(R.id.image_comments);
            mCommentsAndDateLine = (ViewGroup) v.findViewById(R.id.commentsLine);
			
            // Forced right-to-left text direction is applied to the whole row only from API 17,
            // where setTextDirection exists.
            if (forceRtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                v.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }
	
}
