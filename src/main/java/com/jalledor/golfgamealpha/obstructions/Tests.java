/*
 * Places a Tree, moves it with a zero-rotation Transform, logs its transform report, then tests
 * one straight segment (two vectors differing only in y) for a collision and logs the collision or
 * "no collision!".
 */
package com.jalledor.golfgamealpha.obstructions;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;

public class Tests {
	public static void testCollision() {
		Tree t = new Tree(new LatLng(38.2438, -85.472258), "");
		Obstruction.Transform tt = new Obstruction.Transform(new LatLng(38.243623, -85.472258), 0.0F);
		t.setTransform(tt);
		Tools.logD(t.transformReport());
		Physics.Vector v1 = new Physics.Vector(2.6, 0, 8.334);
		Physics.Vector v2 = new Physics.Vector(2.6, 100, 8.334);
		double ui = -1;
		Obstruction.Collision c = t.checkForIntersection(v1, v2, ui);
		if (c == null) {
			Tools.logD("no collision!");
		} else {
			Tools.logD(c.toString());
		}
	}
}
