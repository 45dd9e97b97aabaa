/*
 * Builds AdMob banner views and drives their lifecycle through events. Each banner_enable value,
 * combined with the latest resumed activity, creates an AdView sized for the device and publishes
 * it on the main thread as banner_get. A banner_load together with the latest banner_get view
 * triggers a load. disable_ad or banner_disable destroys the latest view. Admob calls init once
 * its config is ready.
 */
package com.ad.admob;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ssd.utils.Dips;
import com.ssd.utils.info.DeviceInfo;

import rx.Observable;

final class Banner {
    static Observable<Boolean> bannerEnable = Rx.subscribe("banner_enable", Boolean.class).share();
    static Observable<Activity> lastActivity = Rx.subscribeToLifecycle("activity_on_resume").share();

    static {
        // An always-on subscriber keeps the shared upstream connected from class load rather than
        // from init.
        bannerEnable.subscribe();
    }

    // Forces the class to be loaded so the static subscription starts early
    static void initializationClass() {
    }

    static void init(Activity activity, String adUnitId) {
        // startWith(activity) supplies an activity before any resume event, so an early
        // banner_enable is not dropped by withLatestFrom.
        bannerEnable.withLatestFrom(lastActivity.startWith(activity), (standard, activityStart) -> {
            AdView adView = new AdView(activityStart);
            // A true value forces BANNER. On a tablet with false, landscape gets LEADERBOARD and
            // other orientations get FULL_BANNER. Phones always get BANNER.
            AdSize adSize = DeviceInfo.isTablet(activityStart) && !standard ?
                    (DeviceInfo.getOrientation(activityStart) == Configuration.ORIENTATION_LANDSCAPE ?
                            AdSize.LEADERBOARD : AdSize.FULL_BANNER) : AdSize.BANNER;
            adView.setAdSize(adSize);
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    Rx.publish("banner_failed", Admob.ADMOB, Admob.error(i));
                }

                @Override
                public void onAdLoaded() {
                    Rx.publish("banner_loaded", Admob.ADMOB, adView);
                }

                @Override
                public void onAdClicked() {
                    Rx.publish("banner_clicked", Admob.ADMOB);
                }
            });
            // Converts the ad's dp size to pixels for this activity, e.g. 320x50 dp for BANNER.
            adView.setLayoutParams(new RelativeLayout.LayoutParams(
                    Dips.dipsToIntPixels(adView.getAdSize().getWidth(), activityStart),
                    Dips.dipsToIntPixels(adView.getAdSize().getHeight(), activityStart)));

            return adView;
        }).takeUntil(Admob.disableAd)
                .subscribe(adView -> Rx.publishMainThread("banner_get", Admob.ADMOB, adView));
        // combineLatest loads again whenever either a new load request or a new view arrives, once
        // both have emitted.
        Observable.combineLatest(Rx.subscribe("banner_load"),
                Rx.subscribe("banner_get", AdView.class), (load, adView) -> adView)
                .takeUntil(Admob.disableAd)
                .subscribe(adView -> adView.loadAd(Admob.getNewAdRequest()));
        Admob.disableAd.mergeWith(Rx.subscribe("banner_disable"))
                .withLatestFrom(Rx.subscribe("banner_get", AdView.class), (disable, adView) -> adView)
                .subscribe(adView -> adView.destroy());
        // Announced only after all subscriptions are in place, so following events are not missed.
        Rx.publish("banner_init", Admob.ADMOB);
    }
}
