/*
 * Declares a layered renderer for water sparkles whose GL callbacks have empty bodies, holding an
 * empty sparkle queue and no sparkle thread, plus a per-sparkle fade curve.
 */
package com.jalledor.golfgamealpha.opengl;

import com.jalledor.golfgamealpha.environment.WaterSparkleThread;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.ThreadSafeThing;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLWaterSparkler extends LayeredRenderer {
	public static final int SPARKLE_MILLIS_TO_PEAK = 1000;
	public static final int SPARKLE_PEAK_STAY_MILLIS = 1000;
	
	ThreadSafeThing<WaterSparkleThread> sparkler;
	Queue<WaterSparkle> liveSparkles;
	
	public GLWaterSparkler() {
		sparkler = null;
		liveSparkles = new ArrayDeque<WaterSparkle>();
	}
	
	@Override
	public void onIndexChange(int newIndex) {
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}
	
	public static class WaterSparkle {
		public long startedAt;
		
		public WaterSparkle() {
			// The start time comes from FluxCapacitor, so the now passed to getAlpha should come
			// from the same clock.
			startedAt = FluxCapacitor.currentTimeMillis();
		}
		
		/**
		 * Fades in linearly over SPARKLE_MILLIS_TO_PEAK, holds full alpha for
		 * SPARKLE_PEAK_STAY_MILLIS, then fades out linearly. 500 ms gives 0.5, 1500 ms gives 1.0
		 * and 2500 ms gives 0.5; past 3000 ms the value drops below zero, so 3500 ms gives -0.5.
		 */
		public float getAlpha(long now) {
			int diffMillis = (int) (now - startedAt);
			if (diffMillis < SPARKLE_MILLIS_TO_PEAK)
				return (float) diffMillis / (float) SPARKLE_MILLIS_TO_PEAK;
			else if (diffMillis < SPARKLE_MILLIS_TO_PEAK + SPARKLE_PEAK_STAY_MILLIS)
				return 1.0f;
			else
				return (float) (SPARKLE_MILLIS_TO_PEAK - (diffMillis - (SPARKLE_MILLIS_TO_PEAK + SPARKLE_PEAK_STAY_MILLIS))) / (float) SPARKLE_MILLIS_TO_PEAK;
		}
	}
}
