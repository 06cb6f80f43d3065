/*
 * Models the flagstick as a thin vertical pole at a fixed map position. applyTransform turns its
 * LatLng into yard coordinates relative to the current transform. checkForIntersection and
 * getBounce test a flight segment against the pole and work out the rebound. drawPrep sizes and
 * places a GLFlagstick renderer on screen. The renderer exists only between initGLimpl and
 * releaseGLimpl, so setFlagOut and drawPrep need initGLimpl first. getApproximateYPP and
 * getOutwardPos read refProj and rotCoords, which only setProjection (run from drawPrep for
 * on-screen flagsticks) updates.
 */
package com.jalledor.golfgamealpha.obstructions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.CameraManager;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.FocalPlaneProfile.ProjectedData;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.Tools.Quadratic;
import com.jalledor.golfgamealpha.obstructions.ObstructionManager.VisibilityMask;
import com.jalledor.golfgamealpha.obstructions.VisibilityOctTree.VisibilityBounder;
import com.jalledor.golfgamealpha.obstructions.VisibilityOctTree.VisibilityMasker;
import com.jalledor.golfgamealpha.obstructions.VisibilityOctTree.VisibilityOctTreeMember;
import com.jalledor.golfgamealpha.opengl.GLFlagstick;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;

import java.util.ArrayList;
import java.util.List;

public class Flagstick extends Obstruction
		implements VisibilityMasker, VisibilityBounder {
	
	public static final String FLAGSTICK_COLL_LABEL = "Flagstick";
	
	private RectF drawnBounds = null;
	private BoundBox visBB = null;
	protected boolean currentlyVisible;
	
	private LatLng centerPt;
	/**
	 * Pole base in yards relative to the transform zero point, with y along the transform heading;
	 * applyTransform writes only x and y, so z keeps the constructor's 0.
	 */
	private Vector xyzCoords;
	/**
	 * xyzCoords rotated by the view heading; its y is the depth that getOutwardPos returns.
	 */
	private Vector rotCoords;
	
	/**
	 * Projection of the pole base; it is null until setProjection first runs, so getApproximateYPP
	 * needs that call first.
	 */
	protected ProjectedData refProj;
	
	private GLFlagstick glImpl = null;
	public static final float POLE_HT_YDS = 3.0f;
	public static final float POLE_RADIUS_YDS = 0.1f;
	
	public static final double BOUNCE_DAMPING_FACTOR = 0.3;
	
	public Flagstick(LatLng position) {
		centerPt = position;
		xyzCoords = new Vector(0, 0, 0);
		rotCoords = new Vector(0, 0, 0);
	}
	
	/**
	 * The box extends POLE_RADIUS_YDS either side of the base in x and y and runs from 0 to
	 * POLE_HT_YDS in z. For example, a base at (10, 20) gives x 9.9 to 10.1, y 19.9 to 20.1 and z
	 * 0 to 3.
	 */
	public BoundBox getBoundBox() {
		return new BoundBox(
				(float) (xyzCoords.x - POLE_RADIUS_YDS),
				(float) (xyzCoords.y - POLE_RADIUS_YDS), 0, 
				(float) (xyzCoords.x + POLE_RADIUS_YDS), 
				(float) (xyzCoords.y + POLE_RADIUS_YDS), POLE_HT_YDS);
	}
	
	/**
	 * calc XYZ coords (already determined when applying transform),
	 * rotatated to reference coordinate system based on heading, and
	 * then project using a perspective based on YPP
	 */
	protected void setProjection(FocalPlaneProfile fpp, double headingRads) {
		
		// store rotated coords for determining visibility:
		rotCoords = xyzCoords.rotateZEoN(-headingRads);
		
		// determine projected position, and then 
		// convert to OpenGL screen coordinates
		refProj = fpp.yardSpaceProjectWithYPP(rotCoords.x, rotCoords.y, rotCoords.z);
		// Adding half the display width and height moves the projected point from a center origin
		// to screen pixel coordinates.
		refProj.pt.x += (MainActivity.displayWidth / 2);
		refProj.pt.y += (MainActivity.displayHeight / 2);
	}
	
	@Override
	public double getApproximateYPP() {
		return refProj.ypp;
	}
	
	@Override
	public double getOutwardPos() {
		return rotCoords.y;
	}

	/**
	 * intersects the segment pt0-pt1 with the flagstick, treated as a
	 * vertical cylinder of radius POLE_RADIUS_YDS from the ground up to
	 * POLE_HT_YDS.  the quadratic in t is solved in the XY plane; the hit
	 * only counts if its height lies within the pole.
	 */
	@Override
	protected Collision checkForIntersection(Vector pt0, Vector pt1, 
			double yardsPerPixel) {
		
		// Working relative to the pole axis turns the hit test into |P(t)|² = r² in the XY plane,
		// with P(t) = pt0Rel + t(pt1Rel − pt0Rel).
		Vector pt0Rel = pt0.add(xyzCoords.negate());
		Vector pt1Rel = pt1.add(xyzCoords.negate());
		// The coefficients are a = |d|², b = 2·pt0Rel·d and c = |pt0Rel|² − r², where d = pt1Rel −
		// pt0Rel. For example, pt0Rel (−1, 0) and pt1Rel (1, 0) give a = 4, b = −4 and c = 0.99.
		// The roots are 0.45 and 0.55, which put entry at x = −0.1 and exit at x = 0.1.
		double aCoeff = pt0Rel.x * pt0Rel.x + pt0Rel.y * pt0Rel.y 
				+ pt1Rel.x * pt1Rel.x + pt1Rel.y * pt1Rel.y
				- 2 * (pt0Rel.x * pt1Rel.x + pt0Rel.y * pt1Rel.y);
		 double bCoeff = 2 * (pt0Rel.x * pt1Rel.x + pt0Rel.y * pt1Rel.y
				- pt0Rel.x * pt0Rel.x - pt0Rel.y * pt0Rel.y);
		 double cCoeff = pt0Rel.x * pt0Rel.x + pt0Rel.y * pt0Rel.y
				- ((POLE_RADIUS_YDS) * (POLE_RADIUS_YDS));
		 Quadratic quad = new Quadratic(aCoeff, bCoeff, cCoeff);
		 quad.solve();
		 // Fewer than two roots means the line misses the circle or only touches it, and that
		 // counts as no hit.
		 if (quad.numRoots < 2) return null;
		 double tShort;
		 double tLong;
		 // tShort must fall in [0, 1]; tLong may lie past 1, which means the segment ends inside
		 // the pole.
		 if ((quad.root1 < 0) || (quad.root1 > 1)) {
			 if ((quad.root2 < 0) || (quad.root2 > 1)) return null;
			 tShort = quad.root2;
			 tLong = quad.root1;
		 } else {
			 if ((quad.root2 < 0) || (quad.root2 > 1)) {
				 tShort = quad.root1;
				 tLong = quad.root2;
			 } else {
				 tShort = Math.min(quad.root1, quad.root2);
				 tLong = Math.max(quad.root1, quad.root2);
			 }
		 }
		// A negative root with the other root in range means pt0 already lies inside the pole
		// circle; such segments are logged and give no collision.
		if ((tShort < 0) || (tLong < 0)) {
			 Tools.logE("Illogical t-values: " + tShort + ", " + tLong);
			 return null;
		}
		
		// tShort is where we'll hit the flagstick; tLong is where we'll
		// pop out
		double fracOld = 1.0D - tShort;
		// The entry height is interpolated linearly between the endpoint heights; hits below
		// ground or above POLE_HT_YDS miss the pole.
		double newHt = (fracOld * pt0.z + tShort * pt1.z);
		// add 2D collision point:
		if (newHt < 0) return null;
		if (newHt > POLE_HT_YDS) return null;
		// The collision point is in the same absolute yard frame as pt0 and pt1, not relative to
		// the pole.
		Collision rVal = new Collision(this, tShort,  new Vector(
				(fracOld * pt0.x + tShort * pt1.x),
				(fracOld * pt0.y + tShort * pt1.y),
				newHt));
		// Only a positive yardsPerPixel gets a rebound velocity; otherwise outgoingVel is not set
		// here.
		if (yardsPerPixel > 0) {
			// use lone flagstick bounce rules to determine bounce!
			Vector deltaVec = pt1Rel.add(pt0Rel.negate());
			// The incoming velocity is the segment displacement divided by yardsPerPixel.
			Vector incomingVel = deltaVec.scalarMult(1D / yardsPerPixel);
			// The entry and exit points are relative to the pole axis and both take the entry
			// height; getBounce uses only their horizontal spread.
			Vector firstCollPt = new Vector(
					(fracOld * pt0Rel.x + tShort * pt1Rel.x),
					(fracOld * pt0Rel.y + tShort * pt1Rel.y),
					newHt - xyzCoords.z);
			double fracOldLong = 1.0D - tLong;
			Vector lastCollPt = new Vector(
					(fracOldLong * pt0Rel.x + tLong * pt1Rel.x),
					(fracOldLong * pt0Rel.y + tLong * pt1Rel.y),
					newHt - xyzCoords.z);
			rVal.outgoingVel = getBounce(incomingVel, 
										 firstCollPt,
										 lastCollPt); 
			
		}
		
		return rVal;
	}
	
	/**
	 * Blends passing by and bouncing off according to how glancing the hit was. The chord between
	 * the entry and exit points sets the central angle, and that angle sets glancingNess from 0
	 * (head-on) to 1 (grazing).
	 */
	private Vector getBounce(Vector vIn, Vector root1Pt, 
			Vector root2Pt) {
		Tools.logD("[flagstick] vIn = " + vIn.toString());
		Tools.logD("[flagstick] root1Pt = " + root1Pt.toString());
		Tools.logD("[flagstick] root2Pt = " + root2Pt.toString());
		// how straight on was ball to fs?
		double pythagA = (root2Pt.x - root1Pt.x);
		double pythagB = (root2Pt.y - root1Pt.y);
		// This is the law of cosines on the chord: chord² = 2r²(1 − cos θ). A head-on pass has a
		// chord of 2r, giving cos θ = −1 and θ = π; a grazing pass has a chord near 0, giving θ
		// near 0.
		double cosChord = 1 - ((pythagA * pythagA + pythagB * pythagB) /
				(2.0 * POLE_RADIUS_YDS * POLE_RADIUS_YDS));
		// Clamping keeps acos in its domain when rounding pushes the chord slightly past the
		// diameter.
		if (cosChord < -0.99999) cosChord = -0.99999;
		if (cosChord > 0.99999) cosChord = 0.99999;
		double thetaChordRads = Math.acos(cosChord);
		// θ = π gives a glancing angle of 0 and a glancingNess of 0, while θ = 0 gives π/2 and 1.
		// Because of the clamp, a head-on hit yields about 2.5e-6 rather than exactly 0.
		double thetaGlancingRads = (Math.PI - Math.abs(thetaChordRads)) / 2;
		double glancingNess = 1 - Math.cos(thetaGlancingRads);
		Tools.logD("[flagstick] thetaChordRads = " + thetaChordRads);
		Tools.logD("[flagstick] thetaGlancingRads = " + thetaGlancingRads);
		Tools.logD("[flagstick] glancingNess = " + glancingNess);
		
		// approximate normal at strike point:
		Vector strikePtNorm = new Vector(root1Pt.x, root1Pt.y, 0).normalizeGet();
		
		// add flagstick "slide or split"
		Vector incidenceVector = strikePtNorm.incidence(vIn).scalarMult(vIn.magnitude());
		// strikePtNorm is the radial direction from the pole axis to the entry point and serves as
		// the surface normal; incidenceVector comes from it and vIn, scaled by vIn's magnitude.
		Tools.logD("[flagstick] strikePtNorm = " + strikePtNorm.toString());
		Tools.logD("[flagstick] incidenceVector = " + incidenceVector.toString());
		// Output = vIn·glancingNess + incidenceVector·(1 − glancingNess)·BOUNCE_DAMPING_FACTOR. A
		// grazing hit therefore keeps nearly all of vIn, and a head-on hit leaves only
		// incidenceVector scaled by 0.3.
		Vector vOut = vIn.scalarMult(glancingNess);
		vOut = vOut.add(incidenceVector.scalarMult((1 - glancingNess) * BOUNCE_DAMPING_FACTOR));
		return vOut;
	}
	
	@Override
	protected void applyTransform() {
		// Converts polar to Cartesian in the transform frame: subtracting the transform heading
		// from the bearing puts y along the heading and x across it. For example, heading 0,
		// bearing π/2 and distance 100 give x = 100 and y = 0; BoundBox.getCornerPt maps the other
		// way.
		float distZeroptToFlagstick = Tools.distanceTo(centerPt, 
				curTransform.getZeroPt());
		float bearZeroptToFlagstick = Tools.headingToRads(
				this.curTransform.getZeroPt(), centerPt);
		xyzCoords.x = distZeroptToFlagstick * Math.sin(bearZeroptToFlagstick 
				- this.curTransform.getHdgRads());
		xyzCoords.y = distZeroptToFlagstick * Math.cos(bearZeroptToFlagstick
				- this.curTransform.getHdgRads());
	}
	
	@Override
	protected void applyTransformJustRot(double radsToRotate) {
		// Rotates the existing coordinates instead of recomputing them from centerPt, so it
		// reflects only a heading change; a moved zero point needs applyTransform.
		xyzCoords = xyzCoords.rotateZ(-radsToRotate);
	}

	@Override
	public String transformReport() {
		return "XYZ coords are: " + xyzCoords.toString();
	}

	public void setFlagOut(boolean isFlagOut) {
		// glImpl is null before initGLimpl and after releaseGLimpl, so the renderer must exist for
		// this call.
		glImpl.setFlagOut(isFlagOut);
	}

	@Override
	public void draw(Canvas canvas) {
		// The flagstick is drawn through the GLFlagstick from getGLimpl, so the Canvas path only
		// logs.
		Tools.logE("No!  Flagstick should be GL!");
	}

	@Override
	public void drawLG(Canvas canvas) {
	}

	@Override
	public LayeredRenderer getGLimpl() {
		return glImpl;
	}

	@Override
	public void initGLimpl(Context c, boolean isLightingMode) {
		// The renderer is registered for heading updates; releaseGLimpl removes it before dropping
		// the reference, so the notifier is left with no listener for a discarded renderer.
		glImpl = new GLFlagstick(c,	MainActivity.displayWidth,
								MainActivity.displayHeight);
		CameraManager.HeadingNotifier.addListener(glImpl);
	}

	@Override
	public void releaseGLimpl() {
		CameraManager.HeadingNotifier.removeListener(glImpl);
		glImpl = null;
	}

	/**
	 * Reports not visible for any input; drawPrep's own on-screen test in setVisibility is what
	 * sets currentlyVisible.
	 */
	@Override
	public boolean isVisible(FocalPlaneProfile fpp, double headingRads) {
		return false;
	}
	
	@Override
	public String toString() {
		return "Tree at " + xyzCoords.toString()
				+ " (" + centerPt + ")";
	}

	@Override
	public BoundBox getVisibilityBoundBox() {
		return visBB;
	}
	
	/**
	 * A point with greater y than the pole axis counts as in front, and a point at or behind the
	 * pole's near face does not. In the band between, only points inside the pole cylinder count.
	 * With the pole at y = 10, a point at y = 9.95 over the axis at height 1 returns true, and one
	 * 1 yard to the side returns false.
	 */
	@Override
	public boolean inFrontOf(Vector pos) {
		if (pos.y > xyzCoords.y) return true;
		else {
			if (pos.y <= (xyzCoords.y - POLE_RADIUS_YDS)) {
				return false;
			} else {
				// inside the front of the flagstick bb: in front only
				// if within the pole itself
				if (pos.z > POLE_HT_YDS) return false;
				if (pos.z < 0) return false;
				double radialDist = Math.sqrt((pos.x - xyzCoords.x) * (pos.x - xyzCoords.x) + (pos.y - xyzCoords.y) * (pos.y - xyzCoords.y));
				if (radialDist <= POLE_RADIUS_YDS) return true;
				else return false;
			}
		}
	}
	
	/**
	 * Rejects rest positions closer than 1.25 pole radii (0.125) to the flagstick's map position,
	 * logging an error, and accepts every other position.
	 */
	@Override
	public boolean isPosPlayable(LatLng pt) {
		// don't return true if the position is on or in the cup!
		boolean rVal = (Tools.distanceTo(pt, this.centerPt) < (1.25 * POLE_RADIUS_YDS));
		if (rVal) Tools.logE("ball came to rest right on the flagstick but it's not in the hole???");
		return !rVal;
	}
	
	@Override
	public String getLabel() {
		return FLAGSTICK_COLL_LABEL;
	}

	@Override
	public RectF getDrawnBounds() {
		return drawnBounds;
	}

	@Override
	public boolean isInShape(Point ptScreenPX) {
		
		// While drawnBounds is null, every screen point is reported outside.
		return (drawnBounds != null) && drawnBounds.contains(ptScreenPX.x, ptScreenPX.y);
	}

	@Override
	public boolean isInShape(Vector pos) {
		return false;
	}

	public boolean drawPrep(FocalPlaneProfile fpp, double headingRads, 
			Projection proj, LatLng mapCenter) {

		// Visibility goes to glImpl before the early return, so an off-screen flagstick is hidden
		// in the GL layer too.
		setVisibility(proj, mapCenter);
		glImpl.setVisible(currentlyVisible);

		// see if obstruction is exactly on the screen!
		if (!this.currentlyVisible) return false;
		
		// setProjection supplies ypp for scaling; its screen position is then replaced by the
		// map's pixel position of centerPt, so the pole stands on the map location itself.
		setProjection(fpp, headingRads);
		
		// snap base centerpoint drawn location to convert into image position
        Point ptScreenPX = proj.toScreenLocation(this.centerPt);
        this.refProj.pt.x = ptScreenPX.x;
        this.refProj.pt.y = ptScreenPX.y;
        // The depth value is 1/ypp, so a nearer flagstick (fewer yards per pixel) gets a larger
        // value; for example, a ypp of 0.05 gives 20.
        glImpl.setZVal(1.0f / (float) refProj.ypp);
        
		PointF ptGL = Tools.screenCoords2GL(this.refProj.pt, false);
		
		// get projected points for top of flagstick, and a vector long enough
		// to span the height of the flagstick vertically:
        double cupMinusPoleHtY = this.refProj.pt.y - (POLE_HT_YDS / refProj.ypp);
		// The pole top is POLE_HT_YDS / ypp pixels above the base (3 / 0.05 = 60 px); screen y
		// shrinks upward, hence the subtraction.
		ptScreenPX.x = this.refProj.pt.x; 
		ptScreenPX.y = (int) cupMinusPoleHtY;
		PointF ptTopGL = Tools.screenCoords2GL(ptScreenPX, false);
		// If the top does not land above the base in GL coordinates, the pole has no height and is
		// not drawn.
		if (ptTopGL.y <= ptGL.y) return false;
		float maxHeight = (ptTopGL.y - ptGL.y);
		// Width follows height by the renderer's fixed ratio, and the location is the base raised
		// by half the height, so the point given is the pole's midpoint.
		float maxWidth = maxHeight * GLFlagstick.FLAGSTICK_W2H;
		
		// stuff it all in!
        glImpl.setHeight(maxHeight);
        glImpl.setWidth(maxWidth);
        glImpl.setLocation(ptGL.x, ptGL.y + maxHeight * 0.5f);
        Tools.logD("Flagstick is at " + xyzCoords.toString());
        return true;
	    
	}

	@Override
	public void setHighlighted(boolean makeHighlighted) {
		// nothing different than a regular Obstruction here to highlight :)
	}
	
	/**
	 * see if obstruction is exactly on the screen!  set instance variable accordingly
	 * @param mapProjection
	 * @param mapCenter
	 */
	protected void setVisibility(Projection mapProjection, LatLng mapCenter) {
        Point ptScreenPX = mapProjection.toScreenLocation(this.centerPt);
        // The screen y of mapCenter marks the bottom of the usable band, so the flagstick is
        // visible only if its pixel lies within the display width and between the screen top and
        // that y.
        int mapTopPanelBottomY = mapProjection.toScreenLocation(mapCenter).y;
        this.currentlyVisible = (
        		(ptScreenPX.x >= 0) 
        		&& (ptScreenPX.x <= MainActivity.displayWidth)
        		&& (ptScreenPX.y >= 0)
        		&& (ptScreenPX.y <= mapTopPanelBottomY)
        		);
	}

	@Override
	public List<VisibilityOctTreeMember> getVisibilityOctTreeMembers() {
		// Adds one octree member with this flagstick passed as both arguments, as it implements
		// both VisibilityMasker and VisibilityBounder.
		List<VisibilityOctTreeMember> rVal = new ArrayList<VisibilityOctTreeMember>();
		rVal.add(new VisibilityOctTreeMember(this, this));
		return rVal;
	}

	@Override
	public VisibilityMask getVisibilityMask(Vector axialLO,
			Vector axialHI, ProjectedData projLO, ProjectedData projHI) {
		return null;
	}
	
}
