/*
 * Shows a dialog announcing an available update that cannot be cancelled, and hands the user's
 * choice to a caller-supplied UA_Callbacks: "Update" calls updateAlertYes and "Play offline" calls
 * updateAlertNo.
 */
package com.jalledor.golfgamealpha.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UpdateAlert {
	
	public static void doUpdateAlert(Context context, final UA_Callbacks callbacks) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context); 
		
		alert.setTitle("Please Update");
		
		alert.setMessage("An update is available for this app.  "
				+ "Please note that you will not be able to use game services, earn "
				+ "XP or participate in tournaments until updating.");

		// set up alert buttons:
		alert.setCancelable(false);
		// With cancelable off, back or an outside tap does not dismiss the dialog; leaving it
		// takes one of these two buttons, and each button calls one callback.
		alert.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callbacks.updateAlertYes();
			}
		});
		alert.setNegativeButton("Play offline", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callbacks.updateAlertNo();
			}
		});
		
		alert.create().show();
	}

	public interface UA_Callbacks {
		public void updateAlertYes();
		public void updateAlertNo();
	}
	
}
