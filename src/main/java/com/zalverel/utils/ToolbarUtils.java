/*
 * Styles a toolbar from settings stored in the shared preferences file: a logo image loaded with
 * Glide, the title text and its color, the background color and the up-arrow tint. Colors come
 * from preference strings parsed by safeParseColor, which falls back to a default instead of
 * throwing.
 */
package com.zalverel.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.lasm.android.R;

public class ToolbarUtils {
    /**
     * A logo path starting with / is resolved against getRootUrl, and any other value is used as a
     * full URL. An empty preference leaves the toolbar untouched.
     */
    public static void setupActionBar(Context context,  Toolbar actionBar) {
        String localUrl = SettingsUtils.getSettingsPreference(context).getString("navigation_bar_logo", "");
        if (localUrl.length() > 0) {
            String urlString;
            if (localUrl.startsWith("/"))
                urlString = SettingsUtils.getRootUrl() + localUrl;
            else
                urlString = localUrl;

            // Looked up from the root view rather than the toolbar itself, and skipped if the
            // layout has no such view.
            ImageView actionbarLogo = (ImageView) actionBar.getRootView().findViewById(R.id.actionbar_logo);
            if (actionbarLogo != null) {
                Glide.with(context)
                    .load(urlString)
                    .fitCenter()
                    .into(actionbarLogo);
            }
        }
    }

    public static void setTitle(@NonNull Context context, @NonNull Toolbar toolbar, @NonNull String title){
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        if(titleTextView != null){
            titleTextView.setText(title);

            // The title color follows navigation_bar_text and defaults to white.
            int textColor = getBackgroundTextColor(context);
            titleTextView.setTextColor(textColor);
        }
    }

    public static void setTitle(@NonNull Context context, @NonNull Toolbar toolbar, @StringRes int title){
        setTitle(context, toolbar, context.getString(title));
    }

    public static void setBackgroundColor(AppCompatActivity activity, Toolbar toolbar) {
        int backgroundColor = getBackgroundColor(activity);

        // Zero means no color is configured, so the theme's background is kept. A stored fully
        // transparent black also parses to zero and is ignored the same way.
        if (backgroundColor != 0)
            toolbar.setBackgroundColor(backgroundColor);
        // Dark text implies a light background, so the up arrow is tinted gray to stay visible.
        if (SettingsUtils.isActionBarTextDark())
        {
            if (activity != null && activity.getDrawerToggleDelegate() != null) {
                Drawable upArrow = activity.getDrawerToggleDelegate().getThemeUpIndicator();
                DrawableCompat.setTint(upArrow, Color.GRAY);
                toolbar.setNavigationIcon(upArrow);
            }
        }
    }

    public static int getBackgroundColor(@NonNull Context context) {
        String localActionbarColor = SettingsUtils.getSettingsPreference(context).getString("navigation_bar_background", "");
        int backgroundColor = 0;
        if (localActionbarColor.length() != 0) {
            // An unparsable value becomes black rather than zero, so it still paints the toolbar.
            backgroundColor = safeParseColor(localActionbarColor, Color.BLACK);
        }
        return backgroundColor;
    }

    public static int getBackgroundTextColor(@NonNull Context context) {
        String color = SettingsUtils.getSettingsPreference(context).getString("navigation_bar_text", "");
        // An empty preference fails to parse and yields white, after the exception is logged.
        return safeParseColor(color, Color.WHITE);
    }

    /**
     * Catches any parse failure, logs it to Crashlytics and returns defColor.
     */
    public static int safeParseColor(String color, int defColor) {
        int result = defColor;
        try {
            result = Color.parseColor(color);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return result;
    }
}
