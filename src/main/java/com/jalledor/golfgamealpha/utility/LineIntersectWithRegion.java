package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds where the segment endpt1-endpt2 crosses the region's exterior border, with borderCrossings
 * kept sorted by distance from endpt1.
 */
public class LineIntersectWithRegion {
	/**
	 * A hit within this many metres of an edge's start or end vertex counts as a vertex hit, so it
	 * is counted once and skips the segment range check.
	 */
	public final static double DEGEN_CASE_DIST_M = 0.04d;
	
	public boolean intersects;
	
	public List<LatLng> borderCrossings;
	public LatLng endpt1, endpt2, midpt;
	public boolean endpt1IsIn, endpt2IsIn, midptIsIn;
	
	private int degenState;
	private int lastDegenState;
	private boolean wraparoundDegenActive;
	
	public LineIntersectWithRegion(GolfRegion region, final LatLng endpt1, final LatLng endpt2) {
		this.endpt1 = endpt1;
		this.endpt2 = endpt2;
		// Plain average of latitude and longitude, not a geodesic midpoint.
		this.midpt = new LatLng((endpt1.latitude + endpt2.latitude) / 2d,
				(endpt1.longitude + endpt2.longitude) / 2d);
		
		endpt1IsIn = region.pip(endpt1);
		endpt2IsIn = region.pip(endpt2);
		midptIsIn = region.pip(midpt);
		
		// With both endpoints inside, crossings are not computed and intersects is still true.
		if (endpt1IsIn && endpt2IsIn) {
			borderCrossings = new ArrayList<LatLng>();
		} else {
			establishBorderCrossings(region, false);
		}
		
		boolean dumbed = false;
		
		// fall back to a sampled intersect test when the exact test gives an inconsistent result
		
		// if one is in and one is out, and NO line edges were hit, THATS WHEN WE NEED TO ENSURE INTERSECT!
		if (((endpt1IsIn != endpt2IsIn) && borderCrossings.isEmpty())) {
			Tools.logD("WTF WHY IS THERE NO CROSSING!?!?!?");
			establishBorderCrossings(region, true);  // would like to know if something super close is happening!
			dumbed = true;
		}
		// if both are outside, but midpoint is inside, a crossing is missing
		else if ((!endpt1IsIn && !endpt2IsIn && midptIsIn && borderCrossings.isEmpty())) {
			Tools.logD("WTF ENDPOINTS=OUT, MIDPOINT=IN BUT NO CROSSING!?!?!?");
			dumbed = true;
		}
		
		if (dumbed) dumbEstablishBorderCrossings(region);
		// Both endpoints and the midpoint outside with no crossing gives false, even if the
		// segment clips a corner of the region.
		intersects = !borderCrossings.isEmpty() || (endpt1IsIn && endpt2IsIn);
	}
	
	public void dumbEstablishBorderCrossings(GolfRegion region) {
		borderCrossings = new ArrayList<LatLng>();
		
		// sample the line at tenths
		boolean[] pips = new boolean[11];
		pips[0] = endpt1IsIn;
		pips[10] = endpt2IsIn;
		double frac = 0.1d;
		for (int i = 1; i < 10; i++) {
			pips[i] = region.pip(new LatLng(
					endpt1.latitude * (1d - frac) + endpt2.latitude * frac,
					endpt1.longitude * (1d - frac) + endpt2.longitude * frac
					));
			frac += 0.1d;
		}
		Tools.logD("established pips");
		
		boolean lastPip = pips[0];
		for (int i = 1; i < 11; i++) {
			// Each inside/outside change between neighbouring tenths yields one crossing, so two
			// crossings within one tenth cancel and are missed.
			if (pips[i] != lastPip) {
				Tools.logD("finding dumb intersection between " + (i - 1) + "," + (i));
				// bisect the sample interval where the inside/outside state changes
				double frac1 = (i - 1) / 10d;
				LatLng interpt1 = new LatLng(endpt1.latitude * (1d - frac1) + endpt2.latitude * frac1, endpt1.longitude * (1d - frac1) + endpt2.longitude * frac1);
				double frac2 = frac1 + 0.1d;
				LatLng interpt2 = new LatLng(endpt1.latitude * (1d - frac2) + endpt2.latitude * frac2, endpt1.longitude * (1d - frac2) + endpt2.longitude * frac2);
				borderCrossings.add(dumbGetIntersection(region, interpt1, interpt2, lastPip));
				lastPip = pips[i];
			}
		}
	}
	// very stupid intersect for the given section
	public static LatLng dumbGetIntersection(GolfRegion region, LatLng endpt1, LatLng endpt2, boolean startPip) {
		LatLng midpt = new LatLng((endpt1.latitude + endpt2.latitude) / 2d, (endpt1.longitude + endpt2.longitude) / 2d);
		// shortest distance allowed!
		if (Tools.distanceToM(endpt1, endpt2) < 0.03d) return midpt;
		boolean middlePip = region.pip(midpt);
		
		// Keep the half whose two ends differ in pip, since that half holds the border.
		if (startPip != middlePip) return dumbGetIntersection(region, endpt1, midpt, startPip);
		else return dumbGetIntersection(region, midpt, endpt2, middlePip);
	}
	
	public void establishBorderCrossings(GolfRegion region, boolean requireClose) {
		borderCrossings = new ArrayList<LatLng>();
		
		List<LatLng> exteriorCoordList = region.getExteriorCoordList();
		// Vertex-hit tracking starts fresh on each call, so a second pass is not affected by the
		// first.
		lastDegenState = degenState = 0;
		wraparoundDegenActive = false;

		for (int i = 0; i < exteriorCoordList.size(); i++) {
			LatLng intersect;
			if ((intersect = lineSegIntersect(
					exteriorCoordList.get(i),
					exteriorCoordList.get((i + 1) % exteriorCoordList.size()),
					endpt1,
					endpt2,
					requireClose
					)) != null) {
				if (degenState == 1) {
					// degen state 1 (start vertex): skip it if the previous edge already hit this vertex as its end
					if (lastDegenState != 2) addCrossingPt(intersect);
					if (i == 0) wraparoundDegenActive = true;  // the last edge will end on this vertex
				}
				else if (!(degenState == 2 && (i == exteriorCoordList.size() - 1 && wraparoundDegenActive))) {
					// degen state 2 (end vertex), skipped only on the last edge when the first edge already counted it
					addCrossingPt(intersect);
				}
			}
			// This is recorded after every edge, including misses, so only a hit on the
			// immediately previous edge's end vertex suppresses the next one.
			lastDegenState = degenState;
		}
	}
	
	/**
	 * Insertion keeps the list in ascending distance from endpt1, and a tie goes after the points
	 * already there.
	 */
	public void addCrossingPt(LatLng pt) {
		// want to add the point at the right location based on distance from starting point
		double distance = Tools.distanceTo(endpt1, pt);

		int i;
		for (i = 0; i < borderCrossings.size(); i++) {
			double testDist = Tools.distanceTo(endpt1, borderCrossings.get(i));
			if (testDist > distance) break;
		}
		
		borderCrossings.add(i, pt);
	}
	
	public LatLng lineSegIntersect(LatLng p1, LatLng p2, LatLng q1, LatLng q2, boolean requireClose) {
		// Reset first so an edge that is rejected early reads as no vertex hit.
		degenState = 0;
		
		// lon is x, lat is y
		double x1 = p1.longitude, y1 = p1.latitude, x2 = p2.longitude, y2 = p2.latitude;
		double x3 = q1.longitude, y3 = q1.latitude, x4 = q2.longitude, y4 = q2.latitude;
		
		double p1px_low = Math.min(x1, x2);
		double p1px_high = Math.max(x1, x2);
		double p1py_low = Math.min(y1, y2);
		double p1py_high = Math.max(y1, y2);
		
		double p2px_low = Math.min(x3, x4);
		double p2px_high = Math.max(x3, x4);
		double p2py_low = Math.min(y3, y4);
		double p2py_high = Math.max(y3, y4);
		
		// normal rejection tests
		if (p1px_high < p2px_low) return null;
		if (p1px_low > p2px_high) return null;
		if (p1py_high < p2py_low) return null;
		if (p1py_low > p2py_high) return null;
		// if I made it here, the bounding boxes of the segments overlap
	
		if (requireClose) Tools.logD("this one is close: " + p1 + "-" + p2 + " " + q1 + "-" + q2);
		
		// intersection of the two infinite lines
		double x = ( (x1*y2 - y1*x2)*(x3-x4) - (x1-x2)*(x3*y4 - y3*x4) );
		double y = ( (x1*y2 - y1*x2)*(y3-y4) - (y1-y2)*(x3*y4 - y3*x4) );
		double denom = ( (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4) );
		// Collinear segments give 0/0 here, which is NaN and is rejected below.
		x /= denom;
		y /= denom;
		
		try {
	        if (Double.isNaN(x))
	        {
	        	return null;
	        }
	        else if (requireClose) {
	        	Tools.logD("x=" + x);
	        }
	        if (Double.isNaN(y))
	        {
	          return null;
	        }
	        else if (requireClose) {
	        	Tools.logD("y=" + y);
	        }
		
			LatLng intersection = new LatLng(y, x);
			// check for degenerates
			if (Tools.distanceToM(p1, intersection) < DEGEN_CASE_DIST_M) {
				degenState = 1;
			} else if (Tools.distanceToM(p2, intersection) < DEGEN_CASE_DIST_M) {
				degenState = 2;
			}
			
			// allow degen cases through without the segment range check
			if (degenState == 0) {
				if (x < p1px_low) return null;
				if (x > p1px_high) return null;
				if (y < p1py_low) return null;
				if (y > p1py_high) return null;
				
				if (x < p2px_low) return null;
				if (x > p2px_high) return null;
				if (y < p2py_low) return null;
				if (y > p2py_high) return null;
			} else {
				Tools.logD("degenerate intersection case active!");
			}
			
			return intersection;
		} catch (Exception e) {
			return null;
		}
	}
}
