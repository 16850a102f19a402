/*
 * Loads and shows full-screen interstitial ads from whichever network the "advertising_platform"
 * setting names, through one shared controller instance. For AdMob and Facebook, loadInterstitial
 * preloads into a cached instance, showInterstitial shows it only if it is already loaded, and a
 * dismissal triggers the next load, so loadInterstitial must be called at least once before
 * anything can appear. For MoPub and the publisher (GDFP) network, showInterstitial creates, loads
 * and shows a new ad in one step. showInterstitial acts only when a static counter reaches a
 * multiple of the configured interval.
 */
package com.zalverel.tools.ads.interstitial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.AdType;
import com.zalverel.utils.SettingsUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class InterstitialAdsController {
    /**
     * Created eagerly when the class loads; the listeners below call back into this instance, so
     * all cached ad objects live here.
     */
    private static final InterstitialAdsController ourInstance = new InterstitialAdsController();
    private String INTERSTITIAL_ADS_CONTROLLER_TAG = "controller_tag";

    public static InterstitialAdsController getInstance() {
        return ourInstance;
    }

    /**
     * Static and never reset in this class, so the count runs across every caller for the life of
     * the process.
     */
    private static int insterstialCounter = 0;

    /**
     * The AdMob and Facebook fields are built lazily and reused; the MoPub and GDFP fields are
     * replaced on each qualifying show.
     */
    private InterstitialAd adMobInterstitialAdInstance;
    private MoPubInterstitial gMopubInter;
    private PublisherInterstitialAd gGDFSInter;
    private com.facebook.ads.InterstitialAd facebookInterstitialAdInstance;

    private InterstitialAdsController() {
    }

    /**
     * The unit ID is read only when the instance is first built, because nothing here clears this
     * field.
     */
    private InterstitialAd getAdmobInterstitialAdInstance() {
        if (adMobInterstitialAdInstance == null) {
            final String unitID = SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("android_interstitial_unit_id", "");
            InterstitialAd interstitial = new InterstitialAd(BaseApplication.getContext());
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // Failure is only logged with no retry; another request goes out on the next
                    // loadInterstitial call.
                    Crashlytics.logException(new Exception("Interstitial ad failed to load"));
                }

                // Reloading right after a close keeps a ready ad waiting for the next
                // showInterstitial.
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    loadInterstitial();
                }
            });
            interstitial.setAdUnitId(unitID);
            adMobInterstitialAdInstance = interstitial;
        }
        return adMobInterstitialAdInstance;
    }

    /**
     * Unlike AdMob, the unit ID goes into the constructor, and destroyFacebookAd clears this
     * field, so the next call rebuilds with the current setting.
     */
    private com.facebook.ads.InterstitialAd getFacebookInterstitialAdInstance() {
        if (facebookInterstitialAdInstance == null) {
            final String unitID = SettingsUtils.getSettingsPreference(BaseApplication.getContext()).getString("android_interstitial_unit_id", "");
            facebookInterstitialAdInstance = new com.facebook.ads.InterstitialAd(BaseApplication.getContext(), unitID);
            facebookInterstitialAdInstance.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // The same instance is reloaded so the next show has an ad ready.
                    loadInterstitial();
                }


                @Override
                public void onError(Ad ad, AdError adError) {
                    Crashlytics.logException(new Exception(adError.getErrorMessage()));
                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
        }
        return facebookInterstitialAdInstance;
    }

    /**
     * Only the Facebook ad is released here; the null check is required because destroyFacebookAd
     * dereferences the field.
     */
    public void destroyInterstitial() {
        if (facebookInterstitialAdInstance != null) {
            destroyFacebookAd();
        }
    }

    /**
     * Callers must ensure the field is non-null; setting it to null makes the getter build a fresh
     * instance.
     */
    private void destroyFacebookAd() {
        facebookInterstitialAdInstance.destroy();
        facebookInterstitialAdInstance = null;
    }

    /**
     * Passing false for incrementCounter re-checks the interval without counting the call, so a
     * counter already on a multiple can show again.
     */
    public void showInterstitial(final Activity activity, boolean incrementCounter) {
        if (incrementCounter) {
            insterstialCounter++;
        }
        SharedPreferences sp = SettingsUtils.getSettingsPreference(activity);
        int interstitialInterval = sp.getInt("android_interstitial_interval", 0);
        // An interval of 0, the default when unset, turns interstitials off. With interval 4,
        // calls that bring the counter to 4 and 8 show an ad, while 5 through 7 do nothing.
        if (interstitialInterval != 0 && insterstialCounter % interstitialInterval == 0) {
            String advertisingPlatform = sp.getString("advertising_platform", "");
            // These two networks are fetched on demand at show time rather than preloaded.
            if (advertisingPlatform.equals(AdType.MOPUB.getSharedPreferencesName()) || advertisingPlatform.equals(AdType.GDFP.getSharedPreferencesName())) {
                String unitID = sp.getString("android_interstitial_unit_id", "");
                if (unitID.length() > 0) {
                    if (advertisingPlatform.equals(AdType.MOPUB.getSharedPreferencesName())) {
                        // Any previous MoPub ad is destroyed before its reference is overwritten.
                        if (gMopubInter != null) {
                            gMopubInter.destroy();
                        }
                        gMopubInter = new MoPubInterstitial(activity, unitID);
                        gMopubInter.load();
                        // The listener is attached after load() is called; onInterstitialLoaded
                        // shows the ad at once if it reports ready.
                        gMopubInter.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                            @Override
                            public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                                if (gMopubInter.isReady()) {
                                    gMopubInter.show();
                                }
                            }

                            @Override
                            public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                                // forceRefresh asks MoPub to fetch again after a failure.
                                moPubInterstitial.forceRefresh();
                            }

                            @Override
                            public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

                            }

                            @Override
                            public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

                            }

                            @Override
                            public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                                moPubInterstitial.destroy();
                            }
                        });
                    } else {
                        // A new publisher ad is built on the application context for every
                        // qualifying show and displayed as soon as it loads; a failure while
                        // showing is logged, not rethrown.
                        gGDFSInter = new PublisherInterstitialAd(activity.getApplicationContext());
                        gGDFSInter.setAdUnitId(unitID);
                        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                        gGDFSInter.setAdListener(new AdListener(){
                            @Override
                            public void onAdLoaded() {
                                try {
                                    gGDFSInter.show();
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The request is sent only after the listener is set, so onAdLoaded is not
                        // missed.
                        gGDFSInter.loadAd(adRequest);
                    }
                }
            } else if (advertisingPlatform.equals(AdType.ADMOB.getSharedPreferencesName())) {
                // If the ad is not loaded yet, nothing is shown and no load starts here; that
                // depends on loadInterstitial or the close callback.
                if (adMobInterstitialAdInstance != null && adMobInterstitialAdInstance.isLoaded()) {
                    adMobInterstitialAdInstance.show();
                }
            } else if (advertisingPlatform.equals(AdType.FB.getSharedPreferencesName())) {
                if (facebookInterstitialAdInstance != null && facebookInterstitialAdInstance.isAdLoaded()) {
                    try {
                        facebookInterstitialAdInstance.show();
                    } catch (Exception e) {
                        // Drop the failed ad and start loading a fresh one.
                        destroyFacebookAd();
                        // Goes through the singleton, the same object as this one, to rebuild and
                        // reload the Facebook ad.
                        InterstitialAdsController.getInstance().loadInterstitial();
                        Crashlytics.logException(new Exception("When displaying facebook interstitial add", e));
                        Log.e(INTERSTITIAL_ADS_CONTROLLER_TAG, "When displaying facebook interstitial add", e);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when all ads are globally disabled or the unit ID is empty, and handles only
     * AdMob and Facebook. The isLoaded checks avoid replacing an ad that is already waiting to be
     * shown.
     */
    public void loadInterstitial() {
        if (!BaseApplication.shouldDisableAllKindOfAds()) {
            SharedPreferences sp = SettingsUtils.getSettingsPreference(BaseApplication.getContext());
            String advertisingPlatform = sp.getString("advertising_platform", "");
            String interstitialUnitID = sp.getString("android_interstitial_unit_id", "");
            if (advertisingPlatform.equals(AdType.ADMOB.getSharedPreferencesName()) && !TextUtils.isEmpty(interstitialUnitID)) {
                InterstitialAd interstitialAd = getAdmobInterstitialAdInstance();
                if (!interstitialAd.isLoaded()) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
            } else if (advertisingPlatform.equals(AdType.FB.getSharedPreferencesName()) && !TextUtils.isEmpty(interstitialUnitID)) {
                com.facebook.ads.InterstitialAd interstitialAd = getFacebookInterstitialAdInstance();
                if (!interstitialAd.isAdLoaded()) {
                    interstitialAd.loadAd();
                }
            }
        }
    }
}
