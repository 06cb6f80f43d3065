/*
 * Contract for a swing input: touch events go in through update, drawMeter paints progress, and
 * the getters report the result; the int constants name swing types.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface UserSwing {

	public static final int THREE_CLICK = 1,
							DOUBLE_SWIPE = 0;

	public boolean update(MotionEvent ev);
	public boolean viableSwing();
	public boolean isCommitted();
	public void drawMeter(Canvas canvas);
	public double getForeswingPct();
	public double getHorizontalStrikePt();
	public double getVerticalStrikePt();
	public float getFeedbackHeading(); // degrees
	public double getHeadingOffsetRads();
	
}
