/*
 * Runs one round of golf on a map: it keeps the hole number, stroke count, ball position and lie,
 * and drives the shot target, shot preview, camera, OpenGL ball animation and green grid from
 * them. Play moves through startRound to nextHole, then autoTarget and shotSetup redraw the view
 * for the new ball position. A swing calls takeShotGL, and its animation-end callback calls
 * recordShot on the UI thread. recordShot either sets up the next shot, advances through nextHole,
 * or calls endRound once the scorecard is complete. After each shot a RoundStatus snapshot goes
 * into the GameSave, and startRound replays it to resume a round.
 */
package com.jalledor.golfgamealpha;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.environment.ConstantWind;
import com.jalledor.golfgamealpha.environment.Environment;
import com.jalledor.golfgamealpha.environment.LiveWeather;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.information.DailyTournament;
import com.jalledor.golfgamealpha.information.ReviewAlert;
import com.jalledor.golfgamealpha.information.ScorecardAlert;
import com.jalledor.golfgamealpha.obstructions.Obstruction;
import com.jalledor.golfgamealpha.opengl.DisplayProfile;
import com.jalledor.golfgamealpha.opengl.DissolvingNotification;
import com.jalledor.golfgamealpha.opengl.GLBallAnimator;
import com.jalledor.golfgamealpha.opengl.GLGreenGrid;
import com.jalledor.golfgamealpha.opengl.GLHelpDialogChain;
import com.jalledor.golfgamealpha.opengl.PopupNotifier;
import com.jalledor.golfgamealpha.opengl.ShotFeedback;
import com.jalledor.golfgamealpha.opengl.TransparentGLSurfaceView;
import com.jalledor.golfgamealpha.utility.Achievements;
import com.jalledor.golfgamealpha.utility.CustomExceptions;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.GameSave;
import com.jalledor.golfgamealpha.utility.Gameplay;
import com.jalledor.golfgamealpha.utility.GreenGridDEM;
import com.jalledor.golfgamealpha.utility.PuttPrediction;
import com.jalledor.golfgamealpha.utility.RoundLog;
import com.jalledor.golfgamealpha.utility.XPStateModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**Represents an user playing a <code>Course</code>.*/
public class GolfRound implements ClubChangeObserver, ShotPreview.UpdateListener {
    private Course course;
    private GameSave gameSave;
    private Environment environment;
    private GraphicLayer graphicLayer;
    private LayeredGraphicsManager layeredGraphics;
    private GoogleMap map;
    private Vibrator vibe;
    private CameraManager cameraManager;
    private Player player;
    /**
     * Current ball position; set to the tee by nextHole and to the resting or drop spot by
     * recordShot, and used as the origin for targeting, camera setup and shot physics.
     */
    private LatLng ballAt;
    
    /**
     * Holds the aim heading, target point and hit strength; the camera, HUD and physics all read
     * the shot from here.
     */
    private ShotTarget shotTarget;
    private boolean showingTarget;
    
    /**
     * Stays 0 until the first nextHole call raises it to 1; getHole passes it straight to
     * course.getHole, while scorecard slots are indexed by curHole-1.
     */
    private int curHole; //what hole # are we on?
    /**
     * Strokes already taken on the current hole, penalties included; reset to 0 at each tee and
     * written as the hole score by nextHole.
     */
    private int laying; //current stroke
    private GolfRegion.RegionType curLie;
    /**
     * Screen pixels of the ball and target, recomputed from the current projection on every
     * updateGraphicsForNewView call.
     */
    private Point curBallPt, curTargPt;
    private Projection refProj;
    private BallFlight ballFlight;  //Path of the ball being hit
    private ShotStream shotStream; //Path of the ball pixel-by-pixel (resolved after animation)
    private ShotPreview shotPreview;
    private BallAnimator.YardageTracker yardageTracker;
    /**
     * Set by autoTarget and cleared by the next setClubIdx call, so exactly one club-selection
     * callback keeps the target that autoTarget chose.
     */
    private boolean blockShotTargetUpdate; //flag to block automated GolfRound.shotTarget heading-and-range update
    private Scorecard scorecard;
    /**
     * Copied into every RoundStatus that getStatus builds, so a resumed round carries the same
     * seed.
     */
    private long randoSeed;

    /**
     * Multiplier applied to the pixel width of the letter "a" to get the HUD line spacing; a 10 px
     * glyph gives 17.5 px lines.
     */
    public static final float HUD_LINE_SPACING = 1.75f;
    /**
     * Preferred HUD character width in inches, passed to DisplayProfile.constrainedWidthInches
     * together with HUD_CHAR_WIDTH_RNG to size the HUD font.
     */
    public static final float HUD_CHAR_WIDTH_INCHES = 0.08f;
    public static final DispRange HUD_CHAR_WIDTH_RNG = new DispRange().setPctRange(0.027f, 0.042f);
    
    //OpenGL Graphics 2.0
    private GLBallAnimator glBallAnim = null;
    /**
     * Created hidden in the constructor; drawGraphicsPrep makes it visible only when a
     * GreenGridDEM can be built for the ball's position.
     */
    private GLGreenGrid glGreenGrid = null;
    /**
     * Grid visibility saved by onSwingStart, so that onSwingCancel can restore it after a swing is
     * abandoned.
     */
    private boolean holdingGreenGridVis = false;
    
    
    /**Constructor
     * 
     * @param player the player playing the round
     * @param map the map
     * @param gameSave the <code>GameSave</code> instance
     * @param cameraManager the <code>CameraManager</code> instance
     * @param graphicLayer the <code>GraphicLayer</code> instance
     * @param course the course being played
     */
    public GolfRound(Player player, GoogleMap map, GameSave gameSave,
                     CameraManager cameraManager, GraphicLayer graphicLayer,
                     Course course,
                     ExecutorService executorService) {
        // The registration check keeps this round from being added twice as a club observer, so
        // each club change reaches notifyClubChange once.
        this.player = player;
        if (!this.player.isClubChangeObserverRegistered(this))
            this.player.registerClubChangeObserver(this);
        this.map = map;
        this.gameSave = gameSave;
        environment = new Environment(executorService);
        this.cameraManager = cameraManager;
        this.graphicLayer = graphicLayer;
        vibe = (Vibrator)graphicLayer.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Hole 0 means no hole is in play yet; nextHole increments it before any hole is drawn.
        curHole = 0;
        shotTarget = new ShotTarget(this.player);
        showingTarget = false;
        blockShotTargetUpdate = false;
        yardageTracker = new BallAnimator.YardageTracker(graphicLayer);
        this.course = course;
        // Wind starts calm and stays that way until LiveWeather, queried at the first tee,
        // delivers live conditions to the environment it was given as receiver.
        environment.setWind(new ConstantWind(0d, 0d));
        LiveWeather weather = new LiveWeather(this.course.getHole(1).getTee());
        weather.addReceiver(environment);
        weather.retrieveWeather();
        layeredGraphics = new LayeredGraphicsManager();
        this.graphicLayer.setRound(this);
        //OpenGL  glGreenGrid
        this.glGreenGrid = new GLGreenGrid(MainActivity.displayWidth, MainActivity.displayHeight);
        this.glGreenGrid.setVisible(false);
        this.graphicLayer.getCtxt().getGLLayer().postAddDelegateRenderer(this.glGreenGrid);
        // The round stays inactive until startRound or reinitialize, and neither kind of quit
        // blocking is in force yet.
        roundActive = false;
        userCannotQuitRightNow = false;
        quitterDetected = false;
        quitBlockedAt = 0;
    }
    
    public void setCameraManager(CameraManager camera) { cameraManager = camera; }
    
    /**
     * Swaps in a new course and restarts the wind at calm with a fresh weather request at its
     * first tee. The scorecard, hole number and stroke count are left as they are; startRound is
     * what rebuilds them.
     */
    public void reinitialize(Course course) {
        this.course = course;
        environment.setWind(new ConstantWind(0d, 0d));
        LiveWeather weather = new LiveWeather(this.course.getHole(1).getTee());
        weather.addReceiver(environment);
        weather.retrieveWeather();
        roundActive = true;
    }
    
    /**
     * Stops the target's pulse animation, kills any live shot preview and pauses the environment;
     * round, score and save state are left as they are.
     */
    public void notifyDestroy() {
        shotTarget.stopPulsating();
        if (shotPreview != null)
            shotPreview.kill();
        environment.pause();
    }
    
    /**
     * Read by the animation-end callback: once a back press has made the round inactive, the view
     * no longer returns to the pre-swing state.
     */
    private boolean roundActive;
    /**
     * Set through setQuitBlocked and cleared at the end of each ball animation, by endRound, or by
     * notifyBackPressed once MAX_QUIT_BLOCK_TIME_MILLIS has passed.
     */
    private boolean userCannotQuitRightNow;
    /**
     * Set when a quit is attempted with no ball in flight; the next takeShotGL call then counts
     * that shot in the local save before animating it.
     */
    private boolean quitterDetected;
    private long quitBlockedAt;
    /**
     * 20 seconds: after this long since setQuitBlocked, a back press overrides the block.
     */
    public static final long MAX_QUIT_BLOCK_TIME_MILLIS = 20*1000;
    
    /**Should BACK be allowed to pass through, or not?
     * 
     * @return true if BACK was consumed without issue; false if the user can't exit at the present time
     */
    public boolean notifyBackPressed() {
        // The else belongs to the inner if. A block set at t=0 makes a back press at 10 s return
        // false, while a press at 25 s clears the flag and carries on into the normal exit path
        // below.
        if (userCannotQuitRightNow)
            if (System.currentTimeMillis()-quitBlockedAt > MAX_QUIT_BLOCK_TIME_MILLIS)
                userCannotQuitRightNow = false;
            else
                return false;
        // A back press that is let through clears pending popups, marks the round inactive and
        // rewinds the in-game help chain to its first page.
        graphicLayer.getPopupManager().clear();
        roundActive = false;
        graphicLayer.getInGameHelp().setIndex(0);
        return true;
    }

    public void setRandoSeed(long seed) { randoSeed = seed; }
    
    /**Get reference coordinates for this GolfCourse.
     * 
     * @return the first tee of this course
     */
    public LatLng getReferencePt() { return course.getHole(1).getTee(); }
    
    /**Get the <code>Scorecard</code>
     * 
     * @return the <code>Scorecard</code>
     */
    public Scorecard getScorecard() { return scorecard; }
    
    /**Get the <code>Course</code>
     * 
     * @return the <code>Course</code>
     */
    public Course getCourse() { return course; }

    /**Get the <code>Player</code>
     * 
     * @return the <code>Player</code>
     */
    public Player getPlayer() { return player; }
    
    /**Read the current shot number.
     * This is exactly one more than the <code>laying</code> field.
     * 
     * @return shot number
     */
    public int getShotNumber() { return laying + 1; }
    
    /**Get the <code>GraphicLayer</code> for this map.
     * 
     * @return the <code>GraphicLayer</code>
     */
    public GraphicLayer getGraphicLayer() { return graphicLayer; }
    
    /**Get the <code>GoogleMap</code>
     * 
     * @return the <code>GoogleMap</code>
     */
    public GoogleMap getMap() { return map; }
    
    /**Get the vibrator for this map.
     * 
     * @return the <code>Vibrator</code>
     */
    public Vibrator getVibe() { return vibe; }
    
    /**Get the ball's screen point as of the last view update.
     * 
     * @return a <code>Point</code> representing the ball position at address
     */
    public Point getBallPt() { return curBallPt; }
    
    /**Get the target's screen point as of the last view update.
     * 
     * @return a <code>Point</code> representing the target position at address
     */
    public Point getTargPt() { return curTargPt; }
    
    /**Get the lie of the ball.
     * 
     * @return the lie of the ball as a <code>GolfRegion.RegionType</code> constant.
     */
    public GolfRegion.RegionType getLie() { return curLie; }
    
    /**Get the current <code>Hole</code>
     * 
     * @return the Hole object
     */
    public Hole getHole() { return course.getHole(curHole); }
    
    /**The path of the ball in its just-completed shot.
     * 
     * @return <code>BallFlight</code> object
     * @see BallFlight
     */
    public BallFlight getBallFlight() { return ballFlight; }
    
    /**Get the <code>CameraManager</code> which belongs to this map.
     * 
     * @return the <code>CameraManager</code> instance
     */
    public CameraManager getCameraManager() { return cameraManager; }
    
    /**Get the reference projection of this round.
     * 
     * @return the reference <code>Projection</code>
     */
    public Projection getReferenceProjection() { return refProj; }
    
    /**Get the <code>YardageTracker</code> instance for this round.
     * @return the <code>YardageTracker</code> instance
     */
    public BallAnimator.YardageTracker getYardageTracker() { return yardageTracker; }
    
    /**Get the current shot heading.
     * 
     * @return a heading (in radians) which coordinates with <code>LatLng Tools.getEnd(LatLng pt, double headingRAD, float d)</code>
     */
    public double getCurHdgRad() { return shotTarget.getHeading()*0.017453292519943295; }
    
    /**Get the current shot preview.
     * 
     * @return <code>ShotPreview</code> instance
     */
    public ShotPreview getShotPreview() { return shotPreview; }
    
    public LayeredGraphicsManager getLayeredGraphics() { return layeredGraphics; }
    
    public TransparentGLSurfaceView getGLLayer() { return graphicLayer.getCtxt().getGLLayer(); }
    
    public Environment getEnvironment() { return environment; }
    
    public boolean isRoundActive() { return roundActive; }
    
    public boolean isQuitBlocked() { return userCannotQuitRightNow; }
    
    /**
     * The flag is drawn with FLAG_OUT_ALPHA only while the ball lies on the green; from every
     * other lie it is fully opaque (255). updateGraphicsForNewView passes this to the hole's
     * polygon icons.
     */
    public int getFlagAlpha() { return (getLie() == GolfRegion.green) ? PolygonIcon.FlagPolygon.FLAG_OUT_ALPHA : 255; }
    
    /**Get the friction at a given point.*/
    public double getFriction(LatLng pt) { return getHole().getLie(pt, true).friction; }
    /**
     * Like getFriction, reads the lie at the point with the same true flag, so both values come
     * from the same region.
     */
    public double getHardness(LatLng pt) { return getHole().getLie(pt, true).hardness; }
    public ArrayList<String> getClubNames() { return player.getClubNames(); }
    /**
     * Called when a club is picked. If autoTarget has just set the block flag, its target is kept
     * and the flag is spent. Otherwise the target is recomputed: a putter aims at the cup, and any
     * other club resets strength to full. In both cases shotSetup then redraws the view without
     * recentring the camera.
     */
    public void setClubIdx(int clubIdx) {
    	shotTarget.stopPulsating();
        // The spinner reports no selection of the index it already shows, so a flag left by such
        // an autoTarget must not hold back the pick of another club.
        if (clubIdx != player.getCurrentClubIdx()) blockShotTargetUpdate = false;
        // The club changes before the target is recomputed, so isPutting and the putt solver below
        // see the new club.
        player.setClub(clubIdx);
        Tools.logD("[ShotTarget] selected new club.  currently blocking ST update?: " + blockShotTargetUpdate);
        if (!blockShotTargetUpdate) {
            if (isPutting()) {
                // The putt is solved toward a point 1 unit past the cup along the ball-to-cup
                // heading, so the solved strength carries the ball to the cup, while updatePutt
                // keeps the cup itself as the target.
                float heading = Tools.headingToRads(ballAt, getHole().getCup());
                LatLng farpt = Tools.getEnd(getHole().getCup(), heading, 1f);
                // 0.05 is the tolerance handed to the putt solver; the same value is used in
                // requestNewTarget.
                double hitPct = PuttPrediction.solveHitPct(getHole(), player, ballAt, farpt, 0.05);
                shotTarget.updatePutt(getHole(), hitPct, getHole().getCup());
            } else {
                // Any club other than the putter goes back to full strength, so a strength set for
                // the old club never carries over.
                Tools.logD("resetting hit power to 100%");
                shotTarget.updateStrength(1d);
            }
        } else
            blockShotTargetUpdate = false;
        // Recomputes the camera, screen points and preview for the new club, keeping the current
        // camera centre.
        shotSetup(false);
    }
    public int getClubIdx() { return player.getCurrentClubIdx(); }
    /**
     * Decided by the runtime class of the current club, so any Club.Putter subclass also counts as
     * putting.
     */
    public boolean isPutting() { return (player.getCurrentClub() instanceof Club.Putter); }
    
    //----- OpenGL Graphics 2.0 ------------------------------------------------------------------
    public void setGLBallAnim(GLBallAnimator anim) { glBallAnim = anim; }
    //----- Loading/Action ------------------------------------------------------------------------
    /**
     * 
     * @param executeTourneyScores copy the XP breakdown of the saved round status, if there is one
     * @return <code>RoundStatus</code> object
     */
    public GameSave.RoundStatus getStatus(boolean executeTourneyScores) {
        // Builds a resumable snapshot: course name, the hole scores so far, strokes on the current
        // hole and the ball position.
        String name = course.getName();
        List<Integer> scores = new ArrayList<>();
        // Copying stops at the first zero score, which marks an unplayed hole; scores [4, 5, 0,
        // ...] give [4, 5]. startRound uses the length of this list as the number of finished
        // holes.
        for (int i = 0; i < scorecard.length() && scorecard.getHoleScore(i) != 0; i++) {
            scores.add(scorecard.getHoleScore(i));
        }
        GameSave.RoundStatus cur = new GameSave.RoundStatus(name, scores, laying, ballAt);
        // The XP breakdown is copied from the saved status only on request and only if one exists;
        // otherwise it stays at the new status's default.
        if (executeTourneyScores && gameSave.getRoundStatus() != null)
        	cur.xpBreakdown = gameSave.getRoundStatus().xpBreakdown;
        cur.randoSeed = randoSeed;
        return cur;
    }
    
    public GameSave getGameSave() { return gameSave; }
    public void setGameSave(GameSave gs) { gameSave = gs; }
    
    /**
     * The timestamp is taken even when unblocking, and notifyBackPressed measures the 20-second
     * override from it.
     */
    public void setQuitBlocked(boolean block) {
        userCannotQuitRightNow = block;
        quitBlockedAt = System.currentTimeMillis();
    }
    
    //----- ClubChangeObserver signal ------------------------------------------------------------------------
    @Override
    public void notifyClubChange(Club newClub) {
        // Switches the target to visual mode 1 for a putter and mode 0 for any other club.
        boolean putting = newClub instanceof Club.Putter;
        if (shotTarget != null) {
            Tools.logD("[ShotTarget] notifying shotTarget inst of club change");
            shotTarget.setVisMode(putting ? 1 : 0, map);
        }
        boolean showFlag = true;
        // The flag is pulled out only for a putt from the green; a putter from off the green, or
        // any other club, shows the flag in the cup.
        if (putting && getLie().equals(GolfRegion.green)) {
            showFlag = false;
        }
        Tools.logD("[club change] show flag = "+showFlag);
        // The flagstick's GL implementation is created on first use, so a club change can come
        // before the hole's GL objects exist.
        if (getHole().getFlagstick().getGLimpl() == null)
        	getHole().getFlagstick().initGLimpl(graphicLayer.getCtxt(), true);
        getHole().getFlagstick().setFlagOut(!showFlag);
        // Keeps the XP state model's club record in step with every club change, whatever
        // triggered it.
        XPStateModel.updateClubSelection(newClub);
    }
    
    
    //----- PUTTING VS SHOOTING?? ----------------------------------------------------------------------
    public void autoTarget() {
        // Lets the shot target pick its own aim point, club and strength for the current hole.
        shotTarget.chooseTarget(getHole());
        blockShotTargetUpdate = true; //make sure ClubSelector callback doesn't destroy the notes on the ShotTarget ("putting: <inches>")
        // Pushing the chosen club into the selector can call back into setClubIdx, and the flag
        // set just above makes that call keep the target picked here.
        graphicLayer.getCtxt().getClubSelector().setSelection(player.getCurrentClubIdx());
    }
    
    /**
     * The camera frames the ball and the full-strength target point. Screen points and overlays
     * are then rebuilt, because the camera move changes the projection. The callback, if any, goes
     * to the camera move.
     */
    public void shotSetup(boolean recenterCamera, GoogleMap.CancelableCallback cancelCB) {
        cameraManager.resolveSetup3(ballAt, shotTarget.getTarg100pct(), recenterCamera, cancelCB);
        updateGraphicsForNewView();
    }
    public void shotSetup(boolean recenterCamera) { shotSetup(recenterCamera, null); }
    
    /**
     * Discards any manual aiming: chooses a fresh target and club, then redraws without moving the
     * camera centre.
     */
    public void resetShotSetup() {
        autoTarget();
        shotSetup(false);
    }
    
    /**
     * Zooms the camera about the ball and redraws, keeping the preview's strike point instead of
     * starting a new preview.
     */
    public void requestExtraZoom(float deltaZoom) {
    	cameraManager.setExtraZoom(ballAt, deltaZoom);
    	updateGraphicsForNewView(true); //"true" ==> preserve the preview's strike point
    }
    
    /**When the <code>Projection</code> changes, the physical location of the ball changes.
     * Regenerate ball and target screen points, to correspond with the new Projection.
     */
    private void updateGraphicsForNewView() { updateGraphicsForNewView(false); }
    /**
     * The projection must be refreshed first, because the ball and target screen points below are
     * computed from it. glBallAnim must have been set through setGLBallAnim before the first call,
     * since the ball is placed at rest here.
     */
    private void updateGraphicsForNewView(boolean keepStrikePt) {
        graphicLayer.updateCurrentProjection();
        curBallPt = graphicLayer.getCurrentProjection().toScreenLocation(ballAt);
        curTargPt = shotTarget.getTargPoint(graphicLayer.getCurrentProjection());
        showTarget();
        Tools.logD(shotTarget.getDescription());
        // Obstruction graphics, the green grid and the OBSTR layer are rebuilt for the new view
        // before the ball is placed at rest.
        drawGraphicsPrep();
        glBallAnim.startResting(cameraManager.getFocalPlaneProfile());
        // The static flag marker is moved to the cup of the current hole.
        graphicLayer.updateFlagStatic(course.getHole(curHole).getCup());
        
        
        
        // Non-putting clubs get a new preview on every view change. The old one is taken off the
        // draw list and listeners and killed first, so only one preview draws and reports. With
        // keepStrikePt its getFresh copy takes over, so the strike point chosen by the user
        // survives.
        if (!(player.getCurrentClub() instanceof Club.Putter)) {
            ShotPreview substShotPreview = null;
            if (shotPreview != null) {
                if (keepStrikePt) {
                    Tools.logD("[GR update view] strike point should get preserved in new ShotPrev...");
                    substShotPreview = shotPreview.getFresh();
                }
                layeredGraphics.removeDrawListener(shotPreview);
                shotPreview.removeUpdateListener(this);
                //custom clean-up
                shotPreview.kill();
            } else
                Tools.logD("[GR update view] the previous shotPreview was null");
            if (substShotPreview != null)
                shotPreview = substShotPreview;
            else
                shotPreview = new ShotPreview(graphicLayer, this,
                                              getLie(), shotTarget.getStrength());
            //start monitoring the hole's obstructions
            shotPreview.setCollisionManager(getHole().getObstructions());
            // The hole's obstructions serve both as collision and obstruction source, so the
            // preview can flag what the shot would hit.
            shotPreview.setObstructionManager(getHole().getObstructions());
            // This round and the graphic layer both listen for preview updates; onVisUpdate below
            // is this round's handler.
            shotPreview.addUpdateListener(this);
            shotPreview.addUpdateListener(graphicLayer);
            // The preview is fully initialised before it joins the layered draw list, so the first
            // frame drawn from it is complete.
            shotPreview.synchronousInit(player, cameraManager.getFocalPlaneProfile());
            layeredGraphics.addDrawListener(shotPreview);
            // The GL preview and strike point are shown, and the GL target ring is placed at the
            // ball-to-target distance in metres.
            getGLLayer().getRenderer().getShotPreview().setActive(true);
            graphicLayer.setGLStrikePtVisible(true);
            Tools.logW("updateGraphicsForNewView setTarget "+shotTarget.getTarg());
            graphicLayer.getGLShotTarg().setTarget(Tools.distanceToM(shotTarget.getBall(), shotTarget.getTarg()),
            									   cameraManager.getFocalPlaneProfile());
            graphicLayer.getGLShotTarg().setUserPutting(false);
        } else {
        	// With a putter, the GL preview and strike point are hidden and the target is switched
        	// to putting mode; the shotPreview field keeps its last value.
        	getGLLayer().getRenderer().getShotPreview().setActive(false);
        	graphicLayer.setGLStrikePtVisible(false);
        	graphicLayer.getGLShotTarg().setUserPutting(true);
        }
        graphicLayer.invalidate();
        // Hole icons are refreshed with the flag alpha for the current lie, so the flag fades when
        // the ball is on the green.
        getHole().updatePolygonIcons(getFlagAlpha());
    }
    
    //metered delegate for preview-frame updates
    @Override
    public void onVisUpdate(double distToTarget) {
        // Each preview frame update replaces the "PREV" layered track with the preview's current
        // track and moves the GL target ring to the reported distance.
        layeredGraphics.requestTrackReplace(graphicLayer.getCtxt(), "PREV",
                                            shotPreview.getLayeredGraphicTrack());
        graphicLayer.getGLShotTarg().setTarget(distToTarget, cameraManager.getFocalPlaneProfile());
    }
    //called ONLY from GraphicLayer.
    public void drawLayeredGraphics(Canvas canvas, int graphicState) {
        // Canvas layers are drawn only before and during a swing, and while the camera moves; in
        // any other state this call draws nothing.
        if (graphicState == GraphicLayer.STATE_PRE_SWING
            || graphicState == GraphicLayer.STATE_SWINGING
            || graphicState == GraphicLayer.STATE_CAMERA_MOVING) {
            // The PREV track is marked inactive before drawing, so the canvas pass shows the other
            // tracks, such as OBSTR, without the preview track.
            LayeredGraphicsManager.LayeredGraphicTrack prevTrack = layeredGraphics.getTrack("PREV");
            if (shotPreview != null && !shotPreview.isKilled())
                shotPreview.isHibernating();
            if (prevTrack != null) {
                prevTrack.setActive(false);
            }
            layeredGraphics.draw(canvas);
        }
    }
    
    /**
     * Draws the target info box: lines from the shot target's description, plus an elevation line
     * with an up or down arrow when putting, and a collision warning in red when the preview hits
     * something. The box is anchored above the golf bag button, right-aligned to its right edge.
     */
    public void drawHUD(Canvas c, Projection proj) {
        Paint p = new Paint();
        p.setTextAlign(Paint.Align.RIGHT);
        // The text size comes from a physical width in inches, held within HUD_CHAR_WIDTH_RNG of
        // the display, so the HUD reads the same across screen densities.
        p.setTextSize(Tools.getPaintTextSizeFromInches(DisplayProfile.get().constrainedWidthInches(HUD_CHAR_WIDTH_INCHES, GolfRound.HUD_CHAR_WIDTH_RNG)));
        graphicLayer.getWidth();
        Point targPt = shotTarget.getTargPoint(proj);
        // With no target there is nothing to describe, and a negative yards-per-pixel value means
        // no usable scale; either way nothing is drawn.
        if(shotTarget.getTarg()==null) return;
        double ypp = Tools.getYPPWag(map.getProjection(), shotTarget.getTarg());
        if(ypp<0) return;
        double radius = shotTarget.getTargetRadius()/ypp;
        //target-text location
        int textPosX = targPt.x+((int)(radius+0.5d));
        int textPosY = targPt.y;
        Point ptTarget = new Point(textPosX+15, textPosY);
        // Each newline in the shot target's description becomes one HUD line.
        String[] hudLines = shotTarget.getDescription().split("\n");
        boolean isPutt = player.getCurrentClub() instanceof Club.Putter;
        boolean isPosElev = false;
        if (isPutt) {
            LatLng test = shotTarget.getTarg();
            LatLng test2 = shotTarget.getBall();
            if (!getHole().getGreen().pip(test))
                test = getHole().getGreen().getClosestVertex(test);
            if (!getHole().getGreen().pip(test2))
                test2 = getHole().getGreen().getClosestVertex(test2);
            // Elevation change in inches from ball to target, read from the green topography; a
            // positive value means the putt runs uphill.
            double uphill = getHole().getGreenTopo(true).calcElevDeltaInches(shotTarget.getBall(), shotTarget.getTarg());
            // Formats the absolute value in tenths: the value is rounded times ten, stripped of
            // its sign, padded to two digits, and a decimal point goes before the last digit.
            // -0.36 becomes "-4", then "4", then "04", then "0.4"; 1.23 becomes "12", then "1.2";
            // 0.04 becomes "0", then "00", then "0.0", which shows as "level".
            String elevStr = (int)Math.round(uphill*10)+"";
            if (elevStr.startsWith("-"))
                elevStr = elevStr.substring(1);
            if (elevStr.length() == 1)
                elevStr = "0"+elevStr;
            elevStr = elevStr.substring(0, elevStr.length()-1)
                     +"."
                     +elevStr.substring(elevStr.length()-1, elevStr.length());
            String[] newHUDLines = new String[hudLines.length+1];
            for (int lix = 0; lix < hudLines.length; lix++)
                newHUDLines[lix] = hudLines[lix];
            // The five leading spaces leave room for the arrow drawn into that gap further down.
            newHUDLines[newHUDLines.length-1] = elevStr.equals("0.0") ? "level" : "     "+elevStr+" inches";
            // Only a strictly positive change counts as uphill; a nonzero downhill change keeps
            // isPosElev false and later gets the down arrow.
            if (uphill > 0)
                isPosElev = true;
            hudLines = newHUDLines;
        }
        // A preview collision replaces the third HUD line, index 2, with the collision label, so
        // the description must have at least three lines whenever a collision is reported. Putts
        // ignore collisions.
        ShotPreview.CollisionHUDInfo collisionInfo = null;
        if (shotPreview != null)
            collisionInfo = shotPreview.getCollisionHUDInfo();
        if (isPutt) collisionInfo = null;
        if (collisionInfo != null)
            hudLines[2] = collisionInfo.label;
        Rect r = new Rect();
        p.getTextBounds("a", 0, 1, r);
        // Line spacing scales with the font through the width of "a"; a glyph 10 px wide gives
        // 17.5 px lines.
        double lineSpacing = r.right*HUD_LINE_SPACING;
        //find width of hud text area
        int totalHeight = hudLines.length*((int)lineSpacing)+6;
        int hudWidth = 0;
        // Box width is the widest line plus 6 px. Null lines become a single space so that
        // measuring them cannot fail.
        for (int lx = 0; lx < hudLines.length; lx++) {
            Rect r1 = new Rect();
            if (hudLines[lx] == null) hudLines[lx] = " ";
            p.getTextBounds(hudLines[lx], 0, hudLines[lx].length(), r1);
            if (r1.right > hudWidth)
                hudWidth = r1.right;
        }
        hudWidth+=6;
        int boxX = ptTarget.x;
        int boxY = ptTarget.y;
        if (collisionInfo != null) {
            int canvasX = c.getWidth()/2;
            int canvasY = c.getHeight()/2;
            boolean hmmm = false;
            int collisionY = collisionInfo.collisionLocation.y;
            if (collisionInfo.collisionLocation.x < 0)
                hmmm = true;
            int collisionX = collisionInfo.collisionLocation.x;
        }
        // ctrY is the button top minus the full height, and the box spans ctrY plus or minus half
        // the height, so its bottom edge sits half a box height above the golf bag button.
        RectF masterTargetRef = getGraphicLayer().getGolfBagButton().getBounds();
        float ctrX = masterTargetRef.right - hudWidth;
        float ctrY = masterTargetRef.top - totalHeight;
        RectF rBkg = new RectF(ctrX, ctrY - totalHeight/2, hudWidth + ctrX, ctrY + totalHeight/2);
        // Half-transparent black background, registered as the HUD eraser rectangle so that
        // exactly this area can be cleared later.
        p.setColor(Color.argb(127, 0, 0, 0));
        getGraphicLayer().getEraserTargetHUD().setRect(rBkg, false);
        c.drawRect(rBkg, p);
        
        
        
        // The target colour is forced to full opacity so the text stays readable on the
        // translucent box.
        int textColor = Color.argb(255, Color.red(ShotTarget.TARGET_COLOR), Color.green(ShotTarget.TARGET_COLOR), Color.blue(ShotTarget.TARGET_COLOR));
        p.setColor(textColor);
        p.setTextAlign(Paint.Align.CENTER);
        // The first baseline sits 3 px of padding plus one line spacing below the box top.
        float curY = rBkg.top+6/2+((int)lineSpacing);
            for (int i=0; i < hudLines.length; i++) {
            // For putts the final elevation line is skipped here and drawn after the loop together
            // with its arrow; a collision line is drawn in red.
            if (isPutt && i == hudLines.length-1) break;
            if (collisionInfo != null && i == 2)
                p.setColor(Color.RED);
            else
                p.setColor(textColor);
            c.drawText(hudLines[i],ctrX+hudWidth/2,curY,p);
            curY+=lineSpacing;
        }
        if (isPutt) {
            Paint arrowPaint = new Paint();
            String arrowTxt = hudLines[hudLines.length-1];
            // A level putt shows only the word "level", with no arrow.
            if (arrowTxt.equals("level")) {
                c.drawText(arrowTxt, ctrX+hudWidth/2, curY, p);
            } else {
                c.drawText(arrowTxt, ctrX+hudWidth/2, curY, p);
                Rect rSpace = new Rect();
                p.getTextBounds("     ", 0, 5, rSpace);
                int spaceLen = rSpace.width();
                Rect rYardage = new Rect();
                p.getTextBounds(arrowTxt, 0, arrowTxt.length(), rYardage);
                int yardageLen = rYardage.width();
                // Starts at the left edge of the centred text and adds half the width of the
                // five-space pad, which puts the arrow in the middle of the leading padding. It is
                // then nudged left by 7.5% of the line spacing.
                float arrowDescentX = (ctrX+hudWidth/2) - yardageLen/2 + spaceLen/2;
                float arrowCtrX = (float)(arrowDescentX - 0.075d*lineSpacing);
                // curY still holds the baseline of the elevation line, so half a line spacing
                // above it centres the arrow on the text height.
                float arrowCtrY = (float)(curY - (lineSpacing/2d));
                float arrowLen = (float)(0.85d*lineSpacing);
                double arrowDistFromCtr = arrowLen/2d;
                
                arrowPaint.setStrokeWidth(2);
                arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                arrowPaint.setAntiAlias(true);
                Path arrowPath = new Path();
                arrowPath.setFillType(Path.FillType.EVEN_ODD);
                // A square with sides of 0.85 line spacing, centred on the arrow point; the
                // triangle is drawn inside it.
                Rect baseRect = new Rect((int)(arrowCtrX-arrowDistFromCtr+0.5d), (int)(arrowCtrY-arrowDistFromCtr+0.5d),
                                         (int)(arrowCtrX+arrowDistFromCtr+0.5d), (int)(arrowCtrY+arrowDistFromCtr+0.5d));
                // Uphill draws a red triangle pointing up; downhill draws a cyan triangle pointing
                // down.
                if (isPosElev) {
                    arrowPath.moveTo((float)baseRect.left, (float)baseRect.bottom);
                    arrowPath.lineTo((float)baseRect.centerX(), (float)baseRect.top);
                    arrowPath.lineTo((float)baseRect.right, (float)baseRect.bottom);
                    arrowPath.lineTo((float)baseRect.left, (float)baseRect.bottom);
                    arrowPaint.setColor(Color.RED);
                } else {
                    arrowPath.moveTo((float)baseRect.right, (float)baseRect.top);
                    arrowPath.lineTo((float)baseRect.left, (float)baseRect.top);
                    arrowPath.lineTo((float)baseRect.centerX(), (float)baseRect.bottom);
                    arrowPath.lineTo((float)baseRect.right, (float)baseRect.top);
                    arrowPaint.setColor(Color.CYAN);
                }
                arrowPath.close();
                c.drawPath(arrowPath, arrowPaint);
            }
        }
    }
    
    
    
    
    //----- Shot Animation Prep / Execution----------------------------------------------------------------
    public void drawGraphicsPrep() {
        // If an obstruction has no GL implementation yet, all of them are created and the prep is
        // retried once; a second failure is ignored so the view update goes on.
        try { getHole().drawGraphicsPrep(cameraManager.getFocalPlaneProfile(), getCurHdgRad(), graphicLayer.getCurrentProjection(), ballAt); }
        catch (Obstruction.NullGlimplException e) {
        	getHole().getObstructions().initGLimpls(graphicLayer.getContext(), false);
        	try { getHole().drawGraphicsPrep(cameraManager.getFocalPlaneProfile(), getCurHdgRad(), graphicLayer.getCurrentProjection(), ballAt); }
        	catch (Obstruction.NullGlimplException e2) {}
        }
        // A view update clears any visibility held over from a swing, so a later onSwingCancel
        // does not bring back a grid for the old view.
        holdingGreenGridVis = false;
        //Initializer for green-grid instance.
        glGreenGrid.setFPP(cameraManager.getFocalPlaneProfile());
        glGreenGrid.setBallPos(ballAt);
        
        Tools.getEnd(ballAt, (float)getCurHdgRad(), 10f);
        // The grid is shown only when setupGreenGridOrDont returns a height model for the ball
        // position and heading; otherwise it is hidden.
        GreenGridDEM dem = GreenGridDEM.setupGreenGridOrDont(getHole(), ballAt, getCurHdgRad(), map.getProjection());
        if (dem != null)
            glGreenGrid.setGreenGridDEM(dem);
        glGreenGrid.setVisible(dem != null);
        // Delegates are re-sorted after the grid's visibility may have changed, so the renderer
        // draws them in its expected order.
        graphicLayer.getCtxt().getGLLayer().getRenderer().sortDelegates();
        // The OBSTR layer is replaced rather than appended, so obstruction drawings from a
        // previous view or hole do not pile up.
        layeredGraphics.clear("OBSTR");
        layeredGraphics.addTrack("OBSTR", getHole().getObstructionTrack());
    }
    
    /**
     * Hides the grid for the swing but remembers whether it was visible; onSwingCancel puts it
     * back only in that case.
     */
    public void onSwingStart() {
        if (glGreenGrid != null) {
            holdingGreenGridVis = glGreenGrid.isVisible();
            glGreenGrid.setVisible(false);
        }
    }
    public void onSwingCancel() {
        if (glGreenGrid != null) {
            if (holdingGreenGridVis)
                glGreenGrid.setVisible(true);
        }
    }
    /**
     * Defaults force to false.
     */
    public boolean requestNewTarget(LatLng target, double horizontalStrike, double verticalStrike, boolean updateCamera) { return requestNewTarget(target, horizontalStrike, verticalStrike, updateCamera, false); }
    /**
     * Returns whether the target moved, and the camera is reset only then. A null target is
     * rejected with false. With a putter, horizontalStrike, verticalStrike and force are ignored and the
     * hit strength is solved instead.
     */
    public boolean requestNewTarget(LatLng target, double horizontalStrike, double verticalStrike, boolean updateCamera, boolean force) {
    	if (target == null) {
    		Tools.logD("somehow a null LatLng has been requested as a new target!");
    		return false;
    	}
        Tools.logD("requesting new target @ "+target.toString());
        boolean moved;
        if (player.getCurrentClub() instanceof Club.Putter) {
            // For putts only the chosen point matters: the strength needed to reach it is solved
            // with the same 0.05 tolerance used in setClubIdx.
            double hitPct = PuttPrediction.solveHitPct(getHole(), player, ballAt, target, 0.05);
            moved = shotTarget.updatePutt(getHole(), hitPct, target);
        } else
            moved = shotTarget.update(getHole(), target, horizontalStrike, verticalStrike, force);
        if (moved) {
            // The camera and overlays are redrawn only when the target actually moved and the
            // caller asked for it; otherwise the view stays as it is.
            if (updateCamera) shotSetup(true);
        }
        return moved;
    }
    public void unregisterObstructionGLs() {
        // Keeps getHole within the course's holes; nextHole calls this before incrementing, while
        // curHole still names the finished hole.
        if (curHole <= course.length()) {
            getHole().unregisterObstructionGLs(graphicLayer.getCtxt());
            Tools.logD("After unregistering:\n"+graphicLayer.getCtxt().getGLLayer().getRenderer().delegateReport());
        }
    }
    
    /**progress <code>Player</code> to the next <code>Hole</code>.
     * 
     * @param callback optional callback <code>CancelableCallback</code> object.
     * @param recordScoreAndBeginHole true to record the score of the hole just played
     * @return false if the scorecard is complete, true otherwise
     */
    public boolean nextHole(boolean recordScoreAndBeginHole) { return nextHole(null, recordScoreAndBeginHole); }
    /**
     * Records the finished hole when requested, then advances to the next hole and sets up its
     * first shot. Returns false when the scorecard is already complete, and in that case no new
     * hole is drawn.
     */
    public boolean nextHole(GoogleMap.CancelableCallback cancelCB, boolean recordScoreAndBeginHole) {
        Tools.logD("moving to next hole...");
        // The sound manager is set up here at the latest, since later shot handling plays sounds
        // through it.
        SoundManager.ensureInit(graphicLayer.getContext());
        // Nothing is recorded before the first hole (curHole 0) or when a resumed round only needs
        // to advance. The score written is laying, including any penalty strokes.
        if (recordScoreAndBeginHole && curHole > 0) {
            scorecard.setScore(curHole-1, laying);
            List<String> holeCompletePups = gameSave.recordHoleScore(scorecard.getHolePar(curHole-1), laying);
            Achievements.processHoleScore(graphicLayer.getCtxt(), scorecard.getHoleScoreToPar(curHole-1),
                                          (curHole-1), scorecard);
            // A local save is written only mid-round; for the last hole endRound writes it after
            // recording the whole round.
            if (!scorecard.isComplete()) {            	
                Gameplay g = graphicLayer.getCtxt().getGameplay();
                if (g != null) {
                    String gamertag = g.getGamertag();
                    // The else belongs to the inner if: updateLocalSave returns false when the
                    // stored local save already has more progress.
                    if (gamertag != null)
                        if (GameSave.updateLocalSave(gameSave, graphicLayer.getCtxt(), gamertag))
                            Tools.logW("updated local-save successfully.");
                        else
                            Tools.logW("local-save appears to have more progress than the active one.");
                }
            }
            // Popups from the hole score are queued only after the score and save are written.
            PopupNotifier pupMgr = graphicLayer.getPopupManager();
            for (String p : holeCompletePups)
                if (p != null)
                    pupMgr.addPup(p);
        }
        // Obstruction GL objects of the hole just finished are unregistered before the hole number
        // moves on.
        if (curHole > 0)
            unregisterObstructionGLs();
        curHole++;
        // After the last hole the increment leaves the scorecard complete, and false tells the
        // caller to end the round.
        if (scorecard.isComplete()) return false;
        getHole().draw(map);
        shotTarget.nullifyVisualization();
        getHole().registerObstructionGLs(graphicLayer.getCtxt());
        // Each hole starts on its tee with a teebox lie and zero strokes.
        ballAt = course.getHole(curHole).getTee();
        curLie = GolfRegion.teebox;
        Tools.logD("updating shot target...");
        // The shot target learns the new ball and lie before autoTarget picks a target from them.
        // The camera is set up last, so it frames the chosen target.
        shotTarget.update(ballAt, curLie);
        laying = 0;
        Tools.logD("finding target...");
        autoTarget();
        Tools.logD("updating shotTarget...");
        shotTarget.update();
        shotSetup(false, cancelCB);
        // Tells the XP model the starting state of the new hole: par, strokes, lie, club, ball and
        // cup.
        XPStateModel.updateState(gameSave, getHole().getPar(), laying,
        		                 getHole().getLie(ballAt, false),
        		                 player.getCurrentClub(), ballAt, course.getHole(curHole).getCup());
        return true;
    }
    public void showTarget() {
        Tools.logD("drawing ShotTarget "+shotTarget.hashCode());
        shotTarget.draw(map);
        // Drawing and pulsing go together, and showingTarget tracks them so isShowingTarget can
        // report it.
        shotTarget.startPulsating(graphicLayer.getCtxt(), map);
        showingTarget = true;
    }
    public void hideTarget() {
        // Undoes showTarget step by step and also drops the target's visual objects.
        shotTarget.stopPulsating();
        shotTarget.undraw();
        shotTarget.nullifyVisualization();
        showingTarget = false;
    }
    public boolean isShowingTarget() { return showingTarget; }
    /**
     * While a ball is in flight, the pending shot is written to the local save at once: one more
     * stroke and the resting spot, unless the shot holes out. Otherwise quitterDetected makes the
     * next takeShotGL do the same before it animates. Failures here are swallowed.
     */
    public void notifyQuitAttempt() {
    	if (ballAnimInProgress) {
            //count the shot in the local save so quitting mid-flight gives no mulligan
            try {
                Tools.logW("detected a quitter!!! (while anim is happening)");
                if (ballFlight != null && !ballFlight.holeOut) {
                    Gameplay g = graphicLayer.getCtxt().getGameplay();
                    if (g != null) {
                        String gamertag = g.getGamertag();
                        if (gamertag != null) {
                            gameSave.getRoundStatus().laying++;
                            gameSave.getRoundStatus().pos = ballFlight.getRestingSpot();
                            GameSave.updateLocalSave(gameSave, graphicLayer.getCtxt(), gamertag);
                            Tools.logW("mulligan averted >:)");
                        }
                    }
                }
            } catch (Exception e33) {}
    	} else
    		quitterDetected = true;
    }
    /**
     * True from the start of a ball animation until its end callback begins; notifyQuitAttempt
     * reads it to choose between saving now and deferring.
     */
    private boolean ballAnimInProgress = false;
    /**
     * Computes the shot and starts its animation. Physics flight is used for full swings and a
     * solved roll for putts, and the result is recorded when the animation ends. Input is locked
     * until recordShot or the NaN recovery path restores it.
     */
    public void takeShotGL(UserSwing swing) {
        //adjust touch listener
        graphicLayer.useBallFlightTouchListener();
        graphicLayer.activateClubSelector(false);
        glGreenGrid.setVisible(false);
        //initialize shot annotation delegates
        yardageTracker.reset(ballAt);
        graphicLayer.addBallFlightAnnotation(yardageTracker);
        // Converts the target heading from degrees to radians with pi/180, as getCurHdgRad does.
        float rads = (float)(shotTarget.getHeading()*0.017453292519943295);
        try {
	        // Exact class equality is used here, unlike the instanceof checks elsewhere, so only a
	        // plain Club.Putter takes the putting branch.
	        if (!player.getCurrentClub().getClass().equals(Club.Putter.class)) {
	        	Tools.logD("wind impl = "+environment.getWind());
	            
	            // The wind forecast uses 30 as its span argument and the camera's last heading;
	            // with no environment the flight is computed with a null series.
	            List windSeries = environment != null ?
	            		          (environment.getFutureWind(30d, CameraManager.HeadingNotifier.getLastHeading())) :
	            		          null;
	            // The flight combines the player's swing curve for this lie and wind with the
	            // hole's elevation profile and obstructions, starting from a zero vector.
	            ballFlight = BallFlightFactory.fromPhysics(ballAt, rads,
		        		                                   player.getFlightCurve(swing, getLie(), false, windSeries),
		        		                                   getHole().getElevationProfile(), getHole().getObstructions(),
		        		                                   new Physics.Vector(0d, 0d, 0d));
	        } else {
	            //player is putting: calculate putt impact velocity from user hit type
	            Physics.Vector v = player.getPuttStartVector(swing);
	            v = v.rotateZEoN(rads);
	            BallRoll2 puttRoll = new BallRoll2(getHole(), ballAt, v);
	            puttRoll.solve(0.025d);
	            ballFlight = BallFlightFactory.fromComputedRoll(puttRoll);
	            ballFlight.puttingRefHdg = rads;
	        }
	        // The flight is anchored at the ball, the resting ball is released, and the path is
	        // handed to the GL animator before the animation starts.
	        ballFlight.setCoords(ballAt);
	        glBallAnim.stopResting();
	        glBallAnim.setPath(this, ballFlight);
        } catch (CustomExceptions.NanValues e) {
        	Tools.logD("shot is no good!  NaN values happened! :(");
        	Tools.logD(e.toString());
        	graphicLayer.setGraphicState(GraphicLayer.STATE_PRE_SWING);
        	graphicLayer.clearBallFlightAnnotations();
        	autoTarget();
        	shotSetup(true);
        	graphicLayer.useNominalTouchListener();
            graphicLayer.activateClubSelector(true);
            return;
        }
        try {
            // A quit attempted before this swing is handled now that the result is known. Unless
            // the ball holes out, the saved status gets the stroke and resting spot written to the
            // local save before the animation plays.
            if (quitterDetected) {
            	Tools.logW("detected a quitter!!!");
            	if (!ballFlight.holeOut) {
                	Gameplay g = graphicLayer.getCtxt().getGameplay();
                	if (g != null) {
	                	String gamertag = g.getGamertag();
	                	if (gamertag != null) {
	                		gameSave.getRoundStatus().laying++;
	                		gameSave.getRoundStatus().pos = ballFlight.getRestingSpot();
	                		GameSave.updateLocalSave(gameSave, graphicLayer.getCtxt(), gamertag);
	                		Tools.logW("mulligan averted >:)");
	                	}
                	}
            	}
            }
        } catch (Exception e) {}
        // The quit marker is spent on this shot, and the flag below tells notifyQuitAttempt that a
        // ball is now in flight.
        quitterDetected = false;
        ballAnimInProgress = true;
        glBallAnim.startAnim(new GLBallAnimator.AnimationEndCB() {
			@Override
			public void onAnimationEnd(BallFlight ball) {
				// Cleared before the UI work is posted, so a quit attempt from here on is deferred
				// to the next shot rather than saved at once.
				ballAnimInProgress = false;
				graphicLayer.getCtxt().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//pause GL
						graphicLayer.getCtxt().getGLLayer().getRenderer().setActive(false);
						// The animator's shot stream is kept, because recordShot uses its presence
						// to find a drop spot for an unplayable landing.
						shotStream = glBallAnim.getShotStream();
						// Unlocks an achievement when the shot bounced on asphalt at least once,
						// used the club named "7I", and carried more than 227 by Tools.distanceTo.
						if (shotStream != null && shotStream.getAsphaltBounces() > 0
								&& player.getCurrentClub().getName().equals("7I")
								&& Tools.distanceTo(ballAt, ball.getRestingSpot()) > 227f) {
							Achievements.unlock(graphicLayer.getCtxt(), "YOUR_ACHIEVEMENT_ID");
						}
			            // A holed ball is recorded at the cup as on target, which sends recordShot
			            // down the hole-complete path.
			            if (ball.holeOut) {
			                recordShot(getHole().getCup(), true);
			            } else {
			                recordShot(ball.getRestingSpot(), false);
			            }
			            // The view returns to the pre-swing state only if the round is still
			            // active.
			            if (roundActive)
			            	graphicLayer.setGraphicState(GraphicLayer.STATE_PRE_SWING);
			            //re-enable GL
			            graphicLayer.getCtxt().getGLLayer().getRenderer().setActive(true);
			            // Any quit block ends with the shot.
			            userCannotQuitRightNow = false;
					}
				});
			}
        });
        // The hit sound starts right after the animation, chosen by lie and scaled by how far the
        // swing went.
        player.getCurrentClub().playHitSound(getLie(), swing.getForeswingPct());
    }
    public ShotStream getShotStream() { return shotStream; }
    /**
     * Builds a pixel-level shot stream from the current flight, its spin, the hole's elevation and
     * the given projection and ball size, and computes the whole shot within this call.
     */
    public void asyncResolveShotStream(LatLng lastLocation, Projection proj, final float ballSizePx) {
    	shotStream = new ShotStream(this, ballFlight, ballFlight.angVel, getHole().getElevationProfile(), lastLocation, proj, ballSizePx);
        shotStream.computeFullShot();
    }
    /**
     * Defaults notify to true.
     */
    public void recordShot(LatLng restingSpot, boolean isOnTarget) { recordShot(restingSpot, isOnTarget, true); }
    /**
     * Moves the ball to where the shot ended, applies drops and penalties, counts the stroke and
     * saves progress. It then sets up the next shot, moves to the next hole, or ends the round.
     */
    public void recordShot(LatLng newSpot, boolean isOnTarget, boolean notify) {
        Tools.logD("Ball came to rest at " + newSpot.toString());
        // Flight annotations and the power and accuracy feedback are cleared before anything else.
        graphicLayer.clearBallFlightAnnotations();
        ShotFeedback shotFeedback = graphicLayer.getShotFeedback();
        if (shotFeedback != null) {
            shotFeedback.setPowerVisible(false);
            shotFeedback.setAccuracyVisible(false);
        }
        // Only shots that did not hole out are checked for playability.
        boolean checkPlayability = !isOnTarget;
        if (checkPlayability) {
            // When the landing spot is not playable, a shot stream means a full swing and the ball
            // is dropped at a spot the stream picks. No stream means a putt, and the ball goes
            // back to where it was, with a splash sound if it landed in water.
            Hole.PLAYABILITY shotOutcome = getHole().getPlayability(newSpot, true);
            if (shotOutcome != Hole.PLAYABILITY.PLAYABLE) {
                Tools.logD(newSpot+" is unplayable");
                if (shotStream != null) {
                    newSpot = shotStream.getDropSpot(newSpot, getHole());
                    Tools.logD("[dropping] we think the player's last shot was not a putt");
                } else {
                    Tools.logD("[dropping] we think the player's last shot was a putt");
                    if (getHole().getLie(newSpot, true).equals(GolfRegion.water))
                        SoundManager.getInst().play("hit_water", 1f, 1f, 1, 0, 1f);
                    newSpot = ballAt;
                }
                // Only UNPLAYABLE adds a penalty stroke; any other non-playable outcome drops the
                // ball without one. A tee shot into an UNPLAYABLE area goes from 0 to 1 here and
                // to 2 below, so the next shot is number 3.
                if (shotOutcome == Hole.PLAYABILITY.UNPLAYABLE) { //penalty stroke
                	laying++;
                	DissolvingNotification.OB_Notification.getInst().start(0f, 0f, 100d);
                }
                Tools.logD("dropped to "+newSpot);
            } else {
                Tools.logD(newSpot+" is playable ("+getHole().getLie(newSpot, true)+")");
            }
        }
        // The stream is cleared so that a putt that follows, which creates none, is recognised as
        // a putt.
        shotStream = null;
        Club playerClub = player.getCurrentClub();
        ballAt = newSpot;
        Tools.logD("ball now at "+ballAt.toString()+" (holed="+isOnTarget+")");
        curLie = getHole().getLie(ballAt, true);
        // The shot itself counts one stroke, on top of any penalty above.
        laying++;
        // Obstructions are re-centred on the new ball spot and re-optimised for the next preview.
        getHole().getObstructions().setTransform(new Obstruction.Transform(ballAt, 0f));
        getHole().getObstructions().optimize();
        PopupNotifier pupMgr = graphicLayer.getPopupManager();
        course.getHole(curHole).getCup();
        boolean moveOn = true;
        // A holed ball triggers XP popups and logs the final shot; nextHole(true) then writes
        // laying as the hole score. A false return means the round is over.
        if (isOnTarget) {
            List<String> pups = XPStateModel.notifyHoleComplete(gameSave);
			RoundLog rLog = gameSave.getRoundLog();
            if (rLog != null)
            	rLog.logShot(curHole-1, ballAt, playerClub.getName(), laying);
            for (String s : pups)
                pupMgr.addPup(s);
            moveOn = (GolfRound.this.nextHole(true));
        }
        if (moveOn) {
        	Tools.logD("setting gameSave "+gameSave+" status");
        	// Progress is saved after every shot, so a resumed round restarts at this ball spot
        	// and stroke count.
        	gameSave.setStatus(getStatus(true));
            if (!isOnTarget) {                                                         
                // The target is reset to the new spot and lie before autoTarget and the camera
                // run, matching the order in nextHole.
                shotTarget.update(ballAt, curLie);
                autoTarget();
                shotSetup(false);
                if (!notify)
                    Tools.logW("DEBUG LAYING = "+laying);
                // XP updates and their popups follow notify; startRound passes false while
                // replaying a saved position.
                for (String s : XPStateModel.updateState(gameSave, getHole().getPar(), laying, getHole().getLie(ballAt, false), player.getCurrentClub(), ballAt, course.getHole(curHole).getCup(), notify))
                    pupMgr.addPup(s);
                RoundLog rLog = gameSave.getRoundLog();
                if (rLog != null)
                	rLog.logShot(curHole-1, ballAt, playerClub.getName(), laying);
            }
            //adjust touch listener
            graphicLayer.useNominalTouchListener();
    		graphicLayer.activateClubSelector(true);
    		//check for help-prompt activation
    		if (!isOnTarget)
    			doApplicableHelpPrompt();
        } else {
            endRound();
        }
    }
    
    /**
     * Shows at most one in-game help prompt per call, checked in order: shot shape, then putting.
     * Each prompt is burned once shown, so it does not come back.
     */
    protected void doApplicableHelpPrompt() {
    	GLHelpDialogChain helpChain = graphicLayer.getInGameHelp();
    	//do not activate any prompts if user has cleared inline-tutorial
    	if (helpChain.getDontShow()) return;
    	//shot-shape prompt when the preview collides with something other than the flagstick
    	if (helpChain.isAutoPromptApplicable("AP_SHOT_SHAPE")) {
    		boolean collisionOccurred = false;
    		if (shotPreview != null) {
				ShotPreview.CollisionHUDInfo info = shotPreview.getCollisionHUDInfo();
				// Only a preview collision with something other than the flagstick counts, since
				// hitting the flag is expected on approach shots.
				if (info != null && !info.label.equals("Flagstick")) {
					collisionOccurred = true;
				}
    		}
    		if (collisionOccurred) {
    			helpChain.doAutoPrompt("AP_SHOT_SHAPE");
                graphicLayer.showInGameHelp();
    			helpChain.burnAutoPrompt("AP_SHOT_SHAPE");
    			return;
    		}
    	}
    	//putting prompt when the player is about to putt
    	if (helpChain.isAutoPromptApplicable("AP_PUTTING") && isPutting()) {
    		helpChain.doAutoPrompt("AP_PUTTING");
            graphicLayer.showInGameHelp();
    		helpChain.burnAutoPrompt("AP_PUTTING");
    		return;
    	}
    }
    
    //----------------- ROUND FINISHING -------------------------------------------------------------------------------
    public void startRound(GoogleMap.CancelableCallback cancelCB) {
    	// Starts a round: a new scorecard, resumed from the saved status when one exists,
    	// otherwise a fresh round from hole 1.
    	Tools.logD("Starting round...");
        roundActive = true;
        quitterDetected = false;
        scorecard = course.newScorecard();
        XPStateModel.notifyRoundStart();
        environment.resume();
        // A saved status brings back finished hole scores and the mid-hole ball. Scores [4, 5]
        // give curHole 2; nextHole without recording advances to hole 3's tee.
        GameSave.RoundStatus status = gameSave.getRoundStatus();
        if (status != null) {
        	Tools.logD("This golfRound's gameSave "+gameSave.hashCode()+" had a non-null tound-status");
            for (int i = 0; i < status.scores.size(); i++)
                scorecard.setScore(i, status.scores.get(i));
            curHole = status.scores.size();
            nextHole(cancelCB, false);
            laying = status.laying-1;
            //How many strokes were taken?
            if (status.laying > 0)
            	recordShot(status.pos, false, false);
            laying = status.laying;
        } else {
            // A fresh round gets a new round log when a gamertag is available; failures are
            // ignored and the round goes on without one.
            curHole = 0;
            try {
                Gameplay g = getGraphicLayer().getCtxt().getGameplay();
                if (g != null) {
                    String gamertag = g.getGamertag();
                    if (gamertag != null) {
                    	RoundLog roundLog = new RoundLog(course, gamertag);
                    	gameSave.setRoundLog(roundLog);
                    }
                }
            } catch (Exception e) {}
            // With curHole 0, nextHole records no score and simply opens hole 1.
            nextHole(cancelCB, true);
            // As after every hole, so that a hole in one on the first stroke has a status for its XP.
            gameSave.setStatus(getStatus(true));
        }
    }
    public void startRound() { startRound(null); }
    public void endRound() {
        // Stops the environment and saves the final status before the round is recorded.
        environment.pause();
        gameSave.setStatus(getStatus(true));
        //run scorecard alert...
        final WeakReference<Activity> refCtxt = new WeakReference<Activity>(graphicLayer.getCtxt());
        final ScorecardAlert.ScorecardAlert_Callbacks callbacks;
        final DailyTournament.TourneyThread tourneyRound;
        // The tournament thread is passed on only when the save says a tournament round is being
        // played; otherwise recordRound gets null.
        if (gameSave.getTourneyInfo() != null && gameSave.getTourneyInfo().playingTourneyRound) {
        	tourneyRound = graphicLayer.getCtxt().getTourneyThread();
        } else {
        	tourneyRound = null;
        }
        //only post the round log for scores of 54 or under
        if (getScorecard().getRoundScore() <= 54) { 
	        RoundLog roundLog = gameSave.getRoundLog();
	        if (roundLog != null)
	        	roundLog.postToFirestore();
        }
        // Records the finished round with the course, scorecard, tournament thread if any, the
        // activity and the signed-in account.
        gameSave.recordRound(course, getScorecard(), tourneyRound, new WeakReference<>(graphicLayer.getCtxt()), graphicLayer.getCtxt().getGoogleAccount());
        final GraphicLayer layer = graphicLayer;
        // The review decision is made once, before the alert, and the cancel callback reuses it.
        final boolean ask4review = ReviewAlert.isGoodTimeToAsk(graphicLayer.getContext(), gameSave, getScorecard().getRoundScore());
        // When the scorecard alert is dismissed, a tournament round sends browse mode back to the
        // tournament screen, and then the review prompt is shown if it was chosen.
        callbacks = new ScorecardAlert.ScorecardAlert_Callbacks() {
			@Override
			public void scorecardAlertCancel() {
				if (tourneyRound != null) {
					SwappableOnTouchListener listener = layer.getUI_Mode();
					if (listener instanceof SwappableOnTouchListener.BrowseModeUI)
						((SwappableOnTouchListener.BrowseModeUI)listener).gotoTourneyUI();
				}
				if (ask4review) {
	            	ReviewAlert.doReviewAlert(graphicLayer.getContext(), graphicLayer.getCtxt());
	            }
			}
        };
        final boolean tourneyUpload = true;
        // Shows the scorecard with its leaderboard and the review choice; the upload flag is
        // always true.
        ScorecardAlert.doScorecardAlert(refCtxt, graphicLayer.getContext(), callbacks, getScorecard(), getGameSave(), course.getLeaderboardID(), tourneyUpload, ask4review);
        //scorecard has been recorded > nullify status & trigger local save
        gameSave.setStatus(null);
        // The local save is written after the status has been cleared, so it no longer holds a
        // round in progress.
        Gameplay g = graphicLayer.getCtxt().getGameplay();
        if (g != null) {
        	String gamertag = g.getGamertag();
        	if (gamertag != null)
        	    if (GameSave.updateLocalSave(gameSave, graphicLayer.getCtxt(), gamertag))
        	        Tools.logW("updated local-save successfully.");
        	    else
        	        Tools.logW("local-save appears to have more progress than the active one.");
        }
        // A quit block still set at this point is cleared, so nothing stops the back press below.
        if (userCannotQuitRightNow) {
        	Tools.logD("Why hasn't the quit-block flag been set to false yet!?!?!?!?!?!?!?!?");
        	userCannotQuitRightNow = false;
        }
        graphicLayer.useNominalTouchListener();
        // Restores normal touch input, then hands off to the activity's own back handling to leave
        // the round.
        graphicLayer.getCtxt().onBackPressed();
    }
    public LatLng getBallAt() { return ballAt; }
    public LatLng getCurrentTarget() { return shotTarget.getTarg(); }
    public ShotTarget getShotTarget() { return shotTarget; }
    
}
