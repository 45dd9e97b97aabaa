package com.ad.fyber;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ad.wrapper.Rx;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FyberInterstitialTest extends FyberHost {
    @Test
    public void interstitialLoadsOnceFyberIsReadyAndClosesOnItsResult() {
        // This load is asked before the 10 s of scheduler time pass, so only interstitial_failed
        // follows, with no request event.
        Rx.publish("load_interstitial_network", "host");
        time.advanceTimeBy(10, TimeUnit.SECONDS);
        Rx.publish("load_interstitial_network", "host");
        idle();
        // The ad screen's result carries a user-closed reason, which is what turns into
        // interstitial_closed.
        ShadowActivity.IntentForResult adScreen = showAndClose("interstitial",
                new Intent().putExtra("AD_STATUS", InterstitialAdCloseReason.ReasonUserClosedAd));

        assertEquals(9012, adScreen.requestCode);
        assertEquals(Arrays.asList("interstitial_failed", "interstitial_request", "interstitial_loaded",
                "interstitial_shown", "interstitial_closed"), seen);
    }
}
