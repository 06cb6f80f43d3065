/*
 * Static helpers for a map-based golf game. They convert between latitude/longitude, map screen
 * pixels and yards using the Maps Projection and Android Location, size Paint text to fit a box,
 * and supply small math types (polynomial and log fits, quadratic roots, spherical coordinates).
 * They also hold a payout formula, logging gated by logLevel and TrueTime setup over a list of NTP
 * hosts. The only instance state is a lazily created singleton holding a reference point and its
 * cached yards-per-degree factors; setQuickDistRef must run before quickDistYds to measure from
 * anywhere but (0,0).
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Debug;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.utility.CustomExceptions;
import com.instacart.library.truetime.TrueTime;

import java.util.ArrayList;
import java.util.Random;

public class Tools {

    /**
     * Yards-per-pixel reference that yardsToCam divides by when scaling a measured yards-per-pixel
     * onto BallFlight.NOMINAL_CAMERA_HEIGHT.
     */
    public static final double YPP_AT_MAX_ZOOM = 0.0324;
    /**
     * Hosts that initTrueTime tries in array order, stopping at the first that initializes, so
     * earlier entries take priority; the same host at indexes 0, 3, 6 and 9 is retried between
     * regional groups.
     */
    public static final String[] NTP_SERVERS = new String[16];

    static {
        NTP_SERVERS[0] = "time.apple.com";
        NTP_SERVERS[1] = "1.us.pool.ntp.org";
        NTP_SERVERS[2] = "2.us.pool.ntp.org";

        NTP_SERVERS[3] = "time.apple.com";
        NTP_SERVERS[4] = "1.europe.pool.ntp.org";
        NTP_SERVERS[5] = "2.europe.pool.ntp.org";

        NTP_SERVERS[6] = "time.apple.com";
        NTP_SERVERS[7] = "1.asia.pool.ntp.org";
        NTP_SERVERS[8] = "2.asia.pool.ntp.org";

        NTP_SERVERS[9] = "time.apple.com";
        NTP_SERVERS[10] = "1.north-america.pool.ntp.org";
        NTP_SERVERS[11] = "1.south-america.pool.ntp.org";
        NTP_SERVERS[12] = "1.jp.pool.ntp.org";
        NTP_SERVERS[13] = "1.uk.pool.ntp.org";
        NTP_SERVERS[14] = "cn.pool.ntp.org";
        NTP_SERVERS[15] = "1.oceania.pool.ntp.org";
    }
    /**
     * Defaults to 0, so logD, logW and logE all stay silent until a caller raises it.
     */
    public static int logLevel; // fatal error = 1, warning = 2, debug/info = 3
    private static Tools singletonInstance;
    /**
     * Reference point for quickDistYds plus yards per degree of latitude and longitude measured
     * there, cached so each quick distance is two multiplies and a sqrt instead of a
     * Location.distanceTo call.
     */
    private LatLng quickDistRef;
    private double quickDistLatYPD;
    private double quickDistLonYPD;

    private Tools() {
        // Starts at (0,0) so quickDistYds gives a number even before setQuickDistRef is called.
        _setQuickDistRef(new LatLng(0, 0));
    }

    private static Tools getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new Tools();
        }
        return singletonInstance;
    }

    private void _setQuickDistRef(LatLng llbRef) {
        quickDistRef = new LatLng(llbRef.latitude, llbRef.longitude);
        // Both factors must be recomputed whenever the reference moves, because yards per degree
        // of longitude shrinks with latitude.
        quickDistLatYPD = Tools.getLatYPD(quickDistRef);
        quickDistLonYPD = Tools.getLonYPD(quickDistRef);
    }

    /**
     * Flat-plane approximation around the reference: each degree difference is scaled by its
     * cached factor, then Pythagoras. For example, 0.001° of latitude at about 121,000 yds per
     * degree gives about 121 yds; error grows with distance from the reference.
     */
    private double _quickDistYds(double lat, double lon) {
        double ltDy = (lat - quickDistRef.latitude) * quickDistLatYPD;
        double lnDy = (lon - quickDistRef.longitude) * quickDistLonYPD;
        return Math.sqrt(ltDy * ltDy + lnDy * lnDy);
    }

    public static Location latlng2loc(LatLng llb) {
        // Location here only carries coordinates so bearingTo and distanceTo can be used; no
        // provider data is involved.
        Location loc = new Location("");
        loc.setLatitude(llb.latitude);
        loc.setLongitude(llb.longitude);
        return loc;
    }

    public static float headingTo(LatLng llb1, LatLng llb2) {
        // bearingTo returns degrees east of true north, in the range -180 to 180.
        return latlng2loc(llb1).bearingTo(latlng2loc(llb2));
    }

    public static float headingToRads(LatLng llb1, LatLng llb2) {
        // Degrees to radians, e.g. a bearing of 90 becomes about 1.5708.
        return (float)(headingTo(llb1, llb2)*(Math.PI/180));
    }

    public static float projectedHeadingToRads(Projection proj, Point pt1, Point pt2) {
        // Both screen points are unprojected to ground coordinates first, so the heading reflects
        // map rotation and tilt rather than the screen direction.
        return headingToRads(proj.fromScreenLocation(pt1), proj.fromScreenLocation(pt2));
    }

    public static float distanceToM(LatLng llb1, LatLng llb2) {
        return latlng2loc(llb1).distanceTo(latlng2loc(llb2));
    }

    public static float distanceTo(LatLng llb1, LatLng llb2) {
        return meters2yards(distanceToM(llb1, llb2));
    }

    public static void setQuickDistRef(LatLng llbRef) {
        Tools.getInstance()._setQuickDistRef(llbRef);
    }

    public static double quickDistYds(double lat, double lon) {
        return Tools.getInstance()._quickDistYds(lat, lon);
    }

    public static double getYPPWag(Projection proj, LatLng llb) {
        // Samples 20 px left and right of the point's screen position and divides their ground
        // distance by the 40 px span; e.g. 10 yds across 40 px gives 0.25 yds per pixel. Returns
        // -1.0 when the left sample cannot be unprojected.
        Point ptCtr = proj.toScreenLocation(llb);
        LatLng llbL = proj.fromScreenLocation(new Point(ptCtr.x-20, ptCtr.y));
        if (llbL == null) return -1.0;
        LatLng llbR = proj.fromScreenLocation(new Point(ptCtr.x+20, ptCtr.y));
        return distanceTo(llbL, llbR)/40.0;
    }

    public static float yardsToCam(Projection proj, LatLng llb) {
        // Scales linearly with yards per pixel: doubling the measured ratio doubles the result,
        // and the -1.0 failure value from getYPPWag comes out negative.
        return (float)(getYPPWag(proj, llb) * (BallFlight.NOMINAL_CAMERA_HEIGHT / Tools.YPP_AT_MAX_ZOOM));
    }

    public static LatLng interpCoords(LatLng pt1, LatLng pt2, double xB) {
        // Out-of-range values are only logged; the blend below still extrapolates past either
        // endpoint.
        if (!(xB >= 0 && xB <= 1)) logW("bad X value!");
        // Linear blend of each coordinate: xB 0 gives pt1, 1 gives pt2, 0.5 the midpoint.
        double newX = pt1.latitude*(1-xB) + pt2.latitude*xB;
        double newY = pt1.longitude*(1-xB) + pt2.longitude*xB;
        return new LatLng(newX, newY);
    }

    ////////////////////

    public static LatLng getEnd(LatLng llbStart, float fRads, float fDistYds, double latYPD, double lonYPD) {

        // Heading 0 points north, so cos feeds latitude and sin feeds longitude, matching the
        // bearingTo convention; e.g. fRads = π/2 (east) leaves latitude unchanged.
        double dX = fDistYds * Math.cos(fRads);
        double dY = fDistYds * Math.sin(fRads);

        // Yards divided by yards per degree gives a degree offset; this flat approximation suits
        // short golf distances.
        double lat = llbStart.latitude + (dX/latYPD);
        double lon = llbStart.longitude + (dY/lonYPD);

        return new LatLng(lat, lon);
    }

    public static LatLng getEnd(LatLng llbStart, float fRads, float fDistYds) {

        // Factors are measured at the start point; the five-argument overload lets callers reuse
        // factors across many calls.
        double latYPD = Tools.getLatYPD(llbStart);
        double lonYPD = Tools.getLonYPD(llbStart);

        return getEnd(llbStart, fRads, fDistYds, latYPD, lonYPD);
    }

    public static double segmentDistYds(Projection proj, Point pt1, Point pt2) {
        LatLng llb1 = proj.fromScreenLocation(pt1);
        LatLng llb2 = proj.fromScreenLocation(pt2);
        return distanceTo(llb1, llb2);
    }

    public static double segmentDistYds(GoogleMap map, Point pt1, Point pt2) {
        return segmentDistYds(map.getProjection(), pt1, pt2);
    }

    /**
     * Measures a 0.01° step north in yards and multiplies by 100 to get yards per degree of
     * latitude, roughly constant everywhere.
     */
    public static double getLatYPD(Location llCtr) {
        Location llTop = new Location("");
        llTop.setLatitude(llCtr.getLatitude()+0.01);
        llTop.setLongitude(llCtr.getLongitude());
        float distMtrs = llCtr.distanceTo(llTop);
        return Tools.meters2yards(distMtrs)*100.0;
    }

    public static double getLatYPD(LatLng llbCtr) {
        return getLatYPD(latlng2loc(llbCtr));
    }
    ////////////////////////

    public static double getLonYPD(Location llCtr) {
        Location llTop = new Location("");
        llTop.setLatitude(llCtr.getLatitude());
        llTop.setLongitude(llCtr.getLongitude()+0.01);
        float distMtrs = llCtr.distanceTo(llTop);
        return Tools.meters2yards(distMtrs)*100.0;
    }

    public static double getLonYPD(LatLng llbCtr) {
        return getLonYPD(latlng2loc(llbCtr));
    }

    ////////////////////////

    public static double getYPP(GoogleMap map, LatLng llbNow, float fZoom, int iWidth, int iHeight) {
        // Temporarily moves the camera to llbNow at fZoom with tilt 0 (bearing kept) so the
        // projection is untilted, samples 50 px either side of the screen point (iWidth, iHeight)
        // vertically and horizontally, averages the two yards-per-pixel values, then restores the
        // original camera.
        CameraPosition cpOld = map.getCameraPosition();
        CameraPosition cpNew = new CameraPosition(llbNow, fZoom, 0.0f, cpOld.bearing);
        CameraUpdate cuNew = CameraUpdateFactory.newCameraPosition(cpNew);
        // moveCamera applies immediately, so the projection read next reflects the temporary
        // position.
        map.moveCamera(cuNew);

        Projection proj = map.getProjection();

        int pixDelta = 50;
        LatLng llbN = proj.fromScreenLocation(new Point(iWidth, iHeight - pixDelta));
        LatLng llbS = proj.fromScreenLocation(new Point(iWidth, iHeight + pixDelta));
        LatLng llbW = proj.fromScreenLocation(new Point(iWidth - pixDelta, iHeight));
        LatLng llbE = proj.fromScreenLocation(new Point(iWidth + pixDelta, iHeight));

        double YPPVert = Tools.distanceTo(llbN, llbS)/(2*pixDelta);
        double YPPHorz = Tools.distanceTo(llbW, llbE)/(2*pixDelta);

        double avgYPP = (YPPVert + YPPHorz)/2;

        Tools.logD("vert ypp: "+YPPVert+", horz ypp: "+YPPHorz);

        // Restores the caller's view; skipping this would leave the map at the sampling position.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cpOld));

        return avgYPP;
    }

    public static float getNecessaryZoomToSeeAllInRadius(GoogleMap map,
                                                         double dRadiusYds, LatLng llbCtr,
                                                         int iWidth, int iHeight,
                                                         double dPercentOfScrn, float fZoomCurr) {
        // Each whole zoom step halves or doubles map scale, so the needed change is log2 of how
        // much too large the radius appears. E.g. 200 yds at 0.5 yds/px is 400 px; goal 1000 × 0.2
        // = 200 px; ratio 2 gives fZoomCurr − 1.
        int iSmallerScrnDim = Math.min(iWidth, iHeight);
        double dYPPNow = Tools.getYPP(map, llbCtr, fZoomCurr, iWidth, iHeight);
        double dRadiusNowPix = dRadiusYds / dYPPNow;
        double dGoalRadiusPix = iSmallerScrnDim * dPercentOfScrn;

        // A radius that already fits returns the current zoom unchanged; this method only zooms
        // out.
        if (dRadiusNowPix < dGoalRadiusPix) return fZoomCurr;

        double dScaleFactor = dRadiusNowPix / dGoalRadiusPix;
        double dDeltaZoom = Math.log(dScaleFactor) / Math.log(2);

        return fZoomCurr - (float)dDeltaZoom;
    }

    public static double getProjectedYards(float fMapTilt, double dGroundDistYd) {

        double dTiltRads = fMapTilt * (Math.PI/180);
        // sin(t)/sin(π/2 − t) equals tan(t), so the result is dGroundDistYd × tan(tilt): 0 at tilt
        // 0, equal to the input at 45°. threespace2screen uses it to turn an altitude into a
        // ground offset.
        return dGroundDistYd * Math.sin(dTiltRads) / Math.sin(Math.PI/2 - dTiltRads);
    }

    public static double getProjectedYards(GoogleMap map, double dGroundDistYd) {
        return getProjectedYards(map.getCameraPosition().tilt, dGroundDistYd);
    }

    /**
     * Places a point that is dPerpAltYards above llbGnd on screen. It moves along the ground in
     * the direction that appears screen-up from llbGnd by the tilt-projected height, then projects
     * that ground point.
     */
    public static Point threespace2screen(GoogleMap map, LatLng llbGnd, double dPerpAltYards) {
        Projection proj = map.getProjection();
        CameraPosition camPos = map.getCameraPosition();

        Point ptGnd = proj.toScreenLocation(llbGnd);
        // A point 30 px above the ground point gives the on-screen up direction; unprojecting it
        // accounts for map rotation.
        Point ptNorth = new Point(ptGnd.x, ptGnd.y - 30);
        float fHeadingRads = 0;
        try {
            fHeadingRads = Tools.projectedHeadingToRads(proj, ptGnd, ptNorth);
        } catch(Exception e) {
            // If unprojecting fails, the camera bearing is used as the screen-up heading instead.
            fHeadingRads = camPos.bearing * (float)(Math.PI / 180);
        }
        LatLng llbBall = Tools.getEnd(llbGnd,
                                      fHeadingRads,
                                      (float)Tools.getProjectedYards(camPos.tilt, dPerpAltYards));
        return proj.toScreenLocation(llbBall);
    }

    ////////////////////


    public static float getTextHeight(Paint p, String sTxt) {
        Rect rectBounds = new Rect();
        p.getTextBounds(sTxt, 0, sTxt.length(), rectBounds);
        // Uses the tight glyph bounds, not font metrics, so height depends on the characters, e.g.
        // "a" is shorter than "A".
        return rectBounds.bottom - rectBounds.top;
    }

    public static float getTextWidth(Paint p, String sTxt) {
        Rect rectBounds = new Rect();
        p.getTextBounds(sTxt, 0, sTxt.length(), rectBounds);
        return rectBounds.right - rectBounds.left;
    }

    public static float getTargetSize(Paint p, String sTxt, float fTargetWid) {
        // Text width is proportional to text size, so width is measured once at size 100 and
        // scaled. E.g. 250 px at size 100 is 2.5 px per unit; a 500 px target gives size 200. The
        // original size is restored so the Paint is left unchanged.
        float fOldSize = p.getTextSize();

        float fBaseSize = 100.0f;
        p.setTextSize(fBaseSize);
        float fBaseWid = p.measureText(sTxt);

        float fWidPer1 = fBaseWid / fBaseSize;
        float fTargetSize = fTargetWid / fWidPer1;

        p.setTextSize(fOldSize);

        return fTargetSize;
    }

    public static float getTargetSizeByHt(Paint p, String sTxt, float fTargetHt) {
        float fOldSize = p.getTextSize();

        float fBaseSize = 100.0f;
        p.setTextSize(fBaseSize);
        // Same proportional method as getTargetSize but by glyph-bounds height; the Paint's size
        // is restored afterward.
        float fBaseHt = getTextHeight(p, sTxt);

        float fHtPer1 = fBaseHt / fBaseSize;
        float fTargetSize = fTargetHt / fHtPer1;

        p.setTextSize(fOldSize);

        return fTargetSize;
    }

    public static float getTargetSizeByDims(Paint p, String sTxt, float fTargetWid, float fTargetHt) {
        // Taking the smaller size makes the text fit within both the width and the height.
        return Math.min(getTargetSize(p, sTxt, fTargetWid),
                        getTargetSizeByHt(p, sTxt, fTargetHt));
    }

    /**
     * Unlike getTargetSize, this leaves the Paint at the computed size and returns half of the
     * resulting glyph height.
     */
    public static float setTargetTextSize(Paint p, String sTxt, float fTargetWid) {
        float fBaseSize = 100.0f;
        p.setTextSize(fBaseSize);
        float fBaseWid = p.measureText(sTxt);

        float fWidPer1 = fBaseWid / fBaseSize;
        float fTargetSize = fTargetWid / fWidPer1;

        p.setTextSize(fTargetSize);
        // get height
        return (getTextHeight(p, sTxt) / 2);
    }

    /**
     * Leaves the Paint at the size that hits the target height and returns the resulting text
     * width.
     */
    public static float setTargetTextSizeByHt(Paint p, String sTxt, float fTargetHt) {
        float fBaseSize = 100.0f;
        p.setTextSize(fBaseSize);
        float fBaseHt = getTextHeight(p, sTxt);

        float fHtPer1 = fBaseHt / fBaseSize;
        float fTargetSize = fTargetHt / fHtPer1;

        p.setTextSize(fTargetSize);
        return p.measureText(sTxt);
    }

    public static float setTargetTextSizeByDims(Paint p, String sTxt, float fTargetWid, float fTargetHt) {
        // getTargetSizeByDims restores the Paint's size, so the chosen size is applied here.
        float fTargetSize = getTargetSizeByDims(p, sTxt, fTargetWid, fTargetHt);
        p.setTextSize(fTargetSize);
        return (Tools.getTextHeight(p, sTxt) / 2);
    }

    ////////////////////////////////////////////


    public static float rotX_CW(float x, float y, double fRads) {
        // Standard rotation matrix; on a canvas where y grows downward it turns clockwise, e.g.
        // (1,0) by π/2 becomes (0,1), directly below.
        return (float)(x*Math.cos(fRads) - y*Math.sin(fRads));
    }

    public static float rotY_CW(float x, float y, double fRads) {
        return (float)(x*Math.sin(fRads) + y*Math.cos(fRads));
    }

    ////////////////////////////////////////

    public static int fadeColor(int c, int a) {
        // Keeps the RGB channels and replaces alpha with a, which Color.argb expects in 0–255.
        return Color.argb(a, Color.red(c), Color.green(c), Color.blue(c));
    }

    //////////////////////////////////

    public static void nonan(double d, String sErr) throws CustomExceptions.NanValues {
        // Turns a NaN into a checked exception carrying sErr so callers must handle it explicitly.
        if (Double.isNaN(d)) throw new CustomExceptions.NanValues(sErr);
    }

    public static void nonan(float f, String sErr) throws CustomExceptions.NanValues {
        if (Float.isNaN(f)) throw new CustomExceptions.NanValues(sErr);
    }

    ///////////////////////////////////

    public static double[] lnLeastSquares(double[] dX, double[] dY) {
        // Fits y = t + m·ln(x) by ordinary least squares on ln x and returns {t, m}; returns null
        // when the arrays differ in length.
        if (dX.length != dY.length) {
            logD("LSQ dataset lengths don't match!");
            return null;
        }

        // only points with x > 0.1 are used (ln of small/non-positive x is unusable)
        double[] dXuse = new double[dX.length];
        double[] dYuse = new double[dX.length];
        // i counts the kept points; the use arrays are sized for all input, but only their first i
        // entries are read.
        int i = 0;
        for (int j = 0; j < dX.length; j++) {
            if (dX[j] > 0.1) {
                dXuse[i] = dX[j];
                dYuse[i]= dY[j];
                i++;
            }
        }

        // Running sums over kept points, names as they stand: dXY is Σy·ln x, dY2 is Σy, dX2 is
        // Σln x, dX3 is Σ(ln x)².
        double dXY = 0;
        double dY2 = 0;
        double dX2 = 0;
        double dX3 = 0;

        for (int j = 0; j < i; j++) {
            double dL0 = Math.log(dXuse[j]);
            dXY += dYuse[j]*dL0;
            dY2 += dYuse[j];
            dX2 += dL0;
            dX3 += dL0*dL0;
        }
        double n = (double)i;

        // Slope from the normal equations. E.g. points (e,1) and (e²,2) give n=2, dXY=5, dY2=3,
        // dX2=3, dX3=5, so m=(10−9)/(10−9)=1 and t=0. Fewer than two distinct kept x values make
        // the divisor zero.
        double m = (n*dXY - dY2*dX2);
        m /= (n*dX3 - dX2*dX2);

        double t = (dY2 - m*dX2);
        t /= n;

        double[] dRet = new double[2];
        dRet[0] = t;
        dRet[1] = m;

        return dRet;
    }

    /**
     * Terms are stored highest power first, so coeffs[0] is the leading coefficient: {2,3,1} is
     * 2x² + 3x + 1.
     */
    public static class Polynomial {
        public ArrayList<Term> terms;
        public int order;

        public Polynomial(double[] coeffs) {
            order = coeffs.length - 1;
            terms = new ArrayList<>();
            for (int i = order; i >= 0; i--) {
                terms.add(new Term(i, coeffs[order - i]));
            }
        }

        public double solve(double x) {
            double solVal = 0;
            for (Term t : terms) {
                solVal += t.solve(x);
            }
            return solVal;
        }

        /**
         * Multiplies each term's coefficient by its power, skipping the last (constant) term,
         * which yields the highest-first coefficients of the next lower order, e.g. 2x²+3x+1 gives
         * {4,3}.
         */
        public Polynomial derivative() {
            double[] deriv = new double[order];
            for (int i = 0; i < order; i++) {
                deriv[i] = terms.get(i).coeffVal * terms.get(i).order;
            }
            return new Polynomial(deriv);
        }

        public Polynomial integral() {
            return integral(0);
        }

        /**
         * Term i has power order−i, so its coefficient is divided by the new power order+1−i, and
         * the constant is appended last; e.g. 4x+3 gives {2,3,constant}.
         */
        public Polynomial integral(double constant) {
            double[] integ = new double[order+2];
            for (int i = 0; i <= order; i++) {
                integ[i] = terms.get(i).coeffVal / (order+1-i);
            }
            integ[order+1] = constant;
            return new Polynomial(integ);
        }

        /**
         * Bisection: evaluates the midpoint and returns it once within precision; otherwise it
         * keeps the half whose ends lie on opposite sides of the target. The target must lie
         * between solve(xMin) and solve(xMax), since precision is the only stopping rule. E.g. x²
         * on [0,4] with target 1: midpoint 2 gives 4, so it moves to [0,2], whose midpoint 1
         * matches.
         */
        public double inverseSolve(double yTarget, double xMin, double xMax, double precision) {
            double xAvg = (xMin+xMax)/2;
            double yVal = this.solve(xAvg);

            if (Math.abs(yVal-yTarget) < precision) return xAvg;

            // Both flags mean "below target"; when the midpoint and xMin agree, the crossing lies
            // in the upper half.
            boolean yAboveTgt = yVal < yTarget;
            boolean minAboveTgt = this.solve(xMin) < yTarget;

            return (yAboveTgt == minAboveTgt) ?
                                inverseSolve(yTarget, xAvg, xMax, precision):
                    inverseSolve(yTarget, xMin, xAvg, precision);
        }

        public static class Term {
            public double coeffVal;
            public int order;

            public Term(int _order, double _coeffVal) {
                order = _order;
                coeffVal = _coeffVal;
            }

            public double solve(double x) {
                return coeffVal * (Math.pow(x, order));
            }

            public String toString() {
                // Prints the power explicitly, e.g. "3.0x^1", with no simplification of powers 0
                // or 1.
                return coeffVal+"x^"+order;
            }
        }

        public String toString() {
            // Joins terms highest power first, e.g. "2.0x^2 + 3.0x^1 + 1.0x^0".
            String sRet = "";
            for (int i = 0; i <= order; i++) {
                if (i != 0) sRet += " + ";
                sRet += terms.get(i).toString();
            }
            return sRet;
        }

        // quadratic least-squares fit, solving the normal equations by elimination
        public static Polynomial fromLeastSquares(double[] dX, double[] dY) {
            // Coefficients come back highest first as {a, b, c} for ax² + bx + c; three points on
            // y = x² + 1, such as (0,1), (1,2), (2,5), give exactly {1, 0, 1}.
            if (dX.length != dY.length) {
                logD("LSQ dataset length mismatch!");
                return null;
            }

            // The _r1, _r2 and _r3 sums hold equal values, one copy per row of the 3×3 normal
            // matrix: row 1 is [Σx⁴ Σx³ Σx² | Σx²y], row 2 is [Σx³ Σx² Σx | Σxy], row 3 is [Σx² Σx
            // N | Σy].
            double dSumX3_r1 = 0;
            double dSumX2_r1 = 0;
            double dSumX2Y = 0;
            double dSumX3_r2 = 0;
            double dSumX2_r2 = 0;
            double dSumX_r2 = 0;
            double dSumXY = 0;
            double dSumX2_r3 = 0;
            double dSumX_r3 = 0;
            double N = 0;
            double dYtot = 0;
            double dSumX4 = 0;
            for (int i = 0; i < dX.length; i++) {
                dSumX4 += Math.pow(dX[i], 4);
                dSumX3_r1 += Math.pow(dX[i], 3);
                dSumX2_r1 += dX[i] * dX[i];
                dSumX2Y += dY[i] * dX[i] * dX[i];
                dSumX3_r2 += Math.pow(dX[i], 3);
                dSumX2_r2 += dX[i] * dX[i];
                dSumX_r2 += dX[i];
                dSumXY += dY[i] * dX[i];
                dSumX2_r3 += dX[i] * dX[i];
                dSumX_r3 += dX[i];
                N += 1;
                dYtot += dY[i];
            }

            // b and f are the multipliers that clear the x² column from rows 2 and 3 using row 1;
            // c, d and e are the reduced row 2. g then clears row 3's x column using the reduced
            // row 2.
            double b = -dSumX3_r2/dSumX4;
            double c = dSumX2_r2 + dSumX3_r1*b;
            double d = dSumX_r2 + dSumX2_r1*b;
            double e = dSumXY + b*dSumX2Y;
            double f = -dSumX2_r3/dSumX4;
            double g = -(dSumX_r3 + dSumX3_r1*f)/c;

            double[] coeffs = new double[3];
            // Back-substitution runs from the constant term up to the leading one, each step using
            // the values just found.
            coeffs[2] = (dYtot + f*dSumX2Y + g*e)/(N + dSumX2_r1*f + d*g);
            coeffs[1] = (e - d*coeffs[2])/c;
            coeffs[0] = (dSumX2Y - (dSumX3_r1*coeffs[1] + dSumX2_r1*coeffs[2]))/dSumX4;

            return new Polynomial(coeffs);
        }
    }


    ///////////////////////////////////////////////////


    public static double euclideanDist(double x1, double y1, double x2, double y2) {
        double dX = x2 - x1;
        double dY = y2 - y1;
        return Math.sqrt(dX*dX + dY*dY);
    }

    /**
     * Perpendicular distance to the infinite line through the two points, as cross product over
     * length: the line (0,0)–(2,0) and point (1,3) give |−6|/2 = 3. Identical line points make the
     * divisor zero.
     */
    public static double pointDistToLine(double lX1, double lY1, double lX2, double lY2, double pX, double pY) {
        double dX = lX2 - lX1;
        double dY = lY2 - lY1;
        return Math.abs((lY1 - pY)*dX - (lX1 - pX)*dY) / Math.sqrt(dX*dX + dY*dY);
    }

    /**
     * Roots are computed once in the constructor; after changing a, b or c, call solve again.
     */
    public static class Quadratic {
        public double a,b,c;
        public int numRoots;
        public double root1, root2;

        public Quadratic(double _a, double _b, double _c) {
            a = _a;
            b = _b;
            c = _c;
            solve();
        }

        public void solve() {
            double discriminant = b*b - 4*a*c;
            // The zero check is exact, so a tiny rounding error turns a double root into two close
            // roots or none.
            if (discriminant < 0) {
                numRoots = 0;
                return;
            }
            if (discriminant == 0) {
                // With one root, root2 keeps its earlier value, which is why getSpan requires two
                // roots.
                numRoots = 1;
                root1 = -b/(2*a);
                return;
            }
            numRoots = 2;
            root1 = (-b + Math.sqrt(discriminant))/(2*a);
            root2 = (-b - Math.sqrt(discriminant))/(2*a);

        }

        public double getMinRoot() {
            return Math.min(root1, root2);
        }

        public double getMaxRoot() {
            return Math.max(root1, root2);
        }

        public double getSpan(double dRangeMin, double dRangeMax) {
            // Length of the overlap between [min root, max root] and [dRangeMin, dRangeMax]: roots
            // 1 and 5 with range 3 to 10 give 5 − 3 = 2; disjoint intervals clamp to 0.
            if (numRoots < 2) return 0;
            double dLowLim = getMinRoot();
            double dHiLim = getMaxRoot();
            double dLowLimActual = Math.max(dRangeMin, dLowLim);
            double dHiLimActual = Math.min(dRangeMax, dHiLim);
            double dSpan = dHiLimActual - dLowLimActual;
            return (dSpan < 0 ? 0 : dSpan);
        }
    }

    /**
     * thetaRads is the angle around the z axis and phiRads the angle down from +z, both in
     * radians.
     */
    public static class SphericalCoord {
        public double r;
        public double thetaRads, phiRads;

        public SphericalCoord(double _r, double _theta, double _phi) {
            r = _r;
            thetaRads = _theta;
            phiRads = _phi;
        }

        public static SphericalCoord fromVector(Physics.Vector v, boolean northpole) {
            // With northpole set, atan2's arguments swap so theta is measured from the y axis
            // toward x instead of from x toward y. A zero vector makes phi NaN.
            if (!northpole) return new SphericalCoord(
                    v.magnitude(),
                    Math.atan2(v.y, v.x),
                    Math.acos(v.z / v.magnitude()));
            else return new SphericalCoord(
                    v.magnitude(),
                    Math.atan2(v.x, v.y),
                    Math.acos(v.z / v.magnitude()));
        }

        public static SphericalCoord fromVector(Physics.Vector v) {
            return fromVector(v, false);
        }

        public Physics.Vector toVector() {
            // Starts from a unit vector in the y–z plane at polar angle phi, applies rotateZEoN
            // with theta, then scales to length r.
            return new Physics.Vector(0, Math.sin(phiRads), Math.cos(phiRads))
                            .rotateZEoN(thetaRads)
                            .scalarMult(r);

        }
    }

    ////////////////////////////////////////////////

    public static void drawRightTriangleRec(Canvas canvas, Paint paint, int x, int y, int xLeg, int yLeg) {
        // Approximates a filled right triangle with its corner at (x,y) and signed legs by filling
        // the half-leg rectangle at the corner, then recursing on the two smaller triangles beyond
        // it. E.g. legs 4,4 at (0,0) fill (0,0)–(2,2), then recurse at (0,3) and (3,0), each with
        // legs 1,1.
        logD(xLeg + " " + yLeg);
        // A zero leg ends the recursion; a leg of ±1 draws a single line instead.
        if (xLeg == 0) return;
        if (yLeg == 0) return;
        if (Math.abs(xLeg) == 1) {
            canvas.drawLine((float)x, (float)y, (float)x, (float)(yLeg/2 + y), paint);
            return;
        }
        if (Math.abs(yLeg) == 1) {
            canvas.drawLine((float)x, (float)y, (float)(xLeg/2 + x), (float)y, paint);
            return;
        }
        // Both flags are true for a positive leg, choosing the side on which the next strip starts
        // one pixel past the rectangle.
        boolean xLTZero = xLeg > 0;
        boolean yLTZero = yLeg > 0;
        int xHalf = x + xLeg/2;
        int yHalf = y + yLeg/2;
        canvas.drawRect(Math.min(x, xHalf), Math.min(y, yHalf), Math.max(x, xHalf), Math.max(y, yHalf), paint);

        int yBase = yLTZero ? yHalf + 1 : yHalf - 1;
        int yTop = yLeg;
        double xTop = (1 - (1.0*(yBase-y)/(double)yLeg))*xLeg;
        xTop = (int)xTop;
        drawRightTriangleRec(canvas, paint, x, yBase, (int)xTop, yTop-(yBase-y));

        int xBase = xLTZero ? xHalf + 1 : xHalf - 1;
        int xTop2 = xLeg - (xBase-x);
        double yTop2 = (1 - (1.0*(xBase-x)/(double)xLeg))*yLeg;
        yTop2 = (int)yTop2;
        drawRightTriangleRec(canvas, paint, xBase, y, xTop2, (int)yTop2);
    }

    public static void drawRightTriangle(Canvas canvas, Paint paint, int x, int y, int xLeg, int yLeg) {
        // Changes the caller's Paint to a 1 px stroke and fill style, and does not restore either
        // setting.
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        drawRightTriangleRec(canvas, paint, x, y, xLeg, yLeg);
    }

    ///////////////////////////////////////////////

    public static void reportBigStr(String str) {
        // Splitting on newlines logs each line as its own logD entry.
        String[] strLines = str.split("\n");
        for (String s : strLines) logD(s);
    }

    public static String toGE(LatLng llb) {
        // Longitude comes first, then latitude, with altitude fixed at 0.
        return llb.longitude+","+llb.latitude+",0";
    }

    /**
     * Maps pixels to a −1..1 range with y pointing up, using MainActivity's display size. E.g. on
     * 1080×1920, (1080,0) becomes (1,1), the top-right corner. With bAbsolute, pt is taken as an
     * offset from the center and not re-centered.
     */
    public static PointF screenCoords2GL(Point pt, boolean bAbsolute) {
        double dX = pt.x;
        double dY = pt.y;
        double dHalfSrnWid = MainActivity.displayWidth/2.0;
        double dHalfSrnHt = MainActivity.displayHeight/2.0;
        if (!bAbsolute) {
            dX -= dHalfSrnWid;
            dY -= dHalfSrnHt;
        }
        return new PointF((float)(dX/dHalfSrnWid), (float) -(dY/dHalfSrnHt));
    }

    public static PointF screenCoords2GL(Point pt) {
        return screenCoords2GL(pt, false);
    }

    public static float getPaintTextSizeFromInches(float fInches) {

        if (MainActivity.displayDPI < 0) { // DPI info unavailable
            return 22;
        }

        // DPI times inches gives pixels; the fallback above is a fixed size used whenever DPI is
        // negative.
        return MainActivity.displayDPI * fInches;
    }

    public static float inchesToPixels(float fInches) {

        // Without DPI the inch value is scaled by a fixed pixels-per-inch factor.
        if (MainActivity.displayDPI < 0) // DPI info unavailable
            return fInches * 375;

        return MainActivity.displayDPI * fInches;
    }

    ///////////////////////////////////////////////

    public static int calcPayout(int iMaxEntry, int iBase, double fExpScale, double fExponent,
                                 int iMaxPOTE, int iUseNTEs, long lFinalPos, int iNumTGLs) {

        // Top prize grows with the count of iNumTGLs as iBase + fExpScale·n^fExponent; when
        // iMaxPOTE equals iUseNTEs the full prize plus iMaxEntry is paid.
        double fWinAmt = iBase + fExpScale*Math.pow((double)iNumTGLs, fExponent);
        if (iMaxPOTE == iUseNTEs) {
            return (int)fWinAmt + iMaxEntry;
        } else {
            double fCr = 0.5;

            // fX is chosen so that 0.5^fX equals 1 − iMaxEntry/fWinAmt. Position 1 then pays
            // fWinAmt + iMaxEntry, the halfway position pays 2·iMaxEntry, and position n+1 pays
            // iMaxEntry. E.g. prize 100 and entry 20 give about 120, 40 and 20. fWinAmt must
            // exceed iMaxEntry for the log to be defined.
            double fWinRot = 1 - iMaxEntry/fWinAmt;
            double fX = Math.log(fWinRot) / Math.log(fCr);

            double fPctWinCoef = Math.pow((lFinalPos-1)/(double)iNumTGLs, fX);
            return (int)((1 - fPctWinCoef)*fWinAmt) + iMaxEntry;
        }
    }

    public static void testPayouts(int iMaxEntry, int iBase, double fExpScale, double fExponent) {

        int n = 1;
        // Logs payouts for n = 1, 10, … 100000. Equal 59s force the full-prize branch, then 60
        // versus 59 selects the decay branch at ranks of each tenth of n.
        for (int j = 0; j < 6; j++) {
            n = (j==0) ? 1 : n*10;
            int iMost = calcPayout(iMaxEntry, iBase, fExpScale, fExponent, 59, 59, 1, n);
            logD("WIN (n="+n+") = "+iMost);
            if (j == 0) continue;
            for (int i = 1; i < 10; i++) {
                int iTestRank = (n/10)*i;
                iMost = calcPayout(iMaxEntry, iBase, fExpScale, fExponent, 60, 59, iTestRank, n);
                logD("earn (n="+n+", r="+iTestRank+") = "+iMost);
            }
        }
    }

    ///////////////////////////////////////////

    public static void recursiveRandoSeed(Random rand, long lSeed, int iSpin) {
        // Each pass reseeds from the generator's own next value, so the final state depends on
        // both lSeed and iSpin; iSpin must be 0 or more for the recursion to end.
        rand.setSeed(lSeed);
        if (iSpin == 0) return;
        recursiveRandoSeed(rand, rand.nextLong(), iSpin-1);
    }

    public static void showHeapSize(String sExtra) {
        // Native heap bytes converted to the megabytes shown in the log line.
        Double dHeapSize = new Double(Debug.getNativeHeapAllocatedSize()) /
                            new Double(1.048576E6);
        String sLog = ("[MEM DBG] HEAP SIZE = "+dHeapSize+" MB");
        if (sExtra != null) sLog += " (note: "+sExtra+")";
        logD(sLog);
    }

    public static void showHeapSize() {
        showHeapSize(null);
    }

    public static double meters2yards(double dMeters) {
        return (dMeters*1.09361);
    }

    public static float meters2yards(float fMeters) {
        return (fMeters*1.09361f);
    }

    public static double yards2meters(double dYards) {
        return (dYards/1.09361);
    }

    public static double mps2mph(double dMps) {
        return (dMps*2.23694);
    }

    public static void logD(String sMsg) {
        // Levels are cumulative: 3 enables debug, warning and error output, 2 warning and error, 1
        // error only.
        if (logLevel < 3) return;
        Log.d("MapTest", sMsg);
    }

    public static void logW(String sMsg) {
        if (logLevel < 2) return;
        Log.w("MapTest", sMsg);
    }

    public static void logW(String sMsg, Exception e) {
        if (logLevel < 2) return;
        Log.w("MapTest", sMsg, e);
    }

    public static void logE(String sMsg) {
        if (logLevel < 1) return;
        Log.e("MapTest", sMsg);
    }

    public static float getMaxTilt(float fZoom) {
        // Piecewise-linear and continuous: 30° below zoom 10, rising 3.75° per level to 45° at 14,
        // then 15° per level to the 67.5° cap at 15.5. E.g. zoom 12 gives 37.5°.
        if (fZoom > 15.5) return 67.5f;
        if (fZoom >= 14) {
            return(45.0f + 15.0f*(fZoom - 14.0f));
        }
        if (fZoom >= 10) {
            return (30.0f + 3.75f*(fZoom - 10.0f));
        }
        return 30.0f;
    }

    public static boolean initTrueTime() {
        // Up to four passes over all 16 hosts; each initialize call does network I/O and throws on
        // failure. The first success returns true, and each failed pass widens the allowed root
        // delay by 75 (100, 175, 250, 325).
        int iRetryCount = 0;
        int iTolerance = 100;
        while (iRetryCount < 4) {
            for (int i = 0; i < Tools.NTP_SERVERS.length; i++) {
                try {
                    TrueTime.build()
                            .withRootDelayMax(iTolerance)
                            .withNtpHost(Tools.NTP_SERVERS[i])
                            .initialize();
                    return true;
                } catch (Exception e) {
                    continue;
                }
            }
            iTolerance += 75;
            iRetryCount++;
        }
        Tools.logW("WOW there's no NTP to be had here!");
        return false;
    }
}
