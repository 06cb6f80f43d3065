/*
 * Sizes a wide cancel-swing image, centers it horizontally near the top of the screen, and reports
 * whether a touch falls within a generous margin around it.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;

public class SwingCancelButton extends ImageRenderer {
	public static final double NATIVE_W2H = 6.177778;
	public static final double BUTTON_RADIUS_AS_PCT_OF_INNER_RADIUS = 0.85; //make button 85% as big as powerbar
	public static final double GRACE_WIDTH_AS_PCT_OF_WIDTH = 0.1;
	public static final double GRACE_HEIGHT_AS_PCT_OF_HEIGHT = 0.05;
	
	private RectF bounds;
	
	
	public SwingCancelButton(Context context, int screenWidth, int screenHeight) {
		super(context, R.drawable.cancel_swing_button, screenWidth, screenHeight, ImageRenderer.VERTEX_DATA_NON_MIRRORED);

		//inner radius: 40% of half the screen width
		double size = (screenWidth / 2.0) * 0.4f;
		size*=BUTTON_RADIUS_AS_PCT_OF_INNER_RADIUS;
		// Treats size as half the button's diagonal and solves for half its height. On a 1000px
		// wide screen, 500*0.4*0.85 = 170, and 170/sqrt(6.1778^2+1) is about 27.2.
		size = Math.sqrt(size*size / (NATIVE_W2H * NATIVE_W2H + 1f));
		
		int height = (int)(2.0f * size);
		int width = (int)(NATIVE_W2H * (double) height);

		int centerX = (int)(1.0f * (double)(screenWidth / 2f));
		// Continuing the example, height is 54 and width 333. The center sits 1.5 heights (81px)
		// down, which leaves half a height of space above the top edge.
		int centerY = (int)(1.5f * (double)height);
		
		int left = centerX - width/2;
		int top = centerY - height/2;

		int right = centerX + width/2;
		int bottom = centerY + height/2;
		this.matrix.placeInBounds(left, top, right, bottom, false);
		this.setZVal(99999.0f);
	
		bounds = new RectF(left, top, right, bottom);
	}

	public boolean isInside(MotionEvent event) {
		float xTouchPos = event.getX();
		float yTouchPos = event.getY();
		boolean isInside = true;
		
		//grace margin on every side: twice the button height
		float grace = bounds.height() * 2.0f;
		
		// For a 54px tall button the margin is 108px, so a touch up to 108px past any edge still
		// counts as inside.
		if (xTouchPos < bounds.left - grace) {
			isInside = false;
		}
		else if (yTouchPos < bounds.top - grace) {
			isInside = false;
		}
		else if (yTouchPos > bounds.bottom + grace) {
			isInside = false;
		}
		else if (xTouchPos > bounds.right + grace) {
			isInside = false;
		}
		
		return isInside;
	}

}
