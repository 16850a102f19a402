/*
 * Exercises the settings screen, the push-category screen, device registration with Pushbots and
 * OneSignal, and what happens when a push arrives or its notification is opened. Setup logs in,
 * loads the site settings and left menu, resets the OneSignal open handler's remembered post id
 * and URL, and settles pending work. Registration is read back from the Pushbots device-token
 * listing and from OneSignal's static tags map and subscribed flag. A push enters as an ordered
 * GCM receive broadcast whose service intent is then run by hand. Opening a notification goes from
 * splash to home to the screen the push names.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lasm.android.R;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.PushSettingsActivity;
import com.zalverel.activity.SettingsActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.push.Device;
import com.zalverel.push.GcmIntentService;
import com.zalverel.push.OneSignalNotificationOpenedHandler;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SettingsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class SettingsPushTest extends SiteTest {
    private SharedPreferences prefs;

    @Before
    public void loadSettings() throws Exception {
        login();
        CommonFunctions.getSettings(app);
        CommonFunctions.getAllForLeftMenu(app);
        prefs = SettingsUtils.getSettingsPreference(app);
        // These values persist on the handler between tests, so both are reset to keep an earlier
        // test's open from steering this one's home screen.
        OneSignalNotificationOpenedHandler.postIdToDefaultValue();
        OneSignalNotificationOpenedHandler.postUrlToDefaultValue();
        settle();
    }

    /** The tags the stand-in Pushbots keeps for this device. */
    private Set<String> pushbotsTags() throws Exception {
        // The listing is one JSON object keyed by registration id, and this device's entry is an
        // array of tags. The whole stream is read with the \A delimiter and copied into a set so
        // order does not matter.
        try (InputStream in = new URL(app.getString(R.string.pushbots_api_url) + "/deviceToken").openStream()) {
            JSONArray a = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray(Device.getInstance().getRegid());
            Set<String> tags = new HashSet<>();
            for (int i = 0; i < a.length(); i++) {
                tags.add(a.getString(i));
            }
            return tags;
        }
    }

    private static Set<String> set(String... s) {
        return new HashSet<>(Arrays.asList(s));
    }

    /** Delivers a GCM message as the phone does; returns the notification shown, or null. */
    private Notification push(String... extras) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications are cancelled so the first one listed afterwards belongs to this
        // push.
        nm.cancelAll();
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Extras come as name, value pairs taken two at a time.
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        // The broadcast is limited to the app's package; idling the main looper lets the receiver
        // run and start its service.
        app.sendOrderedBroadcast(i, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must hand off to GcmIntentService, whose handleIntent is then run on the
        // test thread.
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), s.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, s).create().handleIntent();
        List<Notification> ns = shadowOf(nm).getAllNotifications();
        return ns.isEmpty() ? null : ns.get(0);
    }

    /** Opens the notification: the splash loads, then the home screen opens what the push names. */
    private Intent open(Notification n) throws Exception {
        // The notification's pending intent is unwrapped to its saved intent for the splash. The
        // splash must start home, and the intent home starts next is returned.
        start(SplashScreenActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        Intent home = started();
        assertEquals(HomepageActivity.class.getName(), home.getComponent().getClassName());
        start(HomepageActivity.class, home);
        return started();
    }

    @Test
    public void settingsSwitchPushShowCopyrightAndOpenAboutAndPushCategories() throws Exception {
        SettingsActivity s = start(SettingsActivity.class, new Intent());
        assertEquals("(c) 2024 Stub Site", ((TextView) s.findViewById(R.id.button_copyright)).getText().toString());
        Switch push = (Switch) s.findViewById(R.id.btn_push_notifications);
        View section = s.findViewById(R.id.layout_push);
        // Push starts on with its category section visible; one tap clears the stored preference,
        // unsubscribes OneSignal and hides the section.
        assertTrue(push.isChecked());
        assertEquals(View.VISIBLE, section.getVisibility());
        push.performClick();
        assertFalse(new MySharedPreferences(app).getPreferencesPush());
        assertFalse(OneSignal.subscribed);
        assertEquals(View.GONE, section.getVisibility());
        // About opens a view intent on the configured about URL.
        s.findViewById(R.id.button_about).performClick();
        Intent about = started();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(app.getString(R.string.url_about), about.getDataString());
        // Switching back on resubscribes, and tapping the section then opens the push-category
        // screen.
        push.performClick();
        assertTrue(OneSignal.subscribed);
        section.performClick();
        assertEquals(PushSettingsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void pushCategoriesAreSavedAndSentToPushbotsAndOneSignal() throws Exception {
        // setup() takes the screen through create, start and resume; its list is the first child
        // of the content view.
        ActivityController<PushSettingsActivity> c = Robolectric.buildActivity(PushSettingsActivity.class).setup();
        ListView list = (ListView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, list.getCount());
        assertTrue(list.isItemChecked(0));
        assertEquals("Technology", list.getItemAtPosition(2));
        // Unchecking row 0 and checking Technology leaves only tag 4 stored and the all preference
        // false.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        assertEquals(set("4"), prefs.getStringSet("tags", null));
        assertFalse(new MySharedPreferences(app).getPreferencesAll());
        // Both services are checked only after pause and settle, by which point the new tags must
        // have reached them.
        c.pause();
        settle();
        assertEquals(set("4"), pushbotsTags());
        assertEquals("4", OneSignal.tags.get("4"));
        assertNull(OneSignal.tags.get("3"));
        assertNull(OneSignal.tags.get("all"));
        c.resume();
        // Checking row 0 again brings back all. Pushbots then holds all plus the kept 4, and
        // OneSignal has all and also category 3.
        shadowOf(list).performItemClick(0);
        c.pause();
        settle();
        assertEquals(set("all", "4"), pushbotsTags());
        assertEquals("all", OneSignal.tags.get("all"));
        assertEquals("3", OneSignal.tags.get("3"));
    }

    @Test
    public void aStoredCategoryGoneFromTheMenuLeavesTheOthersTagged() throws Exception {
        // 99 matches no menu category; the update must still tag 4 on OneSignal.
        prefs.edit().putStringSet("tags", set("4", "99")).apply();
        new MySharedPreferences(app).setPreferencesAll(false);
        OneSignal.tags.clear();
        Device.getInstance().update();
        settle();
        assertEquals("4", OneSignal.tags.get("4"));
    }

    @Test
    public void appStartRegistersTheDeviceWithPushbotsAndOneSignal() throws Exception {
        // Without further calls, the device has a registration id, both services hold only all,
        // and a registration time was stored.
        assertNotNull(Device.getInstance().getRegid());
        assertEquals(set("all"), pushbotsTags());
        assertEquals("all", OneSignal.tags.get("all"));
        assertTrue(prefs.getLong("last_push_registration", 0) > 0);
    }

    @Test
    public void registrationRepeatsOnlyAfterADayAndNotInDemoMode() throws Exception {
        // Tags 3 and 6 with all off, but a register call this soon after the last one leaves
        // Pushbots at all.
        prefs.edit().putStringSet("tags", set("3", "6")).apply();
        new MySharedPreferences(app).setPreferencesAll(false);
        Device.getInstance().register();
        settle();
        assertEquals(set("all"), pushbotsTags());
        // A registration 25 hours old is past the day, yet with ROOT_URL set to the site root
        // nothing is sent; this is the demo-mode case.
        prefs.edit().putLong("last_push_registration", System.currentTimeMillis() - 25 * 3600000L)
                .putString(SettingsUtils.ROOT_URL, app.getString(R.string.root_url)).apply();
        Device.getInstance().register();
        settle();
        assertEquals(set("all"), pushbotsTags());
        // With ROOT_URL removed the overdue registration runs: Pushbots holds 3 and 6, and
        // OneSignal has 6 but neither 4 nor all.
        prefs.edit().remove(SettingsUtils.ROOT_URL).apply();
        Device.getInstance().register();
        settle();
        assertEquals(set("3", "6"), pushbotsTags());
        assertEquals("6", OneSignal.tags.get("6"));
        assertNull(OneSignal.tags.get("4"));
        assertNull(OneSignal.tags.get("all"));
    }

    @Test
    public void pushOfAPostShowsANotificationThatOpensThePost() throws Exception {
        // The message extra becomes the notification text, and opening the notification leads to
        // the article for post id 112.
        Notification n = push("message", "Editor's pick is out", "post_id", "112");
        assertEquals("Editor's pick is out", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent article = open(n);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(112, article.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
    }

    @Test
    public void pushOfAPageOrAUrlOpensIt() throws Exception {
        // Post id 2 opens as a page, addressed through the site's page API with that id.
        Intent page = open(push("message", "About us", "post_id", "2"));
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(app.getString(R.string.root_url) + "/ml-api/v1/page/?page_ID=2", page.getStringExtra(PageActivity.EXTRA_URL));
        String url = app.getString(R.string.root_url) + "/?p=103";
        // Here url holds only a space, and openURL supplies the address the web screen opens.
        Intent web = open(push("message", "Lisbon", "url", " ", "openURL", url));
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra(WebActivity.EXTRA_URL));
    }

    @Test
    public void noNotificationWhenPushIsOffOrTheMessageIsMissing() throws Exception {
        // A push without a message shows nothing, and so does one arriving with push off. Both
        // times the wake lock used for delivery must end released.
        assertNull(push("post_id", "112"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        new MySharedPreferences(app).setPreferencesPush(false);
        assertNull(push("message", "Hello", "post_id", "112"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void oneSignalUrlOpensWhileHomeIsShown() throws Exception {
        // While home is showing, opening a OneSignal notification with a url in its additional
        // data starts the web screen at once.
        start(HomepageActivity.class, new Intent());
        String url = app.getString(R.string.root_url) + "/?p=103";
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult(
                new JSONObject("{\"notification\":{\"payload\":{\"additionalData\":{\"url\":\"" + url + "\"}}}}")));
        Intent web = started();
        assertNotNull(web);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
    }

    @Test
    public void anOpenedOneSignalNotificationIsPassedToTheHomeScreen() throws Exception {
        // Opened before the app runs, the post id is held until the splash starts home with the
        // push flag and that id.
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenResult(
                new JSONObject("{\"notification\":{\"payload\":{\"additionalData\":{\"post_id\":112}}}}")));
        start(SplashScreenActivity.class, new Intent());
        Intent home = started();
        assertEquals(HomepageActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasExtra(HomepageActivity.EXTRA_IS_FROM_PUSH));
        assertEquals(112, home.getIntExtra(HomepageActivity.EXTRA_POST_ID, 0));
    }
}
