/*
 * Binds one Facebook NativeAd to an inflated ad layout. The constructor looks up the child views,
 * colours them from the given view attributes, and picks the large or small AdChoices container by
 * template height. After the ad loads, initAdView fills in the text, the icon and, for taller
 * templates, the media. It then adds the AdChoices icon, registers the title and call-to-action as
 * clickable, and shows the container. The failed-to-load flag and the wrapper view can be set only
 * from within this package.
 */
package com.zalverel.tools.ads.native_ads_list.facebook;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.lasm.android.R;
import com.zalverel.application.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class NativeFacebookAdViewHolder {
    private final NativeAd mAd;
    private ViewGroup adViewContainer;
    private ViewGroup adViewWrapper;
    /**
     * Every constructor call overwrites this, so the default value is never used.
     */
    private NativeAdView.Type nativeAdViewType = NativeAdView.Type.HEIGHT_120;
    private boolean isFailedToLoad = false;

    // View holder for the Facebook dynamic native ads template.
    private ViewGroup nativeAdContainer;
    private ImageView nativeAdIcon;
    private TextView nativeAdTitle;
    @Nullable
    private MediaView nativeAdMedia;
    private TextView nativeAdSocialContext;
    @Nullable
    private TextView nativeAdDescription;
    private Button nativeAdCallToAction;
    private LinearLayout adChoicesContainer;

    /**
     * Constructor
     *
     * @param mAdView
     */
    public NativeFacebookAdViewHolder(NativeAd mAdView, NativeAdView.Type nativeAdViewType, ViewGroup adViewContainer, NativeAdViewAttributes attributes) {
        this.adViewContainer = adViewContainer;
        this.mAd = mAdView;
        this.nativeAdViewType = nativeAdViewType;

        // Null attributes fall back to a default-constructed NativeAdViewAttributes, and the
        // colours come from that object.
        if (attributes == null)
            attributes = new NativeAdViewAttributes();

        // The layout must contain this container and the title, context and button views, because
        // they are styled below without null checks.
        nativeAdContainer = adViewContainer.findViewById(R.id.fb_native_ad_container);

        this.nativeAdIcon = adViewContainer.findViewById(R.id.ad_icon);
        this.nativeAdTitle = adViewContainer.findViewById(R.id.ad_title);
        this.nativeAdMedia = adViewContainer.findViewById(R.id.ad_media);
        this.nativeAdSocialContext = adViewContainer.findViewById(R.id.ad_context);
        this.nativeAdDescription = adViewContainer.findViewById(R.id.ad_description);
        this.nativeAdCallToAction = adViewContainer.findViewById(R.id.ad_button);
        // HEIGHT_300 and HEIGHT_400 use the large AdChoices container; every other type uses the
        // small one.
        switch (nativeAdViewType) {
            case HEIGHT_300:
            case HEIGHT_400:
                adChoicesContainer = adViewContainer.findViewById(R.id.large_ad_choices_container);
                break;
            default:
                adChoicesContainer = adViewContainer.findViewById(R.id.small_ad_choices_container);
        }

        nativeAdContainer.setBackgroundColor(attributes.getBackgroundColor());
        nativeAdSocialContext.setTextColor(attributes.getDescriptionTextColor());
        Drawable nativeAdCATbackground = ContextCompat.getDrawable(BaseApplication.getContext(), R.drawable.facebook_ad_button_round_bg);
        // SRC_IN keeps the drawable's shape and alpha and replaces its colour with the button
        // colour.
        nativeAdCATbackground.setColorFilter(attributes.getButtonColor(), PorterDuff.Mode.SRC_IN);
        nativeAdCallToAction.setBackground(nativeAdCATbackground);
        nativeAdCallToAction.setTextColor(attributes.getButtonTextColor());
        nativeAdTitle.setTextColor(attributes.getTitleTextColor());
        // The description view may be absent, so its colour is set only when it was found.
        if (nativeAdDescription != null) {
            nativeAdDescription.setTextColor(attributes.getDescriptionTextColor());
        }
        adChoicesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * @param mAdView
     */
    public NativeFacebookAdViewHolder(NativeAd mAdView, NativeAdView.Type nativeAdViewType, ViewGroup adViewContainer) {
        // Passes null attributes, so the default-constructed colours apply.
        this(mAdView, nativeAdViewType, adViewContainer, null);
    }

    /**
     * Facebook native ad instance
     *
     * @return
     */
    public NativeAd getAd() {
        return this.mAd;
    }

    /**
     * init ad view
     */
    public void initAdView() {
        // Populate the Facebook dynamic native ad template view.
        // Setting the Text.
        // Downloading and setting the ad icon.
        switch (nativeAdViewType) {
            // The cases fall through. HEIGHT_300 and HEIGHT_400 set the media, the body and the
            // common fields; HEIGHT_120 starts at the body; HEIGHT_100 sets only the common
            // fields; any other type sets none of them.
            case HEIGHT_300:
            case HEIGHT_400:
                nativeAdMedia.setNativeAd(mAd);
            case HEIGHT_120:
                // This line is reached for HEIGHT_120 and the taller types, so those layouts must
                // provide ad_description.
                nativeAdDescription.setText(mAd.getAdBody());
            case HEIGHT_100:
                this.nativeAdTitle.setText(mAd.getAdTitle());
                this.nativeAdSocialContext.setText(mAd.getAdSocialContext());
                this.nativeAdCallToAction.setText(mAd.getAdCallToAction());
                NativeAd.Image adIcon = mAd.getAdIcon();
                NativeAd.downloadAndDisplayImage(adIcon, this.nativeAdIcon);

                // Add the Ad choices icon
                AdChoicesView adChoicesView = new AdChoicesView(BaseApplication.getContext(), mAd, true);
                // Clearing the container first keeps repeated calls from stacking AdChoices icons.
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adChoicesView);
        }

        // The title and the call to action are used as the clickable views.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Only the title and the call-to-action respond to clicks, while the whole container is
        // registered as the ad's view.
        mAd.registerViewForInteraction(nativeAdContainer, clickableViews);
        adViewContainer.setVisibility(View.VISIBLE);
    }


    /**
     * ad view container
     *
     * @return
     */
    public ViewGroup getAdViewContainer() {
        return adViewContainer;
    }

    public boolean isFailedToLoad() {
        return isFailedToLoad;
    }

    /**
     * Package-private: the fetcher sets it to true on a failed load and to false on a successful
     * one.
     */
    void setFailedToLoad(boolean failedToLoad) {
        isFailedToLoad = failedToLoad;
    }

    public ViewGroup getAdViewWrapper() {
        return adViewWrapper;
    }

    void setAdViewWrapper(ViewGroup adViewWrapper) {
        this.adViewWrapper = adViewWrapper;
    }
}
