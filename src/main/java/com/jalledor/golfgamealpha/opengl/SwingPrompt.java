/*
 * Shows a pulsing swing prompt image that is hidden when constructed and placed on demand below a
 * given point, and tests touches against its placed rectangle. Its height comes from physical
 * inches clamped by DisplayProfile. updatePos fixes the rectangle and restarts the pulse clock,
 * and each pre-draw step rescales the width from the stored base width. The most recently
 * constructed instance is kept in a static field that getInst returns.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

public class SwingPrompt extends ImageRenderer {	
	public static final float BUFFER_INCHES = 0.06f;
	public static final float DESIRED_HEIGHT_INCHES = 0.4275f; 
	
	public static final DispRange BUFFER_RNG = new DispRange().setMinPct(0.010f);
	public static final DispRange HEIGHT_RNG = new DispRange().setPctRange(0.095f, 0.125f);

	public static final int PULSE_INTERVAL_MILLIS = 2000;
	public static final double MAX_PULSE_SCALE = 1.2;
	
	public static final double W2H_RATIO = 0.9;
	
	private static SwingPrompt sInst = null;
	
	private int desiredHeight;
	private int buffer;
	private int screenWidth; //needed to calculate center position of prompt
	private int screenHeight;
	private RectF bounds;
	private float baseWidth;
	private long pulseRefMillis;
	
	public SwingPrompt(Context context, int screenWidth, int screenHeight) {
		super(context, R.drawable.swing_prompt, screenWidth, screenHeight, ImageRenderer.VERTEX_DATA_NON_MIRRORED);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		DisplayProfile disp = DisplayProfile.get();
		this.desiredHeight = Math.round(disp.constrainedHeightInches(DESIRED_HEIGHT_INCHES, HEIGHT_RNG) * disp.getDpiY());
		this.buffer = Math.round(disp.constrainedHeightInches(BUFFER_INCHES, BUFFER_RNG) * disp.getDpiY());
		this.setZVal(99999.0f);
		
		this.setVisible(false);
		sInst = this;
		this.bounds = null;
		this.pulseRefMillis = -1;
	}
	
	public static SwingPrompt getInst() {
		return sInst;
	}
	
	//centers at x, top at y
	public void updatePos(int centerX, int y, boolean shouldFlip) {
		// Height is the desired height unless less room remains below y after one buffer above and
		// one below. With screenHeight 1000, y 900 and buffer 10, 1000-900-20 = 80 is used when
		// desiredHeight is larger, and the width rounds to 72.
		int height = Math.min(screenHeight - y - 2 * buffer, desiredHeight);
		int width = (int)(0.5 + W2H_RATIO * (double)height);

		int left = centerX - width/2;
		int top = y + buffer;

		int right = centerX + width/2;
		int bottom = y + buffer + height;
		matrix.placeInBounds(left, top, right, bottom, shouldFlip);
		
		baseWidth = matrix.getWidth();
		pulseRefMillis = FluxCapacitor.currentTimeMillis();
				
		this.bounds = new RectF(left, top, right, bottom);
		// When flipped, the touch rectangle is shifted by half the screen on both axes, while the
		// drawn placement above uses the unshifted values.
		if (shouldFlip) {
			bounds.right += screenWidth / 2;
			bounds.left += screenWidth / 2;
			bounds.bottom += screenHeight / 2;
			bounds.top += screenHeight / 2;
		}
	}
	
	public boolean isInside(MotionEvent event) {
		boolean inside = false;
		
		// bounds stays null until updatePos runs, so no touch before then is a hit.
		if (bounds != null) {
			float xPos = event.getX();
			float yPos = event.getY();
					
			if (xPos >= bounds.left && yPos >= bounds.top && yPos <= bounds.bottom && xPos <= bounds.right) {
				inside = true;			
			}
		}
		
		return inside;
	}

	@Override
	public void doSubclassPreDrawWork() {
		long now = FluxCapacitor.currentTimeMillis();
		long delta = now - pulseRefMillis;
		delta = delta % PULSE_INTERVAL_MILLIS;
		double pctIntoPulse = (double)delta / (double)PULSE_INTERVAL_MILLIS;
		double targetScale;
		// Forms a triangle wave over each 2000ms interval: the scale rises from 1.0 to 1.2 in the
		// first half and falls back in the second. 500ms in gives 1.1, and so does 1500ms.
		if (pctIntoPulse < 0.5) {
			double scaleDelta = (MAX_PULSE_SCALE - 1.0) * (pctIntoPulse * 2.0);
			targetScale = 1.0 + scaleDelta;
		}
		else {
			pctIntoPulse -= 0.5;
			double scaleDelta = (MAX_PULSE_SCALE - 1.0) * (pctIntoPulse * 2.0);
			targetScale = MAX_PULSE_SCALE - scaleDelta;
		}
		
		double newWidth = baseWidth * targetScale;
		setWidthPreserveRatio((float)newWidth);
	}
}
