// Stand-in for the Fyber SDK, which no registry here serves: AdMob's banner size when mediated.
package com.fyber.mediation.admob.banner;

import com.fyber.ads.banners.NetworkBannerSize;

public final class AdMobNetworkBannerSizes {
    public static final NetworkBannerSize BANNER = new NetworkBannerSize();

    private AdMobNetworkBannerSizes() {
    }
}
