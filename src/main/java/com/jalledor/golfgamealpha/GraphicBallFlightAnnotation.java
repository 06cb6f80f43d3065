/*
 * Declares a single method that draws onto an Android Canvas.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;

public interface GraphicBallFlightAnnotation {
	abstract public void draw(Canvas canvas);
}
