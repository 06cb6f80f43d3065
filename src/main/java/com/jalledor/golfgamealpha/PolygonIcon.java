package com.jalledor.golfgamealpha;

/**
 * Icons drawn on the map as polygons.
 */
public abstract class PolygonIcon {

	/**
	 * The flag over the cup.
	 */
	public static class FlagPolygon extends PolygonIcon {
		//alpha (0-255) of the flag while it is pulled out, i.e. while the ball is on the green
		public static final int FLAG_OUT_ALPHA = 100;
	}
}
