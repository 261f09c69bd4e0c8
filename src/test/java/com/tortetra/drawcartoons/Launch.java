/*
 * Builds MainActivity through its full start-up and prints a text picture of the first screen:
 * each button label in brackets, found by walking the view tree, then the HTML last handed to the
 * WebView through loadDataWithBaseURL.
 */
package com.tortetra.drawcartoons;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity under Robolectric and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printButtons(activity.getWindow().getDecorView());
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println(shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    /**
     * Depth-first walk. A Button is printed and not searched further, any other group is descended
     * into, and other leaf views are skipped.
     */
    private static void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
