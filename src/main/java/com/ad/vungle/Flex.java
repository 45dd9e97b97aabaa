/*
 * Keeps one flex placement per placement id, handed out as the Vungle event listener, whose load
 * and show subscriptions end at the first disable_ad.
 */
package com.ad.vungle;

import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;
import java.util.Map;

/**
 * The flex view placement: load_flex_network, show_flex_network and flex_* events, until
 * disable_ad.
 */
final class Flex extends Placement {
    private static final Map<String, Flex> instances = new HashMap<>();

    private Flex(VunglePub vunglePub, String placementId) {
        super(vunglePub, placementId, "flex", true);
    }

    static synchronized VungleAdEventListener getInstance(VunglePub vunglePub, String placementId) {
        // A repeat id returns the first instance and ignores the vunglePub passed, so the bus
        // subscriptions are made once per id.
        return instances.computeIfAbsent(placementId, id -> new Flex(vunglePub, id));
    }
}
