/*
 * Drives the subscriber login flow against the site the shared test base sets up. It covers the
 * splash screen's login dialog and its register and lost-password links, a refused and then an
 * accepted login, and logout from the home drawer back to the dialog. A second test calls the
 * login helper directly and checks that a refused login, or one to an address where nothing
 * answers, stores no username and leaves the post store empty. The third points the API at a local
 * HttpServer that records each request's raw query and first body line, to see where the password
 * travels.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.lasm.android.R;
import com.sun.net.httpserver.HttpServer;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.config.Config;
import com.zalverel.network.ZalverelAPI;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SettingsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class LoginTest extends SiteTest {

    @Test
    public void loginDialogLetsTheSubscriberInAndLogoutBringsItBack() throws Exception {
        start(SplashScreenActivity.class, new Intent());
        // The splash screen shows the login dialog as the latest alert dialog, and this same
        // dialog object receives every click below.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Each link button starts a view intent whose data is the site root plus a fixed path,
        // compared as a whole string.
        d.findViewById(R.id.btn_register).performClick();
        assertEquals(app.getString(R.string.root_url) + "/register", started().getDataString());
        d.findViewById(R.id.btn_forgetpassword).performClick();
        assertEquals(app.getString(R.string.root_url) + "/wp-login.php?action=lostpassword", started().getDataString());

        ((EditText) d.findViewById(R.id.login_username)).setText("reader");
        ((EditText) d.findViewById(R.id.login_password)).setText("wrong");
        // A wrong password must leave the dialog up with its title changed to the retry message
        // and start no activity, checked after settle().
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(app.getString(R.string.error_try_again), shadowOf(d).getTitle());
        assertNull(started());
        ((EditText) d.findViewById(R.id.login_password)).setText("secret");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // With the right password the next started activity is the home screen.
        assertEquals(HomepageActivity.class.getName(), started().getComponent().getClassName());

        // The drawer menu is searched by title for the logout entry, which is then fired through
        // MenuBuilder as a tap would be. If no title matches, nothing is started and the next
        // lines fail.
        Menu drawer = StartTest.find(start(HomepageActivity.class, new Intent()), NavigationView.class).get(0).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if (app.getString(R.string.action_logout).equals(drawer.getItem(i).getTitle())) {
                ((MenuBuilder) drawer).performItemAction(drawer.getItem(i), 0);
            }
        }
        Intent logout = started();
        assertEquals(SplashScreenActivity.class.getName(), logout.getComponent().getClassName());
        // Home leaves with the rest of the task, so Back on the login dialog leaves the app.
        assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Starting the splash with the logout intent must find the stored username cleared and the
        // login dialog showing again, recognised by its username field.
        start(SplashScreenActivity.class, logout);
        assertNull(new MySharedPreferences(app).getSubscriptionUsername());
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing() && d.findViewById(R.id.login_username) != null);
    }

    @Test
    public void refusedOrFailedLoginStoresNoSubscriberAndPostsStayClosed() throws Exception {
        // Cookies are cleared so the checks below begin with no stored web session.
        CookieManager.getInstance().removeAllCookies(null);
        // A refused login returns false and sets neither the stored username nor the application's
        // in-memory one.
        assertFalse(CommonFunctions.subscriptionLogin("reader", "wrong"));
        assertNull(new MySharedPreferences(app).getSubscriptionUsername());
        assertNull(BaseApplication.getInstance().subscriptionUsername);
        // With no subscriber, refreshing the menu and downloading all posts still leaves the
        // all-posts category empty in the database.
        CommonFunctions.getAllForLeftMenuViaHttp(app);
        CommonFunctions.downloadPosts(app, Config.ALL_POSTS, null);
        assertTrue(CommonFunctions.getPostByCategoryFromDb(app, Config.ALL_POSTS).isEmpty());

        // Port 1 on the local host is an address where nothing answers, so even the right password
        // must give false and store nothing.
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", "http://127.0.0.1:1").commit();
        assertFalse(CommonFunctions.subscriptionLogin("reader", "secret"));
        assertNull(new MySharedPreferences(app).getSubscriptionUsername());
    }

    @Test
    public void postRequestsCarryThePasswordInTheirBodyNotTheirAddress() throws Exception {
        // login() runs first, and the body checked below must carry the password it used.
        login();
        final List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back with getAddress() when the URL is
        // stored.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request adds two entries: its raw query, then the first line of its body. The 404
        // with length -1 sends no response body.
        s.createContext("/", ex -> {
            seen.add(ex.getRequestURI().getRawQuery());
            seen.add(new BufferedReader(new InputStreamReader(ex.getRequestBody())).readLine());
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        s.start();
        SettingsUtils.getSettingsPreference(app).edit().putString("appetizer_url", "http://127.0.0.1:" + s.getAddress().getPort()).commit();
        // The server is stopped in finally so a failing search does not leave it listening.
        try {
            new ZalverelAPI().getPostsBySearch("rain", null);
        } finally {
            s.stop(0);
        }
        // Only the first request is checked: index 0 is its query, which must not name the
        // password, and index 1 its body, which must hold the password=… pair.
        assertFalse(seen.get(0).contains("password"));
        assertTrue(seen.get(1).contains("password=secret"));
    }
}
