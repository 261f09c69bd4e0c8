/*
 * Runs MainActivity in Robolectric and checks what a user would see or trigger: fullscreen start,
 * the section page HTML, the categories popup, the menu buttons' intents, ad rotation kept in the
 * "apppref" preferences, the loading and rating dialogs, the JavaScript bridge and WebView
 * teardown. The activity's private statics are set by reflection before each launch. Results are
 * read back from Robolectric shadows: the last loaded page, the latest dialog and the next started
 * intent.
 */
package com.tortetra.drawcartoons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the ad tests can drive further pause and resume cycles after launch, and the
     * teardown test can destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void resetStatics() throws Exception {
        // MainActivity's state is static and outlives a test; start each test as a new process would.
        setStatic("currentView", "0");
    }

    /**
     * A renamed field makes the test fail with NoSuchFieldException instead of leaving stale state
     * in place.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * firstInit goes back to true before every build, so each launch in one test starts like the
     * first activity of a new process.
     */
    private MainActivity launch() throws Exception {
        setStatic("firstInit", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * The activity keeps its start count, ad countdown and ad turn in this file; AppRater uses its
     * own "apprater" file.
     */
    private SharedPreferences appPrefs() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("apppref", Context.MODE_PRIVATE);
    }

    /**
     * Only the most recent loadDataWithBaseURL counts, so after a menu pick this returns the newly
     * chosen section.
     */
    private String page() {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * findViewsWithText matches case-insensitive substrings, so the first match must be the
     * intended button. No match throws IndexOutOfBoundsException.
     */
    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Idles the main looper after the click so that posted work runs before the started intent is
     * read. Returns null if nothing was started.
     */
    private Intent answerYes(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startGoesFullscreenCountsTheStartAndShowsTheFirstSection() throws Exception {
        launch();
        assertTrue((activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // One launch on fresh preferences raises started from 0 to 1.
        assertEquals(1, appPrefs().getInt("started", 0));
        WebView webView = activity.findViewById(R.id.webview);
        // The asset folder as base URL lets the page name images such as promo-colorbook.png by a
        // relative path.
        assertEquals("file:///android_asset/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page().contains("How to draw a cat"));
    }

    @Test
    public void sectionPageHoldsItsVideosInCheckerboardColoursAndItsPromoRow() throws Exception {
        launch();
        String page = page();
        assertTrue(page.contains("#3366CC"));
        // A video from another section must not appear on the first section's page.
        assertFalse(page.contains("boy_video01"));
        // Video cells in order: cat and dog in row one, owl starting row two after the promo row.
        Matcher cell = Pattern.compile("bgcolor=\"(#\\w+)\" width=\"50%\"[^>]*><button onclick=\"movieButtonClicked\\.\\w+\\('(\\w+)'")
            .matcher(page);
        List<String> cells = new ArrayList<>();
        while (cell.find()) {
            cells.add(cell.group(2) + " " + cell.group(1));
        }
        // The colours form a checkerboard across the grid. Row one runs cream, then blue. Row two
        // starts with blue, which places owl in its first column.
        assertEquals(List.of("cat_video01 #FFF8DC", "dog_video01 #DDEEFF", "owl_video01 #DDEEFF"), cells);
        assertTrue(page.contains("<font size=\"5\">More fun from us</font>"));
        assertTrue(page.contains("src=\"promo-colorbook.png\" onclick=\"inhouse_adClick('com.tortetra.colorbook');\""));
    }

    @Test
    public void categoriesPopupPagesTheTitlesAndAPickedTitleShowsItsSection() throws Exception {
        launch();
        click("Categories");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Titles come in pages of six, so page one holds 6 and page two the remaining 2. Item 1 of
        // page two is the eighth title, Monsters.
        assertEquals(2, menu.size());
        assertEquals("Page 1", menu.getItem(0).getTitle().toString());
        assertEquals(6, menu.getItem(0).getSubMenu().size());
        assertEquals(2, menu.getItem(1).getSubMenu().size());
        assertEquals("Monsters", menu.getItem(1).getSubMenu().getItem(1).getTitle().toString());

        // Invokes the listener directly with page one's third title. The page is reloaded with
        // that section and the first section's cat video disappears.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0).getSubMenu().getItem(2));
        assertTrue(page().contains("race car"));
        assertFalse(page().contains("How to draw a cat"));

        // Twelve titles fill exactly two pages, with no empty third one.
        String[] twelve = new String[12];
        for (int i = 0; i < twelve.length; i++) {
            twelve[i] = "Title " + i;
        }
        // Twelve titles divide into exactly 2 pages of 6, so rounding the page count up must not
        // add a third, empty page.
        setStatic("mTitles", twelve);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click("Categories");
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }

    @Test
    public void extraShowsTheSecondToLastSection() throws Exception {
        launch();
        click("Extra");
        // The tree video belongs to the second-to-last section, and the ghost video, which must be
        // absent, to another section.
        assertTrue(page().contains("tree_video1"));
        assertFalse(page().contains("ghost_vid01"));
    }

    @Test
    public void shareSendsTheStoreLink() throws Exception {
        launch();
        click("Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Check out \"Draw Cartoons\"", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.tortetra.drawcartoons",
            sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateYesOpensThisAppsStorePage() throws Exception {
        launch();
        click("Rate");
        Intent view = answerYes("Like us? Please rate the app!");
        assertEquals("market://details?id=com.tortetra.drawcartoons", view.getDataString());
    }

    @Test
    public void moreAppsYesOpensThePublisherSearch() throws Exception {
        launch();
        click("More apps");
        Intent view = answerYes("Like this app? Find our other apps!");
        assertEquals("market://search?q=pub:SampleDev", view.getDataString());
    }

    @Test
    public void exitYesGoesHomeAndNoStays() throws Exception {
        launch();
        click("Exit");
        // No must close the dialog without starting anything. The looper is idled first, so a
        // posted start would already be visible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        click("Exit");
        Intent home = answerYes("Leaving already?");
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Each cycle calls onResume again, and this is what the ad countdown counts.
     */
    private void resume(int times) {
        for (int i = 0; i < times; i++) {
            controller.pause().resume();
        }
    }

    @Test
    public void adsRotateThroughTheNetworksAndSaveCountdownAndTurn() throws Exception {
        // A stored countdown of 0 is raised to 3, so the first ad comes on the third resume.
        appPrefs().edit().putInt("countdown", 0).putInt("nextAdTurn", 2).commit();
        launch();
        // The launch's own resume counts too: the raised 3 becomes 2 at launch and 1 here, so the
        // next resume reaches 0.
        resume(1);
        assertEquals(0, ShadowLog.getLogsForTag("StartApp").size());
        assertEquals(1, appPrefs().getInt("countdown", -1));

        resume(1);
        assertEquals(1, ShadowLog.getLogsForTag("StartApp").size());
        // Showing the StartApp ad also starts MainActivity again.
        assertEquals(MainActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After an ad the countdown restarts at 5 and the turn moves from 2 to 3. Turn 2 showed
        // StartApp.
        assertEquals(5, appPrefs().getInt("countdown", -1));
        assertEquals(3, appPrefs().getInt("nextAdTurn", -1));

        resume(5);
        assertEquals(1, ShadowLog.getLogsForTag("AdColony").size());
        // Five resumes bring 5 down to 0. Turn 3 shows AdColony, and the turn wraps from 3 back to
        // 0.
        assertEquals(0, appPrefs().getInt("nextAdTurn", -1));
    }

    @Test
    public void adColonyTurnWithoutFillFallsToStartApp() throws Exception {
        // Launch takes 3 to 2, and the two resumes below reach 0 on an AdColony turn.
        appPrefs().edit().putInt("countdown", 3).putInt("nextAdTurn", 3).commit();
        launch();
        // Cleared after launch, so whatever start-up did with it, the AdColony turn finds no ad.
        setStatic("gotAdFromAdColony", false);
        resume(2);
        assertEquals(0, ShadowLog.getLogsForTag("AdColony").size());
        assertEquals(1, ShadowLog.getLogsForTag("StartApp").size());
        // After the StartApp fallback the stored turn ends at 1, not 0.
        assertEquals(1, appPrefs().getInt("nextAdTurn", -1));
    }

    @Test
    public void loadingMessageClosesWhenThePageFinishesAndLaterStartsShowNone() throws Exception {
        launch();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading", shadowOf(loading).getTitle().toString());
        assertTrue(loading.isShowing());
        WebView webView = activity.findViewById(R.id.webview);
        // The test calls onPageFinished itself to stand for the page having loaded, which should
        // close the loading message.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        assertFalse(loading.isShowing());

        // With started at 4, this launch is at least the fifth. The latest dialog is still the old
        // one, so no new Loading message was opened.
        appPrefs().edit().putInt("started", 4).commit();
        launch();
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void appRaterPromptsOnTheThirdLaunchInsteadOfTheLoadingMessage() throws Exception {
        // Launches one and two bring the AppRater count to 1 and 2 and show Loading. The third
        // launch reaches LAUNCH_TO_ASK.
        for (int i = 0; i < 2; i++) {
            launch();
            assertEquals("Loading", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        launch();
        // The rating alert is the latest dialog of all, so no Loading dialog opened after it.
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
        Intent view = answerYes("If you enjoy Draw Cartoons, please take a moment to rate it!");
        assertEquals("market://details?id=com.tortetra.drawcartoons", view.getDataString());
    }

    private void callAsThePage(String methodCall, String argument) throws Exception {
        WebView webView = activity.findViewById(R.id.webview);
        Object bridge = shadowOf(webView).getJavascriptInterface("movieButtonClicked");
        Method method = bridge.getClass().getMethod(methodCall, String.class);
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        method.invoke(bridge, argument);
    }

    @Test
    public void videoCellOpensTheVideo() throws Exception {
        launch();
        // The first bridge call in the page belongs to the first cell, cat_video01.
        Matcher call = Pattern.compile("movieButtonClicked\\.(\\w+)\\('(\\w+)'\\)").matcher(page());
        assertTrue(call.find());
        callAsThePage(call.group(1), call.group(2));
        assertEquals("https://www.youtube.com/watch?v=cat_video01",
            shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void promoRowOpensThePromotedAppsStorePage() throws Exception {
        launch();
        // The method name comes from the page's inhouse_adClick script and the id from the first
        // promo image, so a rename on either side fails this test.
        Matcher script = Pattern.compile("function inhouse_adClick\\(id\\) \\{ movieButtonClicked\\.(\\w+)\\(id\\)").matcher(page());
        Matcher promo = Pattern.compile("inhouse_adClick\\('([\\w.]+)'\\)").matcher(page());
        assertTrue(script.find() && promo.find());
        callAsThePage(script.group(1), promo.group(1));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.tortetra.colorbook", view.getDataString());
    }

    @Test
    public void destroyReleasesTheWebView() throws Exception {
        launch();
        WebView webView = activity.findViewById(R.id.webview);
        // Runs the whole shutdown order. The check passes if any of the three steps destroyed the
        // WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
