// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): no ad ever loads.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
