// Stand-in for the Fyber SDK, which no registry here serves: a mediated network's banner size.
package com.fyber.ads.banners;

public final class NetworkBannerSize {
    private final String network;
    private final int width;
    private final int height;

    public NetworkBannerSize(String network, int width, int height) {
        this.network = network;
        this.width = width;
        this.height = height;
    }
}
