// Stand-in for the AdColony ad service, which is not rebuilt here: a configured zone is always filled.
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony {
    private static String configuredZone;

    public static void configure(Activity activity, String appId, String zoneId) {
        configuredZone = zoneId;
    }

    public static void requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (zoneId.equals(configuredZone)) {
            // Fills at once here; AdColony calls back asynchronously.
            listener.onRequestFilled(new AdColonyInterstitial());
        }
    }
}
