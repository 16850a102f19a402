/*
 * Tests the site-address dialog that a shake opens on the home screen, and the plugin_url launch
 * extra, both against the stub site that SiteTest serves. The first test closes the dialog that
 * comes up with the home screen, then shakes the emulated accelerometer to reopen it. It then
 * types an empty address, then one under root + "/nosite", checking each error message, and
 * finally the root without its scheme. After that it checks the stored root, the plugins URL, the
 * restart into the splash and the killed process. The second test stores an unreachable site and
 * launches the splash with the real root as the extra. enter() drives the dialog and reports any
 * message shown.
 */
package com.zalverel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.widget.EditText;

import com.lasm.android.R;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.config.Config;
import com.zalverel.listener.ShakeSensorListener;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.utils.CacheUtils;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

public class SiteAddressTest extends SiteTest {

    @Test
    public void siteAddressDialogRefusesBadAddressesAndSavesOneThatAnswers() throws Exception {
        login();
        ShakeSensorListener.stopShakeListner();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager has no accelerometer until one is added, so without this
        // getDefaultSensor below would return null and the app could not register for shakes.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity home = start(HomepageActivity.class, new Intent());
        // dialog() asserts the dialog is already showing once home starts; pressing Cancel closes
        // it, so the next line can check its fragment is gone before the shake brings it back.
        dialog(home).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNull(home.getFragmentManager().findFragmentByTag(ShakeSensorListener.SHAKE_SENSOR_DIALOG));
        // 30 on each axis gives a magnitude of about 52 m/s², over five times gravity's 9.8, which
        // must count as a shake because enter() asserts the dialog is showing again.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {30f, 30f, 30f}).build());
        settle();

        String root = app.getString(R.string.root_url);
        assertEquals(app.getString(R.string.demo_mode_wrong_url), enter(home, ""));
        assertEquals(app.getString(R.string.demo_mode_no_plugin), enter(home, root + "/nosite"));
        SharedPreferences prefs = SettingsUtils.getSettingsPreference(app);
        // Neither rejected address may have been saved.
        assertFalse(prefs.contains("root_url"));
        enter(home, root.substring("http://".length()));
        assertEquals(root, prefs.getString("root_url", null));
        assertEquals(root + "/ml-api/v1", SettingsUtils.getPluginsUrl());
        // The cached settings are marked as not loaded.
        assertFalse(CacheUtils.isSettingPreviouslyLoaded());
        assertEquals(SplashScreenActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Utils.restartedRegistered = false; // as in the new process
    }

    @Test
    public void launchExtraPluginUrlOverridesTheSiteAddress() throws Exception {
        login();
        String root = app.getString(R.string.root_url);
        // Port 1 on the loopback address stands for an unreachable site in both stored URLs, so
        // only the extra can make the load succeed.
        SettingsUtils.getSettingsPreference(app).edit().putString("root_url", "http://127.0.0.1:1")
                .putString("plugin_url", "http://127.0.0.1:1/ml-api/v1").commit();
        // The extra carries the bare root; the assertions show that "/ml-api/v1" is appended and
        // that ten posts come from that address.
        start(SplashScreenActivity.class, new Intent().putExtra("plugin_url", root));
        assertEquals(HomepageActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(root + "/ml-api/v1", SettingsUtils.getPluginsUrl());
        assertEquals(10, CommonFunctions.getPostByCategoryFromDb(app, Config.ALL_POSTS).size());
    }

    /**
     * A missing fragment makes this throw NullPointerException, which fails the test just as the
     * isShowing assertion would.
     */
    private static AlertDialog dialog(Activity a) {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(ShakeSensorListener.SHAKE_SENSOR_DIALOG);
        assertTrue(f.getDialog().isShowing());
        return (AlertDialog) f.getDialog();
    }

    // Types the address into the dialog and presses OK; returns the message shown, after reopening the dialog.
    private String enter(Activity a, String address) throws Exception {
        AlertDialog d = dialog(a);
        EditText input = StartTest.find(d.getWindow().getDecorView(), EditText.class).get(0);
        input.setText(address);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // When no error alert opened, the latest dialog is still the address dialog itself or one
        // already dismissed, and null is returned.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (alert == d || !alert.isShowing()) {
            return null;
        }
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The shadow still holds the message after the alert has been closed.
        return shadowOf(alert).getMessage().toString();
    }
}
