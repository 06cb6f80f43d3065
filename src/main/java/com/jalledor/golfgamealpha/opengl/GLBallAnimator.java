/*
 * Draws the golf ball as an OpenGL image that follows a precomputed, time-indexed screen path for
 * a shot and can then drop it into the cup. setPath must run before startAnim. It projects the
 * shot and every later bounce or roll from a ShotStream into one list of centre-relative pixel
 * points, gathers the occlusion windows and gives the joined timeline to the yardage tracker.
 * While the ball is animating, doSubclassPreDrawWork uses the seconds elapsed since startAnim to
 * step curIdx forward and interpolate position and size, and it moves the halo and tracker along
 * with the ball. startResting shows a still ball, sized from yards per pixel with a correction for
 * the display.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.Projection;
import com.jalledor.golfgamealpha.BallAnimator;
import com.jalledor.golfgamealpha.BallFlight;
import com.jalledor.golfgamealpha.BallFlight.DataPoint;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.FocalPlaneProfile.ProjectedData;
import com.jalledor.golfgamealpha.FocalPlaneProfile.ProjectedDataF;
import com.jalledor.golfgamealpha.GolfRound;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.ShotStream;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.obstructions.Obstruction.OcclusionWindow;
import com.jalledor.golfgamealpha.utility.BallRollDisplayTrack;
import com.jalledor.golfgamealpha.utility.CustomExceptions;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLBallAnimator extends ImageRenderer {
	public static final int BALL_STATE_NONE = -1;
	public static final int BALL_STATE_RESTING = 0;
	public static final int BALL_STATE_ANIMATING = 1;
	
	public static final int ANIM_STATE_NOM = 0;//normally traversing the path
	public static final int ANIM_STATE_DROPPING = 1;//gravity as the ball falls into the cup
	
	public static final float TARGET_BALL_WIDTH_DISP_INCHES = 0.022f;
	public static final DispRange TARGET_BALL_DISP_RNG = new DispRange().setMinPix(7);
	public static final double BALL_RADIUS_YDS = .07;
	
	
	private int ballState;
	private int animState;//normal path traversal, or falling into a hole?
	
	/**
	 * Clock reading taken at startAnim; seconds elapsed since then are compared with the t values
	 * of the path points.
	 */
	private long refTimeMillis;
	
	private BallFlight lastBF;
	private ShotStream shotStream;
	
	private TransparentGLSurfaceView parentGLView;
	
	private List<ProjectedDataF> ballPath = null;//indexed by time
	private List<HoleFallProjectedData> holeFallPath = null;//indexed by t
	private int curIdx;//a hint to resume stepping through the animation
	
	private AnimationEndCB animEndCB = null;
	private BallAnimator.YardageTracker yardageTracker = null;
	private List<OcclusionWindow> occlusionWindows = null;
	
	/**
	 * Half the screen size in pixels; one GL unit spans this many pixels, so pixel positions map
	 * onto the -1..1 GL range.
	 */
	private int pixMidX,pixMidY;
	/**
	 * Ratio that turns the physically sized ball width into the display's target width; it is set
	 * in startResting and applied to every animated frame.
	 */
	private float curWidthMult;
	
	/**
	 * Latest layer index from onIndexChange; -1 means none is known yet, so no delegate shift is
	 * posted.
	 */
	private AtomicInteger cachedLayerIndex;
	
	private GLBallTracker glBallTracker;//follows the ball's position as it progresses
	
	private GLBallHalo glBallHalo;
	
	
	/**
	 * The tracker is registered as a delegate of the parent view here, whereas the ball itself is
	 * registered only by startAnim or startResting.
	 */
	public GLBallAnimator(Context context, TransparentGLSurfaceView parentGLView, int screenWidth, int screenHeight) {
		super(context, R.drawable.golf_ball_trim, screenWidth, screenHeight);
		this.parentGLView = parentGLView;
		pixMidX = screenWidth / 2;
		pixMidY = screenHeight / 2;
		
		ballState = BALL_STATE_NONE;
		curWidthMult = 1f;
		cachedLayerIndex = new AtomicInteger(-1);
		glBallTracker = new GLBallTracker(screenWidth, screenHeight);
		glBallHalo = new GLBallHalo(20, ((double)screenWidth)/screenHeight);
		
		parentGLView.postAddDelegateRenderer(glBallTracker, true);
	}
	
	/**
	 * Points are stored as pixel offsets from the screen centre. Each later flight is shifted by
	 * running totals of time, x, y and altitude, so a 3.2 s first flight followed by a bounce
	 * point at 0.5 s is stored at t = 3.7.
	 */
	public void setPath(GolfRound parentRef, BallFlight lbf) throws CustomExceptions.NanValues {
		ballPath = new ArrayList<ProjectedDataF>();
		occlusionWindows = new ArrayList<OcclusionWindow>();
		List<DataPoint> refBFPts = new ArrayList<DataPoint>();
		FocalPlaneProfile fpp = parentRef.getCameraManager().getFocalPlaneProfile();
		
		// Rolls use the putting reference heading instead of the shot heading.
		double runningAngle = lbf.hdgRad;
		if( lbf.isRoll )
			runningAngle = lbf.puttingRefHdg;
		
		lbf.screenEndPt = parentRef.getMap().getProjection().toScreenLocation(lbf.getRestingSpot());
		Point endPtFromMid = new Point(lbf.screenEndPt.x - MainActivity.displayWidth/2, lbf.screenEndPt.y - MainActivity.displayHeight/2);
		
		if( !lbf.isRoll ){
			for(ProjectedData cur : lbf.getProjection(fpp, runningAngle, 0, 0, 0, null, null)){
				ballPath.add(new ProjectedDataF(cur));
			}
		}
		else {
			// For a roll, the focal-plane projection supplies only ypp; the screen point comes
			// from the map projection of each timeline point's override coordinates, so temp is
			// read in step with the timeline.
			List<ProjectedData> temp = lbf.getProjection(fpp, runningAngle, 0, 0, 0, null, null);
			

			List<DataPoint> tl = lbf.getTimeline();
			Projection mapProj = parentRef.getMap().getProjection();
			for( int i = 0; i < tl.size(); i++ ){
				double ypp = temp.get(i).ypp;
				DataPoint curDp = tl.get(i);
				Point fpPt = mapProj.toScreenLocation(curDp.overrideCoords);
				int ptX = fpPt.x - MainActivity.displayWidth/2;
				int ptY = fpPt.y - MainActivity.displayHeight/2;
				
				ProjectedData curPd = new ProjectedData(new Point(ptX,ptY), ypp);
				curPd.t = curDp.time;
				ballPath.add(new ProjectedDataF(curPd) );
			}

			// Reshapes the roll track only when dontEditStartIdx is above 4, over the index range
			// 1 to dontEditStartIdx.
			if( lbf.dontEditStartIdx > 4 ){
				BallRollDisplayTrack rollModifier = new BallRollDisplayTrack(ballPath, 1, lbf.dontEditStartIdx);
				rollModifier.rejigger(0.08f,2000);
			}
		}
		
		
		// The first flight's points go into refBFPts unshifted, because they already start at the
		// origin of the shot.
		for(DataPoint cur : lbf.getTimeline() ){
			refBFPts.add(cur);
		}
		List<OcclusionWindow> owThis = lbf.getOcclusionWindows();
		if( owThis != null ){
			for(OcclusionWindow cur : owThis){
				occlusionWindows.add(cur);
			}
		}
		if( !lbf.isRoll ){
			//get the next BFs and interp
			shotStream = new ShotStream(parentRef, lbf, lbf.angVel, parentRef.getHole().getElevationProfile(), null, null, 0);
			shotStream.computeFullShotSync();
			// Running offsets: each later flight begins where the earlier ones ended, so its
			// values are shifted by the sum of the earlier hang times and final displacements.
			double deltaTime = lbf.hangtime();
			double deltaX = lbf.getLastDataPoint().dX;
			double deltaY = lbf.getLastDataPoint().dY;
			double deltaAlt = lbf.getLastDataPoint().dAlt;
			Point writePt = lbf.screenEndPt;
			while( !shotStream.receivedAll() ){
				Tools.logD("last ball disp-loc was " + ballPath.get(ballPath.size()-1).pt);
				
				lastBF = shotStream.getNext();
				
				
				Point lastEndFromMid = new Point(lastBF.screenEndPt.x - MainActivity.displayWidth/2, lastBF.screenEndPt.y - MainActivity.displayHeight/2);
				
				// Every later flight is projected with the first shot's heading and the current
				// offsets.
				List<ProjectedData> temp = lastBF.getProjection(fpp, lbf.hdgRad, deltaX, deltaY, deltaAlt, null, null);
				if( !lastBF.isRoll ){
					for(ProjectedData cur : temp ){
						cur.t += deltaTime;
						ballPath.add(new ProjectedDataF(cur) );
					}
				}
				else {
					
					List<DataPoint> tl = lastBF.getTimeline();
					Projection mapProj = parentRef.getMap().getProjection();
					int pathCurLen = ballPath.size();
					for( int i = 0; i < tl.size(); i++ ){
						double ypp = temp.get(i).ypp;
						DataPoint curDp = tl.get(i);
						Point fpPt = mapProj.toScreenLocation(curDp.overrideCoords);
						int ptX = fpPt.x - MainActivity.displayWidth/2;
						int ptY = fpPt.y - MainActivity.displayHeight/2;
						
						ProjectedData curPd = new ProjectedData(new Point(ptX,ptY), ypp);
						curPd.t = curDp.time + deltaTime;
						if( i == 0 ){//occasionally our projection is off, leaving a hole betw. the flight and the roll - fix by moving the flight points
							Tools.logD("the first ball disp-loc in the roll is "+ curPd.pt);
							fixFlightProjectionError(ballPath, ptX, ptY);
						}
						
						ballPath.add(new ProjectedDataF(curPd) );
						
					}
					if( lastBF.dontEditStartIdx > 4 ){
						// pathCurLen is where this roll's points begin, so the edit range is moved
						// along by it.
						BallRollDisplayTrack rollModifier = new BallRollDisplayTrack(ballPath, pathCurLen+1, pathCurLen+lastBF.dontEditStartIdx);
						rollModifier.rejigger(0.08f,2000);
					}
				}
				
				for(DataPoint cur : lastBF.getTimeline() ){
					DataPoint correctedBounceDp = new DataPoint((float)(deltaTime + cur.time), (float)(deltaX + cur.dX), (float)(deltaY + cur.dY), (float)(deltaAlt + cur.dAlt));
					refBFPts.add(correctedBounceDp);
				}
				List<OcclusionWindow> ow = lastBF.getOcclusionWindows();
				if( ow != null ){
					for(OcclusionWindow cur : ow){
						occlusionWindows.add(new OcclusionWindow(deltaTime + cur.tStart,deltaTime + cur.tEnd));
					}
				}
				// Offsets are advanced only after this flight's points and windows have been
				// added, so this flight used the totals of the flights before it.
				deltaTime += lastBF.hangtime();
				deltaX += lastBF.getLastDataPoint().dX;
				deltaY += lastBF.getLastDataPoint().dY;
				deltaAlt += lastBF.getLastDataPoint().dAlt;
				writePt = lastBF.screenEndPt;
			}
		}
		else {
			//for a roll, we just step through the timeline
			lastBF = lbf;
			shotStream = null;
		}
		
		// When the resting spot is on screen, logs how far the last path point lies from it;
		// bottomShift converts the ball radius into pixels through the camera tilt.
		ProjectedDataF lastVirtual = ballPath.get(ballPath.size()-1);
		Projection mapProj = parentRef.getMap().getProjection();
		Point screenEndPt = mapProj.toScreenLocation(lastBF.getRestingSpot());
		if( screenEndPt.x > 0 && screenEndPt.x < MainActivity.displayWidth
				&& screenEndPt.y > 0 && screenEndPt.y < MainActivity.displayHeight ){
			screenEndPt.x -= MainActivity.displayWidth/2;
			screenEndPt.y -= MainActivity.displayHeight/2;
			double diffX = (double)lastVirtual.pt.x - (double)screenEndPt.x;
			double diffY = (double)lastVirtual.pt.y - (double)screenEndPt.y;
			double bottomShift = BALL_RADIUS_YDS / Math.sin(parentRef.getMap().getCameraPosition().tilt * Math.PI/180) / lastVirtual.ypp;
			Tools.logD("projection error is "+ diffX +", "+ (diffY + bottomShift) + " (bottom shift = "+ bottomShift +")");
			for( ProjectedDataF cur : ballPath ){
				double curT = cur.t;
				double lastT = lastVirtual.t;
			}
		}
		
		// On a hole-out, samples the drop every 0.05 s from the final path point until no part of
		// the ball is visible; the do-while always keeps the sample at fall time 0, which has
		// pctBallVisible 1.
		if( lastBF.holeOut ){
			holeFallPath = new ArrayList<HoleFallProjectedData>();
			float camTilt = parentRef.getMap().getCameraPosition().tilt;
			double curTFall = 0;
			HoleFallProjectedData lastHfpd;
			do {
				lastHfpd = new HoleFallProjectedData(ballPath.get(ballPath.size()-1),curTFall, camTilt);
				holeFallPath.add(lastHfpd);
				curTFall += .05;
			} while( lastHfpd.pctBallVisible > 0 );
		}
		else 
			holeFallPath = null;
		
		yardageTracker = parentRef.getYardageTracker();
		yardageTracker.setRefBF(refBFPts);
		for(OcclusionWindow cur : occlusionWindows ){
			Tools.logD("ball occlusion window: ["+ cur.tStart +","+ cur.tEnd +"]");
		}
	}
	
	/**
	 * Time must lie strictly inside a window, so its boundaries count as visible; with no windows
	 * the ball is never hidden.
	 */
	public boolean isOccluded(double time){
		if( occlusionWindows == null )
			return false;
		for( OcclusionWindow cur : occlusionWindows ){
			if( cur.tStart < time && cur.tEnd > time ){
				return true;
			}
		}
		return false;
	}
	
	public ShotStream getShotStream() {
		return shotStream;
	}
	
	public BallFlight getLastBF(){
		return lastBF;
	}
	
	public void startAnim(AnimationEndCB endCB){
		if( ballPath == null ){
			Tools.logD("Can't animate shot without a ball path!");
			return;
		}
		ballState = BALL_STATE_ANIMATING;
		animState = ANIM_STATE_NOM;
		setClipY(1f);
		this.animEndCB = endCB;
		refTimeMillis = FluxCapacitor.currentTimeMillis();
		curIdx = 0;
		// A fresh counter discards any layer index reported during an earlier run.
		cachedLayerIndex = new AtomicInteger(-1);
		parentGLView.postAddDelegateRenderer(this);
	}
	
	/**
	 * (-10,-10) in GL units is outside the -1..1 view, so the ball disappears from view; the
	 * callback then receives the final flight.
	 */
	public void stopAnim(){
		ballState = BALL_STATE_NONE;
		setLocation(-10,-10);
		if( animEndCB != null ){
			animEndCB.onAnimationEnd(lastBF);
		}
	}
	/**
	 * The ball is 0.14 yards wide, divided by yards per GL unit: ypp 0.01 with pixMidX 540 gives
	 * 5.4 yards per unit and a reference width of about 0.026. curWidthMult is target over
	 * reference, so the drawn width equals the display target. The ball's z is 1/ypp.
	 */
	public void startResting(int startX, int startY, double ypp, boolean p5sCorner){
		ballState = BALL_STATE_RESTING;
		float targetBallWidthYds = (float)(2 * BALL_RADIUS_YDS);
		float referenceBallWidthGLUnits = targetBallWidthYds / ypp2ydsPerGLWidthUnit(ypp);
		
		Tools.logD("[ball anim. radius] ball width calculated as "+ referenceBallWidthGLUnits);
		DisplayProfile disp = DisplayProfile.get();
		curWidthMult = (disp.inchWidth2GL(disp.constrainedWidthInches(TARGET_BALL_WIDTH_DISP_INCHES, TARGET_BALL_DISP_RNG))/ referenceBallWidthGLUnits);
		float ballGLWidth = referenceBallWidthGLUnits * curWidthMult;
		
		setClipY(1f);
		setWidthPreserveRatio(ballGLWidth);
		setLocation(pix2glX(startX, p5sCorner), pix2glY(startY, p5sCorner));
		setZVal(1/(float)ypp);
		parentGLView.postAddDelegateRenderer(this);
		
		
		// Tracker and halo start at GL (0,0), the screen centre, which is the origin of
		// centre-relative pixel points.
		glBallTracker.setPos(0, 0);
		glBallHalo.update(0,0,ballGLWidth,0);
		
		SwingPrompt sp = SwingPrompt.getInst();
		
		if( sp != null ){
			sp.updatePos(startX, startY, p5sCorner);
			sp.setVisible(true);
		}
		else 
			Tools.logD("SwingPrompt is null!!!");
		
		
	}
	
	public void startResting(FocalPlaneProfile fpp){
		// The projected yard-space origin is already relative to the centre, so it is passed with
		// p5sCorner true.
		ProjectedData pd = fpp.yardSpaceProjectWithYPP(0,0,0);
		Tools.logD("[ball anim. radius] current zoom = "+ fpp.getZoom());
		startResting(pd.pt.x, pd.pt.y, pd.ypp, true);
	}
	
	public void stopResting(){
		ballState = BALL_STATE_NONE;
		parentGLView.removeDelegate(this);
		
		SwingPrompt sp = SwingPrompt.getInst();
		
		if( sp != null ){
			sp.setVisible(false);
		}
	}
	
	/**
	 * Stores the layer index so that later frames can post a layer shift after the ball's z
	 * changes.
	 */
	@Override
	public void onIndexChange(int newIndex) {
		cachedLayerIndex.set(newIndex);
	}
	
	@Override
	public void doSubclassPreDrawWork() {
		if( ballState != BALL_STATE_ANIMATING ) return;
		
		double curT = (double)( FluxCapacitor.currentTimeMillis() - refTimeMillis ) / 1000.;
		boolean occlude = isOccluded(curT);
		if( yardageTracker != null )//ths is sometimes called right after it becomes null
			yardageTracker.update(curT);
		if( shotStream != null )
			shotStream.getSoundTrack().notifyCurTime(curT);
		if( animState == ANIM_STATE_NOM ){
			// Advances curIdx while the next point's time is at or before curT, stopping at the
			// last index, so a slow frame can skip several points.
			if( curIdx < ballPath.size()-1){
				do {
					ProjectedDataF sub = ballPath.get(curIdx + 1);
					if( !(sub.t <= curT) ){
						break;						
					}
					curIdx++;
				} while( curIdx != ballPath.size() - 1 );
			}
			ProjectedDataF backDraw = null;
			// At the path's end the final point is drawn; then the animation either stops or
			// switches to the drop with curIdx reset to 0. The drop samples continue in time from
			// that final point, because each one adds its fall time to the point's t.
			if( curIdx == ballPath.size()-1 ){
				backDraw = ballPath.get(curIdx);
				if( holeFallPath == null )
					stopAnim();
				else {
					animState = ANIM_STATE_DROPPING;
					curIdx = 0;
				}
			}
			else {
				
				
				// Blends the two points on either side of curT.
				backDraw = ProjectedDataF.interp(ballPath.get(curIdx),ballPath.get(curIdx + 1),curT);
				
			}
			// Width scales with 1/ypp, so nearer points with a smaller ypp draw a larger ball.
			float ballGLWidth = (float)(BALL_RADIUS_YDS * 2) / ypp2ydsPerGLWidthUnit(backDraw.ypp) * curWidthMult;
			
			setWidthPreserveRatio(ballGLWidth);
			float projBallLocX = pix2glX(backDraw.pt.x, true);
			float projBallLocY = pix2glY(backDraw.pt.y, true);
			
			// A hidden ball is moved off screen, but the tracker and halo still follow its path.
			if( occlude )
				setLocation(-10f,-10f);
			else 
				setLocation(projBallLocX, projBallLocY );
			
			glBallTracker.setPos(pix2glX(backDraw.pt.x, true), pix2glY(backDraw.pt.y, true));
			glBallHalo.update(projBallLocX, projBallLocY, ballGLWidth, yardageTracker.getYardsTraversed());
			// A nearer point has a smaller ypp and so a larger z, which is shared with the halo.
			float ballZ = 1/(float)backDraw.ypp;
			setZVal(ballZ);
			glBallHalo.setZVal(ballZ);
			// Once a layer index is known, a shift is posted so that layering follows the new z.
			if( cachedLayerIndex.get() >= 0 ){
				parentGLView.getRenderer().postDelegateShift(this, cachedLayerIndex.get(),false);
			}
		}
		else if( animState == ANIM_STATE_DROPPING ){
			if( curIdx < holeFallPath.size()-1){
				do {
					HoleFallProjectedData sub = holeFallPath.get(curIdx + 1);
					if( !(sub.t <= curT) ){
						break;						
					}
					curIdx++;
				} while( curIdx != holeFallPath.size() - 1 );
			}
			HoleFallProjectedData backDraw = null;
			// The last drop sample plays the cup sound and ends the animation.
			if( curIdx == holeFallPath.size()-1 ){
				SoundManager sm = SoundManager.getInst();
				if( sm != null ){
					sm.play("ball_in_cup", 1, 1, 2, 0, 1);
				}
				backDraw = holeFallPath.get(curIdx);
				stopAnim();
			}
			else {
				backDraw = HoleFallProjectedData.interp(holeFallPath.get(curIdx),holeFallPath.get(curIdx+1),curT);
			}
			float ballGLWidth = (float)(BALL_RADIUS_YDS * 2) / ypp2ydsPerGLWidthUnit(backDraw.ypp) * curWidthMult;
			
			setWidthPreserveRatio(ballGLWidth);
			setLocation(pix2glX(backDraw.pt.x, true), pix2glY(backDraw.pt.y, true) );
			// Clips the image to the fraction of the ball still above the rim, floored at 0.
			setClipY(Math.max((float)backDraw.pctBallVisible,0));
		}
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// The halo is drawn first, beneath the ball.
		glBallHalo.onDrawFrame(gl);
		super.onDrawFrame(gl);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		
		glBallTracker.onSurfaceCreated(gl, config);
		glBallHalo.onSurfaceCreated(gl, config);
	}
	/**
	 * With p5sCorner false, x is measured from the left edge; with true it is already an offset
	 * from the centre. With pixMidX 540, x 810 gives 0.5 in the first mode and x 270 gives 0.5 in
	 * the second.
	 */
	public float pix2glX(float pxlX, boolean p5sCorner){
		if( !p5sCorner )
			return (pxlX - pixMidX)/(float)pixMidX;
		else 
			return pxlX/(float)pixMidX;
	}
	
	/**
	 * The sign flips because screen y grows downward while GL y grows upward.
	 */
	public float pix2glY(float pxlY, boolean p5sCorner){
		if( !p5sCorner )
			return (pixMidY - pxlY)/(float)pixMidY;
		else 
			return (-pxlY)/(float)pixMidY;
	}
	
	/**
	 * Yards per pixel times the pixels in one GL unit gives yards per GL unit.
	 */
	public float ypp2ydsPerGLWidthUnit(double ypp){
		return (float)(ypp * pixMidX);
	}
	
	/**
	 * Point i moves by i/numPts of the gap between the last point and (goalX, goalY): the first
	 * point stays put and the last moves (n-1)/n of the way. With 10 points and a 20-pixel gap,
	 * the last point moves 18 pixels.
	 */
	public static void fixFlightProjectionError(List<ProjectedDataF> pathToFix, int goalX, int goalY){
		//shift each point by a share of the gap that grows along the path
		int numPts = pathToFix.size();
		int end = numPts-1;
		float dX = goalX - pathToFix.get(end).pt.x;
		float dY = goalY - pathToFix.get(end).pt.y;

		for( int i = 0; i < numPts; i++ ){
			float pct = (float) ( (double)i / numPts );
			pathToFix.get(i).pt.x += pct * dX;
			pathToFix.get(i).pt.y += pct * dY;
		}
	}
	public static interface AnimationEndCB {
		void onAnimationEnd(BallFlight bf);
	}
	
	public static ProjectedData DEBUG_CUP_LOC = null;
	
	/**
	 * A drop sample: t gains the fall time, the ball sinks by g·t²/2, and pctBallVisible is the
	 * share of the ball's diameter still above the rim, which falls below 0 once the ball has sunk
	 * fully.
	 */
	public static class HoleFallProjectedData extends ProjectedDataF {
		public double pctBallVisible;
		/**
		 * Reprojects the lowered yard-space point through fpp instead of shifting the screen
		 * point.
		 */
		public HoleFallProjectedData(ProjectedDataF src, double px, double py, double pAlt, double fallTime, FocalPlaneProfile fpp) {
			super(src);
			t += fallTime;
			double dAlt = -Physics.GRAVITY.magnitude() * .5 * fallTime * fallTime;
			pctBallVisible = 1.0 - ( (-dAlt) / (BALL_RADIUS_YDS*2) );
			ProjectedDataF iProj = new ProjectedDataF(fpp.yardSpaceProjectWithYPP(px, py, pAlt + dAlt));
			pt = iProj.pt;
			ypp = iProj.ypp;
		}
		/**
		 * Moves the screen point down by the drop converted to pixels through the camera tilt and
		 * ypp, rounded to the nearest pixel.
		 */
		public HoleFallProjectedData(ProjectedDataF src, double fallTime, float camTiltDeg) {
			super(src);
			t += fallTime;
			double dAlt = -Physics.GRAVITY.magnitude() * .5 * fallTime * fallTime;
			pctBallVisible = 1.0 - ( (-dAlt) / (BALL_RADIUS_YDS*2) );
			double tiltRad = camTiltDeg*Math.PI/180;
			double dAltGroundSpacePix = -dAlt * Math.sin( tiltRad ) / ypp;
			pt.y += (int)(dAltGroundSpacePix + .5);
		}
		public HoleFallProjectedData(PointF pt, double ypp, double t, double pctBallVisible){
			super(pt,ypp,t);
			this.pctBallVisible = pctBallVisible;
		}
		/**
		 * Linear blend of position, ypp and visibility at time t, using the same bracketing as the
		 * path steps.
		 */
		public static HoleFallProjectedData interp(HoleFallProjectedData left,HoleFallProjectedData right, double t){
			double pct = (t - left.t) / (right.t - left.t);
			double pctInv = 1 - pct;
			float ax = (float)(left.pt.x * pctInv + right.pt.x * pct);
			float ay = (float)(left.pt.y * pctInv + right.pt.y * pct);
			double ayypp = left.ypp * pctInv + right.ypp * pct;
			double aPctBallVis = left.pctBallVisible * pctInv + right.pctBallVisible * pct;
			return new HoleFallProjectedData(new PointF( ax, ay), ayypp, t, aPctBallVis);
		}
	}
}
