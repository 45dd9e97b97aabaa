// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the AdMob mediation
// adapter, named only as the key of a request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
