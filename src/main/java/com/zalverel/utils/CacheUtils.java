package com.zalverel.utils;

import android.content.SharedPreferences;

import com.zalverel.application.BaseApplication;

/** Times (epoch ms, long) of the last loads, kept in the settings preferences. */
public class CacheUtils {

    private static SharedPreferences prefs() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext());
    }

    /** True once the settings were fully loaded (getSettings writes settings_update_time last). */
    public static boolean isSettingPreviouslyLoaded() {
        return prefs().getLong("settings_update_time", 0) > 0;
    }

    public static void refreshCacheTimer(String key) {
        prefs().edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /** True while the time stored under key is less than hours old. */
    public static boolean isCacheAliveCall(String key, float hours) {
        return System.currentTimeMillis() - prefs().getLong(key, 0) < hours * 3600000L;
    }
}
