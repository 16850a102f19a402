/*
 * Detects phone shakes from the accelerometer through one process-wide instance and, in the demo
 * flow, shows a ShakeSensorDialogFragment on the activity last given to setActivity.
 * startShakeListener registers the sensor callback. That callback filters each reading's magnitude
 * and raises onShaked at most once per second. The callback opens the dialog unless
 * Utils.restartedRegistered is set. setActivity must be called for the dialog to appear, and
 * stopShakeListner unregisters the sensor so a later start can register again.
 */
package com.zalverel.listener;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;

import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.dialog.ShakeSensorDialogFragment;
import com.zalverel.utils.Utils;

public class ShakeSensorListener {

    public static final String SHAKE_SENSOR_DIALOG = "ShakeSensorDialog";
    /**
     * Shared by all the static helpers; setActivity and stopShakeListner do nothing until
     * getShakeListener or startShakeListener has created it.
     */
    static ShakeSensorListener gShakeListener = null;
    Activity mActivity;
    /**
     * Guards against registering the same sensor callback twice; cleared only by stopListsen.
     */
    boolean bRegistered = false;
    // Time of the last accepted shake event
    private long lastAccelTime = 0;
    // Minimum interval in milliseconds between two accepted shake events
    private final static int AccelTolerance = 1000;
    private onShakeListener mListener = null;

    public interface onShakeListener {

        void onShaked();
    }

    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // The 0.9 decay makes mAccel follow only changes in magnitude. At rest the magnitude
            // stays near gravity, so delta is about 0 and mAccel fades toward 0. A jump from 9.81
            // to 25 gives delta 15.19, and from mAccel 0 that yields 15.19, which passes the
            // threshold of 15.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter
            if (Math.abs(mAccel) > 15) {
                long time = System.currentTimeMillis();
                // Shakes closer than AccelTolerance (1000 ms) to the last accepted one are
                // dropped, so one physical shake yields one callback.
                if (time - lastAccelTime >= AccelTolerance) {

                    if (mListener != null) {
                        mListener.onShaked();
                    }

                    lastAccelTime = time;
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SensorManager mSensorManager;

    public ShakeSensorListener() {
        mSensorManager = (SensorManager) BaseApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    public static ShakeSensorListener getShakeListener() {
        if (gShakeListener == null) {
            gShakeListener = new ShakeSensorListener();
        }

        return gShakeListener;
    }

    /**
     * Must be called with the foreground activity, otherwise showDialog has nowhere to attach and
     * silently does nothing.
     */
    public static void setActivity(Activity activity) {
        if (gShakeListener != null) {
            gShakeListener.setLocalActivity(activity);
        }
    }

    public static void stopShakeListner() {
        if (gShakeListener != null) {
            gShakeListener.stopListsen();
        }
    }

    /**
     * Returns null and registers nothing when the demo_mode_allow resource flag is false.
     */
    public static ShakeSensorListener startShakeListener() {
        if (!BaseApplication.getContext().getResources().getBoolean(R.bool.demo_mode_allow)) {
            return null;
        }
        if (gShakeListener == null) {
            gShakeListener = new ShakeSensorListener();
        }

        gShakeListener.startListen(new onShakeListener() {

            @Override
            public void onShaked() {
                // Passing null means the dialog receives a null address argument.
                if (!Utils.restartedRegistered) {
                    gShakeListener.showDialog(null);
                }
            }
        });
        return gShakeListener;
    }

    public void showDialog(String lastUrlForBookmark) {

        // isDestroyed is available only from JELLY_BEAN_MR1, so older versions rely solely on the
        // null check.
        if (mActivity != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed())) {
            android.app.FragmentManager fm = mActivity.getFragmentManager();
            Fragment prev = fm.findFragmentByTag(SHAKE_SENSOR_DIALOG);
            // The tag lookup keeps repeated shakes from stacking a second dialog while one is
            // still showing.
            if (prev == null) {
                DialogFragment mDialog = new ShakeSensorDialogFragment();
                Bundle args = new Bundle();
                args.putString("address", lastUrlForBookmark);
                mDialog.setArguments(args);
                mDialog.show(mActivity.getFragmentManager(), "ShakeSensorDialog");
            }
        }
    }

    public void setLocalActivity(Activity activity) {
        mActivity = activity;
    }

    public void startListen(onShakeListener listener) {
        mSensorManager = (SensorManager) BaseApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
        // If already registered, the new listener is ignored and the existing one keeps receiving
        // shakes. If registration fails, the filter state and listener are left unset and
        // bRegistered stays false, so a later call retries.
        if (!bRegistered) {
            if (mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)) {
                mAccel = 0.00f;
                // Both readings start at gravity so the first delta is near zero instead of a jump
                // from 0 to 9.81 that would trigger a shake.
                mAccelCurrent = SensorManager.GRAVITY_EARTH;
                mAccelLast = SensorManager.GRAVITY_EARTH;
                mListener = listener;
                bRegistered = true;
            }
        }
    }

    /**
     * Clears the listener and the registered flag so startListen can register afresh with a new
     * listener.
     */
    public void stopListsen() {
        mListener = null;
        mSensorManager.unregisterListener(mSensorListener);
        bRegistered = false;
    }

}
