/* Stand-in for Google Mobile Ads (play-services-ads is not served here): only what the plug-in calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static volatile boolean appMuted;

    private MobileAds() {}

    /** Answers on the main thread, whatever thread calls it. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Nothing is initialised in this stub; the listener is just posted.
        new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static boolean isAppMuted() {
        return appMuted;
    }
}
