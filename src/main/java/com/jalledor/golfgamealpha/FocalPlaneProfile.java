/*
 * Builds a pinhole-camera model of the map view so that yard-based 3D positions around the ball
 * can be turned into screen pixels and a yards-per-pixel scale. The constructor moves the map
 * camera to the ball at the given zoom and tilt and measures the ground trapezoid that the screen
 * edges cover. From that it derives the vertical and horizontal fields of view, the focal length
 * in pixels, and the eye position above and behind the screen centre. project() maps eye-relative
 * vectors to pixel offsets from the centre, corrected by a FocalDistortionField that is built last
 * from this same profile. The ball-relative helpers read the offset stored by setBallPos, so it
 * must be set before them; the plot and sample methods fit or check the model against the map
 * projection.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Physics.Vector;
import com.jalledor.golfgamealpha.Tools.Polynomial;
import com.jalledor.golfgamealpha.Tools.SphericalCoord;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.FocalDistortionField;

import java.util.ArrayList;
import java.util.List;

public class FocalPlaneProfile {

    /**
     * Camera zoom and tilt as passed in; tilt is in degrees and is converted to radians wherever
     * it enters trigonometry.
     */
    private float zoom;
    private float tilt;
    protected FocalDistortionField distortionModel;
    
    private int screenWidth;
    private int screenHeight;
    
    /**
     * Ground lengths in yards of the bottom edge, the top edge, the left edge, the full centre
     * column and its top half, all measured once in the constructor.
     */
    private double nearHorzYds;
    private double farHorzYds; 
    
    
    private double sideVertYds;
    private double centerVertYds;
    private double topToCenterYds;
    
    /**
     * Field of view and focal length derived from those lengths; focLenPixs is the distance in
     * pixels from the eye to the image plane and scales every projection.
     */
    private double vfovRads;
    private double vfovDegs;
    private double focLenPixs;
    private double focHypotHorzPixs;
    private double hfovRads;
    private double hfovDegs;
    
    private double focHypotVertPixs;
    
    /**
     * Eye position in yards relative to the ground point at the screen centre: y comes out
     * negative (behind that point) and z is its height.
     */
    private double focPtYdsY;
    private double focPtYdsZ;
    
    /**
     * Yards covered by one pixel per yard of distance from the eye; it works out to 1/focLenPixs,
     * since tan(hfov/2) equals width/(2·focLenPixs).
     */
    private double yppModifier;
    
    /**
     * Ball offset in yards from the screen-centre ground point, set by setBallPos and read by the
     * ball-relative projection helpers; both stay 0 until set.
     */
    private double ballFromCtrYdsX;
    private double ballFromCtrYdsY;
    /**
     * Built on the first call to getFocalPointYdsFromBall from the ball offset current at that
     * moment, then returned as is on later calls.
     */
    private Vector focPtFromBallYds = null;
    
    /**
     * Holds the start time until the constructor subtracts it from the current time, which leaves
     * the setup duration in milliseconds that toString reports.
     */
    private long initTimeMillis = FluxCapacitor.currentTimeMillis();
    
    public static final int HORZ_SAMPLE_LINES = 23;
    public static final int VERT_SAMPLE_LINES = 11;
    /**
     * Sample counts used by plotHorizontal (points along a row), and by plotVertical and
     * verticalDomain (points down a column).
     */
    public static final int HORZ_SAMPLES = 11;
    public static final int VERT_SAMPLES = 23;
    
    private SparseArray<Polynomial> verticals;
    private SparseArray<Polynomial> horizontals;
    private double[] verticalLnCurveCoeffs;
    
    private LatLng lowCenter;
    

    
    /**
     * A projected screen point, together with the yards-per-pixel scale at that point and the time
     * t it belongs to on a flight curve.
     */
    public static class ProjectedData {
    	public Point pt;
    	public double ypp;
    	public double t;
    	
    	public ProjectedData(Point pt, double ypp, double t) {
    		this.pt = pt;
    		this.ypp = ypp;
    		this.t = t;
    	}
    	public ProjectedData(Point pt, double ypp) { this(pt, ypp, 0.0); }
    	
    	public ProjectedData(ProjectedData other) {
    		this(new Point(other.pt.x, other.pt.y), other.ypp, other.t);
    	}
    	
    	/**
    	 * Linear blend by where t lies between start.t and end.t, so the two times must differ.
    	 * Example: start (x 10, t 0) and end (x 20, t 2) with t 0.5 give alpha 0.25, so x = 12.5 +
    	 * 0.5, truncated to 13. A t outside the range extrapolates.
    	 */
    	public static ProjectedData interp(ProjectedData start, ProjectedData end, double t) {
    		double alpha = (t - start.t)/(end.t - start.t);
    		double invAlpha = 1.0 - alpha;
    		int x = (int)(alpha * end.pt.x + invAlpha * start.pt.x + 0.5);
    		int y = (int)(alpha * end.pt.y + invAlpha * start.pt.y + 0.5);
    		double ypp = alpha * end.ypp + invAlpha * start.ypp;
    		return new ProjectedData(new Point(x, y), ypp, t);
    	}
    }
    
    /**
     * Float variant of ProjectedData; both copy constructors build a new PointF rather than
     * holding the source's point.
     */
    public static class ProjectedDataF {
    	public PointF pt;
    	public double ypp;
    	public double t;
    	
    	public ProjectedDataF(PointF pt, double ypp, double t) {
    		this.pt = pt;
    		this.ypp = ypp;
    		this.t = t;
    	}
    	public ProjectedDataF(PointF pt, double ypp) { this(pt, ypp, 0.0); }
    	public ProjectedDataF(ProjectedData other) {
    		this(new PointF(other.pt.x, other.pt.y), other.ypp, other.t);
    	}
    	
    	public ProjectedDataF(ProjectedDataF other) {
    		this(new PointF(other.pt.x, other.pt.y), other.ypp, other.t);
    	}
    	
    	/**
    	 * Same blend as ProjectedData.interp, but it keeps fractional pixel coordinates with no
    	 * rounding.
    	 */
    	public static ProjectedDataF interp(ProjectedDataF start, ProjectedDataF end, double t) {
    		double alpha = (t - start.t)/(end.t - start.t);
    		double invAlpha = 1.0 - alpha;
    		float x = (float)(alpha * end.pt.x + invAlpha * start.pt.x);
    		float y = (float)(alpha * end.pt.y + invAlpha * start.pt.y);
    		double ypp = alpha * end.ypp + invAlpha * start.ypp;
    		return new ProjectedDataF(new PointF(x, y), ypp, t);
    	}
    }
    
    public FocalPlaneProfile(int canvasWidth, int canvasHeight, GoogleMap map, LatLng ballPos, float zoom, float tilt) {
        
        this.zoom = zoom;
        this.tilt = tilt;
        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        
        // Centring the camera on the ball with bearing 0 puts north at the top of the screen, so
        // the projection read next matches the view this profile describes.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ballPos, zoom, tilt, 0)));
        Projection proj = map.getProjection();
        
        Point botLeft = new Point(0, screenHeight);
        Point botRight = new Point(screenWidth, screenHeight);
        Point topLeft = new Point(0,0);
        Point topRight = new Point(screenWidth, 0);
        
        ////the distances that all calculations will be based off of
        nearHorzYds = Tools.segmentDistYds(proj, botLeft, botRight);          //length of trapezoid base
        farHorzYds = Tools.segmentDistYds(proj, topLeft, topRight);           //length of trapezoid top
        sideVertYds = Tools.segmentDistYds(proj, botLeft, topLeft);           //length of trapezoid side
        centerVertYds = Tools.segmentDistYds(proj, new Point(screenWidth/2, 0), new Point(screenWidth/2, screenHeight));      //trapezoid center line
        // Top half of the centre column; the bottom half is later found as centerVertYds minus
        // this value.
        topToCenterYds = Tools.segmentDistYds(proj, new Point(screenWidth/2, 0), new Point(screenWidth/2, screenHeight/2));
        
        Tools.logD("trap: " + nearHorzYds + "-near to " + farHorzYds + "-far by " + centerVertYds);
        Tools.logD("top to center: " + topToCenterYds);
        
        ////trapezoid numbers to calculations for HFOV, VFOV, ratios
        double vertDiff = centerVertYds - topToCenterYds;
        // vertDiff is the ground length of the bottom half of the centre column, and centerToEye
        // is that of the top half.
        double centerToEye = topToCenterYds;
        double tiltRads = tilt * (Math.PI/180.0);
        
        // The far half of the view covers more ground than the near half. Their difference over
        // their sum, scaled by tan(90° − tilt), gives tan(vfov/2). Example: tilt 45°, top half 60
        // yds and bottom half 40 yds give 20/100 × 1 = 0.2, atan 0.197 rad, so vfov ≈ 0.395 rad ≈
        // 22.6°.
        vfovRads = Math.atan(((centerToEye - vertDiff)/(centerToEye + vertDiff)) * Math.tan(Math.PI/2 - tiltRads)) * 2.0;
        vfovDegs = vfovRads * (180.0/Math.PI);
        // sin(90° − a)/sin(a) is cot(a), so this is height/(2·tan(vfov/2)); with tan(vfov/2) = 0.2
        // and a 1000-pixel-high screen, the focal length is 2500 pixels.
        focLenPixs = screenHeight * Math.sin(Math.PI/2 - vfovRads/2.0)/(2.0 * Math.sin(vfovRads/2.0));
        Tools.logD("foclenPixs = " + focLenPixs);
        focHypotHorzPixs = Math.sqrt(focLenPixs * focLenPixs + screenWidth * screenWidth/4.0);
        Tools.logD("hypotLenPixs = " + focHypotHorzPixs);                                         //length of triangle side from eye to horizontal screen endpoint
        // Equivalent to 2·atan(width/(2·focLenPixs)); a 600-pixel width with the 2500-pixel focal
        // length gives about 0.239 rad, or 13.7°.
        hfovRads = Math.asin(screenWidth/(2.0 * focHypotHorzPixs)) * 2.0;
        hfovDegs = hfovRads * (180.0/Math.PI);
        
        Tools.logD("VFOV = " + vfovDegs + ", HFOV = " + hfovDegs);
        
        focHypotVertPixs = Math.sqrt(focLenPixs * focLenPixs + screenHeight * screenHeight/4.0);
        
        // Law of sines on the triangle formed by the eye, the screen-centre ground point and the
        // bottom-centre ground point, where the bottom half length vertDiff faces the half angle
        // vfov/2. Example: tilt 45° and vfov/2 = 11.3° give alpha 123.7° and, for 40 yds, an eye
        // distance of about 170 yds.
        double alpha = tiltRads + Math.PI/2 - vfovRads/2.0;
        double focDistYds = vertDiff * (Math.sin(alpha)/Math.sin(vfovRads/2.0));
        
        // Splitting that distance by the tilt puts the eye about 120 yds up and 120 yds back in
        // the example above.
        focPtYdsZ = focDistYds * (Math.sin(Math.PI/2 - tiltRads));          //remember, right-hand-rule
        focPtYdsY = -1.0 * focDistYds * Math.sin(tiltRads);
        
        Tools.logD("focal pt: (0," + focPtYdsY + "," + focPtYdsZ + ")");
        
        double avgHfovDegs = hfovDegs;
        
        double alpha_ = (avgHfovDegs * 0.5) * (Math.PI/180.0);
        // This is 2·tan(hfov/2)/width, written with sines; see yppModifier.
        yppModifier = (Math.sin(alpha_) * 2.0)/(screenWidth * Math.sin(Math.PI/2 - alpha_));

        // Measured before the distortion field is built, so the field's build time is not
        // included.
        initTimeMillis = FluxCapacitor.currentTimeMillis() - initTimeMillis;
        distortionModel = null;
        // While the field is still null, project() returns uncorrected points, and that applies to
        // any projection made through this profile while FocalDistortionField is being constructed
        // with it.
        distortionModel = new FocalDistortionField(this, proj, ballPos, 10, 10);
    }
    
    public FocalPlaneProfile(int canvasWidth, int canvasHeight, GoogleMap map, CameraPosition pos) {
        this(canvasWidth, canvasHeight, map, pos.target, pos.zoom, pos.tilt);
    }
    
    public FocalDistortionField getDistortionModel() { return distortionModel; }
    
    /**
     * Maps pixel (x, y) to the ground and takes its signed east and north offsets from ballPos in
     * yards. It projects that point as an offset from the screen-centre ground point, shifts it by
     * the screen centre, and returns predicted minus true pixel. A result of (0,0) means the
     * model, including any distortion correction, lands exactly on the pixel.
     */
    public Point getDistortion(Projection proj, LatLng ballPos, int x, int y) {
    	LatLng pt = proj.fromScreenLocation(new Point(x, y));
    	
    	double xDistYds = Tools.distanceTo(ballPos, new LatLng(ballPos.latitude, pt.longitude));
    	if (pt.longitude < ballPos.longitude) { xDistYds *= -1.0; }
    	
    	double yDistYds = Tools.distanceTo(ballPos, new LatLng(pt.latitude, ballPos.longitude));
    	if (pt.latitude < ballPos.latitude) { yDistYds *= -1.0; }
    	
    	Point guessPt = projectCenterRef(xDistYds, yDistYds, 0.0);
    	guessPt.x += screenWidth/2 - x;
    	guessPt.y += screenHeight/2 - y;
    	
    	return guessPt;
    }
    
    public void debugModel(Projection proj, LatLng ballPos, int x, int y) {
    	Point distort = getDistortion(proj, ballPos, x, y);
    	Tools.logD("[FPP DBG] true pt = " + x + "," + y + "   distortion = " + distort.x + "," + distort.y);
    }
    
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public float getZoom() { return zoom; }
    
    /**
     * Offsets are in yards from the screen-centre ground point; the ball-relative projections add
     * them to each point.
     */
    public void setBallPos(double x, double y) {
        ballFromCtrYdsX = x;
        ballFromCtrYdsY = y;
    }
    
    /**
     * Returns the eye as seen from the ball: the negated ball offset combined with the eye
     * position.
     */
    public Vector getFocalPointYdsFromBall() {
        if (focPtFromBallYds == null) {
            focPtFromBallYds = new Vector(-ballFromCtrYdsX, focPtYdsY - ballFromCtrYdsY, focPtYdsZ);
        }
        
        return focPtFromBallYds;
    }
    
    /**
     * Expects pt relative to the eye; the result is its distance times yppModifier, so 250 yds at
     * a 2500-pixel focal length gives 0.1 yds per pixel.
     */
    public double getYPP(Vector pt) {
        double dist = pt.magnitude();
        return dist * yppModifier;
    }
    
    /**
     * When relativeToFocus is set, pt is taken relative to the screen-centre ground point and
     * moved into the eye frame first, the same shift that projectCenterRef applies.
     */
    public double getYPP(Vector pt, boolean relativeToFocus) {
        if (!relativeToFocus) {
            return getYPP(pt);
        }
        
        Vector ptRelativeToFocus = new Vector(pt);
        ptRelativeToFocus.y -= focPtYdsY;
        ptRelativeToFocus.z -= focPtYdsZ;
        
        return getYPP(ptRelativeToFocus);
    }
    
    /**
     * Pinhole projection of an eye-relative vector to a pixel offset from the screen centre. The
     * two spherical angles are turned into angles off the view axis, with the vertical one shifted
     * by 180° − tilt. Since sin(a)/sin(90° − a) is tan(a), each coordinate is
     * focLenPixs·tan(angle).
     */
    public Point project(Vector pt) {
		 
        SphericalCoord sc = SphericalCoord.fromVector(pt);
        
        double mu = Math.PI/2 - sc.thetaRads;
        double gamma = sc.phiRads - (Math.PI - tilt * (Math.PI/180.0));
        
        double muPrime = Math.PI/2 - mu;
        double gammaPrime = Math.PI/2 - gamma;
        
        double projX = focLenPixs * (Math.sin(mu)/Math.sin(muPrime));
        // Adding ±0.5 before the int cast rounds half away from zero; for example, −2.6 becomes
        // −3.1 and truncates to −3.
        projX += (projX >= 0.0) ? 0.5 : -0.5;
        double projY = focLenPixs * (Math.sin(gamma)/Math.sin(gammaPrime));
        projY += (projY >= 0.0) ? 0.5 : -0.5;
        
        Point result = new Point((int)(projX), (int)(projY));
        
        // Null while the constructor runs, so points projected at that time stay uncorrected.
        if (distortionModel != null) {
        	result = distortionModel.fixRawPoint(result);
        }
        
      return result;  
    }
    
    /**
     * The scale comes from the same eye-relative vector, so pt must already be in the eye frame.
     */
    public ProjectedData projectWithYPP(Vector pt, double t) {
    	Point pos = project(pt);
    	double ypp = getYPP(pt);
    	return new ProjectedData(pos, ypp, t);
    }
    
    public ProjectedData projectWithYPP(Vector pt) { return projectWithYPP(pt, 0.0); }
    
    public Point project(double x, double y, double altitude) {
        return project(new Vector(x, y, altitude));
    }
    
    /**
     * Converts coordinates relative to the screen-centre ground point into the eye frame: y minus
     * the eye's negative y, and altitude minus the eye height.
     */
    public Point projectCenterRef(double x, double y, double altitude) {
    	return project(x, y - focPtYdsY, -1.0 * focPtYdsZ + altitude);
    }
    
    public ProjectedData projectWithYPP(double x, double y, double altitude, double t) {
    	return projectWithYPP(new Vector(x, y, altitude), t);
    }
    
    public ProjectedData projectWithYPP(double x, double y, double altitude) {
    	return projectWithYPP(x, y, altitude, 0.0d);
    }
    
    /**
     * Ball-relative flight offsets are added to the ball's centre-relative position and moved into
     * the eye frame before projection; each input and its result are logged.
     */
    public List<Point> project(BallFlight bf, double ballX, double ballY) {
        double eyeToBallYds = ballY - focPtYdsY;
        double focPtZVal = -1.0 * focPtYdsZ;
        
        List<Point> retVal = new ArrayList<Point>();
        
        for (BallFlight.DataPoint dp : bf.getTimeline()) {
            Tools.logD("bfdp: " + dp.dX + "," + dp.dY + "," + dp.dAlt);
            retVal.add(project(ballX + dp.dX, eyeToBallYds + dp.dY, focPtZVal + dp.dAlt));
            Tools.logD("(" + (ballX + dp.dX) + "," + (eyeToBallYds + dp.dY)+ "," + (focPtZVal + dp.dAlt) + ") ==> " + retVal.get(retVal.size() - 1).toString());
        }
        
        return retVal;
    }
    
    public List<Point> project(BallFlight bf, Vector ballYdsFromCtr) {
        return project(bf, ballYdsFromCtr.x, ballYdsFromCtr.y);
    }
    
    public List<ProjectedData> projectWithYPP(BallFlight bf, double ballX, double ballY) {
    	double eyeToBallYds = ballY - focPtYdsY;
        double focPtZVal = -1.0 * focPtYdsZ;
        
        List<ProjectedData> retVal = new ArrayList<ProjectedData>();
        
        for (BallFlight.DataPoint dp : bf.getTimeline()) {
            retVal.add(projectWithYPP(ballX + dp.dX, eyeToBallYds + dp.dY, focPtZVal + dp.dAlt));
        }
        
        return retVal;
    }
    
    /**
     * Curve samples are in metres and are converted to yards before the same shift. Each result
     * carries its sample's time t, so results can be blended with ProjectedData.interp.
     */
    public List<ProjectedData> projectWithYPP(Physics.BallFlightCurve bf, double ballX, double ballY) {
    	double eyeToBallYds = ballY - focPtYdsY;
        double focPtZVal = -1.0 * focPtYdsZ;
        
        List<ProjectedData> retVal = new ArrayList<ProjectedData>();
        
        for (Physics.CurveDataPoint dp : bf.data) {
        	retVal.add(projectWithYPP(ballX + Tools.meters2yards(dp.pos.x), eyeToBallYds + Tools.meters2yards(dp.pos.y), focPtZVal + Tools.meters2yards(dp.pos.z), dp.t));
        }
        
        return retVal;
    }
    
    /**
     * Uses the offset from setBallPos, so setBallPos must be called first.
     */
    public List<ProjectedData> projectWithYPP(Physics.BallFlightCurve bf) {
    	return projectWithYPP(bf, ballFromCtrYdsX, ballFromCtrYdsY);
    }
    
    /**
     * Takes a metre offset from the ball and returns its pixel and scale, with t left at 0.
     */
    public ProjectedData meterSpaceProjectWithYPP(double x, double y, double z) {
    	double ballX = ballFromCtrYdsX;
    	double eyeToBallYds = ballFromCtrYdsY - focPtYdsY;
        double focPtZVal = -1.0 * focPtYdsZ;
        
        return projectWithYPP(ballX + Tools.meters2yards(x), eyeToBallYds + Tools.meters2yards(y), focPtZVal + Tools.meters2yards(z));
    }
    
    /**
     * Like meterSpaceProjectWithYPP, but the offset is already in yards and only the pixel is
     * returned.
     */
    public Point yardSpaceProject(double x, double y, double z) {
    	return project(ballFromCtrYdsX + x, ballFromCtrYdsY - focPtYdsY + y, -1.0 * focPtYdsZ + z);
    }
    
    public ProjectedData yardSpaceProjectWithYPP(double x, double y, double z) {
    	return projectWithYPP(ballFromCtrYdsX + x, ballFromCtrYdsY - focPtYdsY + y, -1.0 * focPtYdsZ + z);
    }
    
    public List<ProjectedData> projectWithYPP(BallFlight bf, Vector ballYdsFromCtr) {
        return projectWithYPP(bf, ballYdsFromCtr.x, ballYdsFromCtr.y);
    }
    
    /**
     * pt is relative to the ball. Its vertical angle is compared against the view axis set by tilt and its horizontal
     * angle against the half-FOVs; a point exactly on an edge counts as visible.
     */
    public boolean isVisible(Vector pt) {
        // Example: with tilt 45° the view axis dips 45° below horizontal, so with vfov 22.6° a
        // point's eye-relative depression atan2(−z, y) must lie between about 33.7° and 56.3°.
        Vector eyeRel = pt.add(new Vector(ballFromCtrYdsX, ballFromCtrYdsY - focPtYdsY, -1.0 * focPtYdsZ));
        
        //test vertical
        double vertOffAxisDegs = Math.abs(Math.atan2(-1.0 * eyeRel.z, eyeRel.y) * (180.0/Math.PI) - (90.0 - tilt));
        if (vertOffAxisDegs > vfovDegs/2.0) {
            return false;
        }
        
        //test horizontal
        double horzOffAxisRads = Math.abs(Math.atan2(eyeRel.x, eyeRel.y));
        if (horzOffAxisRads * (180.0/Math.PI) > hfovDegs/2.0) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Uses the ground point under the screen centre as origin. The heading to refPoint minus
     * baseHeading gives forward = dist·cos and right = dist·sin, at height 0.
     */
    public Vector getRelativePosToRef(LatLng refPoint, float baseHeading, Projection proj) {
        LatLng eyePt = proj.fromScreenLocation(new Point(screenWidth/2, screenHeight/2));
        double dist = Tools.distanceTo(eyePt, refPoint);
        double heading = Tools.headingTo(eyePt, refPoint) - baseHeading;
        double fwd = Math.cos(heading) * dist;
        double right = Math.sin(heading) * dist;
        
        return new Vector(right, fwd, 0.0);
    }
    
    /**
     * Returns VERT_SAMPLES − 1 evenly spaced rows, skipping row 0 and ending at the bottom edge;
     * for example, an 1100-pixel height gives 50, 100, … 1100.
     */
    public double[] verticalDomain() {
    	double[] yVals = new double[VERT_SAMPLES - 1];
    	float dy = screenHeight/(VERT_SAMPLES - 1.0f);
    	float sum = 0.0f;
    	
    	for (int i = 1; i < VERT_SAMPLES; i++) {
    		sum += dy;
    		int yVal = (int)(sum + 0.5f);            //round to the nearest pixel
    		yVals[i-1] = yVal;
    	}
    	
    	return yVals;
    }
    
    /**
     * For each row in yVals, gives the north-south distance in yards from the top of column x;
     * pinning the longitude to the top point's means only the change in latitude counts.
     */
    public double[] verticalSamples(Projection proj, int x, double[] yVals) {
    	double[] xVals = new double[yVals.length];
    	int y = 0;
        
        LatLng topPt = proj.fromScreenLocation(new Point(x, y));
        
        for (int i = 0; i < yVals.length; i++) {
        	y = (int)(yVals[i] + 0.5);
            LatLng linePt = proj.fromScreenLocation(new Point(x, y));

            //calculate distance from topPt to linePt
            LatLng linePtAligned = new LatLng(linePt.latitude, topPt.longitude);
            xVals[i] = Tools.distanceTo(topPt, linePtAligned);
        }
        
    	return xVals;
    }
    
    /**
     * Samples VERT_SAMPLES rows down column x, including the top at distance 0, and fits a
     * least-squares polynomial from ground distance from the top (in yards) to pixel row.
     */
    public Polynomial plotVertical(Projection proj, int x) {
        float dy = screenHeight/(VERT_SAMPLES - 1.0f);
        double[] xVals = new double[VERT_SAMPLES];
        double[] yVals = new double[VERT_SAMPLES];
        
        double topX = 0.0;
        yVals[0] = 0.0;
        xVals[0] = topX;
        
        LatLng topPt = proj.fromScreenLocation(new Point(x, 0));
        float sum = 0.0f;
        for (int i = 1; i < VERT_SAMPLES; i++) {
            sum += dy;
            int y = (int)(sum + 0.5f);
            LatLng linePt = proj.fromScreenLocation(new Point(x, y));
            
            //calculate distance from topPt to linePt
            LatLng linePtAligned = new LatLng(linePt.latitude, topPt.longitude);

            yVals[i] = y;
            xVals[i] = Tools.distanceTo(topPt, linePtAligned);
        }
        
        // Only the left-edge column is logged, which keeps the output to one set of samples.
        if (x == 0) {
            for(int i = 0; i < VERT_SAMPLES; i++) {
                Tools.logD("(" + xVals[i] + "," + yVals[i] + ")");
            }
        }
        
        return Polynomial.fromLeastSquares(xVals, yVals);
    }
    
    /**
     * Row counterpart of plotVertical: takes HORZ_SAMPLES columns from the left edge, measures
     * east-west distance along the left point's latitude, and fits it to pixel column.
     */
    public Polynomial plotHorizontal(Projection proj, int y) {
        float dx = screenWidth/(HORZ_SAMPLES - 1.0f);
        double[] xVals = new double[HORZ_SAMPLES];
        double[] yVals = new double[HORZ_SAMPLES];
        
        double topX = 0.0;
        xVals[0] = 0.0;
        yVals[0] = topX;
        
        LatLng topPt = proj.fromScreenLocation(new Point(0, y));
        float sum = 0.0f;
        for (int i = 1; i < HORZ_SAMPLES; i++) {
            sum += dx;
            int x = (int)(sum + 0.5f);
            LatLng linePt = proj.fromScreenLocation(new Point(x, y));
            
            //calculate distance from topPt to linePt
            LatLng linePtAligned = new LatLng(topPt.latitude, linePt.longitude);

            yVals[i] = x;
            xVals[i] = Tools.distanceTo(topPt, linePtAligned);
        }
        
        return Polynomial.fromLeastSquares(xVals, yVals);
    }
    
    /**
     * Projects pt's ground position back through the model as a check. The distance and heading in
     * radians from the centre ground point give east = dist·sin and north = dist·cos. The
     * projected point is then shifted to screen coordinates so it can be compared with pt
     * directly.
     */
    public Point errorSample(Point pt, GoogleMap map) {
    	Projection proj = map.getProjection();
    	LatLng centerPt = proj.fromScreenLocation(new Point(screenWidth/2, screenHeight/2));
    	LatLng chosenPt = proj.fromScreenLocation(pt);
    	
    	double dist = Tools.distanceTo(chosenPt, centerPt);
    	float angle = Tools.headingToRads(centerPt, chosenPt);
    	
    	Tools.logD("error sample stats " + screenWidth + " " + screenHeight + " " + pt + " " + dist + " " + angle);
    	
    	Point retVal = projectCenterRef(dist * Math.sin(angle), dist * Math.cos(angle), 0.0);
    	retVal.x += screenWidth/2;
    	retVal.y += screenHeight/2;
    	return retVal;
    }
    
    @Override
    public String toString() {
        String profile = "Focal Plane Profile [zoom=" + zoom + ", tilt=" + tilt + "]";
        profile += "\n------------------------------------------------------\n";
        
        profile += "screen dimensions: " + screenWidth + "x" + screenHeight + "\n";
        profile += "VFOV = " + vfovDegs + ", HFOV = " + hfovDegs + "\n";
        profile += "focal point: (0," + focPtYdsY + "," + focPtYdsZ + ") from center strike point\n";
        profile += "calculations took " + initTimeMillis + " milliseconds";
        
        return profile;
    }
}
