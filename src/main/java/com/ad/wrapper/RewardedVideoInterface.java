/*
 * Contract that a rewarded video network implements; its load reports back through the reward
 * listener.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.events.SdkListenerReward;

public interface RewardedVideoInterface {
    void loadRewarded(Activity activity, SdkListenerReward sdkListenerReward);

    void showRewarded();
}
