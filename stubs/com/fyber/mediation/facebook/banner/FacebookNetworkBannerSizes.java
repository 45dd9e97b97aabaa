// Stand-in for the Fyber SDK, which no registry here serves: Facebook's banner size when mediated.
package com.fyber.mediation.facebook.banner;

import com.fyber.ads.banners.NetworkBannerSize;

public final class FacebookNetworkBannerSizes {
    public static final NetworkBannerSize BANNER_50 = new NetworkBannerSize();

    private FacebookNetworkBannerSizes() {
    }
}
