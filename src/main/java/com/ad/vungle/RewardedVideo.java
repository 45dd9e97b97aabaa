/*
 * Keeps one rewarded placement per placement id, handed out as the Vungle event listener. Unlike
 * the interstitial and flex placements, it passes false, so it keeps loading and showing after
 * disable_ad.
 */
package com.ad.vungle;

import com.ad.wrapper.Rx;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;
import java.util.Map;

/**
 * The rewarded placement: load_rewarded_network, show_rewarded_network and rewarded_* events,
 * with rewarded_rewarded for a view watched to the end.
 */
final class RewardedVideo extends Placement {
    private static final Map<String, RewardedVideo> instances = new HashMap<>();

    private RewardedVideo(VunglePub vunglePub, String placementId) {
        super(vunglePub, placementId, "rewarded", false);
    }

    static synchronized VungleAdEventListener getInstance(VunglePub vunglePub, String placementId) {
        return instances.computeIfAbsent(placementId, id -> new RewardedVideo(vunglePub, id));
    }

    @Override
    void onEnd(boolean wasSuccessfulView) {
        // Placement calls this before publishing rewarded_closed, so a reward for a full view is
        // published ahead of the close; a skipped view publishes no reward.
        if (wasSuccessfulView) {
            Rx.publish("rewarded_rewarded", Vungle.VUNGLE);
        }
    }
}
