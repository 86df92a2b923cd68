/* Stand-in for Google Mobile Ads (play-services-ads is not served here): only what the plug-in calls. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdClicked() {}

    public void onAdImpression() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
