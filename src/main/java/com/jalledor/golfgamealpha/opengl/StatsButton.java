/*
 * Builds a circular image button fixed near the top-left corner of the screen and tests touches
 * against it. Its size and offset start as physical inches, are clamped to display-relative ranges
 * by DisplayProfile, and are then converted to pixels with the screen's DPI.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.utility.DispRange;

import javax.microedition.khronos.opengles.GL10;

public class StatsButton extends ImageRenderer {
	public static final float BUTTON_RADIUS_INCHES = 0.2f;
	public static final float BUFFER_INCHES = 0.024f;

	public static final double NATIVE_W2H = 1.0; //make it a square

	public static final DispRange BUTTON_RADIUS_RNG = new DispRange().setPctRange(0.06f, 0.105f);
	public static final DispRange BUFFER_RNG = new DispRange().setPctRange(0.010f, 0.025f);

	private int centerX;
	private int centerY;
	private int radius;
	private RectF bounds;


	public StatsButton(Context context, int screenWidth, int screenHeight) {
		super(context, R.drawable.stats_button, screenWidth, screenHeight, ImageRenderer.getCircleTextureMap(20));
		DisplayProfile disp = DisplayProfile.get();

		float radiusInches = disp.constrainedWidthInches(BUTTON_RADIUS_INCHES, BUTTON_RADIUS_RNG);
		// The center sits one radius plus one buffer in from both edges, so the circle keeps a gap
		// of one buffer from the top and left edges.
		float centerInches = radiusInches + disp.constrainedWidthInches(BUFFER_INCHES, BUFFER_RNG); //put stats bttn up in corner

		centerX = Math.round(centerInches * disp.getDpiX());
		centerY = Math.round(centerInches * disp.getDpiY());
		// Radius uses only the horizontal DPI, so the box passed to placeInBounds is square and
		// matches the square texture ratio.
		radius = Math.round(radiusInches * disp.getDpiX());
		this.setDrawClass(1);
		int left = centerX - radius, top = centerY - radius, right = centerX + radius, bottom = centerY + radius;

		this.matrix.placeInBounds(left, top, right, bottom, false);
		this.setZVal(99999f); //button should always be shown on top
		bounds = new RectF(left, top, right, bottom);
	}

	public boolean isInside(MotionEvent event) {		
		float xTouchPos = event.getX();	
		float yTouchPos = event.getY();
		boolean isInside = true;
		
		// Only the right and bottom edges are checked, so any touch above and to the left of them
		// counts as a hit, including the buffer strip at the screen corner.
		if (xTouchPos < centerX + radius && yTouchPos < centerY + radius) { //button touch bounds
			isInside = true;
		}
		else {
			isInside = false;
		}
		
		return isInside;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
	}
}
