package com.zalverel.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each to GcmIntentService, holding a wake lock until it is done.
 */
public class Receiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
    startWakefulService(context, intent);
  }
}
