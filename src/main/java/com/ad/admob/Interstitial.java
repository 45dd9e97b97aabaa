/*
 * Creates one interstitial for the given unit, translates its listener callbacks into
 * interstitial_* events, and serves load and show requests until disable_ad arrives.
 */
package com.ad.admob;

import android.app.Activity;

import com.ad.wrapper.Rx;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

final class Interstitial {
    static void init(Activity activity, String adUnitId) {
        InterstitialAd mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(adUnitId);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Rx.publish("interstitial_closed", Admob.ADMOB);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Rx.publish("interstitial_failed", Admob.ADMOB, Admob.error(i));
            }

            @Override
            public void onAdOpened() {
                Rx.publish("interstitial_shown", Admob.ADMOB);
            }

            @Override
            public void onAdLoaded() {
                Rx.publish("interstitial_loaded", Admob.ADMOB);
            }

            @Override
            public void onAdLeftApplication() {
                Rx.publish("interstitial_clicked", Admob.ADMOB);
            }
        });

        Rx.subscribe("load_interstitial_network")
                .takeUntil(Admob.disableAd)
                .subscribe(obj -> {
                    // An already loaded ad is announced again instead of being requested again,
                    // and a request is ignored while a load is in progress.
                    if (mInterstitialAd.isLoaded()) {
                        Rx.publish("interstitial_loaded", Admob.ADMOB);
                    } else if (!mInterstitialAd.isLoading()) {
                        mInterstitialAd.loadAd(Admob.getNewAdRequest());
                    }
                });
        // A show request with no loaded ad is dropped silently.
        Rx.subscribe("show_interstitial_network")
                .filter(obj -> mInterstitialAd.isLoaded())
                .takeUntil(Admob.disableAd)
                .subscribe(obj -> mInterstitialAd.show());
        Rx.publish("interstitial_init", Admob.ADMOB);
    }
}
