package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Hole;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.Tools;

/*
 * This class is a sub-class of GreenGrid that incorporates a DEM into the 
 * (grid) Model and getDotLoc() operations. 
 */
public class GreenGridDEM extends GreenGrid {
    //When searching for a suitable GreenGrid frame, we'll only consider
    //the area within this many meters
    public static final float MAX_DIST_AWAY_FOR_GG_M = 20f;

    /**
     * DEM for the green; supplies both the surface normals and the dot elevations used below.
     */
    Topography topo; // body of DEM data for the green
    LatLng ctxtCtr; // center of the GG model "context" -- the real-world
                    // coordinate frame within which x-y coordinates
                    // are to be interpreted
    double latYPD, lonYPD; //yardage/deg conversion factors around ctxtCtr,
                           //taken as constant
    
    public GreenGridDEM(double dotIntervalM, int nCellsX, int nCellsY, 
            double contextScale, double contextRot_rad, LatLng ctxtCtr, Topography topo)
    {
        //^delegate the rest of the parameters to super..
        //the grid is set up natively with a 0,0 origin
        super(dotIntervalM, nCellsX, nCellsY, contextScale, contextRot_rad, 0.0, 0.0);
        this.ctxtCtr = ctxtCtr;
        this.topo = topo;
        // Both factors are computed once at ctxtCtr, so every conversion in nativeCoords2LatLng
        // uses the same scale, however far the point is from the center.
        latYPD = Tools.getLatYPD(ctxtCtr);
        lonYPD = Tools.getLonYPD(ctxtCtr);
    }
    
    public LatLng getCtxtCtr() {
        return ctxtCtr;
    }    
    
    public Topography getTopography() {
        return topo;
    }
    
    /**
     * convert a position in native GG model coords (meters, origin
     * at the context center) to LatLng, using the center point as reference.
     * @param xM x-position in grid coordinates, units: meters
     * @param yM y-position in grid coordinates, units: meters
     * @return the corresponding latlon position 
     */
    public LatLng nativeCoords2LatLng(double xM, double yM) {
        //no translation needed -- instead arctan of x,y makes
        //this into a polar-coordinate operation
        double bearing_rad = Math.atan2(xM, yM);
        // The bearing above uses atan2(x, y), not atan2(y, x), so it is measured from +y toward
        // +x: (3, 0) gives π/2, (0, 3) gives 0. The range from the center is √(3²+4²) = 5 m for
        // (3, 4).
        double distR = Math.sqrt(xM*xM + yM*yM);
        // getEnd is given yards here, so the meter range is converted first.
        double distR_yds = Tools.meters2yards(distR);
        return Tools.getEnd(ctxtCtr, (float) bearing_rad, (float) distR_yds, 
                latYPD, lonYPD);
    }
    
    @Override
    public Physics.Vector getNormal(double xMeters, double yMeters) {
        // The two arguments are treated as native x and y in meters and turned into LatLng,
        // because the DEM is only queried by real-world position.
        LatLng gridLoc = nativeCoords2LatLng(xMeters, yMeters);
        return topo.normal(gridLoc);
    }

    /**
     * model position of a dot, with its elevation taken from the DEM
     * @param isXline whether the dot lies on an x-line (else a y-line)
     * @param lineIdx index of the grid line
     * @param dotIdx index of the dot on that line
     * @return native coordinates of the dot, z set to the DEM elevation
     */
    public Physics.Vector getDotLocModel(
            boolean isXline, int lineIdx, int dotIdx)
    {
        // lineIdx must be valid for the chosen list and dotIdx for that line's dots.
        GridLine line = (isXline) ? 
                getXLines().get(lineIdx) : getYLines().get(lineIdx);
        Dot dot = line.dots.get(dotIdx);
        Vector orig = new Vector(ctxtLLX, ctxtLLY, 0);
        Vector retVal;
        if (isXline) {
            // An x-line sits lineIdx yStep steps from the origin, and the dot lies dot.pos along
            // xStepNorm. A y-line swaps the two axes. For lineIdx 2 and dot.pos 3 the result is
            // orig + 2·yStep + 3·xStepNorm.
            retVal = orig.add(yStep.scalarMult(lineIdx)).add(xStepNorm.scalarMult(dot.pos));
        } else {
            retVal = orig.add(xStep.scalarMult(lineIdx)).add(yStepNorm.scalarMult(dot.pos));
        }
        //retVal is a native coordinate...
        LatLng llCoords =  nativeCoords2LatLng(retVal.x, retVal.y);
        // z starts at 0 and is replaced by the DEM height at the dot's real-world position, so x
        // and y stay native while z is an elevation.
        double zcoord = topo.elevation(llCoords);
        retVal.z = zcoord;
        return retVal;
    }
    
    /**
     * KLUDGE for debug use: expose getDotLoc allowing the caller to specify the
     * arbitrary location of the offset
     * @param xLine whether the line is an x-line (else a y-line)
     * @param lineIdx index of the grid line
     * @param offset position along the line
     * @return native coordinates of the point, z set to the DEM elevation
     */
    public Vector getDotLocModelDebug(boolean xLine, int lineIdx, double offset) {
        GridLine line = (xLine) ? getXLines().get(lineIdx) : getYLines().get(lineIdx);
        // Same geometry as getDotLocModel, with an arbitrary offset in place of a dot's position,
        // so points between dots can be probed.
        Vector orig = new Vector(ctxtLLX, ctxtLLY, 0);
        Vector retVal;
        if (xLine) {
            retVal = orig.add(yStep.scalarMult(lineIdx)).add(xStepNorm.scalarMult(offset));
        } else {
            retVal = orig.add(xStep.scalarMult(lineIdx)).add(yStepNorm.scalarMult(offset));
        }
        LatLng llCoords =  nativeCoords2LatLng(retVal.x, retVal.y);
        double zcoord = topo.elevation(llCoords);
        retVal.z = zcoord;
        return retVal;
    }
    
    /**
     * 
     * @param hole
     * @param line
     * @param pt1 native coords of line endpoint 1
     * @param pt2 native coords of line endpoint 2
     */
    private void establishDrawCutoffs(Hole hole, GridLine line, 
            Vector pt1, Vector pt2, Projection projection) 
    {
        // The endpoints are converted to LatLng so the line can be tested against the green's
        // outline.
        LatLng xLinePt1 = nativeCoords2LatLng(pt1.x, pt1.y);
        LatLng xLinePt2 = nativeCoords2LatLng(pt2.x, pt2.y);
        LineIntersectWithRegion piw = new LineIntersectWithRegion(hole.getGreen(), 
                xLinePt1, xLinePt2);
        // The line misses the green, so the max cutoff is set to -1, below any position along the
        // line.
        if (!piw.intersects) {
            line.setMaxDrawCutoff(-1);
        } else { 
            //if both endpoints are within the green, we've got nothing to do
            if (piw.endpt1IsIn && piw.endpt2IsIn) { 
            } else {
                if (!piw.endpt1IsIn) {
                    // The first crossing is taken as the one nearest endpoint 1. This relies on
                    // borderCrossings running from pt1 toward pt2.
                    LatLng cutoffPt = piw.borderCrossings.get(0);
                    double distFromPt1 = Tools.distanceTo(cutoffPt, xLinePt1);
                    double distFromPt2 = Tools.distanceTo(cutoffPt, xLinePt2);
                    // This maps the crossing to a distance along the line. A crossing 3 from pt1
                    // and 9 from pt2 gives 0.25, and on a line of length 12 the cutoff is 3. The
                    // distance unit cancels in the ratio.
                    double fracMin = distFromPt1 / (distFromPt1 + distFromPt2);
                    double minDrawVal = fracMin*line.getLength();
                    line.setMinDrawCutoff(minDrawVal);
                    line.setDebugMinPt(projection.toScreenLocation(cutoffPt));
                }
                if (!piw.endpt2IsIn) {
                    // The last crossing is taken as the one nearest endpoint 2.
                    LatLng cutoffPt = piw.borderCrossings.get(piw.borderCrossings.size()-1);
                    double distFromPt1 = Tools.distanceTo(cutoffPt, xLinePt1);
                    double distFromPt2 = Tools.distanceTo(cutoffPt, xLinePt2);
                    double fracMax = distFromPt1 / (distFromPt1 + distFromPt2);
                    double maxDrawVal = fracMax*line.getLength();
                    line.setMaxDrawCutoff(maxDrawVal);
                    line.setDebugMaxPt(projection.toScreenLocation(cutoffPt));
                }
            }
        }
    }
    
        
    /**
     * Trims every grid line to the part that lies over the green. It must run after the lines
     * exist, and it overwrites any earlier cutoffs.
     */
    public void establishDrawCutoffs(Hole hole, Projection projection) {
        Vector orig_native = new Vector(ctxtLLX, ctxtLLY, 0);
        
        int i,j;
        for (i = 0; i < xLines.size(); i++) { 
            GridLine xLine = xLines.get(i);
            // Line i starts i yStep steps from the origin and runs getLength() along xStepNorm.
            // This matches the dot geometry in getDotLocModel.
            Vector xLineOrigNativeCoords = 
                    orig_native.add(yStep.scalarMult(i));
            Vector pt2 = xLineOrigNativeCoords.add(
                        xStepNorm.scalarMult(xLine.getLength()));
            establishDrawCutoffs(hole, xLine, xLineOrigNativeCoords, pt2, projection);
            
        }
        for (j = 0; j < yLines.size(); j++) { 
            GridLine yLine = yLines.get(j);
            Vector yLineOrigNativeCoords =
                    orig_native.add(xStep.scalarMult(j));
            Vector pt2 = yLineOrigNativeCoords.add(
                        yStepNorm.scalarMult(yLine.getLength()));
            establishDrawCutoffs(hole, yLine, yLineOrigNativeCoords, pt2, projection);
        }
    }


    /**
     * real-world position of a dot
     * @param xLine whether the dot lies on an x-line (else a y-line)
     * @param lineIdx index of the grid line
     * @param dotIdx index of the dot on that line
     * @return latlon position of the dot
     */
    public LatLng getDotLocLatLng(boolean xLine, int lineIdx, int dotIdx) {
        Vector gridLoc = getDotLocModel(xLine, lineIdx, dotIdx);
        return nativeCoords2LatLng(gridLoc.x, gridLoc.y);
    }

    /**
     * find a rectangular footprint, oriented along the look direction, that snugly 
     * captures the part of the green ahead of the focal point
     * @param hole substrate/topo data 
     * @param focalLoc focal point that the algorithm uses as its seed point for work
     * @param lookDirOrigToCursor Target point (from look) orientation, from origin to cursor point, as a radian angle
     * @param projection used only for drawing line placement aids--not for function itself
     * @return the grid, or null if the look direction does not meet the green
     */
    public static GreenGridDEM setupGreenGridOrDont(final Hole hole, 
            LatLng focalLoc, double lookDirOrigToCursor, Projection projection) 
    {
        GolfRegion region = hole.getGreen();
        Topography topo = hole.getGreenTopo(true);
        LatLng pos = focalLoc;
        float distM = 1;
        // nearPt is one distM step behind pos, opposite the look direction, so the probe segment
        // starts just behind the focal point.
        LatLng nearPt = Tools.getEnd(pos, (float) (lookDirOrigToCursor+Math.PI), distM);
        float lookDir = (float) lookDirOrigToCursor;
        LatLng farPt = Tools.getEnd(pos, lookDir, 
                Tools.meters2yards(MAX_DIST_AWAY_FOR_GG_M));
        Tools.logD("calculating look-dir intersection w/ green");
        LineIntersectWithRegion lpw = new LineIntersectWithRegion(region, 
                nearPt, farPt);
        Tools.logD("intersect: "+lpw.intersects);
        GreenGridDEM retVal;
        // The look segment never meets the green, so callers must handle a null return.
        if (!lpw.intersects) { //then nothing to do (we'll handle that event as a special case)
            retVal = null;
        } else {
            // The conversion factors are taken at pos and treated as constant across a frame of
            // about 20 m.
            double latYPD = Tools.getLatYPD(pos);
            double lonYPD = Tools.getLonYPD(pos);
            //trial frame: A (left) and B (right) on the near edge,
            //End1 (left) and End2 (right) on the far edge
            LatLng borderPtA = Tools.getEnd(nearPt, 
                    (float) (lookDirOrigToCursor-Math.PI/2), 
                    Tools.meters2yards(10f), 
                    latYPD, lonYPD);
            // The trial frame starts as a square. A and B are 10 m left and right of nearPt, and
            // End1 and End2 lie 20 m ahead of them.
            float rightDir = (float) (lookDirOrigToCursor+Math.PI/2);
            LatLng borderPtB = Tools.getEnd(nearPt, 
                    rightDir, 
                    Tools.meters2yards(10f), 
                    latYPD, lonYPD);
            LatLng borderPtEnd1 = Tools.getEnd(borderPtA, 
                    lookDir, 
                    Tools.meters2yards(MAX_DIST_AWAY_FOR_GG_M), 
                    latYPD, lonYPD);
            LatLng borderPtEnd2 = Tools.getEnd(borderPtB, 
                    lookDir, 
                    Tools.meters2yards(MAX_DIST_AWAY_FOR_GG_M), 
                    latYPD, lonYPD);
            // The frame is 20 m, about 21.87 yds, wide.
            double widthYds = Tools.meters2yards(MAX_DIST_AWAY_FOR_GG_M);
            
            //one search step (yards) to the right and along the look direction,
            //expressed as lat/lon deltas
            final double STEP_YDS = 2.5;
            // The step offsets are computed once and then added as raw lat/lon deltas. That only
            // holds while the frame stays this small.
            LatLng rightStepPt = Tools.getEnd(pos, rightDir, (float) STEP_YDS, latYPD, lonYPD);
            LatLng lookStepPt = Tools.getEnd(pos, lookDir, (float) STEP_YDS, latYPD, lonYPD);
            double rightStepLat = rightStepPt.latitude - pos.latitude;
            double rightStepLon = rightStepPt.longitude - pos.longitude;
            double lookStepLat = lookStepPt.latitude - pos.latitude;
            double lookStepLon = lookStepPt.longitude - pos.longitude;
            double depthYds = widthYds;
            
            //pull the far edge back until it touches the green
            boolean farEdgeHit = false;
            // Each pass probes the far edge every 2.5 yds from End1 rightward. At width 21.87 that
            // is 9 probes, from 0 to 20. On a miss the edge moves 2.5 yds closer.
            for (; depthYds > 5.0; depthYds -= STEP_YDS) {
                LatLng probe = borderPtEnd1;
                for (double along = 0.0; along <= widthYds; along += STEP_YDS) {
                    if (region.pip(probe)) {
                        farEdgeHit = true;
                        break;
                    }
                    probe = new LatLng(probe.latitude + rightStepLat, probe.longitude + rightStepLon);
                }
                if (farEdgeHit) {
                    break;
                }
                borderPtEnd1 = new LatLng(borderPtEnd1.latitude - lookStepLat, borderPtEnd1.longitude - lookStepLon);
                borderPtEnd2 = new LatLng(borderPtEnd2.latitude - lookStepLat, borderPtEnd2.longitude - lookStepLon);
            }
            
            //push the near edge forward until it touches the green
            boolean nearEdgeHit = false;
            // The near edge shares depthYds with the far edge. Both loops stop once depth is 5 or
            // less, so from 21.87 there are at most 7 moves between them.
            for (; depthYds > 5.0; depthYds -= STEP_YDS) {
                LatLng probe = borderPtA;
                for (double along = 0.0; along <= widthYds; along += STEP_YDS) {
                    if (region.pip(probe)) {
                        nearEdgeHit = true;
                        break;
                    }
                    probe = new LatLng(probe.latitude + rightStepLat, probe.longitude + rightStepLon);
                }
                if (nearEdgeHit) {
                    break;
                }
                borderPtA = new LatLng(borderPtA.latitude + lookStepLat, borderPtA.longitude + lookStepLon);
                borderPtB = new LatLng(borderPtB.latitude + lookStepLat, borderPtB.longitude + lookStepLon);
            }
            
            //push the left edge rightwards until it touches the green
            boolean leftEdgeHit = false;
            for (; widthYds > 5.0; widthYds -= STEP_YDS) {
                // The probes start at A after the near edge may have moved, and they span only the
                // trimmed depth.
                LatLng probe = borderPtA;
                for (double along = 0.0; along <= depthYds; along += STEP_YDS) {
                    if (region.pip(probe)) {
                        leftEdgeHit = true;
                        break;
                    }
                    probe = new LatLng(probe.latitude + lookStepLat, probe.longitude + lookStepLon);
                }
                if (leftEdgeHit) {
                    break;
                }
                borderPtA = new LatLng(borderPtA.latitude + rightStepLat, borderPtA.longitude + rightStepLon);
                borderPtEnd1 = new LatLng(borderPtEnd1.latitude + rightStepLat, borderPtEnd1.longitude + rightStepLon);
            }
            
            //push the right edge leftwards until it touches the green
            boolean rightEdgeHit = false;
            // The right edge shares widthYds with the left edge, with the same 5-yd floor.
            for (; widthYds > 5.0; widthYds -= STEP_YDS) {
                LatLng probe = borderPtB;
                for (double along = 0.0; along <= depthYds; along += STEP_YDS) {
                    if (region.pip(probe)) {
                        rightEdgeHit = true;
                        break;
                    }
                    probe = new LatLng(probe.latitude + lookStepLat, probe.longitude + lookStepLon);
                }
                if (rightEdgeHit) {
                    break;
                }
                borderPtB = new LatLng(borderPtB.latitude - rightStepLat, borderPtB.longitude - rightStepLon);
                borderPtEnd2 = new LatLng(borderPtEnd2.latitude - rightStepLat, borderPtEnd2.longitude - rightStepLon);
            }
            
            //step each edge that touched the green back out by one step
            if (farEdgeHit) {
                // An edge that stopped on a hit is stepped back out one step, so the touching row
                // lies inside the frame, and its span grows back by 2.5. A hit on the very first
                // pass pushes the edge beyond the starting 20 m square.
                borderPtEnd1 = new LatLng(borderPtEnd1.latitude + lookStepLat, borderPtEnd1.longitude + lookStepLon);
                borderPtEnd2 = new LatLng(borderPtEnd2.latitude + lookStepLat, borderPtEnd2.longitude + lookStepLon);
                depthYds += STEP_YDS;
            }
            if (nearEdgeHit) {
                borderPtA = new LatLng(borderPtA.latitude - lookStepLat, borderPtA.longitude - lookStepLon);
                borderPtB = new LatLng(borderPtB.latitude - lookStepLat, borderPtB.longitude - lookStepLon);
                depthYds += STEP_YDS;
            }
            if (leftEdgeHit) {
                borderPtA = new LatLng(borderPtA.latitude - rightStepLat, borderPtA.longitude - rightStepLon);
                borderPtEnd1 = new LatLng(borderPtEnd1.latitude - rightStepLat, borderPtEnd1.longitude - rightStepLon);
                widthYds += STEP_YDS;
            }
            if (rightEdgeHit) {
                borderPtB = new LatLng(borderPtB.latitude + rightStepLat, borderPtB.longitude + rightStepLon);
                borderPtEnd2 = new LatLng(borderPtEnd2.latitude + rightStepLat, borderPtEnd2.longitude + rightStepLon);
                widthYds += STEP_YDS;
            }
            Tools.logD("[GG dbg] trial-bounds are " + borderPtA + " " + borderPtB + " " 
                    + borderPtEnd1 + " " + borderPtEnd2);
            
            LatLng borderPtAtoB = 
                    new LatLng((borderPtA.latitude+borderPtB.latitude)/2,
                            (borderPtA.longitude+borderPtB.longitude)/2);
            LatLng longerLineCtr = new LatLng((borderPtEnd1.latitude+borderPtEnd2.latitude)/2,
                    (borderPtEnd1.longitude+borderPtEnd2.longitude)/2);
            // The center is the midpoint of the near-edge and far-edge midpoints, which is the
            // center of the final rectangle.
            LatLng ctxtCtr = new LatLng((borderPtAtoB.latitude+longerLineCtr.latitude)/2,
                    (borderPtAtoB.longitude+longerLineCtr.longitude)/2);
            
            //at least 2 cells each way
            int nCellsX, nCellsY;
            // The look direction gets about one cell per 2, floored, with a minimum of 2. A depth
            // of 14.37 gives 7 cells.
            nCellsY = (int) (depthYds / 2.0);
            if (nCellsY < 2) {
                nCellsY = 2;
            }
            // For that example the edge length is 14.37 / 7 ≈ 2.05 yds, converted to meters.
            double edgeLenM = depthYds / nCellsY / Tools.meters2yards(1.0);
            // The width uses the same edge length so cells stay square. A width of 21.87 gives 10
            // cells, and the remainder is dropped.
            nCellsX = (int) (widthYds / (depthYds / nCellsY));
            if (nCellsX < 2) {
                nCellsX = 2;
            }
            
            Tools.logD("edgeLenM="+edgeLenM+", nCellsY="+nCellsY);
            
            retVal = new GreenGridDEM(edgeLenM, nCellsX, nCellsY, 1., lookDirOrigToCursor, 
                                        ctxtCtr, topo);
            // Cutoffs are set here, so the returned grid is ready to draw.
            retVal.establishDrawCutoffs(hole, projection);
        }
        return retVal;
    }

}
