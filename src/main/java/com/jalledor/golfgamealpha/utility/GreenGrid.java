/*
 * Keeps a rectangular grid of lines over a surface, each line holding dots placed by distance in
 * metres from its start, and moves those dots along their lines from the surface normal that a
 * subclass supplies through getNormal. The constructor builds nCellsX+1 lines of one axis and
 * nCellsY+1 of the other around a given centre point, rotated by the context direction.
 * advanceDots walks each set of lines, passing each line its start corner and direction. Spacing
 * is then repaired either by the emitter walk in cullAndGenerateDots or by the balanced
 * cull-then-generate pass, both of which expect each line's dots sorted by position.
 */
package com.jalledor.golfgamealpha.utility;

import android.graphics.Point;

import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class GreenGrid {

    /**
     * Returns the surface normal at absolute coordinates; GridLine.advanceDots projects it onto a
     * line's direction to get each dot's speed.
     */
    public abstract Physics.Vector getNormal(double xMeters, double yMeters);

    /**
     * Orders dots by ascending pos and returns 0 on ties, so Collections.sort, which is stable,
     * keeps equal-position dots in their existing order.
     */
    public static final Comparator<Dot> dotSorter = new Comparator<Dot>() {
        @Override
        public int compare(Dot a, Dot b) {
            if (b.pos > a.pos) {
                return -1;
            } else if (b.pos < a.pos) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Orders dots by ascending distToNext so that cullDotsBalanced finds the tightest gap at index
     * 0.
     */
    public static final Comparator<Dot> dotSorterDTN = new Comparator<Dot>() {
        @Override
        public int compare(Dot a, Dot b) {
            if (b.distToNext > a.distToNext) {
                return -1;
            } else if (b.distToNext < a.distToNext) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Scale a projected normal into metres per second, X for x lines and Y for y lines; the max is
     * applied with Math.min to the signed speed.
     */
    public static final double GRADIENT_VELOCITY_CONSTANT_X = 5.0;
    public static final double GRADIENT_VELOCITY_CONSTANT_Y = 6.5;
    public static final double MAX_DOT_VELOCITY_MPS = 5.0;

    /**
     * A position along one GridLine plus the time it was created.
     */
    public static class Dot {
        protected double pos;
        protected long spawnedAtMillis;

        public Dot(double pPos) {
            pos = pPos;
            spawnedAtMillis = FluxCapacitor.currentTimeMillis();
        }

        public double getPos() {
            return pos;
        }

        // bookkeeping used by the balanced culling
        public double buffer;
        /**
         * ctxtIdx is the dot's index in its line's dots list, kept in step during balanced culling
         * so an entry taken from the sorted copy can be found in the real list.
         */
        public int ctxtIdx;
        public double distToNext;
    }

    //winkIn: a new dot only spawns if its nearer neighbor is farther away than this
    //winkOut: a dot is removed when its two neighbors are closer together than this
    public static final double X_WINK_IN_MIN_DIST_TO_NEIGHBOR_M = 0.5;
    public static final double X_WINK_OUT_MAX_NEIGHBOR_WINDOW_M = 0.45;
    /**
     * Balanced pass: a gap below CULL triggers a removal, and a gap above GEN gets a midpoint dot.
     */
    public static final double X_CULL_BALANCED = 0.40;
    public static final double X_GEN_BALANCED = 1.20;
    public static final double Y_WINK_IN_MIN_DIST_TO_NEIGHBOR_M = 0.65;
    public static final double Y_WINK_OUT_MAX_NEIGHBOR_WINDOW_M = 0.70;
    public static final double Y_CULL_BALANCED = 0.55;
    public static final double Y_GEN_BALANCED = 1.65;
    /**
     * One line of the grid: a length, a dots list sorted by pos once advanceDots has run, and
     * fixed emitter positions used by the non-balanced pass.
     */
    public static class GridLine {
        protected List<Dot> dots;
        protected double[] emitterLocs; //locations where dots are allowed to spawn
        protected double length;
        protected double dotSpawnSpacingMeters;
        /**
         * Optional draw bounds; isOutsideDrawCutoff tests only the bounds that have been set.
         */
        protected boolean hasMinDrawCutoff, hasMaxDrawCutoff;
        protected double minDrawCutoff, maxDrawCutoff;

        //debug
        public Point debugMinPt, debugMaxPt;
        public boolean alongXAxis;

        /**
         * Per-axis thresholds chosen once in the constructor from the X_ or Y_ constants.
         */
        protected double winkInM, winkOutM,cullM,genM;


        public GridLine(double lenMeters, double pDotSpawnSpacingMeters, boolean pAlongXAxis) {
            dotSpawnSpacingMeters = pDotSpawnSpacingMeters;
            length = lenMeters;
            debugMinPt = debugMaxPt = null;
            alongXAxis = pAlongXAxis;

            hasMinDrawCutoff = hasMaxDrawCutoff = false;

            if(alongXAxis){
                winkInM = X_WINK_IN_MIN_DIST_TO_NEIGHBOR_M;
                winkOutM = X_WINK_OUT_MAX_NEIGHBOR_WINDOW_M;
                cullM = X_CULL_BALANCED;
                genM = X_GEN_BALANCED;
            }
            else{
                winkInM = Y_WINK_IN_MIN_DIST_TO_NEIGHBOR_M;
                winkOutM = Y_WINK_OUT_MAX_NEIGHBOR_WINDOW_M;
                cullM = Y_CULL_BALANCED;
                genM = Y_GEN_BALANCED;
            }

            dots = new ArrayList<Dot>();
            // Adding 0.99 rounds up unless the fraction is below 0.01: 10 m at 3 m spacing gives
            // 4.32, so 4 emitters at 0, 3, 6 and 9, while 10 m at 2.5 m gives 4 emitters with none
            // at 10. Spacing must be positive.
            int nEmitters = (int)(lenMeters / pDotSpawnSpacingMeters + 0.99);
            emitterLocs = new double[nEmitters];
            double cur = 0;
            for (int i = 0; i < nEmitters; i++, cur += pDotSpawnSpacingMeters) {
                emitterLocs[i] = cur;
            }
        }

        public int getNumCurrentDots() {
            return dots.size();
        }

        public double getLength() {
            return length;
        }

        public Dot getDot(int idx) {
            return dots.get(idx);
        }

        public void setMinDrawCutoff(double mCutoff) {
            hasMinDrawCutoff = true;
            minDrawCutoff = mCutoff;
        }

        public boolean hasMinDrawCutoff() {
            return hasMinDrawCutoff;
        }

        public double getMinDrawCutoff() {
            return minDrawCutoff;
        }

        public void setDebugMinPt(Point mPt) {
            debugMinPt = mPt;
        }

        public void setDebugMaxPt(Point mPt) {
            debugMaxPt = mPt;
        }

        public void setMaxDrawCutoff(double mCutoff) {
            hasMaxDrawCutoff = true;
            maxDrawCutoff = mCutoff;
        }

        public boolean hasMaxDrawCutoff() {
            return hasMaxDrawCutoff;
        }

        public double getMaxDrawCutoff() {
            return maxDrawCutoff;
        }

        /**
         * Returns true when pos is below a set minimum or above a set maximum; a position equal to
         * a bound counts as inside.
         */
        public boolean isOutsideDrawCutoff(double pos) {
            if (hasMinDrawCutoff && (pos < minDrawCutoff)) {
                return true;
            }
            return hasMaxDrawCutoff && (pos > maxDrawCutoff);
        }

        public boolean isDotOutsideDrawCutoff(int idx) {
            return isOutsideDrawCutoff(dots.get(idx).pos);
        }

        /**
         * Needs dots sorted by pos. Like a merge, each step takes either the next dot or the next
         * emitter, whichever lies first. Interior dots are winked out and emitters may spawn; the
         * first and last dots are never removed here. A spawned dot is then visited as a dot, and
         * because its neighbours lie more than 2 * winkInM apart, it is not winked out on the same
         * pass.
         */
        public void cullAndGenerateDots() {
            //walk dots and emitters together in position order
            for (int i = 0, curEmitter = 0;
                    (i < dots.size()) || (curEmitter < emitterLocs.length);) {
                // A dot at or before the current emitter is visited first, so an emitter sitting
                // exactly on a dot sees it behind at distance 0 and spawns nothing.
                boolean inrange = (i < dots.size()) &&
                        ((curEmitter >= emitterLocs.length) ||
                         (dots.get(i).pos <= emitterLocs[curEmitter])
                );
                if (inrange) {
                    double pos = dots.get(i).pos;
                    // After a removal i stays put, so the next dot is checked against its new
                    // neighbours. For example, on an x line with neighbours at 1.0 and 1.4, the
                    // window is 0.4 < 0.45 and the middle dot is removed.
                    boolean wink = (i > 0) && (i < dots.size() - 1) && ((dots.get(i + 1).pos - dots.get(i - 1).pos) < winkOutM);
                    if (wink) {
                        dots.remove(i);
                    } else {
                        i++;
                    }
                } else {
                    // only spawn if the nearer of the two neighbors is far enough away

                    double emitterLoc = emitterLocs[curEmitter];
                    // A missing neighbour counts as infinitely far, so only the other side
                    // decides. On an empty line with spacing above winkInM, every emitter spawns a
                    // dot.
                    double behind = (0 == i) ?
                            Double.MAX_VALUE :
                            (emitterLoc - dots.get(i - 1).pos);
                    double ahead = (i == dots.size()) ?
                            Double.MAX_VALUE :
                            (dots.get(i).pos - emitterLoc);
                    if (Math.min(behind, ahead) > winkInM) {
                        dots.add(i, new Dot(emitterLoc));
                    }
                    curEmitter++;
                }
            }
        }

        /**
         * Works out each dot's buffer (the gap left if it were removed) and distToNext. It then
         * keeps taking the dot with the smallest gap; while that gap is below cullM it removes
         * whichever of the dot and its successor has the smaller buffer, patches the neighbours'
         * bookkeeping and re-sorts. Example on an x line, dots 0.0, 0.3, 1.0, 2.0: the 0.3 gap is
         * found at index 0, and the buffers are huge against 1.0, so 0.3 is removed.
         */
        public void cullDotsBalanced() {

            if(dots.isEmpty()) {
        	return;
            }

            //end dots get a large buffer so they are the least preferred for removal
            dots.get(0).buffer = 999999999;
            // End dots get a huge buffer so the inner member of a close pair is the one removed.
            // With a single dot, the huge distToNext set below stops the loop at once.
            dots.get(dots.size() - 1).buffer = 999999999;
            dots.get(0).ctxtIdx = 0;
            if (dots.size() > 1) {
                dots.get(0).distToNext = dots.get(1).pos - dots.get(0).pos;
            }
            for (int i = 1; i < dots.size() - 1; i++) {
                dots.get(i).buffer = dots.get(i + 1).pos - dots.get(i - 1).pos;
                dots.get(i).distToNext = dots.get(i + 1).pos - dots.get(i).pos;
                dots.get(i).ctxtIdx = i;
            }
            dots.get(dots.size() - 1).distToNext = 999999999;
            dots.get(dots.size() - 1).ctxtIdx = dots.size() - 1;

            // A sorted copy is used so the dots list keeps its position order.
            List<Dot> sortDots = new ArrayList<Dot>(dots);
            Collections.sort(sortDots, dotSorterDTN);

            // remove one of the closest pair of neighbors until none is closer than cullM
            while (sortDots.get(0).distToNext < cullM) {

                int trueIdx = sortDots.get(0).ctxtIdx;
                double bufferDot = dots.get(trueIdx).buffer;
                // trueIdx+1 exists because only the last dot carries the huge distToNext that
                // keeps it out of the loop.
                double bufferNext = dots.get(trueIdx+1).buffer;
                int idxToRemove;
                // On equal buffers the first dot of the pair is removed.
                if (bufferNext < bufferDot) {
                    idxToRemove = trueIdx+1;
                }
                else {
                    idxToRemove = trueIdx;
                }

                // removedDist is the gap from the removed dot to its successor; adding it to the
                // predecessor's gap and buffer joins the two gaps.
                double removedDist = dots.remove(idxToRemove).distToNext;
                // The removed dot was last, so its predecessor becomes the new last dot and gets
                // the huge end values.
                if (idxToRemove == dots.size()) { //deleted last dot, so give infinite distance ref to new last dot
                    if (idxToRemove > 0) {
                        dots.get(idxToRemove - 1).buffer = 999999999;
                        dots.get(idxToRemove - 1).distToNext = 999999999;
                    }
                }
                else if (idxToRemove == (dots.size() - 1)) { //the dot now at idxToRemove is the last one
                    // for both buffer and distToNext of the previous point, add distToNext of the removed point
                    dots.get(idxToRemove).buffer = 9999999999.0;
                    dots.get(idxToRemove).distToNext = 99999999999.0;
                    dots.get(idxToRemove).ctxtIdx = idxToRemove;
                    if (idxToRemove > 0) {
                        dots.get(idxToRemove - 1).buffer += removedDist;
                        dots.get(idxToRemove-1).distToNext += removedDist;
                    }
                } else if (idxToRemove < (dots.size() - 1)) {

                    // for the previous Dot, add to buffer and distToNext using the removed dot
                    if (idxToRemove == 0) { //first dot removed, so set infinite buffer by default
                        dots.get(idxToRemove).buffer = 999999999999.0;
                    } else {
                        // The successor's buffer was the gap from the removed dot to its own next;
                        // adding the predecessor's old gap gives the span from predecessor to
                        // next. In the example, 1.0's buffer goes from 1.7 to 1.7 + 0.3 = 2.0, and
                        // 0.0's distToNext goes from 0.3 to 0.3 + 0.7 = 1.0.
                        dots.get(idxToRemove).buffer += dots.get(idxToRemove - 1).distToNext;
                        dots.get(idxToRemove - 1).buffer += removedDist;
                        dots.get(idxToRemove - 1).distToNext += removedDist;
                    }

                    // for all remaining dots, get context indexes correct
                    for (int i = idxToRemove; i < dots.size(); i++) {
                        dots.get(i).ctxtIdx = i;
                    }
                }

                // The sorted copy is rebuilt because the changed gaps change the order.
                sortDots = new ArrayList<Dot>(dots);
                Collections.sort(sortDots, dotSorterDTN);
            }
        }

        /**
         * Needs dots sorted by pos. Example on an x line of 3 m with no dots: 3 > 1.1 adds 0.5,
         * and the end test 0.5 < 1.9 adds 2.5. The 2.0 gap between them is left for the next call
         * to fill. A line of 1.1 m or less with no dots gains nothing.
         */
        public void generateDotsBalanced() {
            //if a neighbor is more than genM away then create a dot between them
            // dots not created when dist to end < genM/2+ 0.5m

            double pt1, pt2;
            pt1 = 0.0;
            if(dots.isEmpty()){
        	 pt2 = getLength();
            }
            else {
        	 pt2 = dots.get(0).pos;
            }

            if (pt2 > ((genM/2.0) + 0.5)) {
                dots.add(0, new Dot(0.5));
                pt2 = 0.5;
            }

            int i = 0;
            while (i < dots.size()) {
                pt2 = dots.get(i).pos;
                // i does not advance after an insert, so the new midpoint becomes pt2 and the gap
                // keeps halving until it is at most genM. A 3.0 gap from 0 ends with dots at 0.75,
                // 1.5 and 2.25.
                if ((pt2 - pt1) > genM) {
                    dots.add(i, new Dot((pt1 + pt2) / 2.0));
                } else {
                    pt1 = pt2;
                    i++;
                }
            }

            if (pt2 < (getLength() - ((genM/2.0) + 0.5))) {
                dots.add(new Dot(getLength() - 0.5));
            }
        }

        public void cullAndGenerateDotsBalanced() {
            cullDotsBalanced();
            generateDotsBalanced();
        }

        /**
         * Turns a distance along the line into absolute coordinates: the angle is applied with sin
         * to x and cos to y, so 0 runs along +y and π/2 along +x.
         */
        public Physics.Vector getNormal(double locM, GreenGrid pGrid, double llX, double llY, double dirRadsEON) {
            double x = llX + (Math.sin(dirRadsEON) * locM);
            double y = llY + (Math.cos(dirRadsEON) * locM);
            return pGrid.getNormal(x, y);
        }

        //dots move along the line by the normal projected onto the line direction
        //NOT a physically correct representation of height, just spatial direction
        public void advanceDots(GreenGrid pGrid, double llX, double llY, double dirRadsEON, int elapsedMillis) {
            double lineDirX = Math.sin(dirRadsEON);
            double lineDirY = Math.cos(dirRadsEON);
            Physics.Vector lineDir = new Physics.Vector(lineDirX, lineDirY, 0.0);
            for (Dot d : dots) {
                Physics.Vector g = getNormal(d.pos, pGrid, llX, llY, dirRadsEON);
                //project force onto grid direction
                double groundSpaceGz = g.dot(lineDir);
                double fz = Math.min(groundSpaceGz * (alongXAxis ? GRADIENT_VELOCITY_CONSTANT_X : GRADIENT_VELOCITY_CONSTANT_Y), MAX_DOT_VELOCITY_MPS);
                d.pos += fz * elapsedMillis / 1000.0;
            }

            //sort, then drop out of range dots
            Collections.sort(dots, dotSorter);
            //remove earlier all <0
            while ((dots.size() > 0) && (dots.get(0).pos < 0.0)) {
                dots.remove(0);
            }
            //remove later all>length
            for (int ldi = dots.size() - 1; (ldi >= 0) &&
                    (dots.get(ldi).pos > length); ldi--) {
                dots.remove(ldi);

            }
        }

        public String toString() {
            String me = "[ ";
            for (Dot d : dots) {
                me += (d.pos + " ");
            }
            return me + "]";
        }
    }

    protected List<GridLine> xLines;
    protected List<GridLine> yLines;
    protected double edgeLenMeters, ctxtDirRadsEON;
    protected double ctxtLLX, ctxtLLY; //lower left point of context in absolute meter space

    protected Physics.Vector xStepNorm, yStepNorm;
    protected Physics.Vector xStep, yStep;
    protected int nCellsX, nCellsY;
    protected double dotSpawnSpacingMeters;

    /**
     * pLLX and pLLY act as the grid's centre: half the x and y extents are negated, rotated by the
     * context direction and added to give the stored corner ctxtLLX, ctxtLLY.
     */
    public GreenGrid(double pEdgeLenMeters, int pNCellsX, int pNCellsY,
            double pDotSpawnSpacingMeters, double pCtxtDirRadsEON,
            double pLLX, double pLLY) {
        edgeLenMeters = pEdgeLenMeters;
        nCellsX = pNCellsX;
        nCellsY = pNCellsY;
        dotSpawnSpacingMeters = pDotSpawnSpacingMeters;
        ctxtDirRadsEON = pCtxtDirRadsEON;
        double xLen = nCellsX * pEdgeLenMeters;
        double yLen = nCellsY * pEdgeLenMeters;

        Physics.Vector llOffset = new Physics.Vector(-xLen / 2.0, -yLen / 2.0, 0.0);
        llOffset = llOffset.rotateZEoN(pCtxtDirRadsEON);
        ctxtLLX = pLLX + llOffset.x;
        ctxtLLY = pLLY + llOffset.y;

        xStepNorm = new Physics.Vector(1.0, 0.0, 0.0).rotateZEoN(ctxtDirRadsEON);
        yStepNorm = new Physics.Vector(0.0, 1.0, 0.0).rotateZEoN(ctxtDirRadsEON);

        xStep = xStepNorm.scalarMult(edgeLenMeters);
        yStep = yStepNorm.scalarMult(edgeLenMeters);
        xLines = new ArrayList<GridLine>();
        yLines = new ArrayList<GridLine>();
        // One line per cell boundary: nCellsX+1 y lines, each yLen long, and nCellsY+1 x lines,
        // each xLen long.
        for (int xi = 0; xi <= nCellsX; xi++) {
            yLines.add(new GridLine(yLen, pDotSpawnSpacingMeters, false));
        }
        for (int yi = 0; yi <= nCellsY; yi++) {
            xLines.add(new GridLine(xLen, pDotSpawnSpacingMeters, true));
        }
    }

    public double getCtxtDirRadsEON() {
        return ctxtDirRadsEON;
    }

    public List<GridLine> getXLines() {
        return xLines;
    }

    public List<GridLine> getYLines() {
        return yLines;
    }

    public void cullAndGenerateDots() {
        for (GridLine xl : xLines) {
            xl.cullAndGenerateDots();
        }
        for (GridLine yl : yLines) {
            yl.cullAndGenerateDots();
        }
    }

    public void cullAndGenerateDotsBalanced() {
        for (GridLine xl : xLines) {
            xl.cullAndGenerateDotsBalanced();
        }
        for (GridLine yl : yLines) {
            yl.cullAndGenerateDotsBalanced();
        }
    }

    /**
     * x lines start at the corner and are stacked one yStep apart, running along ctxtDir + π/2; y
     * lines are stacked one xStep apart and run along ctxtDir.
     */
    public void advanceDots(int elapsedMillis) {
        //x lines
        double llSx = ctxtLLX, llSy = ctxtLLY;
        for (GridLine xl : xLines) {
            xl.advanceDots(this, llSx, llSy, ctxtDirRadsEON + (Math.PI / 2.0), elapsedMillis);
            llSx += yStep.x;
            llSy += yStep.y;
        }

        //y lines
        llSx = ctxtLLX;
        llSy = ctxtLLY;
        for (GridLine yl : yLines) {
            yl.advanceDots(this, llSx, llSy, ctxtDirRadsEON, elapsedMillis);
            llSx += xStep.x;
            llSy += xStep.y;
        }
    }

    public String toString() {
        String me = "GreenGrid Status\n================================";

        me += "\nX Lines\n==============";
        for (GridLine xl : xLines) {
            me += "\n" + xl;
        }
        me += "\nY Lines\n==============";
        for (GridLine yl : yLines) {
            me += "\n" + yl;
        }

        return me + "\n";
    }

    /**
     * Each iteration runs the emitter-based pass, advances by stepMs and logs the grid.
     */
    public static void debug(GreenGrid grid, int stepMs, int iters) {
        for (int i = 0; i < iters; i++) {
            grid.cullAndGenerateDots();
            grid.advanceDots(stepMs);
            Tools.logD(grid.toString());
        }
    }

    /**
     * Debug grid whose normal tilts along x, forming a valley.
     */
    public static class Debug_Valley extends GreenGrid {

        private double gridLen;

        public Debug_Valley(double pEdgeLenMeters, int pNCellsX,
                            int pNCellsY, double pDotSpawnSpacingMeters) {
            super(pEdgeLenMeters,pNCellsX,pNCellsY,pDotSpawnSpacingMeters,0.0,0.0,0.0);
            gridLen = pNCellsX * pEdgeLenMeters;
        }

        @Override
        public Physics.Vector getNormal(double xMeters, double yMeters) {
            // The angle should be a function of x
            double min = Math.PI/6.0;
            double max = Math.PI/3.0;
            // The angle falls linearly from π/6 at x = -gridLen/2 to -π/6 at x = gridLen/2 and
            // passes 0 at x = 0. So the normal's x component, (sin, 0, cos), is positive on one
            // half and negative on the other, and dots on x lines are driven toward x = 0.
            double angle = min - (xMeters+gridLen/2.0)/gridLen*max;
            double z = Math.sin(angle);
            double x = Math.cos(angle);
            return new Physics.Vector(z,0.0,x);
        }
    }

    public static class Debug_HomogenousSlope extends GreenGrid {

        /**
         * The fixed normal returned for every point, so every dot on a line drifts at the same
         * speed.
         */
        private Physics.Vector v;

        public Debug_HomogenousSlope(double pEdgeLenMeters, int pNCellsX,
                                     int pNCellsY, double pDotSpawnSpacingMeters,
                                     Physics.Vector v) {
            super(pEdgeLenMeters,pNCellsX,pNCellsY,pDotSpawnSpacingMeters,0.0,0.0,0.0);
            this.v = v;
        }

        @Override
        public Physics.Vector getNormal(double xMeters, double yMeters) {
            return this.v;
        }
    }

    public static class Debug_FlatGrid extends GreenGrid {

        private Physics.Vector v;

        public Debug_FlatGrid(double pEdgeLenMeters, int pNCellsX,
                              int pNCellsY, double pDotSpawnSpacingMeters) {
            super(pEdgeLenMeters,pNCellsX,pNCellsY,pDotSpawnSpacingMeters,0.0,0.0,0.0);
            // A straight-up normal projects to zero on every line, so dots never move.
            this.v = new Physics.Vector(0.0,0.0,1.0);
        }

        @Override
        public Physics.Vector getNormal(double xMeters, double yMeters) {
            return this.v;
        }
    }
}
