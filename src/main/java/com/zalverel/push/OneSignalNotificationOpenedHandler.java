/*
 * Handles taps on OneSignal notifications by reading post_id and url from the payload's
 * additionalData. It keeps them in static fields that other code polls and resets, and then calls
 * every registered OpenedFromPushListener. The values stay set until the reset methods are called.
 */
package com.zalverel.push;

import android.util.Log;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    private static String TAG = OneSignalNotificationOpenedHandler.class.getSimpleName();
    /**
     * -1 means no post id is pending; a url-only push leaves any earlier id in place.
     */
    private static int onesignal_post_id = -1;
    private static String onesignal_post_url = null;
    private static List<OpenedFromPushListener> listeners = new ArrayList<>();

    public static void postIdToDefaultValue(){
        onesignal_post_id = -1;
    }
    public static void postUrlToDefaultValue(){
        onesignal_post_url = null;
    }

    public static int getOnesignal_post_id() {
        return onesignal_post_id;
    }

    public static String getOnesignal_post_url() {
        return onesignal_post_url;
    }

    public OneSignalNotificationOpenedHandler() {

    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject resultJson = result.toJSONObject();
        try {
            // A missing notification, payload or additionalData object makes optJSONObject return
            // null, which ends in the catch block and only logs.
            JSONObject dataJson = resultJson.optJSONObject("notification").optJSONObject("payload").optJSONObject("additionalData");
            // Listeners are called only when the payload held a non-negative post_id or a url.
            if (dataJson.optInt("post_id", -1) > -1 || dataJson.optString("url", null) != null) {
                if (dataJson.optInt("post_id", -1) > -1)
                    onesignal_post_id = dataJson.optInt("post_id");
                if (dataJson.optString("url", null) != null)
                    onesignal_post_url = dataJson.optString("url");
                for (OpenedFromPushListener l : listeners)
                    l.onOpenedFromPush();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when handling OneSignal notification:\n" + e.getMessage());
        }
    }

    public static void addListener(OpenedFromPushListener l){
        listeners.add(l);
    }
    public static void removeListener(OpenedFromPushListener l){
        listeners.remove(l);
    }

    public interface OpenedFromPushListener {
        public void onOpenedFromPush();
    }
}
