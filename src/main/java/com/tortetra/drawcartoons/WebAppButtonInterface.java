/*
 * Exposes methods to the page's JavaScript, which turn a video code or a package id into a VIEW
 * intent started through the activity stored by init.
 */
package com.tortetra.drawcartoons;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * Takes the clicks of the page's video cells and promo rows.
 */
public class WebAppButtonInterface {
    /**
     * Static and shared by every instance, so init must run before the page calls in; until then
     * these methods throw NullPointerException.
     */
    private static Activity mActivity;

    public static void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * Called by a video cell with its code; opens the video.
     */
    @JavascriptInterface
    public void playVideo(String code) {
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.youtube.com/watch?v=" + code)));
    }

    /**
     * Called by inhouse_adClick with a package id; opens that app's store page.
     */
    @JavascriptInterface
    public void openApp(String id) {
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
    }
}
