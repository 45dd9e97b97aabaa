// Stand-in for the Fyber SDK, which no registry here serves: a mediated network's banner size,
// which the stand-in's banners accept and do not use.
package com.fyber.ads.banners;

public final class NetworkBannerSize {
}
