/*
 * Shows the daily tournament in a dialog that back or an outside touch cannot dismiss; its only
 * button, Exit, reports back through tourneyAlertCancel. The tournament thread and round status
 * are handed to TourneyView through its static fields before the dialog is created.
 */
package com.jalledor.golfgamealpha.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.utility.GameSave;

public class TourneyAlert {

    public interface TourneyAlert_Callbacks {
        void tourneyAlertCancel();
    }

    public static void doTourneyAlert(final Context context, final TourneyAlert_Callbacks callbacks,
                             GameSave gameSave, DailyTournament.TourneyThread DT_Thread) {

        TourneyView.sDT_Thread = DT_Thread;
        TourneyView.sRoundStatus = gameSave.getRoundStatus();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Daily Tournament");

        alert.setView(R.layout.tourney_view);
        alert.setCancelable(false);
        alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callbacks.tourneyAlertCancel();
            }
        });
        // Unlike the scorecard dialog, a failure in show is not caught here and reaches the
        // caller.
        final AlertDialog aDialog = alert.create();
        aDialog.show();
    }
}
