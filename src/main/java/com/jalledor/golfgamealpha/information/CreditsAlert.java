/*
 * Shows a credits dialog built from the simple_credits_view layout, which can only be closed with
 * its Return button.
 */
package com.jalledor.golfgamealpha.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalledor.golfgamealpha.R;

public class CreditsAlert {
	
	/**
	 * Declares no methods.
	 */
	public interface CreditsAlert_Callbacks {
	}
	
	
	public static void doCreditsAlert(Context ctxt) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctxt);
		b.setTitle("Credits");
	    b.setView(R.layout.simple_credits_view);
		
		// Back and outside taps do not close the dialog; the Return button dismisses it on its
		// own.
		b.setCancelable(false);
		b.setNegativeButton("Return", new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	// do nothing
	            }
	        });
		
		AlertDialog aD = b.create();
		aD.show();
	}

}
