// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an interstitial. A load
// fails for an empty ad unit id and succeeds otherwise; a show opens the ad screen, and closing
// it closes the ad and uses up the load.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId = "";
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads answer at once, so none is ever under way.
     */
    public boolean isLoading() {
        return false;
    }

    /**
     * Answers at once; the SDK answers later and throws for an unset unit id.
     */
    public void loadAd(AdRequest adRequest) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            loaded = true;
            adListener.onAdLoaded();
        }
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdScreen.show(context, adListener::onAdLeftApplication, adListener::onAdClosed);
        adListener.onAdOpened();
    }
}
