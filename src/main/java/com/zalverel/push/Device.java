/*
 * Keeps the device's GCM registration token in one shared instance and reports it, with the user's
 * category tags, to a push REST API and to OneSignal. register and update each run on an
 * AsyncTask: they fetch a token from GoogleCloudMessaging and store it with setRegid. They then
 * call registerToPushbots or updateTags, which read the token back with getRegid, so the token
 * must be set first. Tag sets come from the "tags" string set in the ZalverelPreferences file,
 * which also holds the timestamp that limits how often registerToPushbots runs. Errors from the
 * token request and the HTTP calls are logged to Crashlytics rather than returned.
 */
package com.zalverel.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.SettingsUtils;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holding the device info
 */
public class Device {

    private static final String BASE_URL = "https://push.appvendor.example/api";
    private static final String REGISTRATION_URL = BASE_URL + "/devices/register";

    // Registration token to register with pushbots
    private String regid = null;

    // Singleton
    public static Device deviceInstance = new Device();
    /**
     * The private constructor plus the eagerly created static field give one shared Device for the
     * whole process.
     */
    private Device(){}
    public static Device getInstance(){ return deviceInstance;}

    /**
     * Synchronized because the token is written on an AsyncTask thread and read elsewhere; locking
     * both accessors makes the written value visible to readers.
     */
    public synchronized String getRegid() {
        return regid;
    }
    public synchronized void setRegid(String value) {regid = value;}

    /**
     * Register with GCM
     */
    public void register(){
        // In demo mode nothing is requested or sent.
        if(!SettingsUtils.isInDemoMode()) {
            final Device device = this;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... unused) {
                    try {

                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(BaseApplication.getContext());
                        // The token is stored before registerToPushbots runs, because that method
                        // reads it through getRegid.
                        device.setRegid(gcm.register(CommonFunctions.getSenderId()));
                        device.registerToPushbots();

                    } catch (Exception ex) {

                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                        Log.e("gmc", "error getting regid");

                    }
                    return null;
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Register with GCM and update tags
     */
    public void update(){
        final Device device = this;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                try {

                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(BaseApplication.getContext());
                    // Unlike register, update does nothing at all unless Play services report
                    // SUCCESS.
                    if(device.isGooglePlayServicesAvailable(BaseApplication.getContext())){
                        device.setRegid(gcm.register(CommonFunctions.getSenderId()));
                        // updateTags sends on every call, with no time limit and no stored
                        // timestamp.
                        device.updateTags();
                    }

                } catch (IOException ex) {
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                    Log.e("gmc", "error getting regid");

                }
                return null;
            }
        }.execute(null, null, null);
    }


    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status, such as missing, outdated
     * or disabled services, gives false.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }








    /**
     * Content type used for the bodies of all three PUT requests.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    // After that time the app will register again
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24;

    private void registerToPushbots(){

        SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

        // Never registered gives -1, so the expiry is 86,399,999 ms after the epoch, long past,
        // and the first call proceeds. After a success at time T, a call at T + 3 h returns early
        // and one at T + 25 h registers again.
        long last_push_registration = settings.getLong("last_push_registration", -1L);
        long expiration_time = last_push_registration + REGISTRATION_EXPIRY_TIME_MS;

        if(System.currentTimeMillis() < expiration_time){
            // No need to register
            return;
        }

        String gcmToken = this.getRegid();
        String  pushBotsAppId = BaseApplication.getContext().getString(R.string.pushbots_app_id);

        int statusCode = 0;

        // Build tags to send with the request
        Set<String> defaultTags = CommonFunctions.categoryIdsInFilter(BaseApplication.getContext(), null);
        // With no stored tags, the default comes from categoryIdsInFilter; updateTags falls back
        // to {"all"} instead.
        Set<String> categorySubStrings = settings.getStringSet("tags", defaultTags);


        try {

            OkHttpClient client = new OkHttpClient();

            JSONObject jObj = new JSONObject();

            // The array follows the set's iteration order, which a HashSet does not fix.
            JSONArray jArr = new JSONArray(categorySubStrings);

            jObj.put("token", gcmToken);
            jObj.put("platform", "1");
            jObj.put("tag", jArr);

            RequestBody body = RequestBody.create(JSON, jObj.toString());

            Request request = new Request.Builder()
                    .url(BaseApplication.getContext().getString(R.string.pushbots_api_url) + "/deviceToken")
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("X-PUSHBOTS-APPID",pushBotsAppId)
                    .put(body)
                    .build();

            // execute blocks until the response arrives, which is why callers run this on an
            // AsyncTask.
            Response response = client.newCall(request).execute();
            statusCode = response.code();
            Log.d("gcm", "response: "+ statusCode+" - "+ response.body().toString());
            response.close();

            // Send tags to one signal
            sendTagsToOneSignal(jArr);


        } catch (Exception ex) {

            Crashlytics.logException(ex);
            ex.printStackTrace();

        }

        // statusCode stays 0 when an exception is thrown. So the timestamp is saved only for 200
        // or 201, and any other outcome lets the next call try again.
        if( statusCode == 201 || statusCode == 200){

            // If the registration succeeded, store the value of it
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putLong("last_push_registration", System.currentTimeMillis());
            prefEditor.apply();

        }

    }

    /**
     * Sends only the token and platform to the /deviceToken/del endpoint; the status code is only
     * logged and changes no stored state.
     */
    private void unregisterFromPushbots(){

        String gcmToken = this.getRegid();
        String  pushBotsAppId = BaseApplication.getContext().getString(R.string.pushbots_app_id);


        try {

            OkHttpClient client = new OkHttpClient();

            JSONObject jObj = new JSONObject();

            jObj.put("token", gcmToken);
            jObj.put("platform", "1");

            RequestBody body = RequestBody.create(JSON, jObj.toString());

            Request request = new Request.Builder()
                    .url(BaseApplication.getContext().getString(R.string.pushbots_api_url) + "/deviceToken/del")
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("X-PUSHBOTS-APPID",pushBotsAppId)
                    .put(body)
                    .build();

            Response response = client.newCall(request).execute();
            int statusCode = response.code();
            Log.d("gcm", "response: "+ statusCode+" - "+ response.body().toString());
            response.close();


        } catch (Exception ex) {

            Crashlytics.logException(ex);
            ex.printStackTrace();

        }

    }

    /**
     * Sends the stored tags to the /tags endpoint and then to OneSignal; nothing is stored
     * afterward.
     */
    private void updateTags(){

        String gcmToken = this.getRegid();
        String  pushBotsAppId = BaseApplication.getContext().getString(R.string.pushbots_app_id);
        SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        Set<String> tmpdefault = new HashSet<>();
        tmpdefault.add("all");
        Set<String> categorySubStrings = settings.getStringSet("tags", tmpdefault);

        try {

            OkHttpClient client = new OkHttpClient();

            JSONObject jObj = new JSONObject();

            JSONArray jArr = new JSONArray(categorySubStrings);
            jObj.put("token", gcmToken);
            jObj.put("platform", "1");
            jObj.put("tag", jArr);
            RequestBody body = RequestBody.create(JSON, jObj.toString());

            Request request = new Request.Builder()
                    .url(BaseApplication.getContext().getString(R.string.pushbots_api_url) + "/tags")
                    .header("Accept","application/json")
                    .header("Content-type","application/json")
                    .header("X-PUSHBOTS-APPID",pushBotsAppId)
                    .put(body)
                    .build();

            Response response = client.newCall(request).execute();
            int statusCode = response.code();
            Log.d("gcm", "response: "+ statusCode+" - "+ response.body().toString());
            response.close();

            // Send tags to one signal
            sendTagsToOneSignal(jArr);


        } catch (Exception ex) {

            Crashlytics.logException(ex);
            ex.printStackTrace();

        }

    }

    /**
     * Builds one OneSignal tag map from the selected category ids and the categories in the left
     * menu read from the database. A key with a value is a subscribed tag, and a key with an empty
     * value is an unsubscribed one.
     */
    private void sendTagsToOneSignal(JSONArray selectedCategories) throws JSONException {
        MySharedPreferences settings = new MySharedPreferences(BaseApplication.getContext());

        Map<String, String> tags = new HashMap<>();
        // Each selected id starts with an empty value; menu categories with the same id overwrite
        // it below. A selected id missing from the menu keeps the empty value.
        for (int i = 0; i < selectedCategories.length(); i++)
            tags.put((String)selectedCategories.get(i), "");

        String allPushes = "all";
        // In all-pushes mode, "all" and every menu category get their own id as value, whatever
        // the selection.
        if (settings.getPreferencesAll()) {
            tags.put(allPushes, allPushes);
            CategoryPage cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(BaseApplication.getContext());
            if (cat_pages_menu != null && cat_pages_menu.getList_categories() != null)
                for (Category category : cat_pages_menu.getList_categories())
                    tags.put("" + category.getId(), "" + category.getId());
        } else {
            tags.put(allPushes, "");

            // With nothing selected, only "all" and any earlier keys are sent, all with empty
            // values.
            if (selectedCategories.length() > 0) {
                CategoryPage cat_pages_menu = CommonFunctions.getAllForLeftMenuFromDB(BaseApplication.getContext());
                if (cat_pages_menu != null && cat_pages_menu.getList_categories() != null)
                    for (Category category : cat_pages_menu.getList_categories()) {
                        boolean checked = false;
                        for (int i = 0; i < selectedCategories.length(); i++) {
                            // Each selected id is resolved through filterById; an id no longer in
                            // the menu matches no category.
                            Category parentCat = cat_pages_menu.filterById("" + selectedCategories.get(i));
                            // Example: selected ["5"] and menu categories 3 and 5 give {"5":"5",
                            // "3":"", "all":""}.
                            if (parentCat != null && category.getId() == parentCat.getId())
                                checked = true;
                        }

                        if (checked)
                            tags.put("" + category.getId(), "" + category.getId());
                        else
                            tags.put("" + category.getId(), "");
                    }
            }
        }

        // The whole map goes to OneSignal as a single JSON object.
        OneSignal.sendTags(new JSONObject(tags));
    }
}
