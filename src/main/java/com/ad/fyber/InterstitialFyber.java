/*
 * Requests a Fyber interstitial and shows it as an Activity launched for a result.
 * loadInterstitial stores the listener and Activity and, once FyberAdapter's init flag is true,
 * starts a request. The request callback keeps the returned Intent and reports loaded or failed.
 * showInterstitial launches that Intent with request code 9012 and clears it, so each loaded ad is
 * shown at most once. onActivityResult, which FyberAdapter forwards, logs the close reason and
 * reports closed.
 */
package com.ad.fyber;

import android.app.Activity;
import android.content.Intent;

import com.ad.wrapper.InterstitialInterface;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.ssd.events.SdkListener;
import com.ssd.utils.Logger;

public class InterstitialFyber implements InterstitialInterface {
    private static final String SDK = "FyberAdapter";
    private static final String TAG = "SSDLOG-" + SDK+ "-interstitial";
    /**
     * Static, so the loaded Intent is shared by every instance; a show through one instance
     * consumes an ad loaded through another.
     */
    private static Intent interstitialIntent;

    private SdkListener sdkListener;
    protected static final int INTERSTITIAL_REQUEST_CODE = 9012;
    /**
     * Each callback sets or clears the stored Intent before notifying, so a listener reacting to
     * loaded can show at once, and after failed showInterstitial does nothing.
     */
    private RequestCallback requestCallback = new RequestCallback() {
        @Override
        public void onAdAvailable(Intent intent) {
            interstitialIntent = intent;
            if (sdkListener != null) {
                sdkListener.loaded(SDK);
            }
            Logger.d(TAG, "Interstitial is available");
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat) {
            interstitialIntent = null;
            if (sdkListener != null) {
                sdkListener.failed(SDK);
            }
            Logger.d(TAG, adFormat.toString() + " no available");
        }

        @Override
        public void onRequestError(RequestError requestError) {
            interstitialIntent = null;
            if (sdkListener != null) {
                sdkListener.failed(SDK);
            }
            Logger.d(TAG, "Something went wrong with the request: " + requestError.getDescription());
        }
    };

    private Activity activityAd;
    InterstitialFyber(Activity activityAd) {
        this.activityAd = activityAd;
    }


    @Override
    public void disableAd() {
        // A request still in flight will set the Intent again on success, but no listener hears
        // about it.
        interstitialIntent = null;
        sdkListener = null;
    }

    @Override
    public void loadInterstitial(Activity activity, SdkListener sdkListener) {
        this.sdkListener = sdkListener;
        activityAd = activity;
        if (FyberAdapter.initFyber.getValue()) {
            InterstitialRequester.create(requestCallback)
                    .request(activityAd);

            // request is reported after the request call returns; loaded or failed comes later
            // from the callback.
            if (this.sdkListener != null) {
                sdkListener.request(SDK);
            }
        } else {
            Logger.d(TAG, "Fyber not yet initialized. Wait");
            if (this.sdkListener != null) {
                // When the init flag is still false, the caller gets failed without any request
                // being made.
                sdkListener.failed(SDK);
            }
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // closed is reported for any result code carrying this request code, including a cancel;
        // the close reason is read only on RESULT_OK.
        if (requestCode == INTERSTITIAL_REQUEST_CODE) {
            if (responseCode == Activity.RESULT_OK) {
                InterstitialAdCloseReason reason = (InterstitialAdCloseReason) data.getSerializableExtra("AD_STATUS");
                if (reason.equals(InterstitialAdCloseReason.ReasonUserClickedOnAd)) {
                    Logger.d(TAG, "The interstitial ad was dismissed because the user clicked it");
                } else if (reason.equals(InterstitialAdCloseReason.ReasonUserClosedAd)) {
                    Logger.d(TAG, "The interstitial ad was dismissed because the user closed it");
                } else if (reason.equals(InterstitialAdCloseReason.ReasonError)) {
                    Logger.d(TAG, "The interstitial ad was dismissed because of an error");
                } else if (reason.equals(InterstitialAdCloseReason.ReasonUnknown)) {
                    Logger.d(TAG, "The interstitial ad was dismissed for an unknown reason");
                }
            }
            if (sdkListener != null) {
                sdkListener.closed(SDK);
            }
        }
    }

    @Override
    public void showInterstitial() {
        // With no loaded Intent or no Activity, nothing is launched and no event fires.
        if (activityAd != null &&interstitialIntent != null) {
            activityAd.startActivityForResult(interstitialIntent, INTERSTITIAL_REQUEST_CODE);
            interstitialIntent = null;
            if (sdkListener != null) {
                sdkListener.shown(SDK);
            }
        }
    }

}
