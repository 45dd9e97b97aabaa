/*
 * Configures and starts the Vungle SDK from events on the Rx bus. Static pipelines wait for an
 * app_json configuration alongside an ad_enabled or disable event. On the first activity creation
 * they read the application and placement IDs from that configuration and call
 * vungleInitialization with whether ads are disabled. That method caches the chosen placements,
 * registers per-placement listeners once init succeeds, and publishes one init message for each
 * placement. Resume and pause lifecycle events are forwarded to the shared VunglePub instance.
 */
package com.ad.vungle;

import android.app.Activity;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;
import com.ssd.utils.Strings;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public class Vungle extends Wrapper {

    static final String TAG = "SSDLOG-Vungle";
    static final String VUNGLE = "Vungle";
    private final static VunglePub vunglePub = VunglePub.getInstance();
    // Initialization parms
    private static String vungleApplicationId = "";
    private static String vungleInterstitialPlacementID = "";
    private static String vungleRewardedPlacementID = "";
    private static String vungleFlexPlacementID = "";

    private static String VUNGLE_APPLICATION_ID = "VungleApplicationID";
    private static String VUNGLE_INTERSTITIAL_PLACEMENT_ID = "VungleInterstitialPlacementID";
    private static String VUNGLE_REWARDED_PLACEMENT_ID = "VungleRewardedPlacementID";
    private static String VUNGLE_FLEX_PLACEMENT_ID = "VungleFlexViewPlacementID";
    /**
     * Emits at most once, for whichever disable event arrives first; share() lets the pipelines
     * below reuse one upstream subscription.
     */
    private static Observable<Map<String,Object>> disableAd = Rx.subscribe("ad_disabled")
            .mergeWith(Rx.subscribe("disable_ad"))
            .take(1)
            .share();
    /**
     * Seeded with an empty object so getValue() has a value before configuration arrives; the real
     * configuration is the second value, which is why the activity pipeline uses skip(1).
     */
    private static BehaviorSubject<JSONObject> appJson = BehaviorSubject.create(new JSONObject());

    static {
        // Takes the first app_json paired with an ad_enabled event or the first disable event;
        // the result replaces the empty seed in appJson.
        Rx.subscribe("ad_enabled")
                .mergeWith(disableAd)
                .zipWith(Rx.subscribe("app_json", JSONObject.class), (m, json) -> json)
                .take(1)
                .subscribe(json -> appJson.onNext(json),
                        error -> {
                            throw new OnErrorNotImplementedException(error);
                        });

        // Pairs the created activity with whether ads are disabled
        Rx.subscribeToLifecycle("activity_on_create")
                .zipWith(appJson.skip(1), (a, j) -> a)
                .withLatestFrom(Rx.subscribe("ad_enabled").map(c -> false)
                                .mergeWith(disableAd.map(v -> true)),
                        (ac, bool) -> Pair.create(ac, bool))
                .take(1)
                .subscribe(o -> {
                            // optString yields an empty string for missing keys, which
                            // vungleInitialization treats as an unconfigured placement.
                            vungleApplicationId = appJson.getValue().optString(VUNGLE_APPLICATION_ID);
                            vungleInterstitialPlacementID = appJson.getValue().optString(VUNGLE_INTERSTITIAL_PLACEMENT_ID);
                            vungleRewardedPlacementID = appJson.getValue().optString(VUNGLE_REWARDED_PLACEMENT_ID);
                            vungleFlexPlacementID = appJson.getValue().optString(VUNGLE_FLEX_PLACEMENT_ID);
                            // o.second is the disabled flag and o.first is the created activity.
                            vungleInitialization(o.second, o.first);
                        },
                        error -> {
                            throw new OnErrorNotImplementedException(error);
                        });

        Rx.subscribeToLifecycle("activity_on_resume")
                .subscribe(activity -> vunglePub.onResume(),
                        error -> {
                            throw new OnErrorNotImplementedException(error);
                        });

        Rx.subscribeToLifecycle("activity_on_pause")
                .subscribe(activity -> vunglePub.onPause(),
                        error -> {
                            throw new OnErrorNotImplementedException(error);
                        });
    }

    /**
     * Builds three parallel lists of placement IDs to cache, event listeners and init messages.
     * When ads are disabled only the rewarded placement is kept: with all three IDs set and
     * adsDisabled true, only the rewarded ID is cached and only rewarded_init is published.
     */
    private static void vungleInitialization(boolean adsDisabled, Activity act) {
        List<String> placementsToCache = new ArrayList<>();
        List<String> messageList = new ArrayList<>();
        List<VungleAdEventListener> vungleListenerList = new ArrayList<>();
        if (!Strings.isStringEmptyOrNull(vungleInterstitialPlacementID) && !adsDisabled) {
            placementsToCache.add(vungleInterstitialPlacementID);
            vungleListenerList.add(Video.getInstance(vunglePub, vungleInterstitialPlacementID));
            messageList.add("interstitial_init");
        }

        if (!Strings.isStringEmptyOrNull(vungleRewardedPlacementID)) {
            placementsToCache.add(vungleRewardedPlacementID);
            vungleListenerList.add(RewardedVideo.getInstance(vunglePub, vungleRewardedPlacementID));
            messageList.add("rewarded_init");
        }

        if (!Strings.isStringEmptyOrNull(vungleFlexPlacementID) && !adsDisabled) {
            placementsToCache.add(vungleFlexPlacementID);
            vungleListenerList.add(Flex.getInstance(vunglePub, vungleFlexPlacementID));
            messageList.add("flex_init");
        }

        // init receives only the collected placements; an empty array is passed when none are
        // configured or allowed.
        vunglePub.init(act, vungleApplicationId, placementsToCache.toArray(new String[placementsToCache.size()]),
                new VungleInitListener() {
                    @Override
                    public void onSuccess() {
                        // Listeners from any earlier registration are cleared first, so none is
                        // attached twice.
                        vunglePub.clearEventListeners();
                        Logger.d(TAG, "Vungle init success");
                        for (VungleAdEventListener vungleAdEventListener : vungleListenerList) {
                            Logger.d(TAG, "Add " + String.valueOf(vungleAdEventListener.getClass()));
                            vunglePub.addEventListeners(vungleAdEventListener);
                        }
                        // Messages are published only after the listeners are attached, so
                        // subscribers reacting to an init message find that placement's events
                        // already wired.
                        for (String s : messageList) {
                            Rx.publish(s, VUNGLE);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure no listener is registered and no init message is published.
                        Logger.e(TAG, "Vungle init failed.\n" + throwable.getMessage());
                    }
                });
    }
}
