/*
 * Handles image actions for a WebView page: a confirm-then-download prompt, and opening images
 * either in an in-page image viewer or in a new browser screen. saveImage shows the prompt only
 * when the save_to_gallery resource flag is set, and its OK button hands the URL to downloadImage
 * once a connectivity check passes. launchImages checks the URL suffix: image URLs run a script in
 * the WebView that collects the page's images and their enclosing links and passes them to
 * jsInterface.fillImageArray. Other URLs start BrowserActivity with the URL as an extra.
 */
package com.zalverel.listener;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.Toast;

import com.lasm.android.R;
import com.zalverel.activity.BrowserActivity;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.ZalverelDownloadManager;
import com.zalverel.utils.SettingsUtils;

public class ImageSaveListener implements ImageClickListener {
    private final Context mContext;
    private final WebView mWebView;

    private Boolean saveToGallery = false;

    public ImageSaveListener(Context context, WebView webview) {
        mContext = context;
        mWebView = webview;

        // Read once here, so a resource change has no effect on an existing instance; when false,
        // saveImage returns without showing anything.
        saveToGallery = context.getResources().getBoolean(R.bool.save_to_gallery);
    }

    @Override
    public void saveImage(final String url) {
        if (saveToGallery) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

            String title = mContext.getString(R.string.image_menu);
            String message = mContext.getString(R.string.save_image);

            if (title != null) {
                alertDialogBuilder.setTitle(title);
            }

            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    // With no connectivity the download is not started and the user is told the
                    // image was not saved.
                    if (!CommonFunctions.hasInternet(mContext)) {
                        Toast.makeText(mContext, mContext.getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                        downloadImage(url);
                    }
                }
            });

            alertDialogBuilder.setNegativeButton(mContext.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });
            alertDialogBuilder.show();
        }
    }

    @Override
    public void launchImages(final String url) {
        // Only URLs with an image suffix go to the script-based viewer; anything else opens
        // BrowserActivity with the URL and OPENLINKS set to true.
        if (CommonFunctions.hasImageSuffix(url)) {
            launchImageViewer(url);
        } else {
            Intent intent = new Intent(mContext, BrowserActivity.class);
            intent.putExtra("URL", url);
            intent.putExtra("OPENLINKS", true);
            mContext.startActivity(intent);
        }

    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void launchImageViewer(final String url) {

        String removeHref;
        // When following image links is off, the script strips the href from each qualifying
        // enclosing anchor so tapping the image no longer navigates.
        if (SettingsUtils.isFollowImageLinks()) {
            removeHref = "";
        } else {
            removeHref = " parent.removeAttribute('href'); ";
        }
        System.out.println("LaunchImageViewer----");

        // For each document image the script walks up its ancestors to the nearest A element. It
        // pushes that anchor's href into names and the image's src, or srcset if src is empty,
        // into matches. Images with no enclosing anchor push their src into both arrays. The
        // typeof names guard skips collection if names already exists in the page. String() joins
        // each array with commas before fillImageArray receives them along with the tapped url.
        String js = " if(typeof names === 'undefined') { var names = []; var matches = []; for (var i = 0, len = document.images.length; i < len; i++) { var parent = document.images[i].parentNode; var found = false; while(parent != null && parent != undefined && parent != document) { if(parent.tagName.toUpperCase() == 'A') { var attr = parent.getAttribute('class'); " +
                "\tif(attr == null || attr.split(' ').indexOf('ml_followlinks') == -1 || parent.getAttribute('href').indexOf('/adserve') == -1 ) { var copy = { href: parent.getAttribute('href') }; console.log('Copy: ' + copy.href); console.log('Href: ' + parent.getAttribute('href')); names.push(copy.href); " + removeHref + "\t\t\t\tconsole.log('Removed attribute: ' + parent.getAttribute('href')); " +
                "\t\t\t\t} else { " +
                "\t\t\t\t\tnames.push(parent.getAttribute('href')); \t\t\t\t} " +
                "\t\t\t\tif(document.images[i].src)" +
                " matches.push(document.images[i].src); " +
                "               else if(document.images[i].srcset) matches.push(document.images[i].srcset); " +
                " \t\t\t\tfound = true; \t\t\t\tbreak; \t\t\t} " +
                "\t\t\tparent = parent.parentNode; \t\t} " +
                "\t\tif(found == false) { " +
                "\t\t\tnames.push(document.images[i].src); " +
                "\t\t\tmatches.push(document.images[i].src); " +
                "\t\t} " +
                " }" +
                "\t} jsInterface.fillImageArray(String(names), String(matches), \"" + url + "\")";

        // evaluateJavascript exists from KitKat on; older versions run the same script through a
        // javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(js, null);
        } else {
            mWebView.loadUrl("javascript:" + js);
        }
    }


    /**
     * Delegates to the shared download manager instance; any connectivity check is the caller's
     * job.
     */
    public void downloadImage(final String url) {
        ZalverelDownloadManager.getDownloadManager().downloadImage(url);
    }

}
