package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.utility.DispRange;

public class HelpButton extends ImageRenderer
{
	public static final float BUFFER_INCHES = 0.024f;  //gap between the button and the screen edges
	public static final float BUTTON_RADIUS_INCHES = 0.14f;
	public static final double NATIVE_W2H = 1;  //native width-to-height aspect ratio of the image
	
	public static final DispRange BUTTON_RADIUS_RNG = (new DispRange()).setPctRange(0.044f, 0.08f);  //we want this button to stay as close to BUTTON_RADIUS_INCHES as possible... but sometimes we can't do that, because of the other constraints (e.g. dimensions of the screen). If that's the case, force it to stay within this range however.
	public static final DispRange BUFFER_RNG = (new DispRange()).setMinPct(0.01f);  //lower limit for the buffer when BUFFER_INCHES can't be kept

	private RectF bounds;
	private int centerX, centerY, radius;
	
	public HelpButton(Context ctxt, int screenWidth, int screenHeight)
	{
		// A circle map of 20 triangles gives 22 vertices (88 floats), so the question mark is
		// drawn as a disc.
		super(ctxt, R.drawable.question_mark, screenWidth, screenHeight, ImageRenderer.getCircleTextureMap(20));
		
		DisplayProfile dp = DisplayProfile.get();
		float buffer = dp.constrainedWidthInches(BUFFER_INCHES, BUFFER_RNG);
		float radius = dp.constrainedWidthInches(BUTTON_RADIUS_INCHES, BUTTON_RADIUS_RNG);
		// A square of side 2*radius, inset by buffer from the top-right corner. E.g. 2.5in wide,
		// buffer 0.024, radius 0.14 gives left 2.196, right 2.476, top 0.024, bottom 0.304.
		float right = dp.getInchWidthF() - buffer, left = right - 2*radius, top = buffer, bottom = 2*radius + buffer;
		Rect bounds = dp.computePixelBounds(left, top, right, bottom);
		centerX=bounds.centerX();
		centerY=bounds.centerY();
		// Integer division, so an odd pixel width loses one pixel.
		this.radius = bounds.width()/2;
		
		// false because the pixel bounds have a top-left origin.
		matrix.placeInBounds(centerX - this.radius, centerY - this.radius, centerX + this.radius, centerY + this.radius, false);
		setZVal(99999);  //just to be sure our help button will be on top of everything else
		
		this.bounds=new RectF(centerX - this.radius, centerY - this.radius, centerX + this.radius, centerY + this.radius);
	}
	
	public boolean isInside(MotionEvent e)
	{
		float x = e.getX();
		float y = e.getY();
		
		// Only the left and bottom edges are tested, so a touch anywhere in the top-right corner
		// region, including the buffer gap, counts.
		return x > centerX - radius && y < centerY + radius;
	}
}
