package com.ssd.events;

/**
 * Callbacks of a rewarded video network: those of an interstitial, plus the reward.
 */
public interface SdkListenerReward extends SdkListener {
    /**
     * BusListener publishes the amount as the payload's value.
     */
    void rewarded(String sdk, int amount);
}
