/*
 * Loads, shows and tracks the result of a Fyber rewarded video, with the same flow as the
 * interstitial handler. loadRewarded stores the listener and Activity and, once FyberAdapter's
 * init flag is true, requests an ad whose callback keeps the returned Intent. showRewarded
 * launches it with request code 5678 and clears it. onActivityResult reads the engagement status,
 * grants a reward only for a finished video, and then reports closed.
 */
package com.ad.fyber;

import android.app.Activity;
import android.content.Intent;

import com.ad.wrapper.RewardedVideoInterface;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.ssd.events.SdkListenerReward;
import com.ssd.utils.Logger;

public class RewardedVideo implements RewardedVideoInterface {

    private static final String SDK = "FyberAdapter";
    private static final String TAG = "SSDLOG-" + SDK + "-rv";
    /**
     * Static, so the loaded Intent is shared by every instance and consumed by whichever one shows
     * it.
     */
    private static Intent rewardedIntent;
    private SdkListenerReward sdkListenerReward;
    protected static final int REWARDED_VIDEO_REQUEST_CODE = 5678;

    /**
     * Each callback updates the stored Intent before notifying, so the listener's view of
     * availability matches the event it receives.
     */
    private RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onAdAvailable(Intent intent) {
            rewardedIntent = intent;
            if (sdkListenerReward != null) {
                sdkListenerReward.loaded(SDK);
            }
            Logger.d(TAG, "rewarded  available");
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat) {
            rewardedIntent = null;
            if (sdkListenerReward != null) {
                sdkListenerReward.failed(SDK);
            }
            Logger.d(TAG, adFormat.toString() + "no available");
        }

        @Override
        public void onRequestError(RequestError requestError) {
            rewardedIntent = null;
            if (sdkListenerReward != null) {
                sdkListenerReward.failed(SDK);
            }
            Logger.d(TAG, "Something went wrong with the request: " + requestError.getDescription());
        }
    };

    private Activity activityAd;
    RewardedVideo(Activity activityAd) {
        this.activityAd = activityAd;
    }


    @Override
    public void loadRewarded(Activity activity, SdkListenerReward sdkListenerReward) {
        // Each call replaces the listener and Activity, so only the latest caller receives events
        // and the video is shown on that Activity.
        this.sdkListenerReward = sdkListenerReward;
        activityAd = activity;
        if (FyberAdapter.initFyber.getValue()) {
            RewardedVideoRequester.create(requestCallback)
                    .request(activity);

            if (this.sdkListenerReward != null) {
                sdkListenerReward.request(SDK);
            }
        } else {
            Logger.d(TAG, "Fyber not yet initialized. Wait");
            if (this.sdkListenerReward != null) {
                // When the init flag is still false, the caller gets failed without any request
                // being made.
                sdkListenerReward.failed(SDK);
            }
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == REWARDED_VIDEO_REQUEST_CODE) {
            if (responseCode == Activity.RESULT_OK) {
                String responseData = data.getStringExtra("ENGAGEMENT_STATUS");
                // Only CLOSE_FINISHED grants a reward, always an amount of 1; ERROR and
                // CLOSE_ABORTED only log, and any other status matches no case and does nothing.
                switch (responseData) {
                    case "ERROR": {
                        Logger.d(TAG, "The video ad was dismissed error during playing");
                        break;
                    }
                    case "CLOSE_ABORTED": {
                        Logger.d(TAG, "The video ad was dismissed because the user explicitly closed it");
                        break;
                    }
                    case "CLOSE_FINISHED": {
                        if (sdkListenerReward != null) {
                            sdkListenerReward.rewarded(SDK, 1);
                        }
                        Logger.d(TAG, "The video ad was dismissed because the user completed it");
                        break;
                    }
                }
            }
            // closed comes after rewarded, so a completed video yields rewarded then closed;
            // closed also fires when the result code is not RESULT_OK.
            if (sdkListenerReward != null) {
                sdkListenerReward.closed(SDK);
            }
        }
    }

    @Override
    public void showRewarded() {
        // The Intent is cleared after launch, so showing again needs another loadRewarded and a
        // successful callback.
        if (activityAd != null && rewardedIntent != null) {
            activityAd.startActivityForResult(rewardedIntent, REWARDED_VIDEO_REQUEST_CODE);
            rewardedIntent = null;
            if (sdkListenerReward != null) {
                sdkListenerReward.shown(SDK);
            }
        }
    }

}
