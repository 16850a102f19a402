/*
 * Groups the string keys for settings read from shared preferences, together with fixed values and
 * host names that links are compared against. The values must match exactly the keys the stored
 * settings were written under. For example, LIST_FORMAT and EXTENDED equal the "list_format" key
 * and "extended" value that the push service reads directly from ZALVEREL_PREFERENCES.
 */
package com.zalverel.tools;

/**
 * Key names for settings stored in the "ZalverelPreferences" shared preferences, plus host strings
 * matched against links.
 */
public class Constants {
    public static final String NAVIGATION_BAR_TEXT = "navigation_bar_text";
    public static final String FOLLOWIMAGELINKS = "followimagelinks";
    public static final String ENABLE_DATES = "enable_dates";
    public static final String SHOW_EXCERPTS = "show_excerpts";
    public static final String GOOGLE_TRACKING_ID = "google-tracking-id";
    public static final String LIST_FORMAT = "list_format";
    public static final String NAVIGATION_BAR_BACKGROUND = "navigation_bar_background";
    public static final String NAVIGATION_BAR_LOGO = "navigation_bar_logo";
    public static final String ZALVEREL_PREFERENCES = "ZalverelPreferences";

    public final static String COMSCORE_C2_CODE = "comscore_c2";
    public final static String COMSCORE_SECRET_CODE = "comscore_secret";
    public final static String QUANTCAST_API_KEY = "quantcast_api_key";
    public final static String FACEBOOK_APP_ID = "facebook_appid";

    /**
     * Host strings matched against links rather than preference keys.
     */
    public final static String TWITTER_WEBSITE = "twitter.com";

    public static final String SHOW_RATING_PROMPT = "show_rating_prompt";
    public static final String DAYS_INTERVAL_RATING_PROMPT = "days_interval_rating_prompt";
    public static final String PLUGIN_VERSION = "plugin_version";

    public static final String SHOW_CUSTOM_FIELD = "show_custom_field";

    public static final String SHOW_RTL = "rtl_text_enable";

    public static final String CONTACT_EMAIL = "contact_email";
    public static final String SHOW_CONTACT_EMAIL = "show_contact_email";
    public static final String COPYRIGHT_STRING ="copyright_string";
    public static final String COMMENTS_SYSTEM = "comments_system";
    public static final String SHOW_COMMENTS_COUNT = "show_comments_count";
    public static final String DISQUS_SHORTNAME = "disqus_shortname";

    public static final String ALIGN_COMPACT_IMAGE_TOP = "AlignCompactImageTop";

    /**
     * Values rather than keys; EXTENDED is the list_format value that selects the picture-style
     * push notification.
     */
    public static final String START = "start";
    public static final String EXTENDED = "extended";

    /**
     * Names used for a saved url, an intent action, a category slug and a tab setting, not tied to
     * one preference store.
     */
    public static final String SAVED_URL = "savedUrl";

    public static final String DOWNLOADING_POSTS_INTENT = "downloading-posts";

    public static final String CATEGORY_SLUG = "category-slug";

    public static final String SHOW_ANDROID_CAT_TABS = "show-android-cat-tabs";

    public static final String FACEBOOK_WEBSITE = "www.facebook.com";
    public static final String FACEBOOK_MOBILE_WEBSITE = "m.facebook.com";
    public static final String RTSP_WEBSITE = "rtsp";
    public static final String ZALVEREL_WEBSITE = "www.zalverel.com";
}
