/*
 * Renders the player's free XP and two attribute ranks (strength, labelled "Power", and accuracy)
 * as an HTML page inside a WebView, and exposes bridge methods that let the page change those
 * ranks. It relies on static fields that PlayerAttributesAlert fills before inflation. _init reads
 * them in the constructor, bakes the current values into the markup, and appends a script that
 * enables only the buttons whose action would succeed. Each button then calls a bridge method,
 * which updates the game save and returns a JSON status. The page's update() function applies that
 * status to the page. The sign-out link cancels the dialog and hands off to the activity.
 */
package com.jalledor.golfgamealpha.information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.utility.GameSave;

import java.lang.ref.WeakReference;

public class PlayerAttributesView extends WebView {

  // Make static so they always exist within this app process.
  public static GameSave sGameSave;  // We have to be given this by PAA.
  public static AlertDialog sDialog; // We have to store this to manipulate dialog from JS.
  /**
   * Held weakly so the static field does not keep the activity alive. Both dialog buttons set it
   * to null, and userSignOut checks for that.
   */
  public static WeakReference<Activity> weakRef;

  public PlayerAttributesView(Context ctxt, AttributeSet attrs) {
    super(ctxt, attrs);
    // Both constructors run the same setup. Inflation from the layout uses the (Context,
    // AttributeSet) form.
    _init();
  }

  public PlayerAttributesView(Context ctxt) {
    super(ctxt);
    _init();
  }

  /**
   * Requires sGameSave to be non-null and weakRef to point to a live MainActivity, since both are
   * dereferenced while the HTML is built.
   */
  protected void _init() {
    WebSettings ws = getSettings();
    ws.setJavaScriptEnabled(true);
    // Makes this view available to the page as the global Android object. Only methods annotated
    // with @JavascriptInterface are callable from script.
    addJavascriptInterface(this, "Android");

    String htmlData = "<html>";
    htmlData += "<head><script type='text/javascript'>";
    // The update function refreshes the page from the status JSON returned by each
    // exposed API call.
    htmlData += "function update(_status) {";
    // The status JSON must hold freeXP plus strength and accuracy objects, each with can_dec,
    // can_inc, rank and to_next.
    htmlData += "    var status = JSON.parse(_status);";
    // Free XP.
    htmlData += "    document.getElementById('freeXP').innerHTML = 'Available XP: '+status.freeXP;";
    // Strength decrease button.
    htmlData += "    var disDec = status.strength.can_dec == 0;";
    htmlData += "    var dsBtn = document.getElementById('decStrBtn');";
    htmlData += "    dsBtn.disabled = disDec;";
    htmlData += "    if(disDec) { dsBtn.setAttribute('src','minus_button_gray_bkgrd.png'); }";
    htmlData += "    else { dsBtn.setAttribute('src','minus_button_blue_bkgrd.png'); }";
    // Strength increase button.
    htmlData += "    var disInc = status.strength.can_inc == 0;";
    htmlData += "    var isBtn = document.getElementById('incStrBtn');";
    htmlData += "    isBtn.disabled = disInc;";
    htmlData += "    if(disInc) { isBtn.setAttribute('src','plus_button_gray_bkgrd.png'); }";
    htmlData += "    else { isBtn.setAttribute('src','plus_button_blue_bkgrd.png'); }";
    // Accuracy decrease button.
    htmlData += "    disDec = status.accuracy.can_dec == 0;";
    htmlData += "    var daBtn = document.getElementById('decAccBtn');";
    htmlData += "    daBtn.disabled = disDec;";
    htmlData += "    if(disDec) { daBtn.setAttribute('src','minus_button_gray_bkgrd.png'); }";
    htmlData += "    else { daBtn.setAttribute('src','minus_button_blue_bkgrd.png'); }";
    // Accuracy increase button.
    htmlData += "    disInc = status.accuracy.can_inc == 0;";
    htmlData += "    var iaBtn = document.getElementById('incAccBtn');";
    htmlData += "    iaBtn.disabled = disInc;";
    htmlData += "    if(disInc) { iaBtn.setAttribute('src','plus_button_gray_bkgrd.png'); }";
    htmlData += "    else { iaBtn.setAttribute('src','plus_button_blue_bkgrd.png'); }";
    // Rank meters.
    htmlData += "    document.getElementById('str_meter').value = ''+status.strength.rank;";
    htmlData += "    document.getElementById('acc_meter').value = ''+status.accuracy.rank;";
    // Rank titles.
    htmlData += "    document.getElementById('strTitle').innerHTML = 'Power: '+status.strength.rank;";
    htmlData += "    document.getElementById('accTitle').innerHTML = 'Accuracy: '+status.accuracy.rank;";
    // Strength next level info.
    htmlData += "    var msg = '';";
    // A to_next of -1 marks that no further rank exists, so the line is left empty. For example,
    // rank 3 with to_next 40 gives "lvl. 4 will cost 40 XP".
    htmlData += "    if(status.strength.to_next != -1) {";
    htmlData += "        msg = 'lvl. ' + (status.strength.rank+1) + ' will cost ' + status.strength.to_next + ' XP';";
    htmlData += "    }";
    htmlData += "    document.getElementById('strNextRank').innerHTML = msg;";
    // Accuracy next level info.
    htmlData += "    msg = '';";
    htmlData += "    if(status.accuracy.to_next != -1) {";
    htmlData += "        var msg = 'lvl. ' + (status.accuracy.rank+1) + ' will cost ' + status.accuracy.to_next + ' XP';";
    htmlData += "    }";
    htmlData += "    document.getElementById('accNextRank').innerHTML = msg;";
    htmlData += "}\n";
    // Functionality for [Power -1] button.
    htmlData += "function decStr() {";
    // The bridge call is synchronous and returns the status JSON as a string, which update()
    // parses.
    htmlData += "    var status = Android.decrementStrength();";
    htmlData += "    update(status);";
    htmlData += "}\n";
    // Functionality for [Power +1] button.
    htmlData += "function incStr() {";
    htmlData += "    var status = Android.incrementStrength();";
    htmlData += "    update(status);";
    htmlData += "}\n";
    // Functionality for [Accuracy -1] button.
    htmlData += "function decAcc() {";
    htmlData += "    var status = Android.decrementAccuracy();";
    htmlData += "    update(status);";
    htmlData += "}\n";
    // Functionality for [Accuracy +1] button.
    htmlData += "function incAcc() {";
    htmlData += "    var status = Android.incrementAccuracy();";
    htmlData += "    update(status);";
    htmlData += "}\n";
    // Functionality for [Sign Out] button.
    htmlData += "function userSignOut() {";
    // Returns nothing; closing the dialog and signing out are done on the Java side.
    htmlData += "    Android.userSignOut();";
    htmlData += "}\n";
    htmlData += "</script></head><body>";
    // The initial values are written straight from the save, so the page is correct before any
    // bridge call.
    htmlData += "<h2 id='freeXP'>Available XP: ";
    htmlData += sGameSave.getFreeXP();
    htmlData += "</h2><h5 style='color:#777'><i>Total XP earned: ";
    htmlData += sGameSave.getEarnedXP();
    htmlData += "</i></h5>";
    htmlData += "<table width='75%'>";
    htmlData += "<tr><td colspan='3'><span id='strTitle' style='font-size:25px; white-space:nowrap;'>Power: ";
    htmlData += sGameSave.getStrengthAttr().getRank();
    htmlData += "</span></td></tr>";
    htmlData += "<tr><td width='5%'>";
    // Every rank button starts disabled and gray; the trailing script enables those whose action
    // is currently allowed.
    htmlData += "<input type='image' id='decStrBtn' src='minus_button_gray_bkgrd.png' onClick='decStr();' style='width:1.5em; outline:0; !important;' disabled></input>";
    htmlData += "</td>";
    // The meter runs from 0 up to the attribute's maximum rank, with its value set to the current
    // rank.
    htmlData += "<td width='90%'><meter style='width:100%;' id='str_meter' style='float:left;' min='0' max='";
    htmlData += sGameSave.getStrengthAttr().getMaxRank();
    htmlData += "' value='";
    htmlData += sGameSave.getStrengthAttr().getRank();
    htmlData += "'/></td><td width='5%'>";
    htmlData += "<input type='image' id='incStrBtn' src='plus_button_gray_bkgrd.png' onClick='incStr();' style='width:1.5em; outline:0; !important;' disabled></input>";
    htmlData += "</td></tr>";
    htmlData += "<tr><td colspan='3'><span id='strNextRank' style='float:right;'>";
    // The cost line appears only below the maximum rank. It shows the next rank and rankCost of
    // that rank; at rank 2 it reads "Lvl. 3 will cost" followed by rankCost(3) and " XP".
    if(sGameSave.getStrengthAttr().getRank() != sGameSave.getStrengthAttr().getMaxRank()) {
      htmlData += "Lvl. ";
      htmlData += (sGameSave.getStrengthAttr().getRank()+1);
      htmlData += " will cost ";
      htmlData += sGameSave.getStrengthAttr().rankCost(sGameSave.getStrengthAttr().getRank()+1);
      htmlData += " XP";
    }
    htmlData += "</span></td></tr>";
    htmlData += "<tr><td colspan='3'/></tr>";
    htmlData += "<tr><td colspan='3'><span id='accTitle' style='font-size:25px; white-space:nowrap;'>Accuracy: ";
    htmlData += sGameSave.getAccuracyAttr().getRank();
    htmlData += "</span></td></tr>";
    htmlData += "<tr><td width='5%'>";
    htmlData += "<input type='image' id='decAccBtn' src='minus_button_gray_bkgrd.png' onClick='decAcc();' style='width:1.5em; outline:0; !important;' disabled></input>";
    htmlData += "</td>";
    htmlData += "<td width='90%'><meter style='width:100%;' id='acc_meter' style='float:left;' min='0' max='";
    htmlData += sGameSave.getAccuracyAttr().getMaxRank();
    htmlData += "' value='";
    htmlData += sGameSave.getAccuracyAttr().getRank();
    htmlData += "'/></td><td width='5%'>";
    htmlData += "<input type='image' id='incAccBtn' src='plus_button_gray_bkgrd.png' onClick='incAcc();' style='width:1.5em; outline:0; !important;' disabled></input>";
    htmlData += "</td></tr>";
    htmlData += "<tr><td colspan='3'><span id='accNextRank' style='float:right;'>";
    if(sGameSave.getAccuracyAttr().getRank() != sGameSave.getAccuracyAttr().getMaxRank()) {
      htmlData += "Lvl. ";
      htmlData += (sGameSave.getAccuracyAttr().getRank()+1);
      htmlData += " will cost ";
      htmlData += sGameSave.getAccuracyAttr().rankCost(sGameSave.getAccuracyAttr().getRank()+1);
      htmlData += " XP";
    }
    htmlData += "</span></td></tr>";
    htmlData += "</table>";
    htmlData += "<div style='text-align:center'>";
    htmlData += "<br/><div style='border-radius: 8px; border: 2px solid #666; padding: 7px; text-align: center; display:inline-block;'>";
    htmlData += "Signed in as: <b>";
    // A null gamertag becomes an empty name. A cleared activity reference makes this line throw.
    String gamertag = ((MainActivity)weakRef.get()).getGameplay().getGamertag();
    // Escape the gamertag so it cannot inject markup or script into the page.
    htmlData += gamertag == null ? "" : TextUtils.htmlEncode(gamertag);
    htmlData += "</b><br/>\n";
    htmlData += "<a style='color:blue;text-decoration:underline;' onclick='userSignOut();'>[Sign Out]</a>";
    htmlData += "</div></div><br/>";
    // Greyout logic.
    boolean strLockedDown = !sGameSave.getStrengthAttr().canDecreaseRank();
    boolean strLockedUp = !sGameSave.getStrengthAttr().canAdvanceRank(sGameSave.getFreeXP());
    boolean accLockedDown = !sGameSave.getAccuracyAttr().canDecreaseRank();
    boolean accLockedUp = !sGameSave.getAccuracyAttr().canAdvanceRank(sGameSave.getFreeXP());
    // The script follows the markup, so every getElementById call finds an element that has
    // already been parsed.
    htmlData += "<script type='text/javascript'>";
    htmlData += " var dsb = document.getElementById('decStrBtn');";
    htmlData += " var dab = document.getElementById('decAccBtn');";
    htmlData += " var isb = document.getElementById('incStrBtn');";
    htmlData += " var iab = document.getElementById('incAccBtn');";
    if(!strLockedDown) {
      htmlData += " dsb.disabled = false;";
      htmlData += " dsb.setAttribute('src','minus_button_blue_bkgrd.png');";
    }
    if(!strLockedUp) {
      htmlData += " isb.disabled = false;";
      htmlData += " isb.setAttribute('src','plus_button_blue_bkgrd.png');";
    }
    if(!accLockedDown) {
      htmlData += " dab.disabled = false;";
      htmlData += " dab.setAttribute('src','minus_button_blue_bkgrd.png');";
    }
    if(!accLockedUp) {
      htmlData += " iab.disabled = false;";
      htmlData += " iab.setAttribute('src','plus_button_blue_bkgrd.png');";
    }
    htmlData += "</script>";
    htmlData += "</body></html>";
    // The whole page is logged, including the escaped gamertag.
    Tools.logD("PlayerAttributesView htmlData = "+htmlData);
    // Load the button images before the page itself.
    loadUrl("file:///android_asset/minus_button_gray_bkgrd.png");
    loadUrl("file:///android_asset/plus_button_gray_bkgrd.png");
    loadUrl("file:///android_asset/minus_button_blue_bkgrd.png");
    loadUrl("file:///android_asset/plus_button_blue_bkgrd.png");
    // The asset folder as base URL lets relative image names such as minus_button_gray_bkgrd.png
    // resolve to app assets. This load, issued last, is what the view ends up showing.
    loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "utf-8", null);
  }

  @JavascriptInterface
  public String getStatus() {
    // Returns the JSON that the page's update() function reads.
    String ret = sGameSave.getPlayerAttrJson();
    Tools.logD("PlayerAttribute json: "+ret);
    return ret;
  }

  private void playButtonClick() {
    SoundManager.getInst().play("button_click", 1, 1, 2, 0, 1);
  }

  @JavascriptInterface
  public String incrementStrength() {
    Tools.logD("PlayerAttributesView.incrementStrength");
    // If free XP cannot cover the next rank, this returns "{}" and leaves the save untouched with
    // no sound.
    if(!sGameSave.getStrengthAttr().canAdvanceRank(sGameSave.getFreeXP())) {
      return "{}";
    }
    playButtonClick();
    // advanceRank returns the XP it cost, which is taken from the pool; with 100 free XP and a
    // cost of 30, 70 remain.
    int xpSpent = sGameSave.getStrengthAttr().advanceRank();
    sGameSave.setFreeXP(sGameSave.getFreeXP()-xpSpent);
    return getStatus();
  }

  @JavascriptInterface
  public String decrementStrength() {
    if(!sGameSave.getStrengthAttr().canDecreaseRank()) {
      return "{}";
    }
    playButtonClick();
    // decreaseRank returns the refunded XP, which is added back; with 70 free XP and a refund of
    // 30, the pool returns to 100.
    int xpRefund = sGameSave.getStrengthAttr().decreaseRank();
    sGameSave.setFreeXP(sGameSave.getFreeXP()+xpRefund);
    return getStatus();
  }

  @JavascriptInterface
  public String incrementAccuracy() {
    // Same rule as for strength: the change is refused when free XP cannot pay for the next
    // accuracy rank.
    if(!sGameSave.getAccuracyAttr().canAdvanceRank(sGameSave.getFreeXP())) {
      return "{}";
    }
    playButtonClick();
    // The accuracy cost is subtracted from the same free-XP pool that strength draws on.
    int xpSpent = sGameSave.getAccuracyAttr().advanceRank();
    sGameSave.setFreeXP(sGameSave.getFreeXP()-xpSpent);
    return getStatus();
  }

  @JavascriptInterface
  public String decrementAccuracy() {
    if(!sGameSave.getAccuracyAttr().canDecreaseRank()) {
      return "{}";
    }
    playButtonClick();
    // The refund goes into the shared pool, so it can then be spent on either attribute.
    int xpRefund = sGameSave.getAccuracyAttr().decreaseRank();
    sGameSave.setFreeXP(sGameSave.getFreeXP()+xpRefund);
    return getStatus();
  }

  // Cannot send a function to JavaScript, so this essentially executes a callback.
  @JavascriptInterface
  public void userSignOut() {
    Tools.logD("doing user log out...");
    // Both statics are null once either dialog button has run, so a late call from the page
    // returns here.
    if(sDialog == null) {
      Tools.logD("static ref. to PAV dlg was null!?!?!?");
      return;
    }
    if(weakRef == null) {
      Tools.logD("static weak-ref. to MA was null!?!?!?");
      return;
    }
    MainActivity ma = (MainActivity)weakRef.get();
    // cancel() does not go through the Done listener, so playerAttributesAlertCancel is not called
    // and the statics keep their values.
    sDialog.cancel();
    Tools.logD("signing out");
    ma.doUserSignOut();
  }
}
