package com.jalledor.golfgamealpha.environment;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/*
 * This class keeps track of the dynamic environmental characteristics of
 * the world, such as the wind and the water sparkle.
 */

public class Environment 
				implements LiveWeather.Receiver {
	
	private WindGenerator wind;
	private WaterSparkleThread waterSparkler;
	
	private boolean paused;
	private ExecutorService threadPool; 
	
	public Environment (ExecutorService threadPool) {
		wind = null;
		waterSparkler = null;
		this.threadPool = threadPool;
		
		// paused until resume() is called
		paused = true; 
	}
	
	public void setWind (WindGenerator wind) {
		// The old generator is released before it is replaced. The new one takes on the current
		// pause state. A null wind is not accepted here.
		if (this.wind != null) this.wind.release();
		this.wind = wind;
		if (paused) this.wind.pause();
		else this.wind.resume(threadPool);
	}
	
	public void setWaterSparkler (WaterSparkleThread stThread) {
		if (waterSparkler != null) {
			// The old sparkler is stopped. The new one is not started here.
			waterSparkler.stop();
		}
		waterSparkler = stThread;
	}
	
	public WindGenerator getWind () {
		return wind;
	}

	public List<WindGenerator.WindSample> getFutureWind (
			double sampleRangeS, float hdgDegsCCW) {
		if (wind == null) return null;
		List<WindGenerator.WindSample> samples = wind.pullUpTo((long)(sampleRangeS*1000));
		if (samples == null) return null;
		/* copies are timed relative to the first sample and rotated */
		long tRef = samples.get(0).timeSinceRefMillis;
		List<WindGenerator.WindSample> normSamples = new ArrayList<WindGenerator.WindSample>();
		for (int i=0; i<samples.size(); ++i) {
			// Rotates copies, because a generator may hand out its own shared sample (ConstantWind
			// does).
			WindGenerator.WindSample s = new WindGenerator.WindSample(samples.get(i));
			s.timeSinceRefMillis -= tRef;
			s.rotateDegsCCW(hdgDegsCCW);
			normSamples.add(s);
		}
		return normSamples;
	}

	public void resume () {
		// Repeated resume or pause calls are no-ops.
		if (!paused) return;
		
		if (wind != null) {
			wind.resume(threadPool);
			Tools.logD("wind resumed");
		}
		
		paused = false;
	}
	
	public void pause () {
		if (paused) return;
		
		if (wind != null) wind.pause();
		
		Tools.logD("stopping bird ambience...");

		paused = true;
	}

	@Override
	public void receiveWeather (LiveWeather.Data weatherDat) {
		RandomWalkWind newWind;
		if (weatherDat == null) {
			/* fall back on random */
			newWind = new RandomWalkWind();
		} else {
			newWind = new RandomWalkWind(
					new WindGenerator.WindSample(weatherDat.windMPS,0));
		}
		/* hand the old wind's listeners over to the new one */
		if (wind != null) wind.xferListeners(newWind);
		setWind(newWind); 
	}
	
	/*
	 * This class encapsulates the structure describing user location
	 * BUT, data fields must only be directly read or written within a
	 * synchronized block
	 */
	public static class UserPose {
		
		private LatLng loc;
		private double hdgRadsEON;
		private double altM;
		
		public void setLoc (LatLng loc) {
			synchronized (this) {
				this.loc = loc;
			}
		}
		
		public void setHdg (double hdgRadsEON) {
			synchronized (this) {
				this.hdgRadsEON = hdgRadsEON;
			}
		}
		
		public void setAlt (double altM) {
			synchronized (this) {
				this.altM = altM;
			}
		}
		
		/**
		 * Synchronized so a location written on another thread is seen.
		 */
		public LatLng getLoc () {
			synchronized (this) {
				return loc;
			}
		}
	}
	
}
