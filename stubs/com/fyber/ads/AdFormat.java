// Stand-in for the Fyber SDK, which no registry here serves: the kinds of ad.
package com.fyber.ads;

public enum AdFormat {
    INTERSTITIAL,
    REWARDED_VIDEO
}
