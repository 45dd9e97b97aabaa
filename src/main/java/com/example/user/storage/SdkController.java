/*
 * Picks an ad or analytics provider by name: each setter switches on the array's first entry and
 * calls the matching class, ignoring unknown names and arrays of two or more entries. The Google
 * object is built once in the constructor and shared by banner and interstitial calls, while
 * analytics and rewarded objects are made on each call.
 */
package com.example.user.storage;

import android.app.Activity;

public class SdkController {
    private googleSDK googleSdk;
    public SdkController(Activity activity) {

        this.googleSdk = new googleSDK(activity);

    }

public void setBanner(String[] sdk, Activity activity) {
    // An empty array passes this check and then throws on sdk[0]; a null first entry throws from
    // the string switch.
    if (sdk.length < 2) {
        switch (sdk[0]) {
            case "googleSDK":
                googleSdk.banner(activity);
                break;

            default:
                break;
        }
    }
}

public void setInterstitial(String[] sdk, Activity activity) {
    if (sdk.length < 2) {
        switch (sdk[0]) {
            case "googleSDK":
                googleSdk.interstitial(activity);
                break;

            default:
                break;
        }
    }
}


public void setVideo(String[] sdk, Activity activity) {
    if (sdk.length < 2) {
        switch (sdk[0]) {


            default:
                break;
        }
    }
}

public void setAnalytics(String[] sdk, Activity a) {
    if (sdk.length < 2) {
        switch (sdk[0]) {
            case "flurry":
                new flurry(a);
                break;

            default:
                break;
        }
    }
}

public void setRewardedVideo(String[] sdk, Activity a) {
    if (sdk.length < 2) {
        switch (sdk[0]) {
            case "adchrbmedSDK":

                adchrbmedSDKRewarded adchrbmedSDK = new adchrbmedSDKRewarded();
                adchrbmedSDK.init(a);
                break;

            default:
                break;
        }
    }
}


}
