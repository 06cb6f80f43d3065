/*
 * Asks whether the coming round counts toward the tournament or is practice, and reports the
 * player's choice through one of three ETA_Callbacks methods.
 */
package com.jalledor.golfgamealpha.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class EnterTourneyAlert {
	
	public interface ETA_Callbacks {
		void enterTourneyAlertYes();
		void enterTourneyAlertPractice();
		void enterTourneyAlertCancel();
	}
	
	
	/**
	 * The dialog cannot be cancelled, so it only closes through a button, and each button calls
	 * exactly one callback.
	 */
	public static void doEnterTourneyAlert(Context ctxt, final ETA_Callbacks cb) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctxt);
		b.setTitle("Play a tournament round or a practice round?");
		b.setMessage("You may only submit one round to count toward today's tournament.  Would you like this to count as your tournament round or a practice round?");
		b.setCancelable(false);
		b.setPositiveButton("Tournament Round",
	        new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	                cb.enterTourneyAlertYes();
	            }
	        });
		
		b.setNeutralButton("Practice Round",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						cb.enterTourneyAlertPractice();
					}
				});
		
		b.setNegativeButton("Cancel",
		        new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int whichButton)
		            {
		                cb.enterTourneyAlertCancel();
		            }
		        });
		
		AlertDialog aD = b.create();
		aD.show();
		
		// getButton only returns the buttons after show() has created them, so the three-line
		// labels must be set after show.
		aD.getButton(DialogInterface.BUTTON_POSITIVE).setLines(3);
		aD.getButton(DialogInterface.BUTTON_NEUTRAL).setLines(3);
		aD.getButton(DialogInterface.BUTTON_NEGATIVE).setLines(3);
	}
}
