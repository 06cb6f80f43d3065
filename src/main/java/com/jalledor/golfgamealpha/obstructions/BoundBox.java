package com.jalledor.golfgamealpha.obstructions;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.obstructions.Obstruction.Transform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Box whose edges are parallel to the X, Y and Z axes
 */
public class BoundBox {
	
	public float loX;
	public float loY;
	public float loZ;
	public float hiX;
	public float hiY;
	public float hiZ;
	
	public BoundBox(float loX, float loY, float loZ, 
			float hiX, float hiY, float hiZ) {

		this.loX = loX;
		this.loY = loY;
		this.loZ = loZ;
		this.hiX = hiX;
		this.hiY = hiY;
		this.hiZ = hiZ;
		
	}
	
	/**
	 * merge two bound boxes into one axial bounding box of them both
	 * @param bbOther
	 * @return
	 */
	public BoundBox merge(BoundBox bbOther) {
		return new BoundBox(
				Math.min(loX, bbOther.loX),
				Math.min(loY, bbOther.loY),
				Math.min(loZ, bbOther.loZ),
				Math.max(hiX, bbOther.hiX),
				Math.max(hiY, bbOther.hiY),
				Math.max(hiZ, bbOther.hiZ));
	}

	public float getSmallestDim() {
		return Math.min(hiX - loX, Math.min(hiY - loY, hiZ - loZ));
	}

	public float getBiggestDim() {
		return Math.max(hiX - loX, Math.max(hiY - loY, hiZ - loZ));
	}

	public Vector getMidPt() {
		return new Vector((hiX + loX) / 2, 
						  (hiY + loY) / 2, 
						  (hiZ + loZ) / 2);
	}

	public List<Vector> getAllCorners() {
		List<Vector> rVal = new ArrayList<Vector>();
		rVal.add(new Vector(loX, loY, loZ));
		rVal.add(new Vector(loX, loY, hiZ));
		rVal.add(new Vector(loX, hiY, loZ));
		rVal.add(new Vector(loX, hiY, hiZ));
		rVal.add(new Vector(hiX, loY, loZ));
		rVal.add(new Vector(hiX, loY, hiZ));
		rVal.add(new Vector(hiX, hiY, loZ));
		rVal.add(new Vector(hiX, hiY, hiZ));
		return rVal;
	}

	/**
	 * Comparisons are strict, so boxes that only touch count as intersecting, e.g. hiX = 1 against
	 * another loX = 1 returns true.
	 */
	public boolean intersects(BoundBox bbOther) {
		if (loY > bbOther.hiY) return false;
		if (hiY < bbOther.loY) return false;
		if (loX > bbOther.hiX) return false;
		if (hiX < bbOther.loX) return false;
		if (loZ > bbOther.hiZ) return false;
		if (hiZ < bbOther.loZ) return false;
		return true;
	}

	/**
	 * recursively halves the path to narrow it down to the part that may
	 * intersect this box
	 * @param path
	 * @return the (partial) path that may intersect, or null if none does
	 */
	public VertexPath intersectQuickCheck(VertexPath path) {
		// Paths with fewer than two vertices cannot form a segment and give null.
		if (path.size() < 2) return null;
		if (!intersects(path.getBoundBox())) return null;
		if (path.size() > 2) {
			VertexPath firstHalf = new VertexPath();
			VertexPath secondHalf = new VertexPath();
			path.split(firstHalf, secondHalf);
			VertexPath firstHit = intersectQuickCheck(firstHalf);
			VertexPath secondHit = intersectQuickCheck(secondHalf);
			// If only one half may hit, the search narrows to it; if both may hit, the whole path
			// is returned.
			if (firstHit == null) return secondHit;
			if (secondHit == null) return firstHit;
		}
		return path;
	}

	/**
	 * simple visibility test: visible if any corner is visible
	 */
	public boolean isVisible(FocalPlaneProfile fpp) {
		// Corners only: a box straddling the view with every corner outside it reports not
		// visible.
		List<Vector> corners = this.getAllCorners();
		Iterator<Vector> it = corners.iterator();
		while (it.hasNext()) {
			Vector corner = it.next();
			if (fpp.isVisible(corner)) return true;
		}
		return false;
	}

	/**
	 * get a string representation of the worldspace coordinates of the corners of the rectangle, in order for
	 * pasting into GoogleEarth, and constituting a polygon.
	 * @param trans
	 * @param justCorners
	 * @return
	 */
	public String toString(Transform trans, boolean justCorners) {
		if (!justCorners) {
			return getCornerPt(loX, loY, trans) + "-->\n" 
					+ getCornerPt(loX, hiY, trans) + "-->\n" 
					+ getCornerPt(hiX, loY, trans) + "-->\n" 
					+ getCornerPt(hiX, hiY, trans);
		} else {
			// These four corners go around the rectangle in turn, so the output closes as a
			// polygon.
			LatLng ll = getCornerPt(loX, loY, trans);
			LatLng lr = getCornerPt(loX, hiY, trans);
			LatLng ur = getCornerPt(hiX, hiY, trans);
			LatLng ul = getCornerPt(hiX, loY, trans);
			return Tools.toGE(ll) + " " +
					Tools.toGE(lr) + " " +
					Tools.toGE(ur) + " " +
					Tools.toGE(ul);
		}
	}
	
	public String toString(Transform trans) {
		return toString(trans, false);
	}
	public static LatLng getCornerPt(float xVal, float yVal, Transform trans) {
		// atan2(x, y) measures the angle from +Y toward +X, then the heading is added; Z is
		// ignored. Example: (10, 0) gives PI/2 and a distance of 10.
		double bearingCornerToZeroPt = Math.atan2(xVal, yVal) + trans.getHdgRads();
		double origDist = Math.sqrt(xVal * xVal + yVal * yVal);
		return Tools.getEnd(trans.getZeroPt(), (float) bearingCornerToZeroPt, (float) origDist);
	}

}
