package com.ad.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ssd.events.SdkListenerReward;

import java.util.Map;

import org.json.JSONObject;

import rx.Observable;

/**
 * Base of every module. The start creates each module once: its class's static block joins the
 * bus, and the instance gets the host activity, the config and the host's lifecycle calls.
 */
public class Wrapper {
    /**
     * The activity that started the SDK; interstitials and rewarded videos load in it.
     */
    static Activity hostActivity;

    /**
     * Set by Sdk.start after the constructor returns, so a module's constructor sees null here.
     */
    protected Activity activity;
    protected JSONObject keysJson;

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }

    /**
     * load_interstitial_network and show_interstitial_network drive the interstitial until the
     * first disable_ad, which disables it; its callbacks come back as interstitial_* events.
     */
    public static void setInterstitialInterface(InterstitialInterface interstitial) {
        // take(1) means only the first disable_ad counts. All three chains below subscribe to it
        // separately and all end on that same event.
        Observable<Map<String, Object>> disableAd = Rx.subscribe("disable_ad").take(1);
        BusListener listener = new BusListener("interstitial_");

        // interstitial.disableAd runs once; later disable_ad events do nothing.
        disableAd.subscribe(disable -> interstitial.disableAd());
        Rx.subscribe("load_interstitial_network")
                .takeUntil(disableAd)
                .subscribe(load -> interstitial.loadInterstitial(hostActivity, listener));
        Rx.subscribe("show_interstitial_network")
                .takeUntil(disableAd)
                .subscribe(show -> interstitial.showInterstitial());
    }

    /**
     * load_rewarded_network and show_rewarded_network drive the rewarded video; its callbacks
     * come back as rewarded_* events.
     */
    public static void setRewardedVideoInterface(RewardedVideoInterface rewardedVideo) {
        // One listener serves every load. Nothing here ends on disable_ad, and each call adds
        // subscriptions without removing earlier ones.
        BusListener listener = new BusListener("rewarded_");

        Rx.subscribe("load_rewarded_network")
                .subscribe(load -> rewardedVideo.loadRewarded(hostActivity, listener));
        Rx.subscribe("show_rewarded_network")
                .subscribe(show -> rewardedVideo.showRewarded());
    }

    /**
     * Turns network callbacks into bus events named prefix plus callback, sent with the network's
     * name as sender.
     */
    private static final class BusListener implements SdkListenerReward {
        private final String prefix;

        BusListener(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void request(String sdk) {
            Rx.publish(prefix + "request", sdk);
        }

        @Override
        public void loaded(String sdk) {
            Rx.publish(prefix + "loaded", sdk);
        }

        @Override
        public void failed(String sdk) {
            Rx.publish(prefix + "failed", sdk);
        }

        @Override
        public void shown(String sdk) {
            Rx.publish(prefix + "shown", sdk);
        }

        @Override
        public void closed(String sdk) {
            Rx.publish(prefix + "closed", sdk);
        }

        @Override
        public void rewarded(String sdk, int amount) {
            // The amount is sent as the payload's value, boxed as an Integer.
            Rx.publish(prefix + "rewarded", sdk, amount);
        }
    }
}
