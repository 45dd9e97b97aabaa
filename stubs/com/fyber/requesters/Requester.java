// Stand-in for the Fyber SDK, which no registry here serves: an ad request, answered later on the
// main thread. Before Fyber was started it answers with an error, after it with an Intent for the
// ad screen.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

public abstract class Requester {
    public static final String ACTION_SHOW_AD = "com.fyber.ads.SHOW_AD";
    public static final String EXTRA_AD_FORMAT = "AD_FORMAT";

    private final RequestCallback callback;
    private final AdFormat adFormat;

    Requester(RequestCallback callback, AdFormat adFormat) {
        this.callback = callback;
        this.adFormat = adFormat;
    }

    public void request(Context context) {
        boolean started = Fyber.isStarted();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!started) {
                callback.onRequestError(new RequestError("Fyber has not been started"));
            } else if (context == null) {
                callback.onAdNotAvailable(adFormat);
            } else {
                callback.onAdAvailable(new Intent(ACTION_SHOW_AD).putExtra(EXTRA_AD_FORMAT, adFormat));
            }
        });
    }
}
