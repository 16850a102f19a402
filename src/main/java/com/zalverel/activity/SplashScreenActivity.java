/*
 * Runs on launch: it shows a splash image, optionally a blocking login dialog for subscriptions,
 * and then loads data before handing over to the homepage. Push details arrive two ways, as static
 * values in the OneSignal opened handler copied into the intent at start, and through the
 * onOpenedFromPush callback; loadGoodHomepage forwards them. manageCorrectLoaders queues settings
 * when needed, left menu data and home posts on the serial executor. Each completion sets its own
 * flag and checks the others, so the last to finish starts the homepage and closes this activity.
 * With subscriptions on and no stored credentials, loading waits for a successful login.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.lasm.android.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.push.OneSignalNotificationOpenedHandler;
import com.zalverel.sqlite.PostsTable;
import com.zalverel.tasks.LoadingSettingData;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.utils.CacheUtils;
import com.zalverel.utils.SettingsUtils;
import com.zalverel.utils.Utils;

import io.fabric.sdk.android.Fabric;

/**
 * This activity is displayed first on all launches.
 * It displays a splash screen while fetching settings.
 * It displays a login window with registration/forgot password links if subscriptions are enabled in configuration.
 */

public class SplashScreenActivity extends BaseFragmentActivity implements OneSignalNotificationOpenedHandler.OpenedFromPushListener {

    /**
     * Intent extra key; when its boolean is true, onCreate or onNewIntent logs out of the
     * subscription.
     */
    public static final String EXTRA_LOGOUT = "performLogout";

    public ProgressBar progress;
    public static boolean nothing_to_display = false;

    /**
     * These three flags gate loadGoodHomepage; settingsHasBeenLoaded is set at once when the
     * settings need no download.
     */
    private boolean homePostsLoaded;
    private boolean settingsHasBeenLoaded;
    private boolean leftMenuDataHasBeenLoaded;

    private MySharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before anything else, so the Crashlytics.logException calls in
        // the login task run against an initialized instance.
        Fabric.with(this, new Crashlytics());
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.splashscreen);
        ((ImageView) findViewById(R.id.splash_image)).setImageResource(R.drawable.splash);
        preferences = new MySharedPreferences(getApplicationContext());

        // Registered here and removed in onDestroy, so the handler can call onOpenedFromPush while
        // this activity exists.
        OneSignalNotificationOpenedHandler.addListener(this);
        addOneSignalParamsToIntent();

        // Cached posts are cleared only when online, so an offline launch keeps what is stored.
        if (CommonFunctions.hasInternet(this)) {
            CommonFunctions.clearPostsFromDb(this);
        }

        boolean performLogout = getIntent().getBooleanExtra(SplashScreenActivity.EXTRA_LOGOUT, false);
        if (performLogout) {
            CommonFunctions.subscriptionLogout();
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A non-empty plugin_url clears the cache and is saved as appetizer_url in the
            // settings preferences; the local preferences variable here shadows the field.
            String urlFromIntent = bundle.getString("plugin_url", "");
            if (urlFromIntent.length() > 0) {
                Utils.cleanCache();
                SharedPreferences preferences = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("appetizer_url", urlFromIntent);
                editor.apply();
            }
        }

        progress = (ProgressBar) findViewById(R.id.splash_progress);

        // With subscriptions on and no stored credentials, the loaders start only after a
        // successful login from the dialog.
        if (needsSubscriptionsLoginDialog()) {
            showSubscriptionsLoginDialog();
        } else {
            manageCorrectLoaders();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OneSignalNotificationOpenedHandler.removeListener(this);
    }

    @Override
    public void onOpenedFromPush() {
        // Only marks the intent; loadGoodHomepage reads this flag to decide whether to forward the
        // post id and URL.
        getIntent().putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
    }

    public void loadGoodHomepage() {
        Intent intent = new Intent(getApplicationContext(), HomepageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Push extras are forwarded only when the from-push flag is set; for example, an intent
        // holding EXTRA_POST_ID 42 but no EXTRA_IS_FROM_PUSH opens the homepage without the post
        // id.
        if (getIntent().hasExtra(HomepageActivity.EXTRA_IS_FROM_PUSH)) {
            if (getIntent().hasExtra(HomepageActivity.EXTRA_POST_ID)) {
                intent.putExtra(HomepageActivity.EXTRA_POST_ID, getIntent().getIntExtra(HomepageActivity.EXTRA_POST_ID, 0));
            }
            if (getIntent().hasExtra(HomepageActivity.EXTRA_URL)) {
                intent.putExtra(HomepageActivity.EXTRA_URL, getIntent().getStringExtra(HomepageActivity.EXTRA_URL));
            }
            intent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
        }
        startActivity(intent);
        // No transition animation, matching FLAG_ACTIVITY_NO_ANIMATION; finish removes the splash
        // from the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Absolute URLs pass through unchanged; a URL starting with '/' is appended to the root_url
     * resource without its leading slash, so "/register" becomes root_url followed by "register".
     * url must be non-empty, since charAt(0) is read first.
     */
    public Uri getURI(String url) {
        if (url.charAt(0) != '/') {
            return Uri.parse(url);
        } else {
            return Uri.withAppendedPath(Uri.parse(getResources().getString(R.string.root_url)), url.substring(1));
        }
    }

    public void showSubscriptionsLoginDialog() {
        final AlertDialog.Builder dialog_login = new AlertDialog.Builder(this);
        final View alertDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
        final EditText txt_username = (EditText) alertDialogView.findViewById(R.id.login_username);
        final EditText txt_password = (EditText) alertDialogView.findViewById(R.id.login_password);
        final CheckBox showPasswordCheck = (CheckBox) alertDialogView.findViewById(R.id.login_show_password);
        final View showPasswordLabel = alertDialogView.findViewById(R.id.login_show_password_label);

        final Button btn_register = (Button) alertDialogView.findViewById(R.id.btn_register);
        final Button btn_forgot = (Button) alertDialogView.findViewById(R.id.btn_forgetpassword);

        setupPasswordShowListeners(showPasswordCheck, showPasswordLabel, txt_password);

        // Pre-fills any stored credentials.
        txt_username.setText(preferences.getSubscriptionUsername());
        txt_password.setText(preferences.getSubscriptionPassword());

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both links; each opens a resource URL, resolved through
                // getURI, in an external viewer.
                if (v == btn_register) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, getURI(getResources().getString(R.string.url_customer_about)));
                    startActivity(browserIntent);
                } else if (v == btn_forgot) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, getURI(getResources().getString(R.string.url_forget_password)));
                    startActivity(browserIntent);
                }
            }
        };

        btn_register.setOnClickListener(clickListener);
        btn_forgot.setOnClickListener(clickListener);

        dialog_login.setView(alertDialogView);
        dialog_login.setTitle(getString(R.string.action_login));
        dialog_login.setCancelable(false);
        // Empty handler only so the positive button is created; its click handling is replaced in
        // onShow.
        dialog_login.setPositiveButton(getString(R.string.action_login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = dialog_login.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Setting the button's own View listener after show replaces the dialog's default
                // handling, which would dismiss it on click; the dialog stays open while login
                // runs and after a failure.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.setTitle(getString(R.string.loading));
                        subscriptionLogin(dialog);
                    }
                });
            }

            // Field values are read here on the UI thread before the task starts, since
            // doInBackground must not touch views; every view update from the task goes through
            // runOnUiThread.
            private void subscriptionLogin(final AlertDialog dialog) {
                final String username = txt_username.getText().toString();
                final String password = txt_password.getText().toString();
                final AlertDialog finalDialog = dialog;
                final Button loginButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                new AsyncTask<Void, Void, Void>() {
                    // The dialog asks again, after a refused login or a failed call.
                    private final Runnable tryAgain = new Runnable() {
                        @Override
                        public void run() {
                            finalDialog.setTitle(getString(R.string.error_try_again));
                            loginButton.setText(getString(R.string.action_login));
                        }
                    };

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Log.i("subscriptions", "start");
                            SplashScreenActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalDialog.setTitle(getString(R.string.loading));
                                    loginButton.setText(getString(R.string.loading));
                                }
                            });
                            // On success the dialog closes and loading starts; a false result or
                            // any exception leaves the dialog open with the try-again title.
                            if (CommonFunctions.subscriptionLogin(username, password)) {
                                Log.d("subscriptions", "Login OK");
                                SplashScreenActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalDialog.dismiss();
                                        manageCorrectLoaders();
                                    }
                                });
                            } else {
                                Log.e("subscriptions", "Login ERROR");

                                SplashScreenActivity.this.runOnUiThread(tryAgain);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            Log.e("subscriptionLogin", "e: " + e);
                            SplashScreenActivity.this.runOnUiThread(tryAgain);
                        }
                        return null;
                    }
                }.execute(null, null, null);
            }
        });

        // The dialog is not cancelable, so Back is handled here: a completed, non-canceled Back
        // key release closes the whole activity.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_UP)
                        && !event.isCanceled()) {
                    finish();
                    return true;
                }
                return false;
            }

        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs out; the new intent is not passed to setIntent, so getIntent() keeps returning
        // the launch intent.
        boolean performLogout = intent.getBooleanExtra(SplashScreenActivity.EXTRA_LOGOUT, false);
        if (performLogout) {
            CommonFunctions.subscriptionLogout();
        }
    }

    private void manageCorrectLoaders() {
        // Settings are downloaded on a fresh install or when no cached settings exist; otherwise
        // the cached settings count as already loaded.
        if (isFirstInstall() || !CacheUtils.isSettingPreviouslyLoaded()) {
            new LoadingSettingData(new LoadingSettingData.SettingsLoadingCallback() {
                @Override
                public void onLoaded() {
                    settingsHasBeenLoaded = true;
                    // Analytics is activated only after a settings download; the cached path skips
                    // this call.
                    EventsTracker.getTracker().activateAnalytics();

                    if (leftMenuDataHasBeenLoaded && homePostsLoaded) {
                        loadGoodHomepage();
                    }
                }
            }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            settingsHasBeenLoaded = true;
        }
        // SERIAL_EXECUTOR runs these tasks one at a time in submission order: settings first when
        // queued, then left menu, then home posts.
        new LoadingLeftMenuData().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        new PrefetchHomePosts().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private boolean needsSubscriptionsLoginDialog() {
        boolean subscriptions_enable = getApplicationContext().getResources().getBoolean(R.bool.subscriptions);
        MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());
        // Only null counts as missing, so stored empty strings do not bring the dialog back.
        return subscriptions_enable && (preferences.getSubscriptionUsername() == null || preferences.getSubscriptionPassword() == null);
    }

    private void setupPasswordShowListeners(final CheckBox showPasswordCheck, final View showPasswordLabel, final EditText txt_password) {
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The visible-password type shows the text; the other branch restores masked
                    // text input.
                    txt_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    txt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can move the cursor, so it is placed back at the end of
                // the text.
                txt_password.setSelection(txt_password.length());
            }
        });
        showPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the label toggles the box through the same listener as tapping it.
                showPasswordCheck.performClick();
            }
        });
    }

    private boolean isFirstInstall() {
        boolean result = false;
        try {
            String packageName = BaseApplication.getContext().getPackageName();
            PackageManager packageManager = BaseApplication.getContext().getPackageManager();

            // Both times come from the same package info and match until the app is first updated:
            // installed at time T and never updated gives T == T and true. An unknown package name
            // gives false.
            long installTime = packageManager.getPackageInfo(packageName, 0).firstInstallTime;
            long updateTime = packageManager.getPackageInfo(packageName, 0).lastUpdateTime;

            if (installTime == updateTime) {
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    private class LoadingLeftMenuData extends AsyncTask<Void, Void, Void> {
        public LoadingLeftMenuData() { }

        @Override
        protected Void doInBackground(Void... params) {
            // Left menu data is fetched first; the posts table is then emptied only when online.
            CommonFunctions.getAllForLeftMenu(SplashScreenActivity.this);
            if (CommonFunctions.hasInternet(getApplicationContext())) {
                PostsTable postsT = new PostsTable(getApplicationContext());
                postsT.open();
                postsT.clearTable();
                postsT.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            leftMenuDataHasBeenLoaded = true;

            // Whichever of the three flags is set last starts the homepage.
            if (settingsHasBeenLoaded && homePostsLoaded) {
                loadGoodHomepage();
            }
        }
    }

    private class PrefetchHomePosts extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Downloads the all-posts list ahead of the homepage.
            CommonFunctions.downloadPosts(SplashScreenActivity.this, Config.ALL_POSTS, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            homePostsLoaded = true;
            if (leftMenuDataHasBeenLoaded && settingsHasBeenLoaded) {
                loadGoodHomepage();
            }
        }
    }

    private void addOneSignalParamsToIntent() {
        // Copies push values left by the handler into this intent: a post id above 0 and a
        // non-null URL each also set the from-push flag.
        if (OneSignalNotificationOpenedHandler.getOnesignal_post_id() > 0) {
            getIntent().putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
            getIntent().putExtra(HomepageActivity.EXTRA_POST_ID, OneSignalNotificationOpenedHandler.getOnesignal_post_id());
        }

        if (OneSignalNotificationOpenedHandler.getOnesignal_post_url() != null) {
            getIntent().putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
            getIntent().putExtra(HomepageActivity.EXTRA_URL, OneSignalNotificationOpenedHandler.getOnesignal_post_url());
        }

        // The handler's values are reset after copying, so the same values are not copied into a
        // later launch.
        OneSignalNotificationOpenedHandler.postIdToDefaultValue();
        OneSignalNotificationOpenedHandler.postUrlToDefaultValue();
    }
}
