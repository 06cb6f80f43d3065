/*
 * Warns before a new round replaces one in progress. The wording depends on whether the new course
 * is the unfinished one, and the choice is reported through the ditch, resume and cancel
 * callbacks. The dialog cannot be dismissed with back, so one of the three callbacks always fires.
 */
package com.jalledor.golfgamealpha.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SavedRoundAlert {

  public static void doSavedRoundAlert(
      Context ctxt,
      final SAR_Callbacks cb,
      String unfinishedCourse,
      String newCourse) {
    // Create an alert box.
    AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
    builder.setTitle("You have a round already in progress");

    String msg;
    String btnA;
    String btnB;
    // unfinishedCourse must be non-null. With different courses, an unfinished round at "Oak" and
    // a new one at "Pine" give the buttons "Start round at Pine" and "Return to Oak".
    if(unfinishedCourse.equals(newCourse)) {
      msg = "Would you like to resume the round or start a new one?";
      btnA = "Start new round";
      btnB = "Resume round";
    }
    else {
      msg = "By starting a round at ";
      msg += newCourse;
      msg += " you will end your unfinished round at ";
      msg += unfinishedCourse;
      msg += ".";
      btnA = "Start round at "+newCourse;
      btnB = "Return to "+unfinishedCourse;
    }
    builder.setMessage(msg);
    // Cannot back out of box unless it is closed.
    builder.setCancelable(false);
    // Set up positive/negative/neutral button callbacks for the box.

    builder.setPositiveButton(btnA, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cb.savedRoundAlertDitch();
      }
    });
    builder.setNeutralButton(btnB, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cb.savedRoundAlertResume();
      }
    });
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        cb.savedRoundAlertCancel();
      }
    });

    // Create the alert dialog.
    AlertDialog dialog = builder.create();
    dialog.show();
    // Buttons exist only after show(). Three lines give long, course-named labels room to wrap.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setLines(3);
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setLines(3);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setLines(3);
  }

  public interface SAR_Callbacks {
    public void savedRoundAlertDitch();
    public void savedRoundAlertResume();
    public void savedRoundAlertCancel();
  }

}
