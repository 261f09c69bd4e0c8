// Stand-in for an AdColony interstitial ad: showing it only logs.
package com.adcolony.sdk;

import android.util.Log;

public class AdColonyInterstitial {
    public void show() {
        Log.i("AdColony", "interstitial ad shows");
    }
}
