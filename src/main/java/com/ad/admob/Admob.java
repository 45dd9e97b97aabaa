/*
 * Wires the AdMob SDK into the app's named event streams. When app JSON and a resumed activity are
 * both available, it initializes MobileAds with the app id. After an ad enabled or disabled event
 * it sets up rewarded video, and once ad_enabled is seen it sets up banner and interstitial for
 * each unit whose "ad_nets" entry names "admob". Shared static state ties the ad classes together:
 * policyStatus decides in getNewAdRequest whether the non-personalized extras are attached,
 * disableAd ends their subscriptions, and error turns SDK codes into text for failure events.
 */
package com.ad.admob;

import android.app.Activity;
import android.os.Bundle;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public final class Admob extends Wrapper {
    /**
     * Filled with "npa" = "1" in the static block and attached to requests only while policyStatus
     * is false.
     */
    private static Bundle extras = new Bundle();
    final static String ADMOB = "admob";
    private static final String ADMOB_APP_ID = "AdMobAppID";
    private static final String ADMOB_STANDARD_AD_UNIT_ID = "AdMobStandardAdUnitID";
    private static final String ADMOB_REWARDED_VIDEO_AD_UNIT_ID = "AdMobRewardedVideoAdUnitID";
    private static final String ADMOB_FULLSCREEN_AD_UNIT_ID = "AdMobFullscreenAdUnitID";
    /**
     * first() completes after one "disable_ad" event, so every takeUntil on it stops after that
     * single event; share() lets the ad classes reuse one upstream subscription while any of them
     * listens.
     */
    static Observable<Map<String, Object>> disableAd = Rx.subscribe("disable_ad").first().share();
    /**
     * Starts false so requests stay non-personalized until consent; a BehaviorSubject lets
     * getNewAdRequest read the current value synchronously.
     */
    static BehaviorSubject<Boolean> policyStatus = BehaviorSubject.create(false);

    /**
     * Only four SDK codes get names; any other code, e.g. 7, is returned as "7".
     */
    static String error(int errorCode) {
        String errorReason;

        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "request error";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "network error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "no fill";
                break;
            default:
                errorReason = "" + errorCode;
        }
        return errorReason;
    }

    static {
        // Keeps the most recently resumed activity so later steps can read it with getValue().
        BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();

        Rx.subscribeOnComputation("activity_on_resume", Activity.class)
                .subscribe(activity -> lastActivity.onNext(activity));
        // Touching Banner runs its static block, so its banner_enable subscription exists before
        // any banner is configured.
        Banner.initializationClass();
        // A policy_ready with show_on_start false (or missing, since optBoolean defaults to false)
        // counts as ready; with true it is filtered out and only policy_accepted can set the
        // status.
        Observable.merge(Rx.subscribe("policy_accepted"),
                Rx.subscribe("policy_ready", JSONObject.class)
                        .map(consent -> consent.optBoolean("show_on_start"))
                        .filter(show -> !show)
                        .map(show -> "")
        ).subscribe(ready -> policyStatus.onNext(true));
        // zipWith pairs each app_json with an activity emission, so SDK initialization waits until
        // both have arrived.
        Rx.subscribeOnComputation("app_json", JSONObject.class)
                .zipWith(lastActivity, (json, activity) -> json)
                .doOnNext(json -> {
                    // Uses the latest resumed activity rather than the zipped one.
                    Activity activity = lastActivity.getValue();
                    MobileAds.initialize(activity, json.optString(ADMOB_APP_ID));
                })
                .zipWith(Observable.merge(Rx.subscribeOnComputation("ad_enabled"),
                        Rx.subscribeOnComputation("ad_disabled")),
                        (json, ad) -> json
                )
                .doOnNext(json -> {
                    if (json.has(ADMOB_REWARDED_VIDEO_AD_UNIT_ID) && checkAdNet(json, "rewarded_video")) {
                        RewardedVideo.init(lastActivity.getValue(), json.optString(ADMOB_REWARDED_VIDEO_AD_UNIT_ID));
                    }
                })
                .withLatestFrom(Rx.subscribeOnComputation("ad_enabled"), (json, enable) -> json)
                .first()
                .subscribe(json -> {
                    Activity activity = lastActivity.getValue();

                    if (json.has(ADMOB_STANDARD_AD_UNIT_ID) && checkAdNet(json, "banner")) {
                        Banner.init(activity, json.optString(ADMOB_STANDARD_AD_UNIT_ID));
                    }

                    if (json.has(ADMOB_FULLSCREEN_AD_UNIT_ID) && checkAdNet(json, "interstitial"))
                        Interstitial.init(activity, json.optString(ADMOB_FULLSCREEN_AD_UNIT_ID));
                }, error -> {
                    // Errors in the chain are rethrown instead of being swallowed.
                    throw new OnErrorNotImplementedException(error);
                })
        ;

        // Non-personalized ads are requested until the policy is accepted
        extras.putString("npa", "1");
    }

    /**
     * True only if the "admob" name is listed for this ad kind; a missing "ad_nets" or array for the
     * kind gives false.
     */
    private static boolean checkAdNet(JSONObject json, String net) {
        boolean use = false;
        JSONObject nets = json.optJSONObject("ad_nets");
        JSONArray ad_nets = nets != null ? nets.optJSONArray(net) : null;

        for (int i = 0; ad_nets != null && i < ad_nets.length(); ++i) {
            // Exact, case-sensitive match: {"ad_nets":{"banner":["admob"]}} with net "banner"
            // gives true, while ["AdMob"] gives false.
            if (ad_nets.optString(i).equals(ADMOB.toLowerCase())) {
                use = true;
                break;
            }
        }
        return use;
    }

    protected static AdRequest getNewAdRequest() {
        AdRequest adRequest;

        // While consent is pending, the extras bundle carrying "npa" is added to the request.
        if (policyStatus.getValue()) {
            adRequest = new AdRequest.Builder()
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return adRequest;
    }
}
