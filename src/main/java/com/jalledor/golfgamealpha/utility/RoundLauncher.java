/*
 * Starts a round off the caller's thread. A background task waits briefly, then hands map clearing
 * and the round start back to the activity's UI thread.
 */
package com.jalledor.golfgamealpha.utility;

import android.os.AsyncTask;

import com.jalledor.golfgamealpha.MainActivity;

public class RoundLauncher extends AsyncTask<Void, Void, Void>
{
	private MainActivity ctxt;
	private String courseFlnm;
	
	public RoundLauncher(MainActivity ctxt, String courseFlnm)
	{
		this.ctxt      = ctxt;
		this.courseFlnm = courseFlnm;
	}
	
	@Override
	protected Void doInBackground(Void... params)
    {
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e){}
	
		// Map and activity calls are posted here because doInBackground runs on a worker thread.
		ctxt.runOnUiThread
        (
                new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                    	ctxt.getMap().clear();
                    	ctxt.startRound(courseFlnm);
                    }
                }
		);
		
		return null;
    }

}
