package com.jalledor.golfgamealpha.utility;

import com.jalledor.golfgamealpha.Tools;

public class FluxCapacitor {
	
	// This is meant to let us run our game faster/slower than real-time.
	
	// This class is only ever used as a static-accessed singleton. But I'm keeping the old "getInst()" style
	// to be consistent and easy-to-read when it is called.
	private static FluxCapacitor inst;
	/**
	 * Synchronized so that two threads calling this at the same time cannot create two instances.
	 */
	public static synchronized FluxCapacitor getInst() {
		if(FluxCapacitor.inst == null) FluxCapacitor.inst = new FluxCapacitor();
		return FluxCapacitor.inst;
	}

	/**
	 * Game time is refNanos plus the real time elapsed since refNanosReal, multiplied by the
	 * speed.
	 */
	private long refNanos     = System.nanoTime();
	private long refNanosReal = refNanos;
	private double currentTimeSpeed = 1.0;
	
	private long _currentTimeNanos() {
		// System.nanoTime() counts from an arbitrary reference-point. We only care about the difference between
		// time-stamps, so the reference point is irrelevant.
		
		double dt = (System.nanoTime() - refNanosReal) * currentTimeSpeed;
		long r = refNanos + (long) (dt + 0.5); // add 0.5 to get it to round instead of truncate
		
		return r;
	}
	
	private long _currentTimeMillis() {
		// Integer division truncates, so 1999999 ns gives 1 ms.
		return (_currentTimeNanos()/1000000);
	}
	
	public long getCurrentTimeMillis() {
		synchronized(this) { return _currentTimeMillis(); }
	}
	
	public long getCurrentTimeNanos() {
		synchronized(this) { return _currentTimeNanos(); }
	}

	public void setTimeSpeedOnInstance(double m) {
		synchronized(this) {
			// This must come before the other two assignments. It freezes the game time so far
			// using the old speed, so the clock carries on from the same value instead of jumping.
			refNanos = _currentTimeNanos();
			refNanosReal = System.nanoTime();
			currentTimeSpeed = m;
		}
	}
	
	public double getTimeSpeedOnInstance() {
		synchronized(this) { return currentTimeSpeed; }
	}
	
	
	
	// these are the equivalent of "convenience functions" that make clear what happens to the main currentTime funcs:
	public static long currentTimeMillis() {
		return FluxCapacitor.getInst().getCurrentTimeMillis();
	}
	
	public static long currentTimeNanos()  {
		return FluxCapacitor.getInst().getCurrentTimeNanos();
	}
	
	public static void setTimeSpeed(double m) {
		FluxCapacitor.getInst().setTimeSpeedOnInstance(m);
	}
	
	public static double getTimeSpeed() {
		return FluxCapacitor.getInst().getTimeSpeedOnInstance();
	}
	
	/**
	 * Divides by the speed and truncates: at speed 2.0 a duration of 1000 gives 500. At speed 0 a
	 * positive duration gives Long.MAX_VALUE.
	 */
	private long _convertDurationToReal(long realDt) {
		double res;
		synchronized(this) { res = ((double) realDt) / currentTimeSpeed; }
		return (long) res;
	}
	
	public static long convertDurationToReal(long realDt) {
		return FluxCapacitor.getInst()._convertDurationToReal(realDt);
	}
	
	
	
	public static void benchmark() {
		FluxCapacitor.getInst();
		
		long startTime = FluxCapacitor.currentTimeNanos();
		for(int i = 0; i < 10000; i++) FluxCapacitor.currentTimeNanos();
		long endTime = FluxCapacitor.currentTimeNanos(); 
		long dur = endTime - startTime;
		Tools.logD("10K currentTimeNanos completed in " + dur + " nanos");
		
		startTime = FluxCapacitor.currentTimeNanos();
		for(int i = 0; i < 10000; i++) System.currentTimeMillis();
		endTime = FluxCapacitor.currentTimeNanos();
		dur = endTime - startTime;
		Tools.logD("10K System.currentTimeMillis completed in " + dur + " nanos");
	}
}
