package com.jalledor.golfgamealpha.utility;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.ElevationProfile;
import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Topography implements ElevationProfile {
    protected Vector[][] data;
    protected LatLng neCorner, swCorner;
    protected double latStep, lonStep; // step between data points
    protected double refDiagDistSq; // square of length of diagonal in same units as lat/lon coords
    protected double[][] elevation; // vertical elevation per data point

    private double ttlLat, ttlLon;

    public Topography(Vector[][] d, LatLng sw, LatLng ne) {
        swCorner = sw;
        neCorner = ne;
        data = d;
        elevation = null;
        init();
    }

    // uniform slope over a small box around the given center
    public Topography(LatLng center, Vector v) {
        swCorner = new LatLng(center.latitude - 0.01, center.longitude - 0.01);
        neCorner = new LatLng(center.latitude + 0.01, center.longitude + 0.01);
        data = new Vector[2][2];

        // All four cells reference the same Vector v, so editing one normal in place changes the
        // whole box.
        for (int i = 0; i < 4; i++)
            data[i / 2][i % 2] = v;
        elevation = null;
        init();
    }

    public Topography(LatLng sw, LatLng ne, Vector v) {
        swCorner = sw;
        neCorner = ne;
        data = new Vector[2][2];

        // All four cells share the one Vector v.
        for (int i = 0; i < 4; i++)
            data[i / 2][i % 2] = v;
        elevation = null;
        init();
    }
    public Topography(LatLng sw, LatLng ne) {
        this(sw, ne, new Vector(0, 0, 1));
    }

    private void init() {
        ttlLat = neCorner.latitude - swCorner.latitude;
        ttlLon = neCorner.longitude - swCorner.longitude;
        // Steps divide each span by the point count, and grid point (i, j) lies at sw + (i *
        // latStep, j * lonStep). Example: a 0.02-degree box with 2 points per side gives steps of
        // 0.01. Requires at least one row and a nonempty first row.
        latStep = ttlLat / data.length;
        lonStep = ttlLon / data[0].length;
        refDiagDistSq = latStep * latStep + lonStep * lonStep;

    }

    // Reads fixed-width text fields: corners, dimensions, then per point a normal and an elevation
    public Topography(InputStream inp) {
        // Fields are fixed-width text. There are 16 bytes for each corner coordinate (sw lat, sw
        // lon, ne lat, ne lon), 3 for each dimension, and 10 each for a point's three normal
        // components and its elevation. That makes 40 bytes per point, and buf fits the widest
        // field.
        byte[] buf = new byte[16 * 2];
        swCorner = new LatLng(parseDblVal(inp, buf, 16), parseDblVal(inp, buf, 16));
        neCorner = new LatLng(parseDblVal(inp, buf, 16), parseDblVal(inp, buf, 16));
        int dataLen0 = parseIntVal(inp, buf, 3);
        int dataLen1 = parseIntVal(inp, buf, 3);
        Tools.logD("topo data dims: " + dataLen0 + "x" + dataLen1);

        data = new Vector[dataLen0][dataLen1];
        elevation = new double[dataLen0][dataLen1];
        int cnt = 0;
        for (int i = 0; i < dataLen0; i++) {
            for (int j = 0; j < dataLen1; j++) {
                data[i][j] = new Vector(parseDblVal(inp, buf, 10), parseDblVal(inp, buf, 10), parseDblVal(inp, buf, 10));
                elevation[i][j] = parseDblVal(inp, buf, 10);
                cnt++;
            }
        }
        Tools.logD("read " + cnt + " slope vectors");

        init();
    }

    public void debug() {
        for (int i = 0; i < data.length; i++)
            for (int j = 0; j < data[i].length; j++)
                Tools.logD(data[i][j].toString());
    }

    @Override
    public Vector normal(LatLng whereAt) {
        // Points on or outside the box edges get a flat, straight-up normal.
        if (whereAt.latitude <= swCorner.latitude || whereAt.latitude >= neCorner.latitude ||
                whereAt.longitude <= swCorner.longitude || whereAt.longitude >= neCorner.longitude) {
            return new Vector(0, 0, 1);
        }

        double latDiff = whereAt.latitude - swCorner.latitude;
        double lonDiff = whereAt.longitude - swCorner.longitude;

        int xIdx = (int) (latDiff / latStep);
        int yIdx = (int) (lonDiff / lonStep);
        // Clamping keeps both the cell and its +1 neighbour in range, which needs at least 2 rows
        // and 2 columns. Past the last cell, xPct or yPct exceeds 1 and the blend extrapolates.
        if (xIdx >= data.length - 1)
            xIdx = data.length - 2;
        if (yIdx >= data[0].length - 1)
            yIdx = data[0].length - 2;
        int xn = xIdx + 1;
        int yn = yIdx + 1;

        Vector v00 = data[xIdx][yIdx];
        Vector v01 = data[xIdx][yn];
        Vector v10 = data[xn][yIdx];
        Vector v11 = data[xn][yn];

        double x0 = swCorner.latitude + xIdx * latStep;
        double x1 = x0 + latStep;
        double y0 = swCorner.longitude + yIdx * lonStep;
        double y1 = y0 + lonStep;

        double xPct = (whereAt.latitude - x0) / latStep;
        double yPct = (whereAt.longitude - y0) / lonStep;

        // look at X axis between Y axes, then look at Y axis between them
        Vector vX0 = v00.scalarMult(1 - xPct).add(v10.scalarMult(xPct)).normalizeGet();
        Vector vX1 = v01.scalarMult(1 - xPct).add(v11.scalarMult(xPct)).normalizeGet();
        // Each blend is renormalized, so a unit vector is returned.
        return vX0.scalarMult(1 - yPct).add(vX1.scalarMult(yPct)).normalizeGet();
    }

    @Override
    public double elevation(LatLng whereAt) {
        // Only the stream constructor fills elevation. With any other constructor every point
        // reports 0, as do points on or outside the box.
        if (elevation == null)
            return 0.0;
        if (whereAt.latitude <= swCorner.latitude || whereAt.latitude >= neCorner.latitude ||
                whereAt.longitude <= swCorner.longitude || whereAt.longitude >= neCorner.longitude) {
            return 0.0;
        }

        double latDiff = whereAt.latitude - swCorner.latitude;
        double lonDiff = whereAt.longitude - swCorner.longitude;

        int xIdx = (int) (latDiff / latStep);
        int yIdx = (int) (lonDiff / lonStep);
        if (xIdx >= elevation.length - 1)
            xIdx = elevation.length - 2;
        if (yIdx >= elevation[0].length - 1)
            yIdx = elevation[0].length - 2;
        int xn = xIdx + 1;
        int yn = yIdx + 1;

        double e00 = elevation[xIdx][yIdx];
        double e01 = elevation[xIdx][yn];
        double e10 = elevation[xn][yIdx];
        double e11 = elevation[xn][yn];

        double x0 = swCorner.latitude + xIdx * latStep;
        double x1 = x0 + latStep;
        double y0 = swCorner.longitude + yIdx * lonStep;
        double y1 = y0 + lonStep;

        double xPct = (whereAt.latitude - x0) / latStep;
        double yPct = (whereAt.longitude - y0) / lonStep;

        // bilinear interpolation between the four surrounding grid points
        return (e00 * (1 - xPct) + e10 * xPct) * (1 - yPct) + (e01 * (1 - xPct) + e11 * xPct) * yPct;
    }


    /**
     * Reads len bytes into the start of buf and parses them. Any exception is logged and the value
     * becomes 0.
     */
    public static double parseDblVal(InputStream inp, byte[] buf, int len) {
        double dblVal;
        try {
            readFully(inp, buf, len);
            dblVal = Double.parseDouble(new String(buf, 0, len));
        } catch (Exception e) {
            Tools.logE(e.toString());
            dblVal = 0;
        }
        return dblVal;
    }

    /**
     * Same as parseDblVal: any exception is logged and the value becomes 0.
     */
    public static int parseIntVal(InputStream inp, byte[] buf, int len) {
        int intVal;
        try {
            readFully(inp, buf, len);
            intVal = Integer.parseInt(new String(buf, 0, len));
        } catch (Exception e) {
            Tools.logE(e.toString());
            intVal = 0;
        }
        return intVal;
    }

    /** Reads len bytes into buf, or as many as the stream has; TargetMap reads its data the same way. */
    static void readFully(InputStream inp, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = inp.read(buf, off, len - off);
            if (n < 0)
                break;
            off += n;
        }
    }


    // collects the normals of all grid points lying inside the given region
    public List<Vector> getInRegionNorms(GolfRegion reg) {
        // Returns the grid's own Vector objects, not copies, so callers that edit them reshape the
        // surface.
        List<Vector> vs = new ArrayList<Vector>();
        for (int i = 0; i < data.length; i++)
            for (int j = 0; j < data[i].length; j++) {
                LatLng tryIt = new LatLng(swCorner.latitude + i * latStep, swCorner.longitude + j * lonStep);
                if (reg.pip(tryIt))
                    vs.add(data[i][j]);
            }
        return vs;
    }

    /**
     * Elevation change in inches from p to q, measured along the heading from p to q.
     */
    public double calcElevDeltaInches(LatLng p, LatLng q) {
        double h = Tools.headingToRads(p, q);
        return _calcElevDeltaInches(p, q, h);
    }

    /*
     * Say we have p and q separated by distance d, and we are given normal vector N at midpoint.
     * The component of N along the heading gives the sine of the slope angle theta of the path
     * through p and q. The elevation change over d is then
     *
     * d * sin(|theta|) / sin(pi/2 - |theta|)
     *
     * Segments longer than the grid spacing are split in half recursively.
     */
    private double _calcElevDeltaInches(LatLng p, LatLng q, double heading) {
        double latDiff = q.latitude - p.latitude;
        double lonDiff = q.longitude - p.longitude;
        double hLat = (q.latitude + p.latitude) / 2;
        double hLon = (q.longitude + p.longitude) / 2;
        LatLng mid = new LatLng(hLat, hLon);

        // Splits the segment in half until its squared length in degrees is at most 0.8 of one
        // grid cell's squared diagonal, so each piece samples the normal at its own midpoint.
        // Every piece reuses the heading of the full segment.
        if (latDiff * latDiff + lonDiff * lonDiff > refDiagDistSq * 0.8)
            return _calcElevDeltaInches(p, mid, heading) + _calcElevDeltaInches(mid, q, heading);

        double lenInMeters = Tools.distanceToM(p, q);
        Vector norm = normal(mid);
        // The +Y unit vector rotated about Z by the heading. Its dot product with the unit normal
        // is the sine of the slope along the path.
        Vector linePlane = new Vector(0, 1, 0).rotateZEoN(heading);
        double dotProd = norm.dot(linePlane);
        double theta_N = Math.asin(dotProd); // slope angle along the heading in radians
        double slopeRads = Math.abs(theta_N);
        double complementRads = Math.PI / 2 - slopeRads;
        // This equals lenInMeters * tan(|theta_N|), the rise over that run. Example: 10 m at
        // theta_N = 0.1 rad gives about 1.003 m, or about 39.5 inches.
        double delta_m = lenInMeters * Math.sin(slopeRads) / Math.sin(complementRads);

        double delta_in = delta_m * 39.3701; // meters to inches
        // The result is negative exactly when theta_N is positive, which is when the normal leans
        // along the heading.
        if (theta_N > 0) // releasing a ball, the dip kills our speed. A rise adds to our speed
            delta_in *= -1;

        return delta_in;
    }


    @Override
    public double setReferencePoint(LatLng latLng) {
        return 0.0; // do nothing
    }

    public static final double GREEN_MAX_PCT_ABOVE_WAYPOINT = 0.1;
    public static final double GREEN_SLOPE_WAYPOINT_RADS = 0.08;

    // using +Z as the up vector, slope angle is simply the angle off of Z;
    // sorts steepest first
    public static final Comparator<Tools.SphericalCoord> scSort = new Comparator<Tools.SphericalCoord>() {
        // Returns 1 when the first coordinate is less tilted, so sorting puts the largest phiRads
        // first.
        @Override
        public int compare(Tools.SphericalCoord sphericalCoord, Tools.SphericalCoord t1) {
            double diff = sphericalCoord.phiRads - t1.phiRads;
            if (diff < 0) // we're less extreme, so larger
                return 1;
            else if (diff > 0)
                return -1;
            return 0;
        }
    };

    public void reticulateSplines(GolfRegion golfRegion) {
        List<Vector> inRegionNorms = getInRegionNorms(golfRegion);
        List<Tools.SphericalCoord> sphereNorms = new ArrayList<Tools.SphericalCoord>();
        for (Vector v : inRegionNorms)
            sphereNorms.add(Tools.SphericalCoord.fromVector(v, true));

        List<Tools.SphericalCoord> sorted = new ArrayList<Tools.SphericalCoord>(sphereNorms);
        Collections.sort(sorted, scSort);

        // use the slope at the waypoint percentile to indicate the typical difficulty
        if (sorted.isEmpty())
            return;
        int waypoint = (int) (sorted.size() * GREEN_MAX_PCT_ABOVE_WAYPOINT + 0.5);
        double waypointSlope = sorted.get(waypoint).phiRads;
        Tools.logD("waypoint slope = " + waypointSlope);
        if (waypointSlope <= GREEN_SLOPE_WAYPOINT_RADS) // already totally a pushover
            return;

        // bring the waypoint slope down to GREEN_SLOPE_WAYPOINT_RADS
        double newWayPointSlope = GREEN_SLOPE_WAYPOINT_RADS;
        double bootAmt = waypointSlope - newWayPointSlope;

        // and now reduce everything linearly down towards a minimum slope of ~0.01 rads
        double desiredMinSlope = waypointSlope - 2 * bootAmt; // below this slope nothing is reduced
        if (desiredMinSlope < 0.01) // desired minimum slope
            desiredMinSlope = 0.01;
        double rescaleSlopeRange = waypointSlope - desiredMinSlope; // linear range from 0 - bootstrap
        double avg = 0;
        // sphereNorms keeps the order of inRegionNorms, since only the copy was sorted. So index
        // di names the same grid point in both lists.
        for (int di = 0; di < sphereNorms.size(); di++) {
            Tools.SphericalCoord v = sphereNorms.get(di);
            double relSlope = v.phiRads;
            if (relSlope >= waypointSlope) // all these slopes are reduced by the full amount
                v.phiRads = relSlope - bootAmt;
            else if (relSlope > desiredMinSlope)  // reduce proportionally within the rescale range
                v.phiRads = relSlope - (relSlope - desiredMinSlope) / rescaleSlopeRange * bootAmt;
            else { // done. Don't actually need to make this adjustment
                avg += relSlope;
                continue;
            }

            // Writes back into the grid's own Vector, which changes the topography in place.
            Vector orig = inRegionNorms.get(di);
            Vector set = v.toVector();
            orig.x = set.x;
            orig.y = set.y;
            orig.z = set.z;
            avg += v.phiRads;
        }
        // avg mixes reduced and untouched slopes and is averaged over every normal in the region.
        Tools.logW("fixed green ended with avg slope = " + (avg / sphereNorms.size()));
    }

    // The tight cup region is that area in which we have the greatest likely chance of putting
    // the ball in the hole, regardless of the chosen aim. This probability is not calculated;
    // it is simply determined by the fact that we'll almost always have the ball within this
    // region. Given this fact, we need to affect all normals that are within a 3.5 meter radius
    // from the hole.
    public static final double TIGHT_CUP_RADIUS_M = 3.5;

    // maximum slope (radians off +Z) allowed for normals in the tight cup region
    public static final double MAX_SLOPE_TIGHT_CUP = 0.035;


    public void reduceEvilness(LatLng cupPos) {
        List<Vector> tightCupNormals = getTightCupNorms(cupPos);
        double totalAbsorb = 0;
        for (Vector v : tightCupNormals) {
            // convert to spherical coords
            // for now assume +Z is up vector.
            Tools.SphericalCoord spherNorm = Tools.SphericalCoord.fromVector(v, true);
            // Only phiRads is clamped, so the other spherical components carry over into the
            // rebuilt vector. The vector is the grid's own, so the surface changes in place.
            if (spherNorm.phiRads > MAX_SLOPE_TIGHT_CUP) {
                totalAbsorb += (spherNorm.phiRads - MAX_SLOPE_TIGHT_CUP);
                spherNorm.phiRads = MAX_SLOPE_TIGHT_CUP;
                Vector reset = spherNorm.toVector();
                v.x = reset.x;
                v.y = reset.y;
                v.z = reset.z;
            }
        }
        Tools.logW("reduced evilness by total of " + totalAbsorb + " across " + tightCupNormals.size() + " norms");
    }

    public List<Vector> getTightCupNorms(LatLng cupPos) {
        List<Vector> vs = new ArrayList<Vector>();
        for (int i = 0; i < data.length; i++)
            for (int j = 0; j < data[i].length; j++) {
                LatLng tryIt = new LatLng(swCorner.latitude + i * latStep, swCorner.longitude + j * lonStep);
                // Tests grid-point positions against the radius and collects live references into
                // the grid.
                if (Tools.distanceToM(tryIt, cupPos) <= TIGHT_CUP_RADIUS_M)
                    vs.add(data[i][j]);
            }
        return vs;
    }
}
