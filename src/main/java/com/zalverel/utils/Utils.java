/*
 * Static helpers that clear the cached settings and the stored posts, restart the app at the
 * splash screen, and check text direction and tablet size, convert dp to px and take a url's last
 * path segment, plus static fields for the drawer menu and a restart flag.
 */
package com.zalverel.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;

import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;

import java.util.Locale;

public class Utils {
    // The drawer menu, copied for the screens that show the same drawer.
    public static Menu menu;
    public static boolean restartedRegistered = false;

    // Forgets the loaded settings and the stored site data, so they are loaded anew.
    public static void cleanCache() {
        Context context = BaseApplication.getContext();
        // commit, not apply: the process may be ended right after.
        SettingsUtils.getSettingsPreference(context).edit().remove("settings_update_time").commit();
        CommonFunctions.clearPostsFromDb(context);
    }

    public static void cleanCacheAndRestartApp(Activity activity) {
        cleanCache();
        restartedRegistered = true;
        // The restart intent clears the task so the splash screen starts fresh; it has to be
        // started before the process is killed on the next line.
        activity.startActivity(Intent.makeRestartActivityTask(new ComponentName(activity, SplashScreenActivity.class)));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean isRTL() {
        Locale locale = Locale.getDefault();
        // Reads the direction of the first letter of the locale's name written in its own
        // language.
        int direction = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static boolean isTablet(Context context) {
        // Large and xlarge screen size classes count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(Context context, float dp) {
        // Example: 8 dp at density 2.0 gives 16 px, rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getFileName(String url) {
        // Everything after the last slash; a url with no slash comes back whole, because
        // lastIndexOf gives -1.
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
