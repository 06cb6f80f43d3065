package com.jalledor.golfgamealpha.utility;

import android.app.Activity;
import android.content.SharedPreferences;

public class DeviceVariable {
	
	private static SharedPreferences sPrefs = null;
	
	/*
	 * Some things should be consistent across sessions -- but are also unique to this
	 * hardware installation of the game. Since we save these in SharedPreferences,
	 * they'll be remembered even if the game is shut-down and re-started.
	 */
	public static SharedPreferences getPrefs(Activity activity) {
		
		// Cached from the first activity passed in; later calls return that same object whatever
		// activity they are given.
		if(sPrefs == null) sPrefs = activity.getPreferences(Activity.MODE_PRIVATE);
				
		return sPrefs;
	}
}
