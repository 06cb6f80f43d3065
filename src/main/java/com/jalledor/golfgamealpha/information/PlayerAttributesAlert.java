/*
 * Shows a non-cancelable dialog whose body is the player_attributes_view layout. Before the dialog
 * is built, it publishes the game save and the activity reference into PlayerAttributesView's
 * static fields, and it stores the created dialog there as well. "Done" notifies the caller
 * through the callback. "Achievements" asks the Play Games achievements client for its intent and
 * launches it from the activity. Both buttons then clear the static dialog and activity reference.
 */
package com.jalledor.golfgamealpha.information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.GameSave;
import com.jalledor.golfgamealpha.utility.PossibleLossOfContextException;

import java.lang.ref.WeakReference;

public class PlayerAttributesAlert {

  public PlayerAttributesAlert() {}

  public static void doPlayerAttributesAlert(
      final WeakReference<Activity> activityRef,
      Context ctxt,
      final PlayerAttributesAlert_Callbacks cb,
      GameSave sGameSave) {

    Tools.logW("doPlayerAttributesAlert begin");
    // Create an alert box.
    PlayerAttributesView.sGameSave = sGameSave;
    // These must be set before the dialog inflates the layout, because PlayerAttributesView reads
    // sGameSave and weakRef while composing its page.
    PlayerAttributesView.weakRef = activityRef;
    AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
    Tools.logW("doPlayerAttributesAlert dbg1");

    builder.setTitle("Player Profile");
    builder.setView(R.layout.player_attributes_view); // Sets the contents of the box.
    builder.setCancelable(false); // Cannot back out of box unless it is closed.

    Tools.logW("doPlayerAttributesAlert dbg2");

    // Set up positive/negative button callbacks for the box.
    builder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The callback runs first. The statics are cleared afterwards, so the view's sign-out
        // handler finds no dialog and the activity is no longer referenced.
        cb.playerAttributesAlertCancel();
        PlayerAttributesView.sDialog = null;
        PlayerAttributesView.weakRef = null;
      }
    });

    Tools.logW("doPlayerAttributesAlert dbg3");

    builder.setPositiveButton("Achievements", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {

                    // This casts the referenced activity to MainActivity. A cleared reference or a
                    // different activity type throws here, and the catch below then only logs.
                    AchievementsClient achievementsClient = Games.getAchievementsClient(activityRef.get(), ((MainActivity) activityRef.get()).getGoogleAccount());
                    achievementsClient.getAchievementsIntent()
                            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    try {
                                        // 9003 is the request code passed to
                                        // startActivityForResult, so the activity receives the
                                        // result with that code.
                                        activityRef.get().startActivityForResult(intent, 9003);
                                    } catch (Exception ex) {
                                        // If assess() returns an exception, that one is thrown
                                        // instead of a RuntimeException wrapping the original.
                                        PossibleLossOfContextException contextException = PossibleLossOfContextException.assess();
                                        if (contextException != null) {
                                            throw contextException;
                                        }
                                        throw new RuntimeException(ex);
                                    }
                                }});

                } catch (Exception ex) {
                  // This catch covers only creating the request. Failures inside onSuccess happen
                  // later, asynchronously, and do not reach it.
                  Tools.logD("Could not start achievements intent!  logout detected = ");
                }
                // The statics are cleared as soon as the request is issued, whether or not the
                // intent later succeeds.
                PlayerAttributesView.sDialog = null;
                PlayerAttributesView.weakRef = null;
            }
    });

    Tools.logW("doPlayerAttributesAlert dbg4");

    // Create the alert dialog.
    PlayerAttributesView.sDialog = builder.create();

    Tools.logW("doPlayerAttributesAlert dbg5");

    // The dialog is stored statically before show(), so the page's sign-out call can cancel it.
    PlayerAttributesView.sDialog.show();

    Tools.logW("doPlayerAttributesAlert dbg6");

  }

  public interface PlayerAttributesAlert_Callbacks {
    public void playerAttributesAlertCancel();
  }

}
