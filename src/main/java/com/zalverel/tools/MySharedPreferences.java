/*
 * Stores app settings in a private preferences file that the constructor opens once per instance.
 * Each getter reads one key and each setter writes it through an editor committed with apply().
 * Three static helpers instead read boolean display flags from the settings preferences supplied
 * by SettingsUtils, defaulting to false. Saved subscription credentials are also copied into
 * fields of the BaseApplication singleton in the same call, so the in-memory and stored values
 * change together.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalverel.application.BaseApplication;
import com.zalverel.object.User;
import com.zalverel.utils.SettingsUtils;

/**
 * Wrapper around the private "ZalverelPreferences" file, plus static readers of flags stored in
 * the settings preferences.
 */
public class MySharedPreferences extends ContextWrapper {

  /**
   * The file name and the keys used by the accessors below. getPreferencesView uses the literal
   * "list_format" instead of preferences_extended_view, so the two strings must stay equal.
   */
  private String preferences_name = "ZalverelPreferences";
  private String preferences_extended_view = "list_format";
  private String preferences_push_enabled = "is_push_enabled";
  private String preferences_all_enabled = "is_all_enabled";
  private String preferences_user_name = "user_name";
  private String preferences_user_email = "user_email";
  private String subscriptions_username = "subscriptions_username";
  private String subscriptions_password = "subscriptions_password";
  /**
   * Handle to the private file, set in the constructor and used by every instance accessor.
   */
  SharedPreferences settings;

  public MySharedPreferences(Context base) {
    super(base);
    settings = getSharedPreferences(preferences_name, Context.MODE_PRIVATE);
  }

  /**
   * These static helpers read the settings preferences returned by SettingsUtils, not the
   * ZalverelPreferences file.
   */
  public static boolean willShowCustomFields(Context context){
    return CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_custom_field", false);
  }

  public static boolean willShowExcerpts(Context context){
    return CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_excerpts", false);
  }

  public static boolean willShowCommentsCount(Context context){
    return CommonFunctions.getBooleanPreference(SettingsUtils.getSettingsPreference(context), "show_comments_count", false);
  }

  /**
   * Reads "list_format" from the settings file, where setPreferencesView writes it.
   */
  public Boolean getPreferencesView() {
    // A missing key defaults to "extended", so a fresh install reports the extended view. Any
    // other stored value, such as "compact", gives false.
    return settings.getString("list_format", "extended").equals("extended");
  }

  public void setPreferencesView(Boolean is_extended_view) {
    SharedPreferences.Editor prefEditor = settings.edit();
    // Stores a string rather than a boolean to match the string comparison in the getter. The
    // argument must not be null, because it is unboxed to choose the value.
    prefEditor.putString(preferences_extended_view, is_extended_view ? "extended" : "compact");
    prefEditor.apply();
  }

  public Boolean getPreferencesPush() {
    // Push counts as enabled until a value has been saved.
    Boolean is_push_enabled = settings.getBoolean(preferences_push_enabled, true);
    Log.i("settings", "is push enabled : " + is_push_enabled.toString());
    return is_push_enabled;
  }

  public void setPreferencesPush(Boolean is_push_enabled) {
    SharedPreferences.Editor prefEditor = settings.edit();
    prefEditor.putBoolean(preferences_push_enabled, is_push_enabled);
    prefEditor.apply();
  }

  public Boolean getPreferencesAll() {
    // Also defaults to true when unset.
    return settings.getBoolean(preferences_all_enabled, true);
  }

  public void setPreferencesAll(Boolean is_all_enabled) {
    SharedPreferences.Editor prefEditor = settings.edit();
    prefEditor.putBoolean(preferences_all_enabled, is_all_enabled);
    prefEditor.apply();
  }

  public User getUserPreferences() {
    // An unset name or email comes back as an empty string, not null.
    String user_name = settings.getString(preferences_user_name, "");
    String user_email = settings.getString(preferences_user_email, "");
    User user = new User(user_name, user_email);
    Log.i("settings", "name and email : " + user_name + ", " + user_email);
    return user;
  }

  public void setPreferencesProfile(User user) {

    SharedPreferences.Editor prefEditor = settings.edit();
    prefEditor.putString(preferences_user_name, user.getName());
    prefEditor.putString(preferences_user_email, user.getEmail());
    Log.i("settings", "name and email saved : " + user.getName() + ", " + user.getEmail());
    prefEditor.apply();
  }

  public void setSubscriptionProfile(String username, String password) {
    SharedPreferences.Editor prefEditor = settings.edit();
    // A null argument removes the key, so the getters below return their null default. This
    // matches the null copied into BaseApplication.
    if (username == null) {
      prefEditor.remove(subscriptions_username);
    } else {
      prefEditor.putString(subscriptions_username, username);
    }
    if (password == null) {
      prefEditor.remove(subscriptions_password);
    } else {
      prefEditor.putString(subscriptions_password, password);
    }
    // The singleton fields change before apply() is called, so in-memory readers see the new
    // values while the disk write is still pending.
    BaseApplication.getInstance().subscriptionUsername = username;
    BaseApplication.getInstance().subscriptionPassword = password;
    prefEditor.apply();
  }

  public String getSubscriptionUsername() {
    // Returns null if nothing was saved or if the value was cleared by passing null.
    return settings.getString(subscriptions_username, null);
  }

  public String getSubscriptionPassword() {
    return settings.getString(subscriptions_password, null);
  }
}
