/*
 * Shares posts from an activity through Android send intents, and works out which installed
 * non-browser apps can open a URL. sharePost chooses between sharing the post's first image and
 * sharing its title and URL. The image path first checks storage permission, then downloads the
 * image with Glide, writes it as a JPEG to the public Pictures directory and sends its file URI.
 * When the limited_sharing resource is on, both share paths build a chooser seeded with a mail
 * intent, plus extra labeled intents for installed apps whose package names match a fixed set of
 * substrings. The browser package list is cached in a static field after its first lookup.
 */
package com.zalverel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Post;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
    /**
     * Cache for getWebBrowserList. It is filled on the first call and never cleared in this class,
     * so browsers installed later are not seen until the process restarts.
     */
    static private ArrayList<String> glistBrowsers = null;
    /**
     * Key under which verifyStoragePermissions stores a pending image URL in the activity's
     * intent.
     */
    static public String EXTRA_IMAGE_URL = "#extra.image.url";

    // Storage Permissions variables
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The permission set passed to requestPermissions; REQUEST_EXTERNAL_STORAGE (1) is the request
     * code the activity receives back.
     */
    public static String[] PERMISSIONS_STORAGE = {
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Finds browsers by asking the package manager which activities handle a VIEW intent for a
     * plain web address; the parameter is used only as a Context.
     */
    public static List<String> getWebBrowserList(Context Activity) {
        if (glistBrowsers != null)
            return glistBrowsers;


        ArrayList<String> listPns = new ArrayList<String>();
        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        List<ResolveInfo> resInfo = Activity.getPackageManager().queryIntentActivities(emailIntent, 0);
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String pN = ri.activityInfo.packageName;
            listPns.add(pN);
        }

        glistBrowsers = listPns;


        return glistBrowsers;
    }

    /**
     * Returns the packages that can view sUrl but are not in the browser list, or null instead of
     * an empty list when none remain. Example: if a URL resolves to two browsers and one other
     * app, the result holds only that app's package.
     */
    static public List<String> isUrlOpenableWithExternalApp(Context Activity, String sUrl) {
        ArrayList<String> listPns = new ArrayList<String>();
        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));

        List<ResolveInfo> resInfo = Activity.getPackageManager().queryIntentActivities(emailIntent, 0);
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String pN = ri.activityInfo.packageName;
            // Called inside the loop, but after the first call it returns the cached list, so the
            // package manager is queried for browsers only once.
            List<String> listBrowsers = getWebBrowserList(Activity);
            boolean hasInList = false;
            for (int k = 0; k < listBrowsers.size(); k++) {
                String browser = listBrowsers.get(k);
                if (browser.equals(pN)) {
                    hasInList = true;
                    break;
                }
            }
            if (hasInList)
                continue;
            listPns.add(pN);
        }

        // Callers must check for null rather than for an empty list.
        if (listPns.size() == 0)
            listPns = null;

        return listPns;
    }

    /**
     * Shares the first image's big thumbnail when it has a non-empty URL and share_image is on;
     * otherwise shares title and URL. A null post shares nothing.
     */
    public static void sharePost(final Activity activity, final Post post) {
        String imageUrl = null;
        if (post != null) {
            if (post.list_images != null && post.list_images.size() > 0 && post.list_images.get(0).getBig_thumb() != null
                && post.list_images.get(0).getBig_thumb().url != null
                && post.list_images.get(0).getBig_thumb().url.length() > 0)
                imageUrl = post.list_images.get(0).getBig_thumb().url;
        }

        // The share_image resource can switch image sharing off entirely, sending even posts with
        // images down the text path.
        if (imageUrl != null && BaseApplication.getContext().getResources().getBoolean(R.bool.share_image))
            shareFeatureImage(activity, imageUrl);
        else if (post != null)
            sharePostTitleUrl(activity, post);
    }
    /**
     * post must be non-null, because its title and getURL() are read unconditionally. With
     * limited_sharing off, a plain text chooser lists every app that accepts text.
     */
    public static void sharePostTitleUrl(final Activity activity, final Post post) {

        if(BaseApplication.getContext().getResources().getBoolean(R.bool.limited_sharing)) {
            Resources resources = activity.getResources();
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);

            emailIntent.putExtra(Intent.EXTRA_TEXT, post.title + ":\n" + post.getURL());
            emailIntent.putExtra("EXTRA_URL", post.getURL());
            // The message/rfc822 type restricts the chooser's own targets to mail-capable apps;
            // other apps appear only through EXTRA_INITIAL_INTENTS.
            emailIntent.setType("message/rfc822");

            PackageManager pm = activity.getPackageManager();
            // Used only to list the apps that accept plain text sends; this intent is never
            // started.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");


            Intent openInChooser = Intent.createChooser(emailIntent, activity.getResources().getString(R.string.msg_share_via));

            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label, append it, and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String pN = ri.activityInfo.packageName;
                if (pN.contains("android.email")) {
                    // A matching email package pins the chooser's base intent to that app; if
                    // several packages match, the last one wins.
                    emailIntent.setPackage(pN);
                } else if (pN.contains("twitter") || pN.contains("tweetcaster") || pN.contains("twidroid") || pN.contains("facebook") || pN.contains("whatsapp") || pN.contains("android.gm")) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(pN, ri.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);

                    intent.putExtra(Intent.EXTRA_TEXT, post.title+":\n"+post.getURL());
                    intent.putExtra("EXTRA_URL", post.getURL());
                    intent.setType("text/plain");

                    intentList.add(new LabeledIntent(intent, pN, ri.loadLabel(pm), ri.icon));
                }

            }

            // An empty list yields an empty array, leaving only the mail targets in the chooser.
            LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            activity.startActivity(openInChooser);
        }
        else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_TEXT, post.title + ":\n" + post.getURL());
            intent.putExtra("EXTRA_URL", post.getURL());
            intent.setType("text/plain");

            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.msg_share_via)));
        }
    }

    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static boolean verifyStoragePermissions(Activity activity, String imageUrl) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The request is asynchronous: the method returns false at once and this share attempt
        // ends. The URL stays on the activity's intent under EXTRA_IMAGE_URL, where it can be read
        // after the permission result arrives.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            activity.getIntent().putExtra(EXTRA_IMAGE_URL, imageUrl);

            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );

            return false;
        }

        return true;
    }

    /**
     * Nothing is shared when the URL is empty or permission is missing. Otherwise the share starts
     * later, from Glide's callback, after this method has returned.
     */
    public static void shareFeatureImage(final Activity activity, final String imageUrl) {
        if (TextUtils.isEmpty(imageUrl))
            return;

        if(!verifyStoragePermissions(activity, imageUrl))
            return;

        final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Uses the last path segment as the file name, so a URL ending in /img/photo.png becomes
        // photo.png. A file of that name already in Pictures is overwritten.
        String localFilename = imageUrl.substring(imageUrl.lastIndexOf('/') + 1, imageUrl.length());
        final File fileForImage = new File(path, localFilename);

        // Glide delivers a bitmap sized for an 800x600 target, which is always re-encoded as JPEG
        // at quality 90 whatever extension the file name has.
        Glide.with(activity).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>(800, 600) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                try {
                    OutputStream stream = new FileOutputStream(fileForImage);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        stream.flush();
                    } finally {
                        // Closing in finally releases the file even if compress or flush throws.
                        stream.close();
                    }

                    // A file-scheme URI pointing to the copy saved in the public Pictures
                    // directory.
                    Uri imageUri = Uri.fromFile(fileForImage);

                    // Uses the same chooser layout as sharePostTitleUrl, but the intents carry the
                    // image stream instead of text.
                    if(BaseApplication.getContext().getResources().getBoolean(R.bool.limited_sharing)) {
                        Resources resources = activity.getResources();
                        Intent emailIntent = new Intent();
                        emailIntent.setAction(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        emailIntent.setType("image/*");

                        PackageManager pm = activity.getPackageManager();
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // Apps are still found by their support for plain-text sends, and are then
                        // sent an image intent.
                        sendIntent.setType("text/plain");

                        Intent openInChooser = Intent.createChooser(emailIntent, activity.getResources().getString(R.string.msg_share_via));

                        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                        for (int i = 0; i < resInfo.size(); i++) {
                            // Extract the label, append it, and repackage it in a LabeledIntent
                            ResolveInfo ri = resInfo.get(i);
                            String pN = ri.activityInfo.packageName;
                            if (pN.contains("android.email")) {
                                emailIntent.setPackage(pN);
                            } else if (pN.contains("twitter") || pN.contains("tweetcaster") || pN.contains("twidroid") || pN.contains("facebook") || pN.contains("whatsapp") || pN.contains("android.gm")) {
                                Intent intent = new Intent();
                                intent.setComponent(new ComponentName(pN, ri.activityInfo.name));
                                intent.setAction(Intent.ACTION_SEND);

                                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                intent.setType("image/*");

                                intentList.add(new LabeledIntent(intent, pN, ri.loadLabel(pm), ri.icon));
                            }

                        }

                        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

                        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                        activity.startActivity(openInChooser);
                    } else {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareIntent.setType("image/*");


                        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.msg_share_via)));
                    }
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });
    }
}
