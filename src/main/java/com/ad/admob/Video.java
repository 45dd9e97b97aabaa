/*
 * Wraps an AdMob interstitial behind VideoInterface. The constructor binds the ad unit and
 * registers this object as the ad's listener, and loadVideo requests an ad and stores the
 * SdkListener. Each AdMob callback is then relayed to that listener, tagged with the SDK name.
 */
package com.ad.admob;

import android.app.Activity;

import com.ad.wrapper.VideoInterface;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ssd.events.SdkListener;

final class Video extends AdListener implements VideoInterface {
    private static final String SDK = "Admob";

    private InterstitialAd interstitialAd;
    private SdkListener sdkListener;

    Video(Activity activity, String adUnitID) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(adUnitID);
        interstitialAd.setAdListener(this);
    }

    public void disableAd() {

    }

    public void loadVideo(Activity activity, SdkListener sdkListener) {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        this.sdkListener = sdkListener;
    }

    public void showVideo() {
        // Showing is skipped silently while no ad has finished loading, so callers learn readiness
        // only through the loaded callback.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public void onAdClosed() {
        sdkListener.closed(SDK);
    }

    public void onAdFailedToLoad(int errorCode) {
        sdkListener.failed(SDK);
    }

    /**
     * Leaving the application is reported as a click.
     */
    public void onAdLeftApplication() {
        sdkListener.clicked(SDK);
    }

    public void onAdLoaded() {
        sdkListener.loaded(SDK);
    }

    public void onAdOpened() {
        sdkListener.shown(SDK);
    }
}
