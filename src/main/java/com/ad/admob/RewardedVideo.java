/*
 * Connects a Google Mobile Ads rewarded video to the Rx event bus: bus requests drive loading and
 * showing, and ad callbacks are republished as "rewarded_*" events tagged "admob". init must run
 * before anything else. It creates the ad for the start activity and creates it again on each
 * activity create or restart, so all handlers share one static instance that gets replaced over
 * time.
 */
package com.ad.admob;

import android.app.Activity;

import com.ad.wrapper.Rx;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Map;

final class RewardedVideo {
  private static RewardedVideoAd rewardedVideoAd;

  static void init(Activity startActivity, String adUnitId) {
    // startWith makes createAd run for startActivity before any lifecycle event.
    Rx.subscribeToLifecycle("activity_on_create")
        .mergeWith(Rx.subscribeToLifecycle("activity_on_restart"))
        .startWith(startActivity)
        .subscribe(activity -> createAd(activity));

    Rx.subscribe("load_rewarded_network")
        .subscribe(event -> load(adUnitId, event));

    Rx.subscribe("show_rewarded_network")
        .filter(event -> isAdLoaded(event))
        .subscribe(event -> showAd(event));

    // Lifecycle handlers reach the ad instance that is current when the event comes.
    Rx.subscribeToLifecycle("activity_on_resume")
        .subscribe(activity -> rewardedVideoAd.resume(activity));

    Rx.subscribeToLifecycle("activity_on_pause")
        .subscribe(activity -> rewardedVideoAd.pause(activity));

    Rx.subscribeToLifecycle("activity_on_destroy")
        .subscribe(activity -> rewardedVideoAd.destroy(activity));

    Rx.publish("rewarded_init", "admob");
  }

  static void createAd(Activity activity) {
    // Each call replaces the shared instance and attaches a new listener to it.
    rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
    rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
      @Override public void onRewardedVideoAdLeftApplication() {}

      @Override public void onRewardedVideoAdLoaded() {
        Rx.publish("rewarded_loaded", "admob");
      }

      @Override public void onRewardedVideoAdOpened() {}

      @Override public void onRewardedVideoStarted() {
        Rx.publish("rewarded_shown", "admob");
      }

      @Override public void onRewardedVideoAdClosed() {
        Rx.publish("rewarded_closed", "admob");
      }

      @Override public void onRewarded(RewardItem rewardItem) {
        // Only the reward amount goes out, boxed as the event payload; the reward type is dropped.
        Rx.publish("rewarded_rewarded", "admob", Integer.valueOf(rewardItem.getAmount()));
      }

      @Override public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Admob.error turns the numeric code into the failure payload.
        Rx.publish("rewarded_failed", "admob", Admob.error(errorCode));
      }

      @Override public void onRewardedVideoCompleted() {}
    });
  }

  static void load(String adUnitId, Map event) {
    // An ad that is already loaded is announced again instead of requested again, so a repeated
    // load event still gets a "rewarded_loaded" reply.
    if (rewardedVideoAd.isLoaded()) {
      Rx.publish("rewarded_loaded", "admob");
    } else {
      rewardedVideoAd.loadAd(adUnitId, Admob.getNewAdRequest());
    }
  }

  static Boolean isAdLoaded(Map event) {
    // The result depends only on the current ad, not on the event.
    return rewardedVideoAd.isLoaded();
  }

  static void showAd(Map event) {
    rewardedVideoAd.show();
  }
}
