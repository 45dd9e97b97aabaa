// Stand-in for the Fyber SDK, which no registry here serves: the banner ad that a view shows.
package com.fyber.ads.banners;

public final class BannerAd {
    private final String placementId;

    BannerAd(String placementId) {
        this.placementId = placementId;
    }
}
