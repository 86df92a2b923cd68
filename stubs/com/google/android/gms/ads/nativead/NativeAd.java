/* Stand-in for Google Mobile Ads (play-services-ads is not served here): only what the plug-in calls. */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

/** A plain stand-in ad that names its unit id. */
public class NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean impressionRecorded;

    public NativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    /**
     * Fixed assets in this stub; a real ad returns what its advertiser supplied.
     */
    public String getHeadline() {
        return "Stand-in ad";
    }

    public String getBody() {
        return "Ad unit " + adUnitId;
    }

    public String getCallToAction() {
        return "Install";
    }

    public Image getIcon() {
        return new Image(new ColorDrawable(0xFF1E88E5));
    }

    /**
     * Does nothing here; the real method releases the ad.
     */
    public void destroy() {}

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    void recordClick() {
        adListener.onAdClicked();
    }

    /** The first registration counts an impression, which is paid (1 = estimated precision). */
    void recordImpression() {
        if (impressionRecorded) return;
        impressionRecorded = true;
        adListener.onAdImpression();
        if (paidListener != null) paidListener.onPaidEvent(new AdValue(1, "USD", 2500));
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
