/*
 * Keeps one interstitial placement per placement id and hands it out as the Vungle event listener.
 */
package com.ad.vungle;

import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;
import java.util.Map;

/**
 * The interstitial placement: load_interstitial_network, show_interstitial_network and
 * interstitial_* events, until disable_ad.
 */
final class Video extends Placement {
    private static final Map<String, Video> instances = new HashMap<>();

    private Video(VunglePub vunglePub, String placementId) {
        // Passing true makes the load and show subscriptions end at the first disable_ad.
        super(vunglePub, placementId, "interstitial", true);
    }

    static synchronized VungleAdEventListener getInstance(VunglePub vunglePub, String placementId) {
        return instances.computeIfAbsent(placementId, id -> new Video(vunglePub, id));
    }
}
