// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a rewarded video. A load
// fails for an empty ad unit id and succeeds otherwise; a show opens the ad screen, and closing it
// completes the video, rewards one and closes; a destroyed ad does nothing more.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdScreen;

public final class RewardedVideoAd {
    private static final String TAG = "MobileAds";

    private final Context context;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context) {
        this.context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        if (destroyed) {
            return;
        }
        if (adUnitId == null || adUnitId.isEmpty()) {
            listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }
    }

    public void show() {
        if (!loaded || destroyed) {
            return;
        }
        loaded = false;
        AdScreen.show(context, listener::onRewardedVideoAdLeftApplication, () -> {
            listener.onRewardedVideoCompleted();
            // Always an amount of 1; the SDK passes the reward set up for the ad unit.
            listener.onRewarded(() -> 1);
            listener.onRewardedVideoAdClosed();
        });
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
    }

    public void resume(Context context) {
        Log.d(TAG, "rewarded video resume");
    }

    public void pause(Context context) {
        Log.d(TAG, "rewarded video pause");
    }

    public void destroy(Context context) {
        Log.d(TAG, "rewarded video destroy");
        destroyed = true;
        loaded = false;
    }
}
