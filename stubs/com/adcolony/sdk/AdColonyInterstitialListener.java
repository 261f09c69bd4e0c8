// Stand-in for AdColony's request listener: told when a requested ad is filled.
package com.adcolony.sdk;

public interface AdColonyInterstitialListener {
    void onRequestFilled(AdColonyInterstitial ad);
}
