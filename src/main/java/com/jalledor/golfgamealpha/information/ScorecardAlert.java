/*
 * Shows the end-of-round scorecard in a dialog that can only be closed through its buttons, and
 * wires those buttons to the Play Games leaderboard and to the XP-spending dialog. ScorecardView's
 * static fields are filled first, so the scorecard view built for the dialog has data to render.
 * Done, and a failed show, both end in scorecardAlertCancel. When askForReview is set, a
 * leaderboard load failure or closing the attributes dialog chains into ReviewAlert, and the
 * leaderboard request code tells the activity result to do the same.
 */
package com.jalledor.golfgamealpha.information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Scorecard;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.GameSave;
import com.jalledor.golfgamealpha.utility.Gameplay;
import com.jalledor.golfgamealpha.utility.PossibleLossOfContextException;

import java.lang.ref.WeakReference;

public class ScorecardAlert {

    /**
     * Lets the caller resume once the scorecard is closed with Done or could not be shown at all.
     */
    public interface ScorecardAlert_Callbacks {
        void scorecardAlertCancel();
    }

    /**
     * Passed to startActivityForResult in place of RC_LEADERBOARD_UI when askForReview is true, so
     * the result can tell the two cases apart.
     */
    public static final int RC_LEADERBOARD_THEN_REVIEW = 9371110;
    public static final int RC_LEADERBOARD_UI = 9371109;

    /**
     * Same dialog without the review prompt, because askForReview is passed as false.
     */
    public static void doScorecardAlert(final WeakReference<Activity> activityRef, final Context context,
                                        final ScorecardAlert_Callbacks callbacks,
                                        Scorecard scorecard, GameSave gameSave, String leaderboardId, boolean canSpendXP) {
        doScorecardAlert(activityRef, context, callbacks, scorecard, gameSave, leaderboardId, canSpendXP, false);
    }

    /**
     * Chooses the buttons from the sign-in state and the arguments; setCancelable(false) means
     * back or an outside touch cannot dismiss the dialog, only its buttons can.
     */
    public static void doScorecardAlert(final WeakReference<Activity> activityRef, final Context context,
                                        final ScorecardAlert_Callbacks callbacks,
                                        Scorecard scorecard, final GameSave gameSave, String leaderboardId, boolean canSpendXP,
                                        final boolean askForReview) {

        // These must be set before the dialog is created, since ScorecardView reads them in its
        // constructor and has no other source of data.
        ScorecardView.sScorecard = scorecard;
        ScorecardView.sRoundStatus = gameSave.getRoundStatus();
        Tools.logD("roundStatus for scorecard alert = " + ScorecardView.sRoundStatus);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Scorecard");
        alert.setView(R.layout.scorecard_view);
        alert.setCancelable(false);
        alert.setNegativeButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callbacks.scorecardAlertCancel();
            }
        });

        // The leaderboard needs both an id and a signed-in games session; with either missing, the
        // Best Rounds button is left off.
        boolean signedIn = MainActivity.gameplay.getState() == Gameplay.STATE_SIGNED_IN;
        boolean leaderboardAvailable = leaderboardId != null && signedIn;

        DialogInterface.OnClickListener showLeaderboardListener = null;
        if (leaderboardAvailable) {

            final String id = new String(leaderboardId);
            Tools.logD("LEADERBOARD ID = " + id);
            showLeaderboardListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Resolved at click time from the weak reference, so the activity must still
                    // exist then and must be a MainActivity.
                    final GoogleSignInAccount account = ((MainActivity)activityRef.get()).getGoogleAccount();
                    Task<Intent> ttask = Games.getLeaderboardsClient(activityRef.get(), account).getLeaderboardIntent(id);
                    ttask.addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            Tools.logD("successfully got leaderboard " + id);
                            // The request code carries the askForReview choice into the activity
                            // result, since no review prompt is shown here when the leaderboard
                            // opens.
                            int request_code = askForReview ? RC_LEADERBOARD_THEN_REVIEW : RC_LEADERBOARD_UI;
                            try {
                                activityRef.get().startActivityForResult(intent, request_code);
                            }
                            catch (ActivityNotFoundException e) {
                                Tools.logE("Leaderboard Activity not found!?");
                                // If assess reports a lost context, that exception is thrown
                                // instead of the wrapped ActivityNotFoundException.
                                PossibleLossOfContextException ex = PossibleLossOfContextException.assess();
                                if (ex != null) throw ex;
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    ttask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Tools.logE("failed to get leaderboard " + id);
                            Toast.makeText(context, "Could not load the leaderboard", Toast.LENGTH_SHORT).show();
                            // if appropriate, show the review alert
                            if (askForReview) ReviewAlert.doReviewAlert(context, (MainActivity)activityRef.get());
                        }
                    });
                }
            };
        }

        DialogInterface.OnClickListener spendXPListener = null;
        if (canSpendXP) {
            spendXPListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // On this path the review prompt is chained to the closing of the attributes
                    // dialog rather than to the scorecard.
                    PlayerAttributesAlert.PlayerAttributesAlert_Callbacks playerAttributesCBs = new PlayerAttributesAlert.PlayerAttributesAlert_Callbacks() {
                        public void playerAttributesAlertCancel() {
                            // if appropriate, show the review alert
                            if (askForReview) ReviewAlert.doReviewAlert(context, (MainActivity)activityRef.get());
                        }
                    };
                    PlayerAttributesAlert.doPlayerAttributesAlert(activityRef, context, playerAttributesCBs, gameSave);
                }
            };
        }

        // With a leaderboard, Best Rounds takes the positive slot and Spend XP the neutral one;
        // without one, Spend XP moves to the positive slot. For example, canSpendXP true with
        // leaderboardId null gives just Done and Spend XP.
        if (leaderboardAvailable) {
            alert.setPositiveButton("Best Rounds", showLeaderboardListener);
            if (canSpendXP && signedIn) alert.setNeutralButton("Spend XP", spendXPListener);
        }
        else if (canSpendXP) {
            alert.setPositiveButton("Spend XP", spendXPListener);
        }
        final AlertDialog aDialog = alert.create();
        try {
            aDialog.show();
        }
        catch (Exception e) {
            // the dialog could not be shown; carry on as if it was dismissed
            callbacks.scorecardAlertCancel();
        }
    }
}
