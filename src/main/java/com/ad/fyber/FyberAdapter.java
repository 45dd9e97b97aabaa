/*
 * Reads the Fyber app ID and token from the wrapper's key JSON on create. When both are non-empty,
 * it creates the interstitial and rewarded video handlers, registers them with the Wrapper, and
 * builds a Banner if the banner field equals "fyber". It starts the Fyber SDK on each resume and
 * forwards activity results to both handlers so they can report close and reward events. The
 * static initFyber flag, which the three ad classes check before requesting, turns true ten
 * seconds after onCreate.
 */
package com.ad.fyber;

import android.content.Intent;
import android.os.Bundle;

import com.ad.wrapper.Wrapper;
import com.fyber.Fyber;
import com.ssd.utils.Logger;
import com.ssd.utils.Strings;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class FyberAdapter extends Wrapper {

    static String fyberAppId;
    static String fyberSecurityToken;

    static final String SDK = "FyberAdapter";
    static final String TAG = "SSDLOG-" + SDK;
    static final String BANNER_FIELD = "banner";
    static final String FYBER_APP_ID = "FyberAppID";
    static final String FYBER_SECURITY_TOKEN = "FyberToken";
    private Banner banner;
    private InterstitialFyber interstitialFyber;
    private RewardedVideo rewardedVideo;


    /**
     * Starts at false, so getValue() reads false rather than null until the timer fires; it is
     * static and stays true once set.
     */
    static BehaviorSubject<Boolean> initFyber = BehaviorSubject.create(false);
    /**
     * Set only in onCreate when both keys are non-empty; it gates the SDK start in onResume.
     */
    private static boolean initialized = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handlers stay null when the keys were missing, so results are forwarded only to
        // handlers that exist; each one ignores request codes other than its own.
        if (interstitialFyber != null) {
            interstitialFyber.onActivityResult(requestCode, resultCode, data);
        }
        if (rewardedVideo != null) {
            rewardedVideo.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        fyberAppId = keysJson.optString(FYBER_APP_ID);
        fyberSecurityToken = keysJson.optString(FYBER_SECURITY_TOKEN);

        if (!Strings.isStringEmptyOrNull(fyberAppId) && !Strings.isStringEmptyOrNull(fyberSecurityToken)) {
            Logger.d(TAG, "FyberAppID = " + fyberAppId);
            Logger.d(TAG, "FyberToken is set");
            initialized = true;

            interstitialFyber = new InterstitialFyber(activity);
            Wrapper.setInterstitialInterface(interstitialFyber);

            rewardedVideo = new RewardedVideo(activity);
            Wrapper.setRewardedVideoInterface(rewardedVideo);

            if (keysJson.has(BANNER_FIELD) && keysJson.optString(BANNER_FIELD).equals("fyber")) {
                banner = new Banner(activity);
            }
        }
        // These errors are logged only when a key is present but blank; an absent key logs
        // nothing.
        if (keysJson.has(FYBER_APP_ID) && Strings.isStringEmptyOrNull(fyberAppId)) {
            Logger.e(TAG, FYBER_APP_ID + " is empty");
        }
        if (keysJson.has(FYBER_SECURITY_TOKEN) && Strings.isStringEmptyOrNull(fyberSecurityToken)) {
            Logger.e(TAG, FYBER_SECURITY_TOKEN + " is empty");
        }

        // Fyber is treated as ready once this delay has passed
        Observable.timer(10, TimeUnit.SECONDS)
                .subscribe(
                        l -> Logger.d(TAG, "Fyber init via: " + l),
                        e -> Logger.d(TAG, "Fyber init error: " + e),
                        () -> {
                            Logger.d(TAG, "Fyber init Complete");
                            // The timer runs whether or not the keys were valid, so the flag turns
                            // true even when no handler was created.
                            initFyber.onNext(true);
                        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(initialized){
            // Runs on every resume, not just the first, whenever onCreate found both keys.
            Fyber.with(fyberAppId, activity).withSecurityToken(fyberSecurityToken).start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
