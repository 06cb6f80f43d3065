/*
 * Judges whether the activity may have just lost its context by mapping the latest lifecycle
 * callback to a matching exception subtype. assess returns that exception and does not throw it.
 */
package com.jalledor.golfgamealpha.utility;

import com.jalledor.golfgamealpha.MainActivity;

public class PossibleLossOfContextException extends RuntimeException
{
	public static class OnPausePLCE extends PossibleLossOfContextException {}
	public static class OnStopPLCE extends PossibleLossOfContextException {}
	public static class OnDestroyPLCE extends PossibleLossOfContextException {}

	public static PossibleLossOfContextException assess()
	{
		// Read once so that every comparison below sees the same value.
		String s = MainActivity.lastLifecycleMethod; // Ensure nothing changes...
		
		if(s.equals("onCreate") || s.equals("onStart") || s.equals("onResume"))
		{
			return null;
		}
		
		// A pause, stop or destroy older than 2000 is treated as stale.
		if((FluxCapacitor.currentTimeMillis() - MainActivity.lastLifecycleCall) > 2000)
		{
			// We were not recently in a lifecycle callback!
			return null;
		}
		
		if(s.equals("onPause"))
		{
			return new OnPausePLCE();
		}
		else if(s.equals("onStop"))
		{
			return new OnStopPLCE();
		}
		else if(s.equals("onDestroy"))
		{
			return new OnDestroyPLCE();
		}

		return null;
	};
}
