/*
 * Reads app configuration from one private SharedPreferences file and from compiled boolean and
 * string resources, and builds the server endpoint URLs from them. URL building flows through
 * getRootUrl and getPluginsUrl. A stored appetizer_url wins over everything. Next come URLs saved
 * under ROOT_URL or PLUGIN_URL, but only when the demo_mode_allow resource is on, and last the
 * root_url string resource. Each endpoint getter appends a fixed path to one of those two bases,
 * so every call re-reads the preferences. All methods are static, and most use the application
 * context from BaseApplication rather than a passed-in one.
 */
package com.zalverel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.CommonFunctions;

public class SettingsUtils {
    /**
     * Preference keys for the demo-mode root and plugin URLs, consulted only when the
     * demo_mode_allow resource is on.
     */
    public static final String ROOT_URL = "root_url";
    public static final String PLUGIN_URL = "plugin_url";

    /**
     * Every reader in this class goes through this one private-mode preferences file, so a value
     * written to it is seen on the next call.
     */
    public static SharedPreferences getSettingsPreference(Context context){
        return context.getSharedPreferences(
            "ZalverelPreferences", Context.MODE_PRIVATE);
    }
    public static boolean willUseAndroidTab(Context context){
        SharedPreferences settings = getSettingsPreference(context);
        // Defaults to true when the key has never been stored.
        return CommonFunctions.getBooleanPreference(settings, "show-android-cat-tabs", true);
    }
    /**
     * True only when the demo_mode_allow resource is on and a non-empty URL is stored under
     * ROOT_URL; with the resource off, any stored URL is ignored.
     */
    public static boolean isInDemoMode() {
        if (BaseApplication.getContext().getResources().getBoolean(R.bool.demo_mode_allow))
        {
            SharedPreferences settings = getSettingsPreference(BaseApplication.getContext());
            String url = settings.getString(ROOT_URL, "");
            if (url.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when demo mode is allowed but no usable server is configured: ROOT_URL is empty or
     * exactly the bare scheme prefix, and appetizer_url is also empty. A stored appetizer_url
     * alone makes this false even with no ROOT_URL.
     */
    public static boolean isInDemoModeButHasNoUrl() {
        if (BaseApplication.getContext().getResources().getBoolean(R.bool.demo_mode_allow))
        {
            SharedPreferences settings = getSettingsPreference(BaseApplication.getContext());
            String apptizer = settings.getString("appetizer_url", "");

            String url = settings.getString(ROOT_URL, "");
              if ((url.length() ==0 || url.equals("http://"))&& apptizer.length() == 0 )
                {
                return true;
            }
        }
        return false;
    }

    public static boolean isInternalBrowserDisabled() {
        return BaseApplication.getContext().getResources().getBoolean(R.bool.disable_internal_browser);
    }

    public static boolean willDetectInternalLink() {
        return BaseApplication.getContext().getResources().getBoolean(R.bool.detect_internal_link);
    }

    /**
     * Resolution order is a non-empty appetizer_url, else the root_url string resource, which is
     * replaced by the stored ROOT_URL when demo mode is allowed and that value is non-empty.
     * Example: with appetizer_url empty, resource R, demo allowed and ROOT_URL D, the result is D;
     * with demo off it is R.
     */
    public static String getRootUrl() {
        SharedPreferences settings = getSettingsPreference(BaseApplication.getContext());
        String url = "";

        if (settings.getString("appetizer_url","").length() > 0)
        {
            url = settings.getString("appetizer_url","");
        }
        else
        {
            url = BaseApplication.getContext().getString(R.string.root_url);
            if (BaseApplication.getContext().getResources().getBoolean(R.bool.demo_mode_allow)) {
                String demo_url = settings.getString(ROOT_URL, "");
                if (demo_url.length() > 0) {
                    url = demo_url;
                }
            }
        }
        return url;
    }

    /**
     * Builds the API base by appending /ml-api/v1 to a server root, except that a stored
     * PLUGIN_URL in demo mode is returned as is, without the suffix.
     */
    public static String getPluginsUrl() {
        SharedPreferences settings = getSettingsPreference(BaseApplication.getContext());
        String url = "";

        if (settings.getString("appetizer_url","").length() > 0)
        {
            // Example: an appetizer_url of X yields X/ml-api/v1.
            url = settings.getString("appetizer_url","")+"/ml-api/v1";
        }
        else
        {
            if (BaseApplication.getContext().getResources().getBoolean(R.bool.demo_mode_allow)) {
                url = settings.getString(PLUGIN_URL, "");
                if (url.length() > 0) {
                    return url;
                }
            }
            // Reads the resource directly instead of calling getRootUrl, so a demo ROOT_URL is
            // skipped here whenever the resource is non-empty.
            String pluginUrl = BaseApplication.getContext().getString(R.string.root_url);
            if (!TextUtils.isEmpty(pluginUrl)) {
                url = pluginUrl + "/ml-api/v1";
            } else {
                // Reached only with an empty resource. Here getRootUrl returns the demo ROOT_URL
                // if one is set, or else an empty string, which gives just /ml-api/v1.
                url = getRootUrl() + "/ml-api/v1";
            }
        }
        return url;
    }

    public static String getPostsUrl() {
        String url = "";
        url += getPluginsUrl();
        url += "/posts";
        return url;
    }

    /**
     * Returns only the relative API path with no host, unlike getPluginsUrl.
     */
    public static String getPluginUrl() {
        String url = "";
        url += "/ml-api/v1";
        return url;
    }

    public static String getFullArticleUrl() {
        String url = "";
        url += getPluginsUrl();
        url += "/post";
        return url;
    }

    public static String getCategoriesUrl() {
        String url = "";
        url += getPluginsUrl();

        url += "/menu";
        return url;
    }

    /**
     * Ends with an open post_id parameter, so the id value must be appended to the returned
     * string.
     */
    public static String getCommentsUrl() {
        String url = "";

        url += getPluginsUrl();
        url += "/comments/?post_id=";

        return url;
    }

    public static String getLoginUrl() {
        String url = "";
        url += getPluginsUrl();
        url += "/login";

        return url;
    }

    public static String getPageUrl() {
        String url = "";
        url += getPluginsUrl();
        // Ends with an open page_ID parameter, so the page id must be appended to the returned
        // string.
        url += "/page/?page_ID=";

        return url;
    }

    public static String getConfigUrl() {
        String url = "";
        url += getPluginsUrl();
        url += "/config?app_version=2";

        return url;
    }

    /**
     * Built on getRootUrl rather than the API base, so it targets the site root directly.
     */
    public static String getAddCommentUrl() {
        String url = "";
        url = getRootUrl();
        url += "/wp-comments-post.php";

        return url;
    }

    /**
     * getDisqusName may return an empty string, which leaves shortname= with no value.
     */
    public static String getDisqusUrl() {
        String url = getPluginsUrl();
        url += "/comments/disqus/?shortname=" + getDisqusName();

        return url;
    }

    /**
     * Any positive home_page_type counts as a static home; zero, the default, and negative values
     * do not.
     */
    public static boolean hasStaticHome() {
        boolean hasStaticHome = false;
        SharedPreferences settings = getSettingsPreference(BaseApplication.getContext());
        int type = settings.getInt("home_page_type", 0);

        if (type > 0) {
            hasStaticHome = true;
        }

        return hasStaticHome;
    }

    /**
     * A home_page_type of 0, the default, always shows the article list menu. Positive types show
     * it only when show_article_list_menu_item is true (default false), and negative types never
     * do.
     */
    public static boolean hasArticleListMenu() {
        SharedPreferences settings = getSettingsPreference(BaseApplication.getContext());
        int type = settings.getInt("home_page_type", 0);

        if (type != 0) {
            boolean hasStaticHome = (type > 0);
            hasStaticHome &= CommonFunctions.getBooleanPreference(settings, "show_article_list_menu_item", false);
            return hasStaticHome;
        } else {
            return true;
        }
    }

    public static boolean isBottomAds() {
        SharedPreferences settings = getSettingsPreference(BaseApplication.getContext());
        String pos = settings.getString("android_banner_position", "");
        return pos.equals("bottom");
    }

    public static boolean isActionBarTextDark()
    {
       // Perceived brightness of the toolbar text color
       int color = ToolbarUtils.getBackgroundTextColor(BaseApplication.getContext());
       int red = Color.red(color);
       int green = Color.green(color);
       int blue = Color.blue(color);

       // The weights sum to 1000, so brightness stays within 0 to 255. Example: white gives 255
       // and is not dark; pure blue gives 114*255/1000 ≈ 29.07 and is dark.
       float brightness = (red * 299 + green * 587 + blue * 114) / 1000.0f;
        return (brightness < 125);
    }
    @Nullable
    public static String getCopyrightString() {
       return  CommonFunctions.getStringPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "copyright_string","");
    }

    public static  boolean showContactEmail() {
        return  CommonFunctions.getBooleanPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "show_contact_email",true);
    }

    @Nullable
    public static String getContactEmail() {
        return  CommonFunctions.getStringPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "contact_email","");
    }

    @Nullable
    public static String getCommentSystem() {
        return  CommonFunctions.getStringPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "comments_system","");
    }

    public static String getDateType() {
        return  CommonFunctions.getStringPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "datetype","");
    }

    public static String getDateFormat() {
        return  CommonFunctions.getStringPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "dateformat","");
    }

    public static String getTimeZone() {
        return  CommonFunctions.getStringPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "timezone","");
    }

    @Nullable
    public static String getDisqusName() {
        return  CommonFunctions.getStringPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "disqus_shortname","");
    }

    public static boolean isFollowImageLinks() {
        return  CommonFunctions.getBooleanPreference( SettingsUtils.getSettingsPreference(BaseApplication.getContext()), "followimagelinks",false);
    }

    @Nullable
    public static String getFacebookAnalyticsId() {
        // Reads the preference directly with an empty default rather than going through
        // CommonFunctions.
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("facebook_appid", "");

    }
    @Nullable
    public static String getGoogleAnalyticsId() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("google-tracking-id", "");

    }
    @Nullable
    public static String getQuantcastAPIKey() {
        return SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("quantcast_api_key", "");
    }

    /**
     * Returns a config only when both comscore_c2 and comscore_secret are non-empty; otherwise it
     * returns null.
     */
    @Nullable
    public static ComscoreConfig getComscoreKey() {
        SharedPreferences pref = getSettingsPreference(BaseApplication.getContext());
        String c2Code = pref.getString("comscore_c2", "");
        String secretCode = pref.getString("comscore_secret", "");
        return (!c2Code.isEmpty() && !secretCode.isEmpty()) ? new ComscoreConfig(c2Code, secretCode) : null;
    }

    /**
     * An immutable pair of the two values read by getComscoreKey.
     */
    public static class ComscoreConfig {
        private String c2Code;
        private String secretCode;

        public ComscoreConfig(String c2Code, String secretCode) {
            this.c2Code = c2Code;
            this.secretCode = secretCode;
        }

        public String getC2Code() {
            return c2Code;
        }

        public String getSecretCode() {
            return secretCode;
        }
    }
}
