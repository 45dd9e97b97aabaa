package com.ad.vungle;

import com.ad.wrapper.Rx;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

import java.util.Map;

import rx.Observable;

/**
 * One Vungle placement joined to the bus: load_KIND_network loads it, show_KIND_network plays a
 * loaded ad (a show before a load is dropped), and what happens to its ads comes back as KIND_*
 * events from "Vungle". Events of other placements are not its own and are ignored.
 */
class Placement implements VungleAdEventListener {
    private final VunglePub vunglePub;
    private final String placementId;
    private final String kind;

    Placement(VunglePub vunglePub, String placementId, String kind, boolean stopsOnDisableAd) {
        this.vunglePub = vunglePub;
        this.placementId = placementId;
        this.kind = kind;
        // With false, Observable.never() is used, so load and show keep working after disable_ad.
        Observable<Map<String, Object>> disableAd = stopsOnDisableAd
                ? Rx.subscribe("disable_ad").take(1) : Observable.never();

        Rx.subscribe("load_" + kind + "_network")
                .takeUntil(disableAd)
                .subscribe(load -> load());
        // The check runs on each show. A show that fails it publishes nothing, not even a failed
        // event.
        Rx.subscribe("show_" + kind + "_network")
                .filter(show -> vunglePub.isAdPlayable(placementId))
                .takeUntil(disableAd)
                .subscribe(show -> vunglePub.playAd(placementId));
    }

    /**
     * An ad already loaded is reported loaded again instead of being requested anew.
     */
    private void load() {
        if (vunglePub.isAdPlayable(placementId)) {
            Rx.publish(kind + "_loaded", Vungle.VUNGLE);
        } else {
            vunglePub.loadAd(placementId);
        }
    }

    @Override
    public void onAdAvailabilityUpdate(String placementId, boolean isAdAvailable) {
        // Every callback checks the id, so one placement never publishes events for another.
        if (this.placementId.equals(placementId)) {
            Rx.publish(kind + (isAdAvailable ? "_loaded" : "_failed"), Vungle.VUNGLE);
        }
    }

    @Override
    public void onAdStart(String placementId) {
        if (this.placementId.equals(placementId)) {
            Rx.publish(kind + "_shown", Vungle.VUNGLE);
        }
    }

    @Override
    public void onAdEnd(String placementId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        if (this.placementId.equals(placementId)) {
            // The order is clicked, then onEnd (for example rewarded_rewarded), then closed, so
            // listeners see the reward before the close.
            if (wasCallToActionClicked) {
                Rx.publish(kind + "_clicked", Vungle.VUNGLE);
            }
            onEnd(wasSuccessfulView);
            Rx.publish(kind + "_closed", Vungle.VUNGLE);
        }
    }

    /**
     * Runs before the closed event of an ad that ended.
     */
    void onEnd(boolean wasSuccessfulView) {
    }

    @Override
    public void onUnableToPlayAd(String placementId, String reason) {
        if (this.placementId.equals(placementId)) {
            // The reason is sent as the payload's value.
            Rx.publish(kind + "_failed", Vungle.VUNGLE, reason);
        }
    }
}
