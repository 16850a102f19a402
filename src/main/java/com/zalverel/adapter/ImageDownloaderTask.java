/*
 * Runs in the background over a list of posts to find the pixel size of each post's image and
 * store it in the posts table. Only posts that have an image URL and whose width and height are
 * both zero are fetched. A URL starting with a slash first gets the site root prefixed and written
 * back into the post. Glide loads each image at its original size with full disk caching, and the
 * listener saves the bitmap's width and height under that post's id. Cancellation is checked after
 * every item, so cancelling stops the loop between posts.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalverel.object.PostListItem;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.utils.SettingsUtils;

import java.util.List;

/**
 * Holds the context and list references as given, so posts changed elsewhere in the shared list
 * are seen here when the loop reaches them.
 */
class ImageDownloaderTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private List<PostListItem> mDataset;


    public ImageDownloaderTask(Context context, List<PostListItem> items) {
        mDataset = items;
        this.context = context;
    }


    @Override
    protected Void doInBackground(Void... params) {
        for (int i = 0; i < mDataset.size(); i++) {
            final PostListItem post = mDataset.get(i);
            // A width and height of zero together mark a post whose image size is not yet known.
            // Posts that already have either value, null entries and posts without a URL are
            // passed over.
            if (post != null && post.image_height == 0 && post.image_width == 0 && !TextUtils.isEmpty(post.image_url)) {
                if (post.image_url.startsWith("/")) {
                    // The rewrite is stored on the shared post object, so later readers of the
                    // list get the absolute URL.
                    post.image_url = SettingsUtils.getRootUrl() + post.image_url;
                }

                Glide.with(context)
                        .load(post.image_url)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure in its usual way.
                                // Nothing is written to the table, so the post stays sized zero by
                                // zero.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache,
                                    boolean isFirstResource) {
                                if (resource != null) {
                                    // A fresh table handle is opened and closed around each single
                                    // update, so no database connection is held while other images
                                    // are still loading.
                                    PostsTable postsTable = new PostsTable(context);
                                    postsTable.open();
                                    postsTable.updateImageSize(post.id, resource.getWidth(), resource.getHeight());
                                    postsTable.close();
                                    Log.d("IMAGEPRELOAD", post.image_url);
                                    Log.d("IMAGEPRELOAD", isFromMemoryCache ? "From memoryCache" : "");
                                    // The bitmap is handed back to Glide right after its size is
                                    // read, not recycled, as Glide may still cache and reuse it.
                                    Glide.clear(target);
                                }
                                // Returning false lets Glide go on to deliver the bitmap to its
                                // target as normal.
                                return false;
                            }
                        }).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
            }
            if (isCancelled()) {
                break;
            }
        }

        return null;

    }
}
