// Stand-in for the OneSignal 3.x push SDK: keeps the opened handler, the subscription and the tags.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OneSignal {
    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static NotificationOpenedHandler notificationOpenedHandler;
    public static boolean subscribed;
    public static final Map<String, String> tags = new HashMap<>();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * The option is ignored.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        /**
         * Only keeps the handler; the device is not registered with OneSignal.
         */
        public void init() {
            notificationOpenedHandler = handler;
        }
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    // An empty value removes the tag.
    public static void sendTag(String key, String value) {
        if (value.isEmpty()) {
            tags.remove(key);
        } else {
            tags.put(key, value);
        }
    }

    public static void sendTags(JSONObject keyValues) {
        for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
            String key = keys.next();
            sendTag(key, keyValues.optString(key));
        }
    }
}
