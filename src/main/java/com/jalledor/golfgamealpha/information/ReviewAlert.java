/*
 * Decides when to ask the player to rate the app and shows the prompt, keeping its state in the
 * private "appreview" preferences. isGoodTimeToAsk gates the prompt. doReviewAlert shows three
 * buttons and forwards the choice to the callbacks. reactToNoOrYes and reactToNotNow record a
 * permanent opt-out or a seven-call cooldown; the callback handler is the one that must call them.
 */
package com.jalledor.golfgamealpha.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.jalledor.golfgamealpha.utility.GameSave;

public class ReviewAlert {

  /**
   * Each button only calls its callback; recording the answer in the preferences is left to the
   * caller.
   */
  public static void doReviewAlert(
      Context ctxt,
      final ReviewPrompt_Callbacks cb) {
    // Create an alert box.
    AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
    builder.setTitle("Rate this app");

    // Set up message.
    builder.setMessage("If you\'re enjoying RealView Golf, care to take a moment to rate it?");
    // Cannot back out of box unless it is closed.
    builder.setCancelable(false);
    // Set up positive/negative/neutral button callbacks for the box.

    builder.setPositiveButton("Rate app", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cb.reviewAlertYes();
      }
    });

    builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cb.reviewAlertNever();
      }
    });

    builder.setNeutralButton("Not now", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cb.reviewAlertNotNow();
      }
    });

    // Create the alert dialog.
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  
  public static boolean isGoodTimeToAsk(Context ctxt, GameSave gs, int userScore) {
    SharedPreferences prefs = ctxt.getSharedPreferences("appreview", Context.MODE_PRIVATE);

    if(prefs.getBoolean("review_dontask", false)) {
      return false;
    }
    
    SharedPreferences.Editor editor = prefs.edit();
    // The cooldown counts calls, not calendar days. After "Not now" stores 7, the next six calls
    // return false while counting down from 7 to 1. At 1 or 0, the remaining checks apply.
    int numDays = prefs.getInt("review_cooldown", 0);

    if(numDays > 1) {
      editor.putInt("review_cooldown", numDays-1);
      editor.commit();
      return false;
    }
    
    // At least two rounds must be on record.
    if(gs.getTotalRoundsPlayed() < 2) {
      return false;
    }
    
    if(userScore >= 75) {
      return false;
    }
    
    // Only a round scored below 75 and strictly below the player's average qualifies. With an
    // average of 88, a score of 84 asks and a score of 90 does not.
    return userScore < gs.getAverageScore();
  }

  public static void reactToNoOrYes(Context ctxt) {
    SharedPreferences prefs = ctxt.getSharedPreferences("appreview", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // commit() writes synchronously, so the opt-out holds on the next check.
    editor.putBoolean("review_dontask", true);
    editor.commit();
  }
  
  public static void reactToNotNow(Context ctxt) {
    SharedPreferences prefs = ctxt.getSharedPreferences("appreview", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Sets the cooldown that isGoodTimeToAsk counts down.
    editor.putInt("review_cooldown", 7);
    editor.commit();
  }

  public interface ReviewPrompt_Callbacks {
    public void reviewAlertYes();
    public void reviewAlertNever();
    public void reviewAlertNotNow();
    
  }

}
