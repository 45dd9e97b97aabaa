// Stand-in for the Google Mobile Ads SDK, which no registry here serves: its entry point.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    static final String TAG = "MobileAds";

    private MobileAds() {
    }

    /**
     * Only logs; starts nothing.
     */
    public static void initialize(Context context, String applicationCode) {
        Log.i(TAG, "initialized with application id " + applicationCode);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
