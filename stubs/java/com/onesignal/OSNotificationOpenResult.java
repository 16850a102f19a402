// Stand-in for OneSignal's OSNotificationOpenResult: an opened notification as JSON.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {
    private final JSONObject json;

    public OSNotificationOpenResult(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSONObject() {
        return json;
    }
}
