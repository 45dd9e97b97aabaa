// Stand-in for the Fyber SDK, which no registry here serves: a rewarded video request.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public final class RewardedVideoRequester extends Requester {
    private RewardedVideoRequester(RequestCallback callback) {
        super(callback, AdFormat.REWARDED_VIDEO);
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }
}
