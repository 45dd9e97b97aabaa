// Stand-in for the Vungle SDK, which no registry here serves. init fails for an empty application
// id and succeeds otherwise. Only the placements given to init load; a loaded ad plays to its end
// while the app is resumed, and each answer goes to the event listeners.
package com.vungle.publisher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One shared instance holds init's placements, the loaded set that loadAd fills and playAd drains,
 * and the pause flag.
 */
public final class VunglePub {
    private static final VunglePub instance = new VunglePub();

    private final List<VungleAdEventListener> listeners = new ArrayList<>();
    private final Set<String> placements = new HashSet<>();
    private final Set<String> loaded = new HashSet<>();
    private boolean paused;

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String applicationId, String[] placementIds, VungleInitListener listener) {
        if (applicationId == null || applicationId.isEmpty()) {
            listener.onFailure(new IllegalArgumentException("Vungle application id is empty"));
            return;
        }
        placements.clear();
        placements.addAll(Arrays.asList(placementIds));
        loaded.clear();
        listener.onSuccess();
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public void addEventListeners(VungleAdEventListener... eventListeners) {
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public boolean isAdPlayable(String placementId) {
        return loaded.contains(placementId);
    }

    public void loadAd(String placementId) {
        boolean available = placements.contains(placementId);
        if (available) {
            loaded.add(placementId);
        }
        for (VungleAdEventListener listener : new ArrayList<>(listeners)) {
            listener.onAdAvailabilityUpdate(placementId, available);
        }
    }

    public void playAd(String placementId) {
        List<VungleAdEventListener> current = new ArrayList<>(listeners);
        if (paused || !loaded.remove(placementId)) {
            for (VungleAdEventListener listener : current) {
                listener.onUnableToPlayAd(placementId, paused ? "app is paused" : "no ad loaded");
            }
            return;
        }
        for (VungleAdEventListener listener : current) {
            listener.onAdStart(placementId);
        }
        for (VungleAdEventListener listener : current) {
            // Each play reports a finished view with no click, unlike the Vungle SDK, where these
            // flags follow what the user did.
            listener.onAdEnd(placementId, true, false);
        }
    }
}
