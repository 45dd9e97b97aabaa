// Stand-in for the Fyber SDK, which no registry here serves: the callbacks of a banner.
package com.fyber.ads.banners;

public interface BannerAdListener {
    void onAdClicked(BannerAd bannerAd);

    void onAdError(BannerAd bannerAd, String error);

    void onAdLeftApplication(BannerAd bannerAd);

    void onAdLoaded(BannerAd bannerAd);
}
