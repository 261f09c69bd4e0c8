/*
 * Shows one section of a video list as a full-screen WebView page, built from an HTML template
 * resource that is split into reusable pieces and filled from a string-array of
 * semicolon-separated entries. Most state is static, so the one-time setup in onCreate (ad SDK
 * configuration, section titles, ad counters read from preferences) runs once per process and
 * survives when the activity is recreated. Each onResume counts down a persisted counter and, when
 * it reaches zero, tries the ad networks in a rotating order. The popup menu and buttons change
 * the shown section, share the app, or open confirmation dialogs whose action is picked by a
 * numeric code.
 */
package com.tortetra.drawcartoons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends Activity {
    /**
     * Set by the fill callback in askForAdFromAdColony; onResume only shows the ad while
     * gotAdFromAdColony is true.
     */
    private static AdColonyInterstitial adFromAdColony;
    private static AdColonyInterstitialListener AdCollistener;
    private static Boolean gotAdFromAdColony = false;
    private static String mAdColonyZone;
  /**
   * Resumes left before the next ad attempt; clamped in onCreate and saved to preferences on every
   * onResume.
   */
  private static int countdown = 6;
  /**
   * Rotation position from 0 to 3: turns 0 to 2 show a StartApp ad and turn 3 an AdColony ad, so
   * StartApp gets three of every four turns.
   */
  private static int nextAdTurn = 0;
  private static Boolean firstInit = true;
  private static String[] mTitles;
  private PopupMenu popup;
  /**
   * Section index kept as a string; it is static so a recreated activity reopens the same section.
   */
  private static String currentView = "0";
  private PopupMessage mLoadingDialog;
  private static String mPreRow;
  private static String mPostRow;
  /**
   * Template pieces cached by prepareHtmlParts; a null mHtmlPre means they have not been built
   * yet.
   */
  private static String mHtmlPre = null;
  private static String mHtmlPost = null;
  private static String[] mCells;
  private static String[][] mEmptyCells;

    public void onCategoryClicked(View v) {
    // The menu is built once on first click and then reused.
    if (popup == null) {
      popup = new PopupMenu(MainActivity.this, v);
      popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());

      // With more than 7 titles, items go into submenus of 6, e.g. 13 titles give (13+5)/6 = 3
      // pages holding 6, 6 and 1.
      if (mTitles.length > 7) {
        int i = 0;
        for (int j = 0; j < (mTitles.length + 5) / 6; j++) {
          SubMenu subm = popup.getMenu().addSubMenu("Page " + Integer.toString(j + 1));
          int upto = i + 6;
          if (upto > mTitles.length)
            upto = mTitles.length;
          for (; i < upto; i++) {
            subm.add(mTitles[i]);
          }
        }
      } else {
        for (int i = 0; i < mTitles.length; i++) {
          popup.getMenu().add(mTitles[i]);
        }
      }

      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          // The clicked item is matched back to its index by title text, so a duplicate title
          // always resolves to its first index.
          for (int i = 0; i < mTitles.length; i++) {
            if (item.getTitle().equals(mTitles[i])) {
              currentView = String.valueOf(i);
              SetWebView(currentView);
              break;
            }
          }
          return true;
        }
      });
    }

    popup.show();
  }

  public void onExtraClicked(View v) {
    // Opens the second-to-last section, so at least two titles are needed.
    SetWebView(String.valueOf(mTitles.length - 2));
  }

  public void onShareClicked(View v) {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out \"" + getString(R.string.app_name) + "\"");
    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
    startActivity(sendIntent);
  }

  public void onRateClicked(View v) {
    // The final argument is the action code that ShowYesNoDialog switches on.
    ShowYesNoDialog("Like us? Please rate the app!", "Yes, please", "Maybe later", 0);
  }

  public void onMoreClicked(View v) {
    ShowYesNoDialog("Like this app? Find our other apps!", "Yes, please", "Maybe later", 1);
  }

  public void onExitClicked(View v) {
    ShowYesNoDialog("Leaving already?", "Yes :(", "No, I want to stay", 2);
  }

  /**
   * Called when the activity is created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_main);

    // Initialize only once per process.
    if (firstInit) {
      firstInit = false;

      SharedPreferences prefs = getSharedPreferences("apppref", MODE_PRIVATE);
      // For the first 4 starts, tell the user to wait unless AppRater handled the launch.
      int started = prefs.getInt("started", 0);
      Boolean needSplash = true;
      Boolean needWaitMsg = false;
      // During the first 4 starts, the wait dialog appears only when AppRater.app_launched returns
      // false.
      if (started < 4) {
        if (!AppRater.app_launched(this, getString(R.string.app_name))) {
          needWaitMsg = true;
        }
      }
      if (needWaitMsg) {
        mLoadingDialog = new PopupMessage(this, "Loading", "Please wait while loading...");
      }

      StartAppSDK.init(this, "STARTAPP_APP_ID", false);
      if (!needSplash) {
        StartAppAd.disableSplash();
      }

      // Create initial AdColony config and then ask for first ad from AdColony.
      mAdColonyZone = "ADCOLONY_ZONE_ID";
      AdColony.configure(this, "ADCOLONY_APP_ID", mAdColonyZone);
      // Requests the first interstitial straight away, so one may be filled before the countdown
      // first runs out.
      askForAdFromAdColony();

      mTitles = getResources().getStringArray(R.array.sections_array);
      WebAppButtonInterface.init(this);

      // Keeps the countdown between 3 and 4, e.g. a stored 1 becomes 3, a stored 6 becomes 4, and
      // a missing value gives 4.
      countdown = prefs.getInt("countdown", 4);
      if (countdown > 4)
        countdown = 4;
      if (needSplash && countdown < 3)
        countdown = 3;
      // Used to calculate the order of the ads that will show (rotate through ad networks).
      nextAdTurn = prefs.getInt("nextAdTurn", 0);

      // Save info about how many times the app has been started.
      started++;
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("started", started);
      editor.commit();
    }

    // Show the current section.
    SetWebView(currentView);
  }

    private void askForAdFromAdColony() {
        // The flag is cleared before the new request, so onResume won't show an ad that has
        // already been used; only the fill callback sets it again.
        gotAdFromAdColony = false;
        AdCollistener = new AdColonyInterstitialListener() {
            // Ad passed back in request filled callback, ad can now be shown
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                adFromAdColony = ad;
                gotAdFromAdColony = true;
            }
        };
        AdColony.requestInterstitial(mAdColonyZone, AdCollistener);
    }

  @Override
  protected void onDestroy() {
    // Release the WebView.
    WebView webView = findViewById(R.id.webview);
    if (webView != null) {
      // The WebView is destroyed before super.onDestroy releases the activity.
      webView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    SharedPreferences prefs = getSharedPreferences("apppref", MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    // An ad is shown when the countdown reaches zero.
    countdown--;
    if (countdown == 0) {
      boolean gotAd = false;
      // Tries each network at most once per round, starting at nextAdTurn and stopping after
      // wrapping back to it.
      int nextAdTurnLocal = nextAdTurn;
      while (!gotAd) {
        switch (nextAdTurnLocal) {
          case 0:
          case 1:
          case 2:
            // Relaunches this activity and then shows a StartApp ad; this turn always counts as
            // shown.
            Intent nextActivity = new Intent(this, MainActivity.class);
            startActivity(nextActivity);
            StartAppAd.showAd(this);
            gotAd = true;
            break;
          case 3:
            // Fail if there is no fill.
            if (gotAdFromAdColony) {
                adFromAdColony.show();
                askForAdFromAdColony();
                gotAd = true;
            }
            break;
        }
        // The turn also advances after a success, so the next round starts at the following
        // network. E.g. with nextAdTurn 2, StartApp is shown and 3 is stored; next time AdColony
        // is tried, and without a fill turn 0 shows StartApp and 1 is stored.
        nextAdTurnLocal++;
        if (nextAdTurnLocal == 4)
          nextAdTurnLocal = 0;
        if (nextAdTurnLocal == nextAdTurn)
          break;
      }
      if (gotAd) {
        // When an ad was shown, wait 5 more steps.
        countdown = 5;
        nextAdTurn = nextAdTurnLocal;
        editor.putInt("nextAdTurn", nextAdTurn);
      } else {  // no ad available - check again next time to maybe succeed
        // A countdown of 1 makes the next resume try again.
        countdown = 1;
      }
    }

    // Saved on every resume so onCreate can read it back after the process restarts.
    editor.putInt("countdown", countdown);
    editor.commit();
  }

  /**
   * Reads the template line by line with newlines dropped, then splits it on "xxx_part" into at
   * least 8 pieces: 0 page head, 1 row start, 2 cell, 3 to 5 empty-cell variants, 6 row end, 7
   * page tail.
   */
  private void prepareHtmlParts() {
    InputStream is = getResources().openRawResource(R.raw.main_frame2);
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder builder = new StringBuilder();
    String aux = "";
    try {
      // A read error ends the loop silently, and whatever text was read so far is used.
      while ((aux = reader.readLine()) != null) {
        builder.append(aux);
      }
    } catch (Exception e) {
    } finally {
      try {
        reader.close();
      } catch (Exception e) {
      }
    }
    String my_html = builder.toString();
    String my_html_parts[] = my_html.split("xxx_part");
    mHtmlPre = my_html_parts[0];
    mHtmlPre = mHtmlPre.replace("xxx_bordercolor", getString(R.string.bordercolor_string));
    mPreRow = my_html_parts[1];
    mPostRow = my_html_parts[6];
    mHtmlPost = my_html_parts[7];
    // The four-slot cycle is colours 1, 2, 2, 1. With two cells per row this gives a checkerboard:
    // row one is 1 then 2, and row two is 2 then 1.
    mCells = new String[4];
    mCells[0] = my_html_parts[2].replace("xxx_bgcolor", getString(R.string.bgcolor1_string));
    mCells[1] = my_html_parts[2].replace("xxx_bgcolor", getString(R.string.bgcolor2_string));
    mCells[2] = mCells[1];
    mCells[3] = mCells[0];
    // Empty cells use the same colour cycle for each of their three variants.
    mEmptyCells = new String[4][3];
    for (int i = 0; i < 3; i++) {
      mEmptyCells[0][i] = my_html_parts[i + 3].replace("xxx_bgcolor", getString(R.string.bgcolor1_string));
      mEmptyCells[1][i] = my_html_parts[i + 3].replace("xxx_bgcolor", getString(R.string.bgcolor2_string));
      mEmptyCells[2][i] = mEmptyCells[1][i];
      mEmptyCells[3][i] = mEmptyCells[0][i];
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void SetWebView(String section_num) {
    WebView webView = findViewById(R.id.webview);
    WebSettings webSettings = webView.getSettings();
    // JavaScript is needed because the page calls back into the app through the interface added
    // below.
    webSettings.setJavaScriptEnabled(true);

    // This is used for handling the Javascript clicks.
    webView.addJavascriptInterface(new WebAppButtonInterface(), "movieButtonClicked");

    StringBuilder mMyHtml = null;

		if (mMyHtml == null) {
      if (mHtmlPre == null) {
        prepareHtmlParts();
      }
      mMyHtml = new StringBuilder(mHtmlPre);

      boolean separate_cats = true;

      // Entries starting with "M" are promos whose field 1 is the section and fields 2 to 6 are
      // title, link, image and two texts. Other entries are section number, code and text.
      String[] videos = getResources().getStringArray(R.array.videos_array);
      // An empty first entry means there are no videos, and the page is only head plus tail.
      if (!videos[0].equals("")) {
        // Cells alternate between the start and the end of a table row.
        boolean even_row = true;
        int num_of_videos;
        if (separate_cats) {
          int vid_index = 0;
          for (int i = 0; i < videos.length; ++i) {
            String[] video = videos[i].split(";");
            if (video[0].compareTo("M") == 0 && video[1].compareTo(section_num) == 0)
              break;
            else if (video[0].compareTo(section_num) == 0)
              vid_index++;
          }
          num_of_videos = vid_index;
        } else
          num_of_videos = videos.length;

        int adindex = -1;
        int adCell = 0;
        int vid_index = 0;
        for (int i = 0; i < videos.length; ++i) {
          if (vid_index == adindex) {
            String emptyCell;
            switch ((int) (Math.random() * 2)) {
              case 0:
                emptyCell = mEmptyCells[adCell][0];
                break;
              case 1:
                emptyCell = mEmptyCells[adCell][1];
                break;
              default:
                emptyCell = mEmptyCells[adCell][0];
                break;
            }
            if (even_row) {
              mMyHtml.append(mPreRow);
              mMyHtml.append(emptyCell); // no link
              even_row = false;
            } else {
              mMyHtml.append(emptyCell); // no link
              mMyHtml.append(mPostRow);
              even_row = true;
            }
            ++adCell;
            if (adCell == 4)
              adCell = 0;
            adindex = -1;
            --i;
            continue;
          }
          String[] video = videos[i].split(";");
          if (video[0].compareTo("M") == 0 && video[1].compareTo(section_num) == 0) {
            // If this section's cells came before the promo, the table is closed and reopened so
            // the promo gets its own full-width row; otherwise two line breaks separate it from
            // the head.
            if (vid_index != 0) {
              mMyHtml.append("</table>");
              mMyHtml.append("<table width=\"100%\">");
            } else {
              mMyHtml.append("<br><br>");
            }
            mMyHtml.append(mPreRow);
            // Both images call inhouse_adClick in the page with the promo's link field.
            mMyHtml.append("<td bgcolor=\"" + getString(R.string.bgcolor1_string) + "\" " +
                "width=\"100%\" style=\"vertical-align:middle\"><font size=\"5\">" + video[2] + "</font>" +
                "<br><input type=\"image\" src=\"" + video[4] + "\" " +
                "onclick=\"inhouse_adClick('" + video[3] + "');\" width=\"35%\"/>" +
                "<input type=\"image\" src=\"google-play-badge.png\" " +
                "onclick=\"inhouse_adClick('" + video[3] + "');\" width=\"35%\"/>" +
                "<br><font size=\"4\">" + video[5] + "</font>" +
                "<br><font size=\"5\">" + video[6] + "</font></td>");
            mMyHtml.append(mPostRow);
            mMyHtml.append("</table>");
            mMyHtml.append("<table width=\"100%\">");
            vid_index++;
          }
          if (!separate_cats || video[0].compareTo(section_num) == 0) {
            // Cells alternate between opening a row and closing it, so each row holds two cells.
            if (even_row) {
              mMyHtml.append(mPreRow);
              // With separate_cats, field 1 (the code) fills xxx_code.
              mMyHtml.append(mCells[adCell].replace("xxx_code", video[separate_cats ? 1 : 0])
                  .replace("xxx_text", video[2]));
              even_row = false;
            } else {
              mMyHtml.append(mCells[adCell].replace("xxx_code", video[separate_cats ? 1 : 0])
                  .replace("xxx_text", video[2]));
              mMyHtml.append(mPostRow);
              even_row = true;
            }
            ++adCell;
            if (adCell == 4)
              adCell = 0;
            vid_index++;
          }
        }
      }
      mMyHtml.append(mHtmlPost);
    }

		// The assets base URL lets relative image paths in the generated page load from the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/", mMyHtml.toString(), null, "UTF-8", null);
		// mLoadingDialog is only set during first-time setup; once a page finishes loading, the
		// wait dialog is stopped.
		webView.setWebViewClient(new WebViewClient() {
		  public void onPageFinished(WebView view, String url) {
        if (mLoadingDialog != null)
          mLoadingDialog.stop();
      }
		});
	}

  /**
   * whatToDo 0 opens this app's store page, 1 opens a publisher search, and 2 sends the user to
   * the home screen without finishing the activity; the negative button does nothing.
   */
  public void ShowYesNoDialog(String msg, String yes, String no, final int whatToDo ) {
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            switch (whatToDo) {
          case 0:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + getPackageName())));
              break;
          case 1:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://search?q=pub:SampleDev")));
                break;
          case 2:
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
              break;
            }
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            //No button clicked
            break;
        }
      }
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg).setPositiveButton(yes, dialogClickListener)
        .setNegativeButton(no, dialogClickListener).show();
  }
}
