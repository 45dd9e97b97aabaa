// Stand-in for the Google Mobile Ads SDK, which no registry here serves: what a rewarded video
// gives.
package com.google.android.gms.ads.reward;

/**
 * Lacks the SDK's getType.
 */
public interface RewardItem {
    int getAmount();
}
