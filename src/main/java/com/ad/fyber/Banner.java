/*
 * Shows a Fyber banner driven by bus events. The constructor picks a tablet or phone size, then
 * subscribes so that banner_enable builds the shared view and publishes it as banner_get, and
 * banner_load rebuilds the view for a given Activity and loads it. banner_disable, disable_ad, or
 * destroying the view's Activity destroys the view. The static listener turns SDK callbacks into
 * banner_clicked, banner_failed, jj and banner_loaded events. banner_load needs banner_enable to
 * have created a view and FyberAdapter's init flag to be true; otherwise it publishes
 * banner_failed.
 */
package com.ad.fyber;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.fyber.ads.banners.BannerAd;
import com.fyber.ads.banners.BannerAdListener;
import com.fyber.ads.banners.BannerAdView;
import com.fyber.mediation.admob.banner.AdMobNetworkBannerSizes;
import com.fyber.mediation.facebook.banner.FacebookNetworkBannerSizes;
import com.ssd.utils.Dips;
import com.ssd.utils.Logger;
import com.ssd.utils.info.DeviceInfo;

import rx.Observable;

public class Banner {

    private static final String SDK = "FyberAdapter";
    private static final String TAG = "SSDLOG-" + SDK + "-banner";
    /**
     * Static, so one banner view is shared by every Banner instance until disableAd clears it, at
     * the latest when the Activity that the view was made for is destroyed.
     */
    private static BannerAdView bannerAdView;
    /**
     * Static, so every view built here reports through one listener; onAdLoaded publishes whatever
     * view the static field holds, which loadBanner replaces just before each load.
     */
    private static BannerAdListener bannerAdListener = new BannerAdListener() {

        @Override
        public void onAdClicked(BannerAd bannerAd) {
            Rx.publish("banner_clicked", SDK);
        }

        @Override
        public void onAdError(BannerAd bannerAd, String error) {
            // Appending an empty string turns a null error into the text "null" rather than
            // passing null as the value.
            Rx.publish("banner_failed", SDK, "value", error + "");
        }

        @Override
        public void onAdLeftApplication(BannerAd bannerAd) {
            Rx.publish("jj", SDK);
        }

        @Override
        public void onAdLoaded(BannerAd bannerAd) {
            Rx.publish("banner_loaded", SDK, "value", bannerAdView);
        }
    };
    private Activity activity;
    private RelativeLayout.LayoutParams bannerParams;
    private int height;
    private int width;

    /**
     * Sizes are in dp: a tablet gets 728x90 and anything else 320x50; the params are built once
     * and reused by every view this instance creates.
     */
    Banner(Activity activity) {
        this.activity = activity;
        if (DeviceInfo.isTablet(activity)) {
            height = 90;
            width = 728;
        } else {
            height = 50;
            width = 320;
        }

        bannerParams = new RelativeLayout.LayoutParams(Dips.dipsToIntPixels(width, activity), Dips.dipsToIntPixels(height, activity));
        Logger.i(TAG, "Banner size: " + width + "x" + height);

        // share() lets all five subscriptions below use one lifecycle subscription instead of
        // opening one each.
        Observable<Activity> activityOnDestroy = Rx.subscribeToLifecycle(activity, "activity_on_destroy").share();
        Observable<Void> adDisable = Rx.subscribeVoid("disable_ad");

        // Each event subscription ends at the first of activity destroy or disable_ad, so after
        // disable_ad this instance ignores later enable, disable and load events.
        Rx.subscribe("banner_enable").takeUntil(activityOnDestroy).takeUntil(adDisable).subscribe(o -> enableAd());
        Rx.subscribe("banner_disable").takeUntil(activityOnDestroy).takeUntil(adDisable).subscribe(o -> disableAd());
        // The banner_load payload must hold the target Activity under the key "Activity"; a value
        // of any other type fails the cast.
        Rx.subscribe("banner_load").takeUntil(activityOnDestroy).takeUntil(adDisable).subscribe(o -> loadBanner((Activity) o.get("Activity")));
        adDisable.takeUntil(activityOnDestroy).subscribe(v -> disableAd());
        // Destroys the view only when the destroyed Activity is the one the view was built on; a
        // banner made for another Activity is kept.
        activityOnDestroy.filter(a -> bannerAdView != null && bannerAdView.getContext() == a).subscribe(a -> disableAd());
    }

    /**
     * Builds a view only when none exists, so repeated banner_enable events publish the same view;
     * it is built on the constructor's Activity.
     */
    private View initBanner() {
        if (bannerAdView == null) {
            Logger.i(TAG, "Banner init: " + width + "x" + height);
            bannerAdView = new BannerAdView(activity)
                    .withPlacementId("banner_placement_id")
                    .withNetworkSize(FacebookNetworkBannerSizes.BANNER_50)
                    .withPlacementId("placement_id")
                    .withNetworkSize(AdMobNetworkBannerSizes.BANNER)
                    .withListener(bannerAdListener);
            bannerAdView.setLayoutParams(bannerParams);
        }
        return bannerAdView;
    }

    /**
     * Does nothing when no view exists; clearing the field lets the next initBanner or
     * banner_enable build a fresh view.
     */
    public void disableAd() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
    }

    public void enableAd() {
        Rx.publish("banner_get", TAG, "value", initBanner());
    }

    /**
     * Replaces the current view with one built on the given Activity and loads that one; the new
     * view is not sent through banner_get, only through banner_loaded from the listener.
     */
    public  void loadBanner(Activity activity){
        if (FyberAdapter.initFyber.getValue()) {
            if(bannerAdView!=null){
                bannerAdView.destroy();

                bannerAdView = new BannerAdView(activity)
                        .withPlacementId("banner_placement_id")
                        .withNetworkSize(FacebookNetworkBannerSizes.BANNER_50)
                        .withPlacementId("placement_id")
                        .withNetworkSize(AdMobNetworkBannerSizes.BANNER)
                        .withListener(bannerAdListener);
                bannerAdView.setLayoutParams(bannerParams);

                bannerAdView.load();
            } else {
                // Reached when banner_load arrives before banner_enable or after disableAd has
                // cleared the view.
                Logger.e(TAG, "View is null");
                Rx.publish("banner_failed", SDK, "value", "bannerAdView is null");
            }
        } else {
            Logger.d(TAG, "Fyber not yet initialized. Wait");
            Rx.publish("banner_failed", SDK, "value", "Fyber not yet initialized. Wait");
        }
    }

}
