/*
 * Single shared tracker that sends each app event to the configured analytics services.
 * activateAnalytics reads the service ids from SettingsUtils and starts only the services whose id
 * is non-empty or whose config is non-null. The public track methods then send one event name to
 * the Google, Facebook, Quantcast and comScore helpers. The Google and Facebook helpers do nothing
 * while their tracker is still null, so events sent before activation are dropped for those two
 * services.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Post;
import com.zalverel.utils.SettingsUtils;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.HashMap;

public class EventsTracker {

    /**
     * Created eagerly when the class loads, which needs BaseApplication.getContext() to be usable
     * by then.
     */
    private static EventsTracker sharedTracker = new EventsTracker();

    private String ga_id = null;
    private Tracker googleTracker = null;
    private AppEventsLogger facebookTracker = null;
    private Context context;
    private Resources resources;

    private EventsTracker() {
            context = BaseApplication.getContext();
            resources = context.getResources();
    }

    public static EventsTracker getTracker() {
        if (sharedTracker == null)
            sharedTracker = new EventsTracker();
        return sharedTracker;
    }

    /**
     * Google Analytics
     */
    public void setGoogleAnalyticsId(String ga_id) {
        try {
        	// Any failure to obtain the tracker is reported to Crashlytics, and googleTracker
        	// keeps its previous value.
        	googleTracker = BaseApplication.getInstance().getTracker(BaseApplication.TrackerName.APP_TRACKER, ga_id);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Facebook
     */
    private void setFacebookId(String facebookId) {
        facebookTracker = AppEventsLogger.newLogger(context, facebookId);
    }

    /**
     * Quantcast
     */
    private void setQuantcastKey(String quantcastKey) {
        QuantcastClient.startQuantcast(BaseApplication.getInstance(), quantcastKey, null, null);
        QuantcastClient.setUsingSecureConnections(true);
        QuantcastClient.enableLogging(true);
    }

    /**
     * ComScore
     */
    private void setComScoreAnalytics(String publisherId, String publisherSecret) {
        PublisherConfiguration myPublisherConfig = new PublisherConfiguration.Builder()
                .publisherSecret(publisherSecret)
                .publisherId(publisherId)
                .build();

        Analytics.getConfiguration().addClient(myPublisherConfig);
        // comScore is started with the Facebook SDK's application context, so the Facebook SDK
        // must already be initialised when a comScore config exists.
        Analytics.start(FacebookSdk.getApplicationContext());
    }

    /**
     * Trackers
     */

    private void trackGoogleEvent(String mainElement, String eventType, String eventInfo) {
        if (googleTracker != null) {
            googleTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(mainElement)
                    .setAction(eventType)
                    .setLabel(eventInfo)
                    .build());

            Log.d("events_tracker", mainElement + " (" + eventType + ")");
        }
    }

    private void trackFacebookEvent(String mainElement, String eventType, String eventInfo) {
        if (facebookTracker != null) {
            // A null eventType logs the bare event name; otherwise eventInfo is stored in the
            // bundle under eventType as its key.
            if (eventType != null) {
                Bundle params = new Bundle();
                params.putSerializable(eventType, eventInfo);

                facebookTracker.logEvent(mainElement, params);
            } else {
                facebookTracker.logEvent(mainElement);
            }
        }
    }

    private void trackQuantcastEvent(String mainElement) {
        QuantcastClient.logEvent(mainElement);
    }

    /**
     * comScore gets only the event name, as the ns_category label of a view event.
     */
    private void trackComScoreEvent(String mainElement) {
        final String key = "ns_category";
        HashMap<String, String> labels = new HashMap<>();
        labels.put(key, mainElement);
        Analytics.notifyViewEvent(labels);
    }

    public void trackPostOpen(Post post) {
        // With Google active, opening a post also records a screen view and an "article" event
        // keyed by url, besides the generic "post" event below.
        if (googleTracker != null) {
            trackScreenView(post.url);
            trackGoogleEvent("article", " ", post.url);
            Log.d("events_tracker", "article: " + post.url);
        }

        String mainElement = "post";
        trackGoogleEvent(mainElement, mainElement, post.title);
        trackFacebookEvent(mainElement, mainElement, post.title);
        trackQuantcastEvent(mainElement);
        trackComScoreEvent(mainElement);
    }

    public void trackNotHomeCategoryOpen(String catSlug) {
        String mainElement = "list_category";
        trackGoogleEvent(mainElement, "actionName", catSlug);
        trackFacebookEvent(mainElement, "actionName", catSlug);
        trackQuantcastEvent(mainElement);
        trackComScoreEvent(mainElement);
    }

    public void trackHomeCategoryOpen() {
        String mainElement = "list_all";
        trackGoogleEvent(mainElement, "all articles", "");
        trackFacebookEvent(mainElement, "actionName", "all_articles");
        trackQuantcastEvent(mainElement);
        trackComScoreEvent(mainElement);
    }

    public void trackPageOpen(String pageName) {
        String mainElement = "page";
        trackGoogleEvent(mainElement, mainElement, pageName);
        trackFacebookEvent(mainElement, mainElement, pageName);
        trackQuantcastEvent(mainElement);
        trackComScoreEvent(mainElement);
    }

    public void trackSearch(String searchText) {
        String mainElement = "search";
        trackGoogleEvent(mainElement, searchText, "");
        trackFacebookEvent(mainElement, "searchTerm", searchText);
        trackQuantcastEvent(mainElement);
        trackComScoreEvent(mainElement);
    }

    public void trackFavorite(String action, String url) {
        String mainElement = "favorite";
        trackGoogleEvent(mainElement, action, url);
        trackFacebookEvent(mainElement, action, url);
        trackQuantcastEvent(mainElement);
        trackComScoreEvent(mainElement);
    }

    public void trackShare(String action, String url) {
        String mainElement = "sharing";
        trackGoogleEvent(mainElement, action, url);
        // Facebook always receives the url under the key "email", whatever action was passed.
        trackFacebookEvent(mainElement, "email", url);
        trackQuantcastEvent(mainElement);
        trackComScoreEvent(mainElement);
    }

    public void trackScreenView(String screenName) {
        if (googleTracker != null) {
        	googleTracker.setScreenName(screenName);
            googleTracker.send(new HitBuilders.ScreenViewBuilder().build());

        }
    }

    public void activateAnalytics() {
        String facebookAnalyticsId  = SettingsUtils.getFacebookAnalyticsId();
        String googleAnalyticsId    = SettingsUtils.getGoogleAnalyticsId();
        String quantcastKey         = SettingsUtils.getQuantcastAPIKey();
        SettingsUtils.ComscoreConfig comscoreConfig = SettingsUtils.getComscoreKey();

        // Each service is set up only when its id is non-empty; the calls go through getTracker()
        // to the shared instance.
        if (!facebookAnalyticsId.isEmpty()) {
            AppEventsLogger.activateApp(BaseApplication.getInstance(), facebookAnalyticsId);
            EventsTracker.getTracker().setFacebookId(facebookAnalyticsId);
        }

        if (!googleAnalyticsId.isEmpty()) {
            EventsTracker.getTracker().setGoogleAnalyticsId(googleAnalyticsId);
        }

        if (!quantcastKey.isEmpty()) {
            EventsTracker.getTracker().setQuantcastKey(quantcastKey);
        }
        // comScore is configured by a config object, so null rather than an empty string means it
        // is absent.
        if (comscoreConfig != null) {
            EventsTracker.getTracker().setComScoreAnalytics(
                    comscoreConfig.getC2Code(), comscoreConfig.getSecretCode());
        }
    }
}
