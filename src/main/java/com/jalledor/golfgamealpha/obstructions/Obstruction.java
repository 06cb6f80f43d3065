/*
 * Defines the abstract base for course obstacles. Subclasses supply segment intersection, shape
 * tests, transforms and drawing, and this class builds path-level queries on top of them.
 * getIntersection narrows a VertexPath with the bounding box quick check, then walks consecutive
 * vertex pairs and returns the first hit, with its time shifted into path index units.
 * setTransform keeps the current Transform and uses a rotation-only update when the zero point is
 * unchanged. getOcclusion finds where a path enters and leaves the shape, refining each edge by
 * bisection.
 */
package com.jalledor.golfgamealpha.obstructions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.LayeredGraphicsManager;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;

import java.util.List;

public abstract class Obstruction implements Boundable, LayeredGraphicsManager.LayeredGraphic {
	protected Transform curTransform = null;

	public static class Transform {
		private LatLng zeroPt;
		private float hdgRads;

		public Transform(LatLng newZeroPt, float newHdgRads) {
			zeroPt = newZeroPt;
			hdgRads = newHdgRads;
		}
		public LatLng getZeroPt() { return zeroPt; }
		public float getHdgRads() { return hdgRads; }

		/**
		 * Converts a LatLng into local plane coordinates from its distance and bearing from
		 * zeroPt, rotated by hdgRads so that the heading points along +y and z is always 0. For
		 * example, a point 10 units away on exactly the heading maps to (0, 10, 0), since sin 0 =
		 * 0 and cos 0 = 1.
		 */
		public Physics.Vector latLng2threespace(LatLng pt) {
			float d = Tools.distanceTo(pt, zeroPt);
			float hdg = Tools.headingToRads(zeroPt, pt);
			return new Physics.Vector(d * Math.sin(hdg - hdgRads),
					d * Math.cos(hdg - hdgRads), 0);
		}
	}

	public static class Collision {
		public Obstruction ctxt;
		public double t;
		public Physics.Vector pt;
		public Physics.Vector outgoingVel;
		public Obstruction base;
		public String label;

		public Collision(Obstruction ctxt, double t, Physics.Vector pt) {
			this.ctxt = ctxt;
			this.t = t;
			this.pt = pt;
			this.outgoingVel = null;
			this.base = null;
			this.label = ctxt.getLabel();
		}

		@Override
		public String toString() {
			return "Collision pt: " + pt.toString() + " @ t=" + t;
		}

		public void setBaseObstruction(Obstruction base) {
			this.base = base;
		}
		/**
		 * Falls back to ctxt, the obstruction that reported the hit, when no base obstruction was
		 * set.
		 */
		public Obstruction getBaseObstruction() {
			if (base != null) {
				return base;
			} else {
				return ctxt;
			}
		}
	}

	protected abstract Collision checkForIntersection(Physics.Vector a, Physics.Vector b, double deltaT);
	/**
	 * Tests each consecutive vertex pair in order and stops at the first collision. When interp is
	 * false, deltaT stays -1; otherwise it is the time gap between the two vertices. The hit's t
	 * is made path-wide by adding the path offset and the pair index, so a hit at 0.3 on pair 2 of
	 * a path with offset 5 becomes 7.3.
	 */
	private Collision checkForIntersection(VertexPath seg, boolean interp) {
		Physics.Vector a0, b0 = null;

		int nextIndx = 0;
		for (int indx = 0; indx < seg.size() - 1; indx = nextIndx) {
			double deltaT = -1;
			if (interp) {
				deltaT = seg.getTime(indx+1) - seg.getTime(indx);
			}

			a0 = seg.get(indx);
			nextIndx = indx+1;
			b0 = seg.get(nextIndx);

			Collision coll = checkForIntersection(a0, b0, deltaT);
			if (coll != null) {
				coll.t += (double) (seg.getOffset() + indx);
				return coll;
			}
		}
		return null;
	}
	public Collision getIntersection(VertexPath seg, boolean interp) {
		// A null result from the bounding box quick check means the path cannot touch this
		// obstruction, so the per-segment tests are skipped; otherwise only the path it returns is
		// walked.
		VertexPath quickCloneSeg = getBoundBox().intersectQuickCheck(seg);
		if (quickCloneSeg == null) return null;
		return checkForIntersection(quickCloneSeg, interp);
	}

	@SuppressWarnings("serial")
	public static class NullGlimplException extends Exception {
	}

	public abstract boolean inFrontOf(Physics.Vector v);
	public abstract boolean isInShape(Physics.Vector v);
	public abstract boolean isInShape(Point p);
	public abstract boolean isVisible(FocalPlaneProfile prof, double headingRads);
	@Override
	public abstract String toString();

	// high-level stuff
	public abstract void setHighlighted(boolean isHighlighted);
	public abstract double getApproximateYPP();
	public abstract boolean isPosPlayable(LatLng pos);

	// transform stuff
	public void setTransform(Transform newTransform) {
		if (curTransform == null) {
			curTransform = newTransform;
			applyTransform();
			return;
		}
		// Returns early only when the very same Transform object is passed again, because
		// Transform does not override equals.
		if (newTransform.equals(curTransform)) return;

		boolean useFastTransform = true;

		double diffHdg = newTransform.getHdgRads() - curTransform.getHdgRads();
		boolean didntMove = newTransform.getZeroPt().equals(curTransform.getZeroPt());
		
		// The heading difference was computed from the old transform before this replacement, so
		// applyTransformJustRot receives the rotation relative to the previous heading.
		curTransform = newTransform;
		if (didntMove && useFastTransform) {
			applyTransformJustRot(diffHdg);
		} else {
			applyTransform();
		}
	}
	protected abstract void applyTransform();
	protected abstract void applyTransformJustRot(double diffHdg);
	public abstract String transformReport();

	// drawing
	public abstract boolean drawPrep(
			FocalPlaneProfile prof, double headingRads, Projection proj, LatLng origOffset)
					throws NullGlimplException;
	public abstract RectF getDrawnBounds();
	public abstract void draw(Canvas c);
	public abstract String getLabel();

	// binary search for the point between two samples where the occlusion state changes
	private double interpOcclusion(Physics.Vector testPt, boolean testStatus,
			Physics.Vector goodPt, boolean goodStatus, double tTest, double tGood) {
		// The two endpoints must differ in state; if they match, the method logs and returns tTest
		// unrefined.
		if (testStatus == goodStatus) {
			Tools.logE("[Obstruction.interpOcclusion] both endpoints have same occlusion state???");
			return tTest;
		}
		double tMid = (tTest + tGood)/2;
		// Stops once the interval is narrower than 0.02. Starting from [0, 1], that takes six
		// halvings, because 1/32 is still above 0.02 but 1/64 is below it.
		if (Math.abs(tGood - tTest) < 0.02) return tMid;

		Physics.Vector v = testPt.interp(goodPt, 0.5);
		boolean status = isInShape(v);
		// If the midpoint matches the test end, the change lies between the midpoint and goodPt,
		// so the midpoint becomes the new test end; otherwise it becomes the new good end.
		if (status == testStatus) {
			return interpOcclusion(v, status, goodPt, goodStatus, tMid, tGood);
		} else {
			return interpOcclusion(testPt, testStatus, v, status, tTest, tMid);
		}
	}
	/**
	 * Returns the crossing as a fraction running from 0 at testPt to 1 at goodPt.
	 */
	public double interpOcclusion(Physics.Vector testPt, boolean testStatus,
			Physics.Vector goodPt, boolean goodStatus) {
		return interpOcclusion(testPt, testStatus, goodPt, goodStatus, 0, 1);
	}

	public static class OcclusionWindow {
		public double tStart;
		public double tEnd;
		public OcclusionWindow(double start, double end) {
			tStart = start;
			tEnd = end;
		}
	}
	/**
	 * Reports only the first run of vertices inside the shape: it scans for the first inside
	 * vertex, then for the first later vertex outside. Each edge is refined to a fractional index,
	 * so hitIndx 3 with a crossing at 0.4 gives tStart 2.4; interpTime then maps index positions
	 * to path time. Returns null if no vertex is inside.
	 */
	public OcclusionWindow getOcclusion(VertexPath seg) {
		Tools.logD("getting occlusion for " + this);

		double tStart = 0;
		double tEnd = 0;
		boolean pathFound = false;
		int hitIndx = 0;
		for (hitIndx = 0; hitIndx < seg.size(); hitIndx++) {
			if (isInShape(seg.get(hitIndx))) {
				pathFound = true;
				break;
			} else {
				Tools.logD(seg.get(hitIndx).toString() + " is not inside");
			}
		}
		if (!pathFound) {
			Tools.logD("path not found to enter " + this);
			return null;
		}
		// A path that starts inside is occluded from index 0, with no refinement.
		if (hitIndx == 0) {
			tStart = 0;
		} else {
			tStart = hitIndx - 1
					+ interpOcclusion(
							seg.get(hitIndx-1), false, 
							seg.get(hitIndx), true);
		}
		double locStart = seg.interpTime(tStart);
		int endIndx;
		for (endIndx = hitIndx+1; endIndx < seg.size(); endIndx++) {
			if (!isInShape(seg.get(endIndx))) {
				break;
			}
		}
		// If the path never leaves the shape, the window ends at the last vertex index.
		if (endIndx == seg.size()) {
			tEnd = seg.size() - 1;
		} else {
			tEnd = endIndx-1
					+ interpOcclusion(
							seg.get(endIndx-1), true,
							seg.get(endIndx), false);
		}
		double locEnd = seg.interpTime(tEnd);
		return new OcclusionWindow(locStart, locEnd);
	}

	// tree dependencies
	public abstract List<VisibilityOctTree.VisibilityOctTreeMember> getVisibilityOctTreeMembers();
	public Collision cachedCollision = null;

	// GL dependencies
	public abstract LayeredRenderer getGLimpl();
	public abstract void initGLimpl(Context context, boolean registerGraphic);
	public abstract void releaseGLimpl();

	public static class TimedCollision {
		public double contextTime;
		public Collision coll;

		public TimedCollision(double t, Collision coll) {
			contextTime = t;
			this.coll = coll;
		}
	}
}
