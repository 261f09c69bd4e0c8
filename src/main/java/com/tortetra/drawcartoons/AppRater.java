/*
 * Adds one to a launch counter kept in the "apprater" preferences on every call, and only when the
 * new count equals LAUNCH_TO_ASK asks the activity for a yes/no rating dialog, reporting through
 * the result whether it did.
 */
package com.tortetra.drawcartoons;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the app's launches and asks for a rating on the third one.
 */
public class AppRater {
    private final static int LAUNCH_TO_ASK = 3;

    /**
     * Returns true when the rating prompt was shown on this launch.
     */
    public static boolean app_launched(MainActivity context, String appName) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first launch stores 1. The count keeps growing after 3,
        // so the prompt appears only once.
        int launchCount = prefs.getInt("launch_count", 0) + 1;
        // commit() writes synchronously, so a quick restart already sees the new count.
        prefs.edit().putInt("launch_count", launchCount).commit();
        if (launchCount != LAUNCH_TO_ASK) {
            return false;
        }
        // Yes opens this app's store page, as the Rate button does.
        context.ShowYesNoDialog("If you enjoy " + appName + ", please take a moment to rate it!",
            "Rate " + appName, "No, thanks", 0);
        return true;
    }
}
