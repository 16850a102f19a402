/*
 * Page script calls fillImageArray with two comma-joined lists and the tapped image's url. The
 * method builds the list of images to page through and the index of the tapped one, then starts
 * ImagePagerActivity with both as extras. Only the activity is kept from the constructor
 * arguments.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.zalverel.activity.ImagePagerActivity;
import com.zalverel.object.Image;
import com.zalverel.views.MLWebView;

import java.util.ArrayList;
import java.util.List;

/** The "jsInterface" bridge: the page's images open in the image viewer at the tapped one. */
public class ArticleJavascriptInterface {
    private final Activity activity;

    public ArticleJavascriptInterface(Activity activity, List<Image> images, MLWebView webView) {
        this.activity = activity;
    }

    /** names: each image's link (or src); matches: each src; both comma-joined. */
    @JavascriptInterface
    public void fillImageArray(String names, String matches, String url) {
        String[] links = names.split(",");
        String[] srcs = matches.split(",");
        ArrayList<String> images = new ArrayList<>();
        int position = -1;
        // Links pair with srcs by index, and empty srcs entries, such as from two adjacent commas,
        // are skipped.
        for (int i = 0; i < srcs.length; i++) {
            if (srcs[i].length() == 0) {
                continue;
            }
            String link = i < links.length ? links[i] : "";
            // The first image whose link or src equals url sets the position, counted in images
            // added so far, so skipped entries do not shift it.
            if (position == -1 && (url.equals(link) || url.equals(srcs[i]))) {
                position = images.size();
            }
            // A link with an image suffix, per hasImageSuffix, is preferred over the src; e.g. a
            // thumbnail wrapped in a link to a full jpg shows the jpg.
            images.add(CommonFunctions.hasImageSuffix(link) ? link : srcs[i]);
        }
        // A tapped url found in neither list is put first and shown first; e.g. srcs "a,b" with
        // url "c" gives [c, a, b] at position 0.
        if (position == -1) {
            images.add(0, url);
            position = 0;
        }
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putStringArrayListExtra(ImagePagerActivity.EXTRA_IMAGES, images);
        intent.putExtra(ImagePagerActivity.EXTRA_POSITION, position);
        activity.startActivity(intent);
    }
}
