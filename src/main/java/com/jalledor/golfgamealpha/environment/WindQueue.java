/*
 * Keeps a rolling one-minute forecast of wind samples that a background thread advances as game
 * time passes. The constructor fills the queue ahead of time, pull interpolates between the two
 * samples that bracket a time, and pullUpTo lists upcoming samples. Each time the head sample
 * comes due, doThreadWork makes it lastSample, publishes it and appends one fresh sample from
 * next(). The samples list is shared with that thread, so every read and write happens while
 * holding its lock.
 */
package com.jalledor.golfgamealpha.environment;

import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class WindQueue extends WindThread {
	/**
	 * Sets how far ahead the queue reaches, and so how many samples it holds: 60000 ms divided by
	 * the sample rate.
	 */
	private final static int FORECAST_DURATION_MILLIS = 1*60*1000;
	
	private int productionRateMillis, queueLength;
	private LinkedList<WindSample> samples;
	private WindSample lastSample;
	
	public WindQueue(WindSample initialSample, int sampleRateMillis)
	{
		// Runs before any next() call so the subclass has its starting state ready before samples
		// are produced.
		init(initialSample);
		productionRateMillis = sampleRateMillis;
		// For example, a rate of 5000 ms gives 12 queued samples stamped 5000 through 60000, with
		// lastSample at 0; a rate of zero throws ArithmeticException here.
		queueLength = FORECAST_DURATION_MILLIS/sampleRateMillis;
		samples = new LinkedList<WindSample>();
		lastSample = next();
		lastSample.timeSinceRefMillis = 0;
		long msTime = 0;
		
		while (samples.size() < queueLength) {
			msTime += sampleRateMillis;
			WindSample sample = next();
			sample.timeSinceRefMillis = msTime;
			samples.add(sample);
		}
		
		publishSample(lastSample);
	}
	
	protected abstract void init(WindSample init);
	protected abstract WindSample next();
	protected WindSample next(long timeMillis)
	{
		WindSample next = next();
		next.timeSinceRefMillis = timeMillis;
		return next;
	}
	
	/**
	 * Finds the first queued sample at or after timeMillis, stopping at the last one, and blends
	 * it with the sample before it, or with lastSample at the head. With samples at 5000 and 10000
	 * and t = 7000, this gives idx 1 and a 0.4 weight toward the 10000 sample; times past the last
	 * sample extrapolate.
	 */
	public WindSample pull(long timeMillis)
	{
		synchronized (samples) {
			int idx = 0;
			while (idx < (samples.size()-1) &&
					samples.get(idx).timeSinceRefMillis < timeMillis) {
				idx++;
			}
			
			WindSample lhs = (idx == 0) ? lastSample : samples.get(idx-1);
			WindSample rhs = samples.get(idx);
			return WindSample.interp(lhs, rhs, timeMillis);
		}
	}

	@Override
	public WindSample pull() {
		long timeMillis = getCurrentTime();
		return pull(timeMillis);
	}
	
	@Override
	public WindSample pullLastSample()
	{
		return lastSample;
	}
	
	/**
	 * timeMillis is an offset from the current game time; the list starts with lastSample and ends
	 * with the first sample beyond now plus that offset, or with the whole queue.
	 */
	@Override public List<WindSample> pullUpTo(long timeMillis) {
		long nowTimeMillis = getCurrentTime();
		List<WindSample> pulled = new ArrayList<WindGenerator.WindSample>();
		pulled.add(lastSample);
		
		synchronized (samples) {
			for (int i=0; i<samples.size(); i++) {
				WindSample sample = samples.get(i);
				pulled.add(sample);
				if (sample.timeSinceRefMillis > nowTimeMillis+timeMillis)
					break;
			}
		}
		
		return pulled;
	}
	
	@Override
	protected void doInBackground() {
		doThreadWork();
	}

	protected void doThreadWork()
	{
		Tools.logD("WindQueue.doThreadWork");
		while (!this.killFlag) {
			long thisTimeMillis = getCurrentTime();
			long sleepTimeMillis;
			
			synchronized (samples) {
				// Drains every sample that is now due; each new one is stamped one rate step after
				// the current tail, so the queue stays the same length. Listeners run while the
				// lock is held.
				while (samples.peek().timeSinceRefMillis <= thisTimeMillis) {
					lastSample = samples.poll();
					publishSample(lastSample);
					WindSample nextSample = next(samples.getLast().timeSinceRefMillis + productionRateMillis);
					samples.add(nextSample);
				}
				
				// The sleep lasts until the new head comes due, and is passed through
				// FluxCapacitor.convertDurationToReal before Thread.sleep.
				sleepTimeMillis = samples.peek().timeSinceRefMillis - getCurrentTime();
				if (sleepTimeMillis < 0)
					sleepTimeMillis = 0;
			}
			
			try {
				Thread.sleep(FluxCapacitor.convertDurationToReal(sleepTimeMillis));
			} catch (InterruptedException e) {
				// interrupted: loop again and re-check the kill flag
			}
		}
		
		Tools.logD("WindQueue thread exiting gracefully...");
	}

}
