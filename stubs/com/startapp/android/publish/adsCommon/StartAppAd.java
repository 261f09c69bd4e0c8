// Stand-in for StartApp's ads: showing one only logs.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    public static void showAd(Context context) {
        Log.i("StartApp", "interstitial ad shows");
    }

    /**
     * Empty here; StartApp turns its splash ad off.
     */
    public static void disableSplash() {
    }
}
