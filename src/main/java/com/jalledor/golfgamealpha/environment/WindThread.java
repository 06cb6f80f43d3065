/*
 * Runs a wind generator's background work on an executor, with pause and resume toggling a kill
 * flag that the work loop polls. Construction leaves the generator paused and killed, so no work
 * runs until resume(executor) clears the flag and submits a ThreadImpl.
 */
package com.jalledor.golfgamealpha.environment;

import android.os.AsyncTask;

import com.jalledor.golfgamealpha.Tools;

import java.util.concurrent.ExecutorService;

public abstract class WindThread extends WindGenerator {
	
	protected boolean killFlag;
	
	public WindThread()
	{
		// Starting paused calls onPause and then release, so killFlag is already true here.
		super(true);
		killFlag = paused;
	}
	
	/**
	 * Serves both as an AsyncTask and as a Runnable; executor.submit takes the run() path, and
	 * both paths call the same doInBackground.
	 */
	public static class ThreadImpl extends AsyncTask<Void, Void, Void> implements Runnable
	{

		private WindThread ctxt;
		
		public ThreadImpl(WindThread wind)
		{
			super();
			ctxt = wind;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			ctxt.doInBackground();			
			return null;
		}

		@Override
		public void run() {
			ctxt.doInBackground();
		}
		
	}
	
	protected abstract void doInBackground();
	
	@Override
	protected void onPause()
	{
		//  This gets called before a thread is given execution
		if (killFlag)
			return;
		// Setting killFlag does not interrupt the worker; it exits the next time its loop checks
		// the flag.
		release();
	}
	
	@Override
	protected void onResume(ExecutorService executor)
	{
		killFlag = false;
		Tools.logD("starting a new wind thread...");
		executor.submit(new ThreadImpl(this));
	}

	@Override
	public void release()
	{
		Tools.logD("requesting to end a wind generator");
		killFlag = true;
	}
}
