/*
 * Abstract Obstruction subtype with fixed answers for every member it overrides. The shape, front
 * and visibility checks and drawPrep return false, and getOutwardPos returns 0. Bounds, drawn
 * bounds, transform report, collision, octree members and toString return null. Drawing,
 * highlighting and both transform methods do nothing. It does not override the GL renderer
 * methods.
 */
package com.jalledor.golfgamealpha.obstructions;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.obstructions.VisibilityOctTree.VisibilityOctTreeMember;

import java.util.List;

public abstract class MappedObstruction extends Obstruction {

	@Override
	public boolean inFrontOf(Vector pos) {
		return false;
	}

	@Override
	public boolean isInShape(Point pt) {
		return false;
	}

	@Override
	public boolean drawPrep(FocalPlaneProfile fpp, double headingRads,
			Projection proj, LatLng mapCenter) {
		return false;
	}

	@Override
	public void draw(Canvas canvas) {

	}

	@Override
	public void drawLG(Canvas canvas) {

	}

	@Override
	public double getOutwardPos() {
		return 0;
	}

	@Override
	public RectF getDrawnBounds() {
		return null;
	}

	@Override
	public void setHighlighted(boolean makeHighlighted) {

	}

	@Override
	public boolean isVisible(FocalPlaneProfile fpp, double headingRads) {
		return false;
	}

	@Override
	public String transformReport() {
		return null;
	}

	/**
	 * No Collision is ever produced, so a flight segment crossing this obstruction counts as a
	 * miss.
	 */
	@Override
	protected Collision checkForIntersection(Vector start, Vector end,
			double timeline) {
		return null;
	}

	@Override
	protected void applyTransform() {

	}

	@Override
	protected void applyTransformJustRot(double angleDelta) {

	}

	@Override
	public List<VisibilityOctTreeMember> getVisibilityOctTreeMembers() {
		return null;
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public BoundBox getBoundBox() {
		return null;
	}

}
