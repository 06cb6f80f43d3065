package com.jalledor.golfgamealpha.environment;

import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Base for wind sources whose clock runs from creation and stops while paused, so sample times
 * stay continuous across pauses.
 */
public abstract class WindGenerator {
	/**
	 * One wind reading: a horizontal vector in metres per second, stamped with generator time
	 * rather than wall time.
	 */
	public static class WindSample
	{
		public Physics.Vector windMPS;
		public long timeSinceRefMillis;
		
		/**
		 * The given vector is kept by reference, not copied, and is flattened before use.
		 */
		public WindSample(Physics.Vector windVectorMPS, long timeMillis)
		{
			windMPS = windVectorMPS;
			windMPS.flatten();
			timeSinceRefMillis = timeMillis;
		}
		
		/**
		 * Direction is measured from +y toward +x, so x = speed*sin and y = speed*cos; e.g. speed
		 * 5 at PI/2 gives (5, 0, 0).
		 */
		public WindSample(double windSpeedMPS, double windDirRadsEON, long timeMillis)
		{
			this(new Physics.Vector(windSpeedMPS * Math.sin(windDirRadsEON),
					windSpeedMPS * Math.cos(windDirRadsEON), 0.0), timeMillis);
		}
		
		/**
		 * Builds its own vector, so later changes to the copy's vector do not reach the source.
		 */
		public WindSample(WindSample copyFrom)
		{
			windMPS = new Physics.Vector(copyFrom.windMPS);
			timeSinceRefMillis = copyFrom.timeSinceRefMillis;
		}
		
		public double getSpeedMPS()
		{
			return windMPS.magnitude();
		}
		
		public double getDirRadsEON()
		{
			// atan2(x, y) inverts the constructor and returns an angle in (-PI, PI].
			return Math.atan2(windMPS.x, windMPS.y);
		}
		
		public void rotateDegsCCW(double degs)
		{
			// The constant is PI/180, so 90 degrees becomes about 1.5708 radians.
			windMPS = windMPS.rotateZ(degs*0.017453292519943295);
		}
		
		/**
		 * Blends speed and direction linearly by time; e.g. lhs at 0, rhs at 1000 and time 250
		 * give l_pct 0.25 and speed 0.75*lhs + 0.25*rhs. Equal stamps divide by zero and times
		 * outside the pair extrapolate.
		 */
		public static WindSample interp(WindSample lhs, WindSample rhs, long timeMillis)
		{
			double ttlInterval = rhs.timeSinceRefMillis - lhs.timeSinceRefMillis;
			double sinceInterval = timeMillis - lhs.timeSinceRefMillis;
			double l_pct = sinceInterval / ttlInterval;
			double r_pct = 1 - l_pct;
			
			double windSpeed = lhs.getSpeedMPS()*r_pct + rhs.getSpeedMPS()*l_pct;
			double windDirRadsEON = lhs.getDirRadsEON();
			double rhsDir = rhs.getDirRadsEON();
			
			// bring both directions within half a turn of each other before blending
			while (windDirRadsEON < rhsDir)
				windDirRadsEON += 2*Math.PI;
			while (Math.abs(windDirRadsEON-rhsDir) > Math.PI)
				rhsDir += 2*Math.PI;
			
			// Example: lhs -3.0 and rhs 3.0 become 3.283 and 3.0, so the midpoint is about 3.14
			// rather than 0, which would point the opposite way.
			windDirRadsEON = r_pct*windDirRadsEON + l_pct*rhsDir;
			return new WindSample(windSpeed, windDirRadsEON, timeMillis);
		}

		@Override
		public String toString() {
			return timeSinceRefMillis + ": speed = " + getSpeedMPS() +
					" mph, dir = " + getDirRadsEON();
		}
	}
	
	public static interface OnNewSampleListener
	{
		public void onNewSample(WindSample sample);
	}
	
	/**
	 * refTimeMillis is creation time, ttlPausedTime the sum of finished pauses and pausedRefTime
	 * the start of the current pause.
	 */
	private List<OnNewSampleListener> newSampleListeners;
	protected long refTimeMillis;
	protected long pausedRefTime;
	protected long ttlPausedTime;
	protected boolean paused;
	
	/**
	 * Create a wind generator with an initial state of being paused or not
	 * according to startPaused.
	 * @param startPaused
	 */
	public WindGenerator(boolean startPaused)
	{
		refTimeMillis = FluxCapacitor.currentTimeMillis();
		ttlPausedTime = 0L;
		// paused must be false first so pause() runs and records its start time. onPause therefore
		// runs inside this constructor, before subclass fields and the listener list are set.
		paused = false;
		if (startPaused) {
			pause();
		}
		newSampleListeners = new ArrayList<WindGenerator.OnNewSampleListener>();
	}
	
	public boolean isPaused()
	{
		return paused;
	}

	public void addOnNewSampleListener(OnNewSampleListener listener)
	{
		// A new listener gets the latest sample at once instead of waiting for the next publish.
		newSampleListeners.add(listener);
		WindSample sample = pullLastSample();
		listener.onNewSample(sample);
	}
	
	public boolean removeOnNewSampleListener(OnNewSampleListener listener)
	{
		return newSampleListeners.remove(listener);
	}
	
	/**
	 * Each moved listener is immediately sent the target's latest sample.
	 */
	public void xferListeners(WindGenerator to)
	{
		// iterate over a copy since listeners are removed while looping
		for (OnNewSampleListener listener : new ArrayList<OnNewSampleListener>(newSampleListeners)) {
			to.addOnNewSampleListener(listener);
			this.removeOnNewSampleListener(listener);
		}
	}
	
	/**
	 * In WindQueue this runs on the worker thread, so listeners are called off the thread that
	 * registered them.
	 */
	protected void publishSample(WindSample sample)
	{
		for (OnNewSampleListener listener : newSampleListeners) {
			listener.onNewSample(sample);
		}
	}
	
	/**
	 * Example: created at 1000, 300 ms paused, wall time 5000 gives 3700. While paused the
	 * in-progress pause is subtracted too, so the value stays frozen.
	 */
	public long getCurrentTime()
	{
		long thisTimeMillis = FluxCapacitor.currentTimeMillis();
		if (paused)
			return thisTimeMillis - refTimeMillis - (ttlPausedTime + (thisTimeMillis - pausedRefTime));
		else
			return thisTimeMillis - refTimeMillis - ttlPausedTime;
	}
	
	/**
	 * Put this wind generator in a paused state so its resources are not used
	 * unnecessarily.  This must make any resume() call only start this wind
	 * generator again if it is not already running.
	 */
	public void pause()
	{
		// Guard keeps a repeated pause from moving pausedRefTime and losing paused time.
		if (!paused) {
			paused = true;
			pausedRefTime = FluxCapacitor.currentTimeMillis();
			onPause();
		}
	}
	
	/**
	 * Release any resources necessary to operate this wind generator and
	 * cleanup.  This MUST be called when this wind generator is no longer
	 * needed or else dangling records/ resources/ etc. may remain.
	 */
	public abstract void release();
	
	/**
	 * Resume execution of the wind generator if it was paused.  The time
	 * spent paused is added to the total paused time for consistent sampling.
	 */
	public void resume(ExecutorService executor)
	{
		if (paused) {
			paused = false;
			// Adds the length of the pause that just ended, so getCurrentTime resumes where it
			// froze.
			ttlPausedTime += FluxCapacitor.currentTimeMillis()-pausedRefTime;
			onResume(executor);
		}
	}
		
	protected abstract void onPause();
	protected abstract void onResume(ExecutorService executor);
	
	/**
	 * Get the current wind within this 'world'.
	 * @return Current wind sample in speed and direction.
	 */
	public abstract WindSample pull();
	public abstract WindSample pullLastSample();
	/**
	 * In WindQueue, timeMillis is measured ahead of the current generator time.
	 */
	public abstract List<WindSample> pullUpTo(long timeMillis);
	
	public static class WindDebugger implements OnNewSampleListener
	{
		/**
		 * Sentinel bounds are replaced as real speeds arrive; every tenth sample logs the running
		 * average, min and max.
		 */
		private double maxSpeed=-999, minSpeed=999, ttlSpeed=0;
		private int sampleCount=0;
		
		@Override
		public void onNewSample(WindSample sample) {
			Tools.logD(sample.toString());
			double speed = sample.getSpeedMPS();
			ttlSpeed += speed;
			sampleCount += 1;
			if (speed > maxSpeed) {
				maxSpeed = speed;
			}
			if (speed < minSpeed) {
				minSpeed = speed;
			}
			
			if (sampleCount%10==0) {
				Tools.logD("avg=" + (ttlSpeed/sampleCount) + " min=" + minSpeed + ", max=" + maxSpeed);
			}
		}
		
	}
}
