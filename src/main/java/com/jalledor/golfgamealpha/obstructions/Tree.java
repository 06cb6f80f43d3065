package com.jalledor.golfgamealpha.obstructions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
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
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;

import java.util.ArrayList;
import java.util.List;

public class Tree extends Obstruction {
	// static constants
	public static final double
		NOM_HEIGHT_YDS = 23.5,
		NOM_LOW_CANOPY_RADIUS_YDS = 6.34,
		NOM_HIGH_CANOPY_RADIUS_YDS = 3.8,
		NOM_TRUNK_RADIUS_YDS = 0.766,
		NOM_TRUNK_HEIGHT_YDS = 3.28,
		NOM_OUTLINE_WIDTH_YDS = 0.1766;

	public static final int NOM_NUM_CONES = 4;

	// fields
	protected LatLng centerPt;
	protected Vector xyzCoords;
	protected Vector rotCoords;
	protected FocalPlaneProfile.ProjectedData refProj;
	protected double
			heightYds,
			lowCanopyRadiusYds,
			highCanopyRadiusYds,
			trunkRadiusYds,
			trunkHeightYds;
	private double outlineWidthYds;
	private int numCones;
	protected List<Obstruction> canopies;
	protected Obstruction trunk;
	private RectF drawnBounds=null;

	// boolean indicates whether center pt is currently on screen
	protected boolean currentlyVisible;

	// constructor
	public Tree(LatLng centerPt){
		super();
		initCoords(centerPt);
	}

	// constructor with sizecode input
	public Tree(LatLng centerPt, String sizeCode){
		super();
		initCoords(centerPt);
		// Only this constructor builds trunk and canopies; after the one-argument constructor both
		// stay null until initFromSizeCode runs.
		initFromSizeCode(sizeCode);
	}

	protected void initCoords(LatLng centerPt){
		this.centerPt = centerPt;
		xyzCoords = new Vector(0,0,0);
		rotCoords = new Vector(0,0,0);
	}

	/**
	 * makeNominal must run before parseSizeCode so a size code only overrides what it sets, and
	 * both must run before the trunk and cones are built from the fields.
	 */
	protected void initFromSizeCode(String sizeCode){
		// initialize all dimensions to nominal values
		makeNominal();
		// parse size code to obtain any different information
		parseSizeCode(sizeCode);

		// create trunk and cones for canopies

		// set trunk
		trunk = new Trunk(this, trunkRadiusYds,trunkHeightYds);

		/* 
		 * CANOPIES
		 */

		double
		canopyHeightYds = heightYds - trunkHeightYds,
		coneTopRatio = (canopyHeightYds/numCones)/highCanopyRadiusYds,
		increment = (lowCanopyRadiusYds-highCanopyRadiusYds) / (numCones-1),
		radius = highCanopyRadiusYds;

		// Index 0 is the topmost, narrowest cone and the last index is the lowest, widest one;
		// setDrawnBounds and draw rely on this order.
		canopies = new ArrayList<Obstruction>();

		// create and add canopies, from the top down
		for (int canopyN=0;canopyN<numCones;canopyN++){
			// Worked with nominal values: the canopy height is 23.5 − 3.28 = 20.22, so each band
			// is 5.055 tall and coneTopRatio = 5.055/3.8 ≈ 1.33. Cone 0 spans 18.445 to 23.5, and
			// cone 1 (radius ≈ 4.647) spans 13.39 to ≈ 19.57, so the cones overlap. The last
			// cone's base lands exactly on trunkHeightYds.
			double
			baseZ = heightYds - (canopyN+1)*(canopyHeightYds/numCones),
			topZ = baseZ + coneTopRatio*radius;

			Canopy thisCanopy = new Canopy(this, radius, baseZ, topZ);
			canopies.add(thisCanopy);

			// Every cone has height/radius = coneTopRatio, so the cones differ only in size. With
			// numCones of 1, the increment (a division by zero) is never used, because it is only
			// added after the single cone is built.
			radius += increment;
		}


	}

	public void makeNominal(){
		heightYds = NOM_HEIGHT_YDS;
		lowCanopyRadiusYds = NOM_LOW_CANOPY_RADIUS_YDS;
		highCanopyRadiusYds = NOM_HIGH_CANOPY_RADIUS_YDS;
		trunkHeightYds = NOM_TRUNK_HEIGHT_YDS;
		trunkRadiusYds = NOM_TRUNK_RADIUS_YDS;
		outlineWidthYds = NOM_OUTLINE_WIDTH_YDS;
		numCones = 4;
	}

	public void parseSizeCode(String sizeCode){
		// does nothing here
	}

	public Vector getCoords(){return xyzCoords;}

	public Vector getRotCoords(){return rotCoords;}

	public LatLng getCenterPt(){return centerPt;}

	public ProjectedData getRefProj(){return refProj;}

	public double getOutlineWidthYds(){ return outlineWidthYds;}

	public List<Obstruction> getCanopies(){return canopies;}

	@Override
	public BoundBox getBoundBox(){
		return new BoundBox(
				(float)(xyzCoords.x-lowCanopyRadiusYds),
				(float)(xyzCoords.y-lowCanopyRadiusYds),
				0,
				(float)(xyzCoords.x+lowCanopyRadiusYds),
				(float)(xyzCoords.y+lowCanopyRadiusYds),
				(float)heightYds);
	}

	/**
	 * Children must set their bounds first, because the union below reads them.
	 */
	protected void setDrawnBounds(){

		// tell canopies and trunk to do this as well
		for (Obstruction o : canopies) ((Canopy)o).setDrawnBounds();
		((Trunk)trunk).setDrawnBounds();

		// size is not getting set, get the hell out
		RectF trunkDrawnBounds = trunk.getDrawnBounds();
		if (trunkDrawnBounds == null) {
			drawnBounds = null;
			return;
		}

		// form union of left, top, right, bottom coordinates
		drawnBounds = new RectF(trunkDrawnBounds);
		// The union of trunk, top cone and bottom cone covers every cone: middle cones end lower
		// than the top one and are narrower than the bottom one. This needs at least one canopy.
		drawnBounds.union(canopies.get(0).getDrawnBounds());
		drawnBounds.union(canopies.get(canopies.size()-1).getDrawnBounds());

	}

	protected void setDrawnBounds(RectF newBounds){
		drawnBounds = newBounds;
	}

	@Override 
	public RectF getDrawnBounds(){
		return drawnBounds;
	}

	@Override
	public boolean isInShape(Vector targetPt) {
		boolean hit = false;
		for (Obstruction o : canopies){
			hit = hit || o.isInShape(targetPt);
		}
		// Trunk.isInShape(Vector) always returns false, so only the canopies decide this test.
		hit = hit || trunk.isInShape(targetPt);
		return hit;
	}

	/**
	 * Children expect tree-local coordinates with the trunk axis at the origin. The segment is
	 * shifted by −xyzCoords here and hit points are shifted back below; t needs no change, since
	 * it is a fraction along the same segment.
	 */
	@Override
	protected Collision checkForIntersection(Vector segStart, Vector segEnd, double segmentLength) {

		// transform componenets to tree bounding box space
		Vector
		modSegStart = segStart.add(xyzCoords.negate()),
		modSegEnd = segEnd.add(xyzCoords.negate());


		// pass segment to canopies and trunk for intersection test
		List<Collision> collisions = new ArrayList<Collision>();
		// store collisions from canopies and trunk
		// check canopies
		for (Obstruction o : canopies){
			Collision currCollision = o.checkForIntersection(modSegStart, modSegEnd,segmentLength);
			if (currCollision!=null) collisions.add(currCollision);
		}
		// check trunk
		Collision currTrunkCollision = trunk.checkForIntersection(modSegStart, modSegEnd,segmentLength);
		// A trunk collision whose t is NaN is dropped.
		if (currTrunkCollision!=null && !Double.isNaN(currTrunkCollision.t)) collisions.add(currTrunkCollision);

		// no collisions, then we're done
		if (collisions.isEmpty()) return null;

		// otherwise we're still here
		// transform collision points to real-world space
		for (Collision c : collisions){
			c.pt = c.pt.add(xyzCoords);
		}

		// return first collision to occur along segment
		int i=0;
		// The smallest t wins. On a tie the earlier entry stays, so canopies beat the trunk and
		// higher cones beat lower ones.
		double firstCollisionT = collisions.get(i).t;
		for (int j=1;j<collisions.size();j++){
			double thisCollisionT = collisions.get(j).t;
			if (thisCollisionT<firstCollisionT) {
				i = j;
				firstCollisionT = thisCollisionT;
			}
		}
		return collisions.get(i);
	}

	@Override
	protected void applyTransform() {
		
		double 
				distFromCtr = Tools.distanceTo(centerPt, curTransform.getZeroPt()),
				bearingFromCtr = Tools.headingToRads(curTransform.getZeroPt(), centerPt);
		
		// Rotates the offset so the transform heading points along +y. If the tree's bearing
		// equals the heading, x = 0 and y = distance; a bearing 90° greater gives x = distance, y
		// = 0. z is not touched.
		xyzCoords.x = Math.sin(bearingFromCtr-curTransform.getHdgRads())*distFromCtr;
		xyzCoords.y = Math.cos(bearingFromCtr-curTransform.getHdgRads())*distFromCtr;
		
	}

	@Override
	protected void applyTransformJustRot(double inputRadsRev) {
		xyzCoords = xyzCoords.rotateZ(-inputRadsRev);
	}

	@Override
	public String transformReport(){
		return "XYZ coords are: "+xyzCoords.toString();
	}

	@Override
	public String toString(){
		return "Tree at "+xyzCoords.toString()+" ("+centerPt+")";
	}

	@Override
	public boolean isVisible(FocalPlaneProfile observationProfile, double courseRotRads) {
		// create rotated vector
		Vector rotatedXYZcoords = xyzCoords.rotateZEoN(-courseRotRads);

		// create bounding box centered at rotated coords
		BoundBox bb = new BoundBox(
				(float)(rotatedXYZcoords.x-lowCanopyRadiusYds),
				(float)(rotatedXYZcoords.y-lowCanopyRadiusYds),
				0F,
				(float)(rotatedXYZcoords.x+lowCanopyRadiusYds),
				(float)(rotatedXYZcoords.y+lowCanopyRadiusYds),
				(float)heightYds);

		// test bounding box
		return bb.isVisible(observationProfile);
	}

	@Override
	public List<VisibilityOctTreeMember> getVisibilityOctTreeMembers() {
		List<VisibilityOctTreeMember> members = new ArrayList<VisibilityOctTreeMember>();
		for (Obstruction canopy : canopies){
			members.addAll(canopy.getVisibilityOctTreeMembers());
		}
		members.addAll(trunk.getVisibilityOctTreeMembers());
		return members;
	}

	protected void setVisibility(Projection proj, LatLng firstPlayableProjLatLng){
		Point xy = proj.toScreenLocation(centerPt);

		Point maxPt = proj.toScreenLocation(firstPlayableProjLatLng);

		// Only the center point is tested, in map screen pixels: x in [0, displayWidth] and y from
		// 0 down to the row of firstPlayableProjLatLng. A tree whose center is off screen is
		// skipped even if part of its canopy would show.
		currentlyVisible = (xy.x >= 0 && xy.x<=MainActivity.displayWidth &&
				xy.y >= 0 && xy.y<=maxPt.y);
	}


	// project the tree's reference point onto the screen
	protected void setProjection(FocalPlaneProfile observationProfile, double courseRotRads){


		// rotate coordinates yielding projected coordinates under the assumption that device is oriented North
		rotCoords = xyzCoords.rotateZEoN(-courseRotRads);

		// project rotated coordinates onto the focal plane
		refProj = observationProfile.yardSpaceProjectWithYPP(rotCoords.x, rotCoords.y, rotCoords.z);

		// update projected coords to take into account display dimensions
		refProj.pt.x += MainActivity.displayWidth/2;
		// Together with the x shift, this moves the projection from a screen-center origin to a
		// top-left origin. Children then draw upward by subtracting height/ypp from pt.y.
		refProj.pt.y += MainActivity.displayHeight/2; 
	}

	@Override
	public double getApproximateYPP(){
		return refProj.ypp;
	}


	@Override
	public double getOutwardPos(){
		return rotCoords.y; // returning y-value of the rotated coordinate vector
	}

	@Override
	public boolean drawPrep(FocalPlaneProfile observationProfile, double courseRotRads, Projection proj, LatLng firstPlayableProjLatLng) throws NullGlimplException {

		// set visibility
		setVisibility(proj,firstPlayableProjLatLng);

		// if not currently visible, do not proceed
		if (!currentlyVisible) return false;

		// Must come before the children's drawPrep, which read refProj. When the tree is not
		// visible, refProj and the children's paths keep their previous values.
		setProjection(observationProfile, courseRotRads);


		// perform the same on the trunk and canopy
		trunk.drawPrep(observationProfile, courseRotRads, proj, firstPlayableProjLatLng);
		for (Obstruction o : canopies) o.drawPrep(observationProfile, courseRotRads, proj, firstPlayableProjLatLng);

		return true;
	}

	@Override
	public boolean isInShape(Point screenCoords) {
		// test trunk and canopies for intersection
		boolean hit = false;
		for (Obstruction o : canopies){
			hit = hit || o.isInShape(screenCoords);
		}
		hit = hit || trunk.isInShape(screenCoords);
		return hit;
	}

	@Override
	public boolean inFrontOf(Vector ballCoords){
		for (Obstruction o : canopies){
			if (o.inFrontOf(ballCoords)) return true;
		}
		return trunk.inFrontOf(ballCoords);
	}

	@Override
	public void drawLG(Canvas canvas){
		draw(canvas);
	}

	@Override
	public void draw(Canvas canvas) {
		// draw trunk and canopy
		if (!currentlyVisible) return;

		trunk.draw(canvas);
		// The trunk is drawn first, then the cones from the last (lowest, widest) to index 0, so
		// each higher cone paints over the one below it.
		for (int i=0;i<canopies.size();i++) canopies.get(canopies.size()-(i+1)).draw(canvas);
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		trunk.setHighlighted(highlighted);
		for (Obstruction o : canopies){
			o.setHighlighted(highlighted);
		}
	}

	public boolean isHighlighted(){
		return false;
	}

	@Override
	public String getLabel() {
		return "Tree";
	}

	@Override
	public LayeredRenderer getGLimpl() {
		return null;
	}

	@Override
	public void initGLimpl(Context c, boolean needsTexture) {
		// no GL-implentation for trees yet
	}
	@Override
	public void releaseGLimpl() {
		// no GL-implentation for trees yet
	}

	@Override
	public boolean isPosPlayable(LatLng pos) {
		// Only the trunk's footprint makes a spot unplayable; positions under the canopy remain
		// playable.
		return trunk.isPosPlayable(pos);
	}



	/* BEGIN CANOPY CLASS */
	public static class Canopy extends Obstruction implements VisibilityBounder, VisibilityMasker {

		/**
		 * A Canopy is a cone on the tree-local z-axis, radius radiusYds at zBaseYds narrowing to a
		 * point at zTopYds.
		 */
		private static final int
		NORMAL_COLOR = Color.argb(255, 0, 90, 0),
		HIGHLIGHT_COLOR = Color.argb(255, 0, 150, 0);

		private Tree ctxt;
		private double radiusYds, zBaseYds, zTopYds;
		private Path path;
		private Paint fillPaint, borderPaint;
		private int fillColor;
		private RectF drawnBounds = null;
		private BoundBox visBB=null;



		public Canopy(Tree ctxt, double radiusYds, double zBaseFromTreeBase, double zTopFromTreeBase){
			this.ctxt = ctxt;
			this.radiusYds = radiusYds;
			zBaseYds = zBaseFromTreeBase;
			zTopYds = zTopFromTreeBase;

			fillColor = NORMAL_COLOR;
		}

		@Override
		public BoundBox getBoundBox(){
			return new BoundBox(
					(float)(ctxt.getCoords().x-radiusYds),
					(float)(ctxt.getCoords().y-radiusYds),
					(float)zBaseYds,
					(float)(ctxt.getCoords().x+radiusYds),
					(float)(ctxt.getCoords().y+radiusYds),
					(float)zTopYds);
		}

		@Override
		public RectF getDrawnBounds(){
			return drawnBounds;
		}

		@Override
		public boolean isInShape(Vector targetPt) {
			// check if z-coordinate of target is bounded by this canopy's z-coordinates
			// remember to account for translation related to tree's coords
			Vector modTargetPt = targetPt.add(ctxt.getCoords().negate());
			// Both z bounds are exclusive. The cross-section radius falls linearly from radiusYds
			// at the base to 0 at the apex, so half-way up it is radiusYds/2.
			if (modTargetPt.z >= zTopYds) return false;
			if (modTargetPt.z <= zBaseYds) return false;

			// find radius of this canopy's cross-section at the given z value
			double crossSecRadius = (1-((modTargetPt.z-zBaseYds)/(zTopYds-zBaseYds)))*radiusYds;



			// determine if target point is within crossSecRadius distance of tree z-axis
			return (modTargetPt.flatten().magnitude() < crossSecRadius); // top view test passed 
		}

		@Override
		protected Collision checkForIntersection(Vector p1, Vector p2,double segmentLength) {

			// The cone is the tree-local surface x²+y² = (r/h)²(zTop−z)², with its apex at zTopYds
			// on the z-axis. Substituting p = p1 + t(p2−p1) gives a·t² + b·t + c = 0, so each root
			// is a fraction along the segment. Because the height term is squared, the equation
			// also holds on the mirrored cone above the apex and on the cone's extension below its
			// base.
			double 
			coneHeight = zTopYds-zBaseYds,
			aSquared = radiusYds*radiusYds,
			bSquared = coneHeight*coneHeight,
			aSquaredOverbSquared = aSquared/bSquared,
			a = p1.x*p1.x + p1.y*p1.y + p2.x*p2.x + p2.y*p2.y - 2*(p1.x*p2.x + p1.y*p2.y) - aSquaredOverbSquared*(p1.z*p1.z+p2.z*p2.z-2*p1.z*p2.z),
			b = 2*(p1.x*p2.x + p1.y*p2.y - p1.x*p1.x - p1.y*p1.y) - aSquaredOverbSquared*(2*(p1.z*p2.z + zTopYds*p1.z -p1.z*p1.z -zTopYds*p2.z)),
			c = p1.x*p1.x + p1.y*p1.y - aSquaredOverbSquared*(zTopYds*zTopYds + p1.z*p1.z - 2*(zTopYds*p1.z)),
			t1; // t1 is the value we are interested in

			// Fewer than two roots, including a single tangent root, count as a miss.
			Quadratic quad = new Quadratic(a,b,c);
			quad.solve();

			// if fewer than 2 real solutions, exit without a collision
			if (quad.numRoots < 2) return null;

			// keep only solutions on segment range [0,1]
			// select smaller value first
			if (quad.root1<0 || quad.root1>1) {
				// first root is not on segment, check second one
				if (quad.root2<0 || quad.root2>1){
					// neither are on segment
					return null;
				} else {
					// Only this root lies inside [0,1], so it alone goes on to the height check.
					// If that point lies outside the cone's z range, no collision is reported.
					t1 = quad.root2;
				}
			} else if (quad.root2<0 || quad.root2>1) {
				// first root is on segment, and second one is not on segment
				t1 = quad.root1;
			} else {
				// both roots are on segment; take the later one if the earlier lies above the cone's top
				t1 = Math.min(quad.root1, quad.root2);
				double zEarlier = p1.z*(1-t1)+p2.z*t1;
				if (zEarlier>zTopYds) t1 = Math.max(quad.root1, quad.root2);
			}

			// calculate z-coordinate of intersection and if intersection is valid, calculate answer

			double z1 = p1.z*(1-t1)+p2.z*t1;

			// These bounds drop hits on the mirrored cone above the apex and on the extension
			// below the base.
			if (z1<zBaseYds) return null; // no intersection on this sector
			if (z1>zTopYds) return null; // no intersection on this sector

			Collision c1 = new Collision (ctxt,t1,new Vector((p1.x*(1-t1)+p2.x*t1),(p1.y*(1-t1)+p2.y*t1),z1));
			c1.setBaseObstruction(this);

			return c1;
		}

		@Override
		public boolean isVisible(FocalPlaneProfile observationProfile, double courseRotRads) {
			return ctxt.isVisible(observationProfile, courseRotRads); // no change in visibility is logic
		}



		// returns bottom left, bottom right and top coords of the canopy as an array of Points
		private Point[] setDrawnBounds(){
			// Every cone uses the tree's single ypp. The base has half-width radiusYds/ypp at row
			// pt.y − zBaseYds/ypp, and the apex sits at pt.y − zTopYds/ypp. With ypp 0.1 and
			// radius 3.8, the base is 76 px wide.
			ProjectedData changingRefPt = ctxt.getRefProj();

			// assign coords to points
			Point
			bottomLeft = new Point((int)(changingRefPt.pt.x-(radiusYds/changingRefPt.ypp)), (int)(changingRefPt.pt.y-zBaseYds/changingRefPt.ypp)),
			bottomRight = new Point((int)(changingRefPt.pt.x+(radiusYds/changingRefPt.ypp)),(int)(changingRefPt.pt.y-zBaseYds/changingRefPt.ypp)),
			topLeft = new Point(changingRefPt.pt.x,(int)(changingRefPt.pt.y-zTopYds/changingRefPt.ypp));

			drawnBounds = new RectF((float)bottomLeft.x, (float)topLeft.y, (float)bottomRight.x, (float)bottomLeft.y);
			return new Point[]{bottomLeft,bottomRight,topLeft};
		}

		@Override
		public boolean drawPrep(FocalPlaneProfile observationProfile, double courseRotRads, Projection proj, LatLng firstPlayableProjLatLng) {

			
			// assign instance vars
			path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			Point[] pts = setDrawnBounds();

			path.moveTo(pts[0].x, pts[0].y);
			path.lineTo(pts[1].x, pts[1].y);
			path.lineTo(pts[2].x, pts[2].y);
			path.close();

			// The box's x and y are screen pixels, while its z extent is the tree's y position ±
			// radiusYds in yards.
			visBB = new BoundBox(drawnBounds.left, drawnBounds.top, (float)(ctxt.getCoords().y-radiusYds), 
					drawnBounds.right, drawnBounds.bottom, (float)(ctxt.getCoords().y+radiusYds));

			// assign instance paint info
			fillPaint = new Paint();
			fillPaint.setColor(fillColor);
			fillPaint.setStyle(Paint.Style.FILL);

			borderPaint = new Paint();
			borderPaint.setColor(Color.BLACK);
			borderPaint.setStyle(Paint.Style.STROKE);
			float strokeWidth = (float)(ctxt.getOutlineWidthYds()/ctxt.getRefProj().ypp);
			// The stroke is never thinner than 2 px: nominal 0.1766 yds at ypp 0.1 gives 1.77 px,
			// which is raised to 2.
			strokeWidth = Math.max(strokeWidth, 2.0F);
			borderPaint.setStrokeWidth(strokeWidth);
			

			return true;
		}

		@Override
		public boolean isInShape(Point pt) {
			// check if point exists within canopy's bounding box
			if (!drawnBounds.contains(pt.x, pt.y)) return false;

			// drawnBounds must come from drawPrep. screenGradient runs from 0 at the base to 1 at
			// the apex, and the allowed distance from the center column shrinks linearly. Half-way
			// up, a point may be at most a quarter of the box width from center.
			double
			boundBoxHeight = (drawnBounds.bottom-drawnBounds.top),
			screenGradient = (drawnBounds.bottom-pt.y)/boundBoxHeight,
			boundBoxWidth = (drawnBounds.right-drawnBounds.left),
			screenWidth = ((boundBoxWidth/2)*(1-screenGradient)); // screenGradient is 0 at base and 1 at top

			return (Math.abs(pt.x-(drawnBounds.left + drawnBounds.right)/2F)<=screenWidth);
		}

		/**
		 * Any ball beyond the tree's y counts as in front, whatever its x and z. A ball in the
		 * band up to radiusYds before the center is tested against the cone's radius at its
		 * height.
		 */
		@Override
		public boolean inFrontOf(Vector ballCoords){
			// ball is beyond the tree's center
			if (ballCoords.y > ctxt.getCoords().y) return true; 

			// ball is behind of trunk of tree
			if (ballCoords.y <= ctxt.getCoords().y - radiusYds) return false;

			// ball is above or below plane of tree and/or alongside of tree
			if (ballCoords.z > zTopYds) return false;
			if (ballCoords.z < zBaseYds) return false;

			// determine if ball actually intersects tree's canopy by comparing ball's distance from tree stem
			// to radius of canopy at this height (z-value) on tree
			double
			ballToStemDist = Math.sqrt((ballCoords.x-ctxt.getCoords().x)*(ballCoords.x-ctxt.getCoords().x)+
					(ballCoords.y-ctxt.getCoords().y)*(ballCoords.y-ctxt.getCoords().y)),

					treeRadLenientAtHt = radiusYds*(1-(ballCoords.z-zBaseYds)/(zTopYds-zBaseYds));

			return (ballToStemDist<=treeRadLenientAtHt);
		}

		@Override
		public void draw(Canvas canvas) {
			// The border is stroked first and the fill then covers its inner half, leaving only
			// the outer part visible.
			canvas.drawPath(path, borderPaint);
			canvas.drawPath(path, fillPaint);
		}

		@Override
		public void drawLG(Canvas canvas){}

		@Override
		public void setHighlighted(boolean highlighted) {
			if (highlighted) fillColor = HIGHLIGHT_COLOR;
			else fillColor = NORMAL_COLOR;
			// fillPaint is created in drawPrep, so this needs drawPrep to have run. The color is
			// also kept for the next drawPrep.
			fillPaint.setColor(fillColor);
		}

		@Override
		public String toString(){
			return "canopy with z-range = "+zBaseYds+"-"+zTopYds+" and BB = "+getBoundBox().toString();
		}

		@Override
		public boolean isPosPlayable(LatLng pos) {
			return false;
		}

		@Override
		public List<VisibilityOctTreeMember> getVisibilityOctTreeMembers() {
			// return just this canopy
			List<VisibilityOctTreeMember> member = new ArrayList<VisibilityOctTree.VisibilityOctTreeMember>();
			member.add(new VisibilityOctTreeMember(this,this));
			return member;
		}

		@Override
		public BoundBox getVisibilityBoundBox() {
			return visBB;
		}

		@Override
		public VisibilityMask getVisibilityMask(Vector invScale, Vector invTranslate, ProjectedData projInvScale, ProjectedData projInvTranslate){
			// canopies provide no visibility mask
			return null;
		}


		@Override
		public double getApproximateYPP() {
			return ctxt.getApproximateYPP();
		}

		@Override
		public String getLabel() {
			return ctxt.getLabel();
		}

		@Override
		public LayeredRenderer getGLimpl() {
			return null;
		}

		@Override
		public void initGLimpl(Context c, boolean needsTexture) {
			// no GL-implentation for trees yet
		}

		@Override
		public void releaseGLimpl() {
			// no GL-implentation for trees yet
		}

		@Override
		protected void applyTransform() {
			// not used here
		}

		@Override
		protected void applyTransformJustRot(double inputRadsRev) {
			// not used here
		}

		@Override
		public double getOutwardPos() {
			return 0;
		}

		@Override
		public String transformReport() {
			// not used here
			return null;
		}


	}




	/* BEGIN TRUNK CLASS */
	public static class Trunk extends Obstruction implements VisibilityBounder, VisibilityMasker {

		// value of radius of unplayability
		public static final double UNPLAYABILITY_RADIUS_YDS = 0.5;

		public static final int 
		NORMAL_COLOR = Color.argb(255, 90, 70, 0),
		HIGHLIGHT_COLOR = Color.argb(255, 130, 100, 0);

		public static double BOUNCE_DAMPING_FACTOR = 0.8;

		private Tree ctxt;
		private double radiusYds, heightYds;
		private Path path;
		private Paint fillPaint, borderPaint;
		private int fillColor;
		private RectF drawnBounds=null;
		private BoundBox visBB = null;


		public Trunk(Tree ctxt, double radiusYds, double heightYds){
			this.ctxt = ctxt;
			this.radiusYds = radiusYds;
			this.heightYds = heightYds;

			fillColor = NORMAL_COLOR;
		}

		@Override
		public BoundBox getBoundBox(){
			return new BoundBox(
					(float)(ctxt.getCoords().x-radiusYds),
					(float)(ctxt.getCoords().y-radiusYds),
					0,
					(float)(ctxt.getCoords().x+radiusYds),
					(float)(ctxt.getCoords().y+radiusYds),
					(float)heightYds);
		}

		@Override
		public RectF getDrawnBounds(){
			return drawnBounds;
		}

		@Override
		public boolean isInShape(Vector targetPt) {
			// not used
			return false;
		}

		/**
		 * Tests the segment against an infinite vertical cylinder of radiusYds about the
		 * tree-local z-axis, and the height check below trims it to ground..heightYds. Points must
		 * already be in tree-local space, as Tree.checkForIntersection supplies them.
		 */
		@Override
		protected Collision checkForIntersection(Vector p1, Vector p2, double segmentLength) {

			// the constant components of the quadratic solver
			double 
			a = p1.x*p1.x + p1.y*p1.y + p2.x*p2.x + p2.y*p2.y - 2*(p1.x*p2.x + p1.y*p2.y),
			b = 2*(p1.x*p2.x + p1.y*p2.y - p1.x*p1.x - p1.y*p1.y),
			c = p1.x*p1.x + p1.y*p1.y - radiusYds*radiusYds,

			t1,t2; // t1 is the value we are interested in
			// determine range of values t when point is in trunk's xy-bounds
			// two roots will exist if line formed by segment intersects 
			// at two places on the radius of the trunk

			Quadratic quad = new Quadratic(a,b,c);
			quad.solve();

			// if there are not two roots, the segment's line does not cross the trunk
			if (quad.numRoots < 2) return null;

			// determine if intersection point also occurs on segment
			// select smaller value first
			if (quad.root1<0 || quad.root1>1) {
				// first root is not on segment, check second one
				if (quad.root2<0 || quad.root2>1){
					// neither are on segment, exit without answer
					return null;
				} else {
					// t2 keeps the other root even when it falls outside [0,1]; it only feeds the
					// second point passed to getBounce.
					t1 = quad.root2;
					t2 = quad.root1;
				}
			} else if (quad.root2<0 || quad.root2>1) {
				// first root is on segment, and second one is not on segment
				t1 = quad.root1;
				t2 = quad.root2;
			} else {
				// both roots are on segment
				t1 = Math.min(quad.root1, quad.root2);
				t2 = Math.max(quad.root1, quad.root2);
			}

			/* 
			 * Calculate intersection coordinates
			 */
			Vector outgoingVelVector = null;
			double z1 = p1.z*(1-t1)+p2.z*t1;

			if (z1<0) return null; // no intersection on this sector
			if (z1>heightYds) return null; // no intersection on this sector

			Collision c1 = new Collision (ctxt,t1,new Vector((p1.x*(1-t1)+p2.x*t1),(p1.y*(1-t1)+p2.y*t1),z1));
			c1.setBaseObstruction(this);

			// create the outgoing velocity vector for the ball following a bounce,
			// only for a segment of non-zero length
			if (segmentLength>0){
				// Dividing by segmentLength turns p2−p1 into a unit direction when segmentLength
				// is the segment's length. The zero-length case is skipped to avoid dividing by
				// zero, and outgoingVel is then not set here.
				outgoingVelVector = getBounce(p2.add(p1.negate()).scalarMult(1/segmentLength),
						new Vector(
								(p1.x*(1-t1)+p2.x*t1),
								(p1.y*(1-t1)+p2.y*t1),
								z1-ctxt.xyzCoords.z),
								new Vector(
										(p1.x*(1-t2)+p2.x*t2),
										(p1.y*(1-t2)+p2.y*t2),
										z1-ctxt.xyzCoords.z)
						);
				c1.outgoingVel = outgoingVelVector;
			}

			return c1;
		}

		@Override
		public boolean isVisible(FocalPlaneProfile observationProfile, double courseRotRads) {
			return ctxt.isVisible(observationProfile, courseRotRads);
		}

		// sets the on-screen rectangle covered by the trunk
		private void setDrawnBounds(){
			ProjectedData refProj = ctxt.getRefProj();
			drawnBounds = new RectF(
					(float)(refProj.pt.x-radiusYds/refProj.ypp),
					(float)(refProj.pt.y-heightYds/refProj.ypp),
					(float)(refProj.pt.x+radiusYds/refProj.ypp),
					(float)refProj.pt.y
					);
		}

		@Override
		public boolean drawPrep(FocalPlaneProfile observationProfile, double courseRotRads, Projection proj, LatLng firstPlayableProjLatLng) {
			// get perspective of segment, basically same as cones
			ProjectedData refProj = ctxt.getRefProj();

			// assign instance vars
			path = new Path();		
			path.setFillType(Path.FillType.EVEN_ODD);
			// The trunk is a rectangle 2·radiusYds/ypp wide, standing on pt.y and heightYds/ypp
			// tall. Nominal sizes at ypp 0.05 give about 30.6 × 65.6 px.
			path.moveTo((float)(refProj.pt.x-radiusYds/refProj.ypp), (float)refProj.pt.y);
			path.lineTo((float)(refProj.pt.x+radiusYds/refProj.ypp), refProj.pt.y);
			path.lineTo((float)(refProj.pt.x+radiusYds/refProj.ypp), (float)(refProj.pt.y-heightYds/refProj.ypp));
			path.lineTo((float)(refProj.pt.x-radiusYds/refProj.ypp), (float)(refProj.pt.y-heightYds/refProj.ypp));
			path.close();

			setDrawnBounds();

			visBB = new BoundBox(drawnBounds.left, drawnBounds.top, (float)(ctxt.getCoords().y-radiusYds), 
					drawnBounds.right, drawnBounds.bottom, (float)(ctxt.getCoords().y+radiusYds));

			// assign instance paint info
			fillPaint = new Paint();
			fillPaint.setColor(fillColor);
			fillPaint.setStyle(Paint.Style.FILL);

			borderPaint = new Paint();
			borderPaint.setColor(Color.BLACK);
			borderPaint.setStyle(Paint.Style.STROKE);
			float strokeWidth = (float)(ctxt.getOutlineWidthYds()/ctxt.getRefProj().ypp);
			strokeWidth = Math.max(strokeWidth, 2.0F);
			borderPaint.setStrokeWidth(strokeWidth);
			
			return true;
		}

		@Override
		public boolean isInShape(Point pt) {

			return drawnBounds.contains(pt.x,pt.y); // simple check here
		}

		@Override
		public boolean inFrontOf(Vector ballCoords){
			// ball is beyond the tree's center
			if (ballCoords.y > ctxt.getCoords().y) return true; 

			// ball is behind trunk of tree
			if (ballCoords.y <= ctxt.getCoords().y - radiusYds) return false;

			// ball is above or below plane of trunk
			if (ballCoords.z > heightYds) return false;
			if (ballCoords.z < 0) return false;

			// determine if ball actually intersects tree's trunk by comparing ball's distance from tree stem
			double
			ballToStemDist = Math.sqrt(
					(ballCoords.x-ctxt.getCoords().x)*(ballCoords.x-ctxt.getCoords().x) +
					(ballCoords.y-ctxt.getCoords().y)*(ballCoords.y-ctxt.getCoords().y)
					);

			return (ballToStemDist<=radiusYds);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawPath(path, borderPaint);
			canvas.drawPath(path, fillPaint);
		}

		@Override
		public void drawLG(Canvas canvas){}

		@Override
		public void setHighlighted(boolean highlighted) {
			if (highlighted) fillColor = HIGHLIGHT_COLOR;
			else fillColor = NORMAL_COLOR;
			fillPaint.setColor(fillColor);
		}

		@Override
		public String toString(){
			return "trunk";
		}

		/*
		 * returns single member regardless of range size
		 */
		@Override
		public List<VisibilityOctTreeMember> getVisibilityOctTreeMembers() {
			List<VisibilityOctTreeMember> member = new ArrayList<VisibilityOctTree.VisibilityOctTreeMember>();
			member.add(new VisibilityOctTreeMember(this,this));
			return member;
		}


		@Override
		public VisibilityMask getVisibilityMask(Vector invScale, Vector invTranslate, ProjectedData projInvScale, ProjectedData projInvTranslate){
			// trunks provide no visibility mask
			return null;
		}


		@Override
		public BoundBox getVisibilityBoundBox() {
			return visBB;
		}

		/**
		 * Uses a horizontal normal from the trunk axis through the hit point; z is dropped, so the
		 * trunk surface is treated as vertical.
		 */
		private Vector getBounce(Vector p1p2norm,
				Vector dirTrunkToSquareDist, Vector dirTrunkToLesserSquareDist) {

			// reflect the incoming direction off the trunk's horizontal surface normal
			Vector incidence = new Vector(dirTrunkToSquareDist.x, dirTrunkToSquareDist.y, 0).normalizeGet().incidence(p1p2norm);

			// The result has the incoming vector's length scaled by BOUNCE_DAMPING_FACTOR, so a
			// unit direction comes out with length 0.8.
			return incidence.scalarMult(p1p2norm.magnitude()).scalarMult(BOUNCE_DAMPING_FACTOR);
		}



		@Override
		public boolean isPosPlayable(LatLng pos) {
			// With nominal values the limit is 0.766 + 0.5 = 1.266 yds, and a position at exactly
			// that distance is unplayable.
			double playableRadYds = radiusYds + UNPLAYABILITY_RADIUS_YDS;
			return (Tools.distanceTo(pos, ctxt.centerPt)>playableRadYds);
		}

		@Override
		public double getApproximateYPP() {
			return ctxt.getApproximateYPP();
		}

		@Override
		public String getLabel() {
			return ctxt.getLabel();
		}

		@Override
		public double getOutwardPos() {
			return 0;
		}

		@Override
		public LayeredRenderer getGLimpl() {
			return null;
		}

		@Override
		public void initGLimpl(Context c, boolean needsTexture) {
			// no GL-implentation for trees yet
		}

		@Override
		public void releaseGLimpl() {
			// no GL-implentation for trees yet
		}

		@Override
		protected void applyTransform() {
			// not used here
		}

		@Override
		protected void applyTransformJustRot(double inputRadsRev) {
			// not used here
		}

		@Override
		public String transformReport() {
			// not used here
			return null;
		}
	}



}
