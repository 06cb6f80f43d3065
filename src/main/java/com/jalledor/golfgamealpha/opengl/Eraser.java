/*
 * An image renderer that draws the eraser drawable over a screen rectangle and keeps that
 * rectangle for hit-testing touch events. The getRect factories size it to the display, place its
 * matrix in the given bounds, set a high z value and store the bounds. setRect moves only the
 * drawing and leaves the stored bounds unchanged.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.R;

public class Eraser extends ImageRenderer {
	private RectF bounds;
	
	public Eraser(Context context, int screenWidth, int screenHeight, float[] transformation) {
		super(context, R.drawable.eraser_img, screenWidth, screenHeight, transformation);
	}
	
	public Eraser(Context context, int screenWidth, int screenHeight) {
		super(context, R.drawable.eraser_img, screenWidth, screenHeight);
	}
	
	public static Eraser getRect(Context context, int l,int t,int r,int b, boolean yFlip){
		Eraser out = new Eraser(context,MainActivity.displayWidth,MainActivity.displayHeight);
		out.getMatrix().placeInBounds(l, t, r, b, yFlip);
		out.setZVal(99998f);
		
		out.setBounds(new RectF(l,t,r,b));
		return out;
	}
	public void setRect(RectF in, boolean yFlip){
		getMatrix().placeInBounds((int)in.left , (int)in.top, (int)in.right, (int)in.bottom, yFlip);
	}
	
	public void setBounds(RectF bounds) {
		this.bounds = bounds;
	}
	
	public boolean isInside(MotionEvent evt){
		if( bounds == null ) return false;
		float x = evt.getX();
		float y = evt.getY();
		// Edges count as inside, because only points strictly beyond a side return false.
		if( x < bounds.left ) return false;
		if( y < bounds.top ) return false;
		if( y > bounds.bottom ) return false;
		if( x > bounds.right ) return false;			
		return true;
	}
	
	public static Eraser getRect(Context context, RectF in,  boolean yFlip) {
		// Adding .5 before the int cast rounds non-negative coordinates to the nearest pixel, so
		// 10.6 becomes 11 and 10.4 becomes 10.
		int l = (int)(in.left+.5f);
		int r = (int)(in.right+.5f);
		int t = (int)(in.top+.5f);
		int b = (int)(in.bottom+.5f);
		return getRect(context,l,t,r,b,yFlip);
	}
	
}
