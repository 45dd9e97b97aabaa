// Stand-in for the Fyber SDK, which no registry here serves: a banner view. A load before Fyber
// was started is an error, after it the banner loads; a click on a loaded banner is an ad click;
// a destroyed view does nothing more.
package com.fyber.ads.banners;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.fyber.Fyber;

public class BannerAdView extends View {
    private String placementId = "";
    private BannerAdListener listener;
    private BannerAd bannerAd;
    private boolean destroyed;

    public BannerAdView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.LTGRAY);
    }

    public BannerAdView withPlacementId(String placementId) {
        this.placementId = placementId;
        return this;
    }

    public BannerAdView withNetworkSize(NetworkBannerSize networkSize) {
        return this;
    }

    public BannerAdView withListener(BannerAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        if (destroyed || listener == null) {
            return;
        }
        BannerAd ad = new BannerAd(placementId);
        if (!Fyber.isStarted()) {
            listener.onAdError(ad, "Fyber has not been started");
        } else {
            bannerAd = ad;
            listener.onAdLoaded(ad);
        }
    }

    @Override
    public boolean performClick() {
        if (bannerAd != null && !destroyed) {
            listener.onAdClicked(bannerAd);
            listener.onAdLeftApplication(bannerAd);
        }
        return super.performClick();
    }

    public void destroy() {
        destroyed = true;
        bannerAd = null;
    }
}
