/*
 * Application subclass that starts the app-wide services once per process and keeps static handles
 * to itself and its context. onCreate sets those handles first, then starts crash reporting, push
 * notifications, analytics, device registration, interstitial preloading and the default cookie
 * handler. It also registers itself for activity lifecycle callbacks, and those callbacks record
 * the latest lifecycle step in a shared static string. onTrimMemory reads that string to set
 * wasInBackground. Analytics trackers are cached per TrackerName through a synchronized getter.
 */
package com.zalverel.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lasm.android.R;
import com.zalverel.push.Device;
import com.zalverel.push.OneSignalNotificationOpenedHandler;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.WebkitCookieManagerProxy;
import com.zalverel.tools.ads.interstitial.InterstitialAdsController;
import com.zalverel.utils.CacheUtils;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.util.HashMap;

public class BaseApplication extends MultiDexApplication
		implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static BaseApplication instance;

	private static Context mContext;
	/**
	 * Name of the last activity lifecycle step seen by the callbacks below, such as "Stop"; it
	 * starts empty.
	 */
	public static String stateOfLifeCycle = "";

	public String subscriptionUsername;
	public String subscriptionPassword;

	public static BaseApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Reads a boolean resource through the static context, so it needs onCreate to have run first.
	 */
	public static boolean shouldDisableAllKindOfAds() {
		return getContext().getResources().getBoolean(R.bool.disable_advertising);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		instance = this;
		registerActivityLifecycleCallbacks(this);
		// Crash reporting starts before the later steps, so the exception caught from device
		// registration can be logged through it.
		Fabric.with(this, new Crashlytics());

		// Web view debugging only in debuggable builds, never in a release.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		MySharedPreferences mySharedPreferences = new MySharedPreferences(getApplicationContext());
		subscriptionUsername = mySharedPreferences.getSubscriptionUsername();
		subscriptionPassword = mySharedPreferences.getSubscriptionPassword();

		OneSignal.startInit(this)
				.setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler())
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.init();

		// The default notification settings are applied after init, then the subscription follows
		// the push preference saved by the user.
		CommonFunctions.setOneSignalToDefaultNotificationSettings();
		OneSignal.setSubscription(mySharedPreferences.getPreferencesPush());

		if(CacheUtils.isSettingPreviouslyLoaded()) {
			EventsTracker.getTracker().activateAnalytics();
		}

		// A failed registration is logged and swallowed, so the remaining startup steps still run.
		try {
			Device.getInstance().register();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		InterstitialAdsController.getInstance().loadInterstitial();

		// Installed as the JVM-wide default, so java.net connections that consult CookieHandler
		// pass their cookies through this proxy, with every cookie accepted.
		WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(null, java.net.CookiePolicy.ACCEPT_ALL);

		CookieHandler.setDefault(coreCookieManager);
	}

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Cache of the most recently created tracker for each TrackerName; reads and writes go through
	 * the synchronized getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * A null or empty UA_ID returns the cached tracker, or null if none exists. Any other value
	 * creates a new tracker on each call, replaces the cached one and sets a 15-second local
	 * dispatch period.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId, String UA_ID) {
		if(UA_ID == null || UA_ID.length() == 0) {
			return mTrackers.containsKey(trackerId) ? mTrackers.get(trackerId) : null;
		}  else {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker newTracker = analytics.newTracker(UA_ID);
			analytics.setLocalDispatchPeriod(15);

			mTrackers.put(trackerId, newTracker);

			return mTrackers.get(trackerId);
		}
	}

	/**
	 * Becomes true only in onTrimMemory when the last step seen was "Stop"; activity creation and
	 * destruction reset it to false.
	 */
	public static boolean wasInBackground = false;

	/**
	 * These two static hooks only write a debug log and touch no state.
	 */
	public static void activityPaused() {
		Log.d("BaseApplication", "activityPaused");
	}

	public static void activityResumed() {
		Log.d("BaseApplication", "activityResumed");
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		wasInBackground = false;
		stateOfLifeCycle = "Create";
	}

	@Override
	public void onActivityStarted(Activity activity) {
		stateOfLifeCycle = "Start";
	}

	@Override
	public void onActivityResumed(Activity activity) {
		stateOfLifeCycle = "Resume";
	}

	@Override
	public void onActivityPaused(Activity activity) {
		stateOfLifeCycle = "Pause";
	}

	@Override
	public void onActivityStopped(Activity activity) {
		stateOfLifeCycle = "Stop";
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

		wasInBackground = false;
		stateOfLifeCycle = "Destroy";
	}

	@Override
	public void onTrimMemory(int level) {
		// Memory trimming that follows an activity stop is taken as the app having moved to the
		// background.
		if(stateOfLifeCycle.equals("Stop")) {
			wasInBackground = true;
		}
		super.onTrimMemory(level);
	}
}
