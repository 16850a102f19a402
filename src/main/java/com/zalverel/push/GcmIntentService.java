/*
 * Turns an incoming GCM push into a system notification that opens the splash screen. Receiver
 * hands the intent to onHandleIntent, which runs on the IntentService worker thread. It checks the
 * push preference and reads the message, post_id, url or openURL, and featured_image extras. It
 * then builds the notification, adds the post and url extras to the launch intent, and posts it.
 * On the normal paths the wakeful hold is released through Receiver.completeWakefulIntent.
 */
package com.zalverel.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lasm.android.R;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.tools.MySharedPreferences;

import java.util.concurrent.ExecutionException;

public class GcmIntentService extends IntentService {
    /**
     * Every push is posted under this one id, so a new notification replaces the previous one
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 0;
    public static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With push disabled the message is dropped, and the wakeful hold from Receiver released.
        if (!(new MySharedPreferences(getApplicationContext())).getPreferencesPush()) {
            Receiver.completeWakefulIntent(intent);
            return;
        }
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String action = intent.getAction();
        Log.e(TAG, "action is " + action);
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras, or an empty bundle, posts nothing but still reaches the
        // release at the end.
        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle	
            Log.d(TAG, "messageType=" + messageType);
            Log.d(TAG, "extras=" + extras.toString());
            // Only ordinary data messages build a notification; any other message type falls
            // through to the release at the end.
            if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                String message = intent.getStringExtra("message");    // set message
                // A GCM message without a "message" extra is dropped.
                if (message == null) {
                    Receiver.completeWakefulIntent(intent);
                    return;
                }

                String postID = extras.getString("post_id");

                String url = extras.getString("url", "");
                // A missing or blank url falls back to openURL, so url " " with openURL "x" yields
                // "x".
                if(url.trim().isEmpty()) url = extras.getString("openURL", "");

                String featuredImage = extras.getString("featured_image");

                // The list format defaults to "extended", so a device where the setting was never
                // stored gets the picture style.
                SharedPreferences preferences = getBaseContext().getSharedPreferences( "ZalverelPreferences", MODE_PRIVATE );				
				boolean showExtended = preferences.getString("list_format", "extended").equals("extended");

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message);

                // Without an image, the launcher icon is the large icon and the whole message is
                // shown as expandable big text.
                if (featuredImage == null) {
					mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                }
                else {
                    Bitmap imageBitMap = null;
                    try {
                        // get() blocks this worker thread until Glide delivers the bitmap; if it
                        // is interrupted or the load fails, the bitmap stays null.
                        imageBitMap = Glide.with(this).load(featuredImage).asBitmap().into(-1,-1).get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();

                    }
					
					// The big-picture layout needs the extended list format and API 16 or later;
					// otherwise the downloaded image is only used as the large icon.
					if (showExtended && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
		                NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
		                notificationStyle.setBigContentTitle(getString(R.string.app_name));
		                notificationStyle.bigPicture(imageBitMap);
		                notificationStyle.setSummaryText(message);
		
		                mBuilder.setStyle(notificationStyle);					
						mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
					} else {
	                    mBuilder.setLargeIcon(imageBitMap);
	                }
					
					// If the image failed to load, big text replaces any picture style already
					// set, so the message is still fully readable.
					if (imageBitMap == null) {
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
					}
					
                }

                Intent resultIntent = new Intent(this, SplashScreenActivity.class);

                // Clearing the task makes a tap restart the app from the splash screen rather than
                // resume an earlier screen.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Both a post id and a url can be attached; the from-push flag is set when either
                // one is present.
                if (postID != null) {
                    resultIntent.putExtra(HomepageActivity.EXTRA_POST_ID, Integer.parseInt(postID));
                    resultIntent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
                }
                if(url != null && url.trim().length() > 0) {
                    resultIntent.putExtra(HomepageActivity.EXTRA_URL, url);
                    resultIntent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
                }

                // FLAG_CANCEL_CURRENT with a fixed request code replaces the earlier pending
                // intent, so a tap delivers the extras of the newest push.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                mBuilder.setAutoCancel(true);
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
                // A RuntimeException from posting is sent to Crashlytics instead of stopping the
                // service.
                try {
                    mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
                }
                catch (RuntimeException runtimeException ) {
                    Crashlytics.logException( runtimeException );
                }
            }
        }

        Receiver.completeWakefulIntent(intent);
    }

    private int getNotificationIcon() {
        // On Lollipop and later the dedicated notification drawable is used; older versions use
        // the launcher icon.
        boolean whiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.ic_notification : R.drawable.ic_launcher;
    }
}
