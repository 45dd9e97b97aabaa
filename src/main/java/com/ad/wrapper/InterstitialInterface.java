/*
 * Contract that an interstitial network implements so that the wrapper can load, show and disable
 * it.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.SdkListener;

public interface InterstitialInterface {
    void loadInterstitial(Activity activity, SdkListener sdkListener);

    void showInterstitial();

    void disableAd();
}
