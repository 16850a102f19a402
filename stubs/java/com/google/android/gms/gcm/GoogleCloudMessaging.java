// Stand-in for GCM: registration returns a token made from the sender id and the package.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_GCM = "gcm";
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String getMessageType(Intent intent) {
        return MESSAGE_TYPE_GCM;
    }

    public String register(String... senderIds) throws IOException {
        // Makes the token locally and never throws, unlike the real server call.
        return TextUtils.join(",", senderIds) + ":" + context.getPackageName();
    }
}
