// Stand-in for comScore's Analytics: once started, keeps each view event and logs it under "Analytics".
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Analytics {
    public static final List<Map<String, String>> events = new ArrayList<>();
    private static final Configuration configuration = new Configuration();
    private static boolean started;

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
        started = true;
    }

    /**
     * Only stores and logs the labels; comScore sends the event.
     */
    public static void notifyViewEvent(Map<String, String> labels) {
        if (started) {
            events.add(labels);
            Log.i("Analytics", "comScore " + labels);
        }
    }
}
