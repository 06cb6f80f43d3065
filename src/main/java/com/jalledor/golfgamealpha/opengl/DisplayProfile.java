/*
 * Process-wide holder of the screen size in pixels and in inches (pixels divided by the platform's
 * dpi). It converts between pixels, inches and GL normalized coordinates, where the screen spans
 * -1..1 on each axis and y points up. init must run before get, which otherwise returns null. It
 * also fits a desired size within pixel and screen-fraction limits.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.DispRange;

public class DisplayProfile {
	
	public enum HorzAnchor { L, R, CTR };
	public enum VertAnchor { TOP, BTM, CTR };
	public enum AnchorPt { UL, UR, LR, LL, CTR };
	
	private int pixWidthI;
	private int pixHeightI;
	private float xDpiF;
	private float yDpiF;
	private float density;
	private float pixWidthF;
	private float pixHeightF;
	private float inchWidthF;
	private float inchHeightF;
	
	private double pixWidthD;
	private double pixHeightD;
	private double xDpiD;
	private double yDpiD;
	private double inchWidthD;
	private double inchHeightD;
	
	private static DisplayProfile sDisplayProfile;
	public static DisplayProfile get() { return sDisplayProfile; }
	
	/**
	 * Only construction is synchronized; each call replaces the instance, and get reads it without
	 * locking.
	 */
	public static synchronized void init(Context con, int pixWidth, int pixHeight) {
		sDisplayProfile = new DisplayProfile(con, pixWidth, pixHeight);
	}
	
	private DisplayProfile(Context con, int pixWidth, int pixHeight) {
		DisplayMetrics metrics = con.getResources().getDisplayMetrics();
		
		this.pixWidthI = pixWidth;
		this.pixHeightI = pixHeight;
		
		xDpiF = metrics.xdpi;
		yDpiF = metrics.ydpi;
		density = metrics.density;
		
		pixWidthF = pixWidthI;
		pixHeightF = pixHeightI;
		pixWidthD = pixWidthF;
		pixHeightD = pixHeightF;
		xDpiD = xDpiF;
		yDpiD = yDpiF;
		
		// For example, 1080 pixels at 432 dpi gives a width of 2.5 inches.
		inchWidthF = pixWidthF / xDpiF;
		inchHeightF = pixHeightF / yDpiF;
		
		inchWidthD = pixWidthD / xDpiD;
		inchHeightD = pixHeightD / yDpiD;
		
		Tools.logW("DisplayMetrics says res = " + pixWidthI + "x" + pixHeightI
				 + ", dpi = " + xDpiF + "x" + yDpiF);
		
		Tools.logW("Calculated screen inches = " + inchWidthF + "x" + inchHeightF);
	}

	public float getInchWidthF() { return inchWidthF; }
	
	public float getInchHeightF() { return inchHeightF; }
	
	public float getDpiX() { return xDpiF; }
	
	public float getDpiY() { return yDpiF; }
	
	public int getPixelWidth() { return pixWidthI; }
	
	public int getPixelHeight() { return pixHeightI; }
	
	public float xPixToInches(int x) { return x/xDpiF; }
	
	public float yPixToInches(int y) { return y/yDpiF; }
	
	/**
	 * The full screen width spans 2 GL units, so on a 2.5-inch-wide screen 1.25 inches maps to
	 * 1.0.
	 */
	public float inchWidth2GL(float inchWidth) {
		return 2 * inchWidth / inchWidthF;
	}
	
	public float inchHeight2GL(float inchHeight) {
		return 2 * inchHeight / inchHeightF;
	}
	
	public float glWidth2Inches(float glWid) {
		return (glWid / 2) * inchWidthF;
	}
	
	public float glHeight2Inches(float glHei) {
		return (glHei / 2) * inchHeightF;
	}
	
	/**
	 * With a width of 1080, pixel 270 maps to 2*270/1080 - 1 = -0.5.
	 */
	public float xPixel2GL(int pixelX_fromLeftEdge) {
		return 2 * pixelX_fromLeftEdge / pixWidthF - 1;
	}
	
	/**
	 * The sign is flipped because pixel rows grow downward while GL y grows upward; row 0 maps to
	 * 1.
	 */
	public float yPixel2GL(int pixelY_fromTopEdge) {
		return 1 - 2 * pixelY_fromTopEdge / pixHeightF;
	}
	
	public float glX_fromLeftEdge(float inchX_fromLeftEdge) {
		return 2 * inchX_fromLeftEdge / inchWidthF - 1;
	}
	
	public float glY_fromTopEdge(float inchY_fromTopEdge) {
		return 1 - 2 * inchY_fromTopEdge / inchHeightF;
	}
	
	/**
	 * Measured inward from the right edge, 0 inches maps to 1.
	 */
	public float glX_fromRightEdge(float inchX_fromRightEdge) {
		return 1 - 2 * inchX_fromRightEdge / inchWidthF;
	}
	
	public float glY_fromBottomEdge(float inchY_fromBottomEdge) {
		return 2 * inchY_fromBottomEdge / inchHeightF - 1;
	}
	
	/**
	 * Rounds inch edges to whole pixels, in Rect's left, top, right, bottom order.
	 */
	public Rect computePixelBounds(float inchXLeft, float inchYUp,
			  					   float inchXRight, float inchYDown) {
		int pixXLeft = Math.round(inchXLeft * xDpiF);
		int pixXRight = Math.round(inchXRight * xDpiF);
		int pixYUp = Math.round(inchYUp * yDpiF);
		int pixYDown = Math.round(inchYDown * yDpiF);
		return new Rect(pixXLeft, pixYUp, pixXRight, pixYDown);
	}
	
	public float constrainedWidthInches(float desiredInches, DispRange range) {
		return constrainedInches(desiredInches,true,range.minPix, range.maxPix,range.minPct,range.maxPct);
	}
	
	public float constrainedHeightInches(float desiredInches, DispRange range) {
		return constrainedInches(desiredInches,false,range.minPix, range.maxPix,range.minPct,range.maxPct);
	 
	}
	
	/**
	 * The desired size comes back unchanged if it meets both the pixel and the fraction limits;
	 * otherwise each limit is converted to inches and the desired size is clamped to their
	 * overlap. For example, at 400 dpi on a 2.7-inch axis with limits of 200..800 px and 0.1..0.5:
	 * 2 inches is 800 px but a 0.74 fraction. The limits become 0.27..1.35 and 0.5..2.0 inches,
	 * the overlap is 0.5..1.35, and the result is 1.35.
	 */
	protected float constrainedInches(float desiredInches, boolean isWidth,
									  float minPix, float maxPix,
									  float minProportion, float maxProportion) {
		
		// Width uses the x dpi and screen width; height uses the y dpi and screen height.
		float dpiVal = isWidth ? xDpiF : yDpiF;
		float profileDim = isWidth ? inchWidthF : inchHeightF;
		float desiredPix = desiredInches * dpiVal; 
		float desiredApparentProportion = desiredInches / profileDim;
		
		boolean pixConstraintSatisfied = desiredPix >= minPix && desiredPix <= maxPix;
		boolean propConstraintSatisfied = desiredApparentProportion >= minProportion &&
										  desiredApparentProportion <= maxProportion;
		
		if (pixConstraintSatisfied && propConstraintSatisfied)
			return desiredInches;
		
		float minIUsingProp = minProportion * profileDim;
		float maxIUsingProp = maxProportion * profileDim;
		float minIUsingPix = minPix / dpiVal;
		float maxIUsingPix = maxPix / dpiVal;
		
		// the minimum pixel size exceeds the maximum proportion; the pixel minimum wins.
		if (minIUsingPix > maxIUsingProp)
			return minIUsingPix;

		
		float minIDecided = Math.max(minIUsingProp, minIUsingPix);
		float maxIDecided = Math.min(maxIUsingProp, maxIUsingPix);
		
		if (maxIDecided <= minIDecided) {
			// the constraints can't all be met; just average and go with it.
			return (minIDecided + maxIDecided) / 2;
		}
		
		return clamp(desiredInches,minIDecided,maxIDecided);
	}
	
	/**
	 * When minVal exceeds maxVal, maxVal is returned; for example, 5 with limits 1..3 gives 3.
	 */
	public static float clamp(float desiredVal, float minVal, float maxVal) {
		
		if (desiredVal <= minVal)
			desiredVal = minVal;
		
		if (desiredVal >= maxVal)
			return maxVal;
		
		return desiredVal;
	}
	
}
