/*
 * Supplies a wind that never changes: every pull returns the same sample. pullUpTo ignores the
 * requested time and returns a one-element list. Pause, resume and release do nothing, since no
 * background work runs.
 */
package com.jalledor.golfgamealpha.environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

/* provides a synthetic wind with constant heading and speed */

public class ConstantWind extends WindGenerator {
	
	private WindSample constantState;

	public ConstantWind(double speedMPS, double hdgRadsEON) {
		// The sample is fixed at time 0.
		this(new WindSample(speedMPS,hdgRadsEON,0));
	}
	
	public ConstantWind (WindSample constantState) {
		super(false);
		
		this.constantState = constantState;
	}

	@Override
	protected void onPause() {}

	@Override
	protected void onResume(ExecutorService threadPool) {}

	@Override
	public WindSample pull () {
		return constantState;
	}

	@Override
	public List<WindSample> pullUpTo (long timeSinceRefMillis) {
		List<WindSample> result = new ArrayList<WindSample>();
		result.add(constantState);
		return result;
	}

	@Override
	public void release () {}
	
	public WindSample pullLastSample () {
		return constantState;
	}

	public static class RandomConstantWind extends ConstantWind {
		
		private static Random rand = new Random();
		
		public RandomConstantWind () {
			// Speed is uniform in [0, NOM_WIND_RANGE) and heading uniform in [0, 2π) radians,
			// drawn once per instance.
			super(rand.nextDouble()*RandomWalkWind.NOM_WIND_RANGE,rand.nextDouble()*2D*Math.PI);
		}
		
	}

}
