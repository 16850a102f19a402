// Stand-in for Quantcast: once started, keeps each event and logs it under "Analytics".
package com.quantcast.measurement.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class QuantcastClient {
    public static final List<String> events = new ArrayList<>();
    private static boolean started;

    public static void startQuantcast(Context context, String apiKey, String userId, String[] labels) {
        // Only marks the client started; the key, user and labels are ignored.
        started = true;
    }

    public static void setUsingSecureConnections(boolean secure) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void logEvent(String name) {
        if (started) {
            events.add(name);
            Log.i("Analytics", "Quantcast " + name);
        }
    }
}
