/*
 * Both public methods send the same local broadcast: action Constants.DOWNLOADING_POSTS_INTENT,
 * the category slug and a start flag, sent through LocalBroadcastManager so only receivers in this
 * process get it.
 */
package com.zalverel.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zalverel.tools.Constants;

// Tells the list screens that a download of a category's posts starts or stops.
public class IntentUtils {
    public static void sendDownloadingStartIntent(Context context, String categorySlug) {
        sendDownloadingIntent(context, categorySlug, true);
    }

    public static void sendDownloadingStopIntent(Context context, String categorySlug) {
        sendDownloadingIntent(context, categorySlug, false);
    }

    private static void sendDownloadingIntent(Context context, String categorySlug, boolean start) {
        Intent intent = new Intent(Constants.DOWNLOADING_POSTS_INTENT);
        intent.putExtra(Constants.CATEGORY_SLUG, categorySlug);
        // true for start and false for stop; receivers tell the two apart only by this extra.
        intent.putExtra(Constants.START, start);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
