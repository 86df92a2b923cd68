/* Stand-in for Google Mobile Ads (play-services-ads is not served here): only what the plug-in calls. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * An empty request here; the real one can carry targeting.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
