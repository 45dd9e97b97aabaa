// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a banner view. A load
// fails for an empty ad unit id and succeeds otherwise; a click on a loaded banner is an ad click;
// a destroyed banner does nothing more.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId = "";
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Answers at once; the SDK answers later, and throws if size or unit id is unset.
     */
    public void loadAd(AdRequest adRequest) {
        if (destroyed) {
            return;
        }
        if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            loaded = true;
            adListener.onAdLoaded();
        }
    }

    @Override
    public boolean performClick() {
        if (loaded && !destroyed) {
            adListener.onAdClicked();
            adListener.onAdLeftApplication();
        }
        return super.performClick();
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
