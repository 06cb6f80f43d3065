/*
 * Drives and draws a circular swing meter made of OpenGL segments: a power arc that sweeps
 * clockwise from 3π/2 (straight down) and a short sweet-spot arc that runs counterclockwise from
 * the same point, with a black position mark rotated over both. The static block builds the
 * geometry and colors once, the constructor registers them as segments, and setDimensions
 * stretches them so the ring stays round at the current aspect ratio. A tap-driven state machine
 * in update() moves from pre-swing to uncommitted (meter oscillating on a time curve), then
 * committed (power frozen, mark falling back at constant speed), then complete (accuracy
 * recorded). updateAnim() redraws the arcs and the mark from the same state and timing fields. A
 * target arrow is drawn alongside, its angle taken from the round's shot target strength.
 */
package com.jalledor.golfgamealpha.opengl;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.GraphicLayer;
import com.jalledor.golfgamealpha.ThreeClickSwing;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.UserSwing;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Extends SegmentedRenderer for the arcs and the mark and implements UserSwing for the swing
 * values the game reads; the target arrow is a separate renderer that receives every GL callback
 * after the inherited handling.
 */
public class GLUserSwing extends SegmentedRenderer implements UserSwing
{
	/**
	 * Stays -1.0 until the first setDimensions call, which uses it as a run-once flag.
	 */
	private double w2hRatio; // > 1 => landscape; < 1 => portrait
	private ThreeClickSwing.TargArrowConfig targArrCfg;
	/**
	 * Pixel-space values set by setDimensions from the layer's size; drawMeter draws the target
	 * arrow config around pixCenterX and pixCenterY.
	 */
	private float outsideRadiusPixels, pixCenterX, pixCenterY;
	private GLTargArrow targArrowGLImpl;
	
	public GLUserSwing(GraphicLayer gLayer)
	{
		super();
		ctxt = gLayer;

		setZVal(99999.0f);		
		
		// Each arc is added as a segment from its static vertex array; sweetMeter starts with an
		// empty draw range, so none of it shows until the downswing enters the sweet spot.
		pwrMeter = addSegment(pwrCoords);
		sweetMeter = addSegment(sweetCoords);
		sweetMeter.setDrawRange(0, 0);
				
		pwrOutsideBorder = addSegment(outsideBorderPwr);
		pwrInsideBorder = addSegment(insideBorderPwr);
		pwrEndBorder = addSegment(pwrCap);
		
		sweetOutsideBorder = addSegment(outsideBorderSweet);
		sweetInsideBorder = addSegment(insideBorderSweet);
		sweetEndBorder = addSegment(sweetCap);
		
		// The position mark is the only reverting segment; meterCapTransformer is the Rotater
		// applied to it each frame in updateAnim.
		meterPosMark = addRevertingSegment(meterPosCap);
		meterCapTransformer = new Rotater(0.0);
		
		targArrCfg = null;
		// The arrow's radius matches the outer border edge, 0.6 + 0.02 = 0.62, in the same unit
		// coordinates as the arcs.
		targArrowGLImpl = new GLTargArrow(new PointF(CENTER_X, CENTER_Y), OUTER_RADIUS + BORDER_WIDTH);
		
		// Runs only after every segment above has been added.
		commitSegments();
		
		state = STATE_PRE_SWING;
		foreswingPct = 0.0;
		feedbackHeadingRads = 0.0;
		rand = new Random();
		w2hRatio = -1.0;
	}
	
	/**
	 * Starts a new swing in the oscillating state and clears the sweet arc and the mark's
	 * rotation. The TargArrowConfig reads outsideRadiusPixels, which stays 0 until setDimensions
	 * has run. The arrow angle is strength times π, so a strength of 0.5 gives π/2.
	 */
	@Override
	public void startAnimation()
	{		
		state = STATE_UNCOMMITTED;
		sweetMeter.setDrawRange(0, 0);
		meterCapTransformer.deltaRads = 0.0;
		
		targArrCfg = new ThreeClickSwing.TargArrowConfig(
				outsideRadiusPixels, ctxt.getCtxt().getRationalIntegerTypeface());
		targArrowGLImpl.setRadsFromSouthCW(
				ctxt.getRound().getShotTarget().getStrength() * Math.PI);
		super.startAnimation();
	}
	
	// the meter runs up for TIME2PWR_FULL seconds, then back down, and so on
	private double getMeterTime(long dt)
	{
		// Folds elapsed time into a triangle wave over 2 * TIME2PWR_FULL_NANOS, so the meter rises
		// for T and then falls for T. With T = 2 s and dt = 3 s, 3 % 4 = 3 is past T,
		// so 4 - 3 = 1.0 s is returned. The fold reads dt.
		long checkDt = dt % (TIME2PWR_FULL_NANOS * 2);
		
		if(checkDt > TIME2PWR_FULL_NANOS)
			checkDt = (TIME2PWR_FULL_NANOS * 2) - checkDt;
		
		return checkDt / 1000000000.0;
	}
	
	/**
	 * Returns the mark's angle: positive along the power arc, negative into the sweet arc, with dt
	 * in elapsed nanoseconds. While committed the angle falls linearly from committedRads at
	 * downswingVel rad/s: with committedRads 2.5 and downswingVel 2.0, 1.5 s after the commit it
	 * is 2.5 - 3.0 = -0.5, inside the sweet window.
	 */
	private double getMeterPosRads(long dt)
	{		
		if(state == STATE_PRE_SWING)
			return 0.0;
		else if(state == STATE_UNCOMMITTED)
			return METER_FUNC.solve(getMeterTime(dt));
		else if(state == STATE_COMMITTED)
		{
			// Subtracting committedDeltaTime makes the fall start from zero seconds at the commit
			// tap.
			final double dT = (dt - committedDeltaTime) / 1000000000.0;
			return (committedRads - (downswingVel * dT));
		}
		else
			return accuracyRads;
	}
	
	/**
	 * Uses the inherited deltaTimeNanos as the elapsed time.
	 */
	@Override
	public void updateAnim() 
	{		
		updateAnim(deltaTimeNanos);
	}
	
	/**
	 * Maps the current angle onto the draw ranges and the mark's rotation. Before the swing starts
	 * it returns at once, so the mark keeps whatever rotation it already has.
	 */
	public void updateAnim(long dt)
	{
		if(state == STATE_PRE_SWING)
		{
			return;
		}
		else if(state == STATE_UNCOMMITTED)
		{
			final double rads = getMeterPosRads(dt);
			// The Rotater turns counterclockwise for a positive deltaRads, so the angle is negated
			// to move the mark clockwise along the power arc.
			meterCapTransformer.deltaRads = -rads;
			// Rounds the angle's share of the full span to a step count, doubled because each step
			// holds two vertices: at half the span, 0.5 * 188 = 94 steps, or 188 vertices.
			pwrMeter.setDrawRange(0, ((int) (0.5 + ((rads / PWR_SPAN_RADS) * (NUM_PWR_QUADS + 1)))) * 2);
		}
		else if(state == STATE_COMMITTED)
		{
			final double rads = getMeterPosRads(dt);
			meterCapTransformer.deltaRads = -rads;
			
			if(rads < 0.0) // then we're in the sweet spot
			{
				// Past the far end of the sweet arc, the mark is pinned at that end and the layer
				// gets a touch with a null event, which update() lets through its ACTION_DOWN
				// guard.
				if(rads < -0.59999)
				{
					meterCapTransformer.deltaRads = SWEET_SPOT_RADS;
					ctxt.onTouch(ctxt, null);
				}
				else
				{
					// Here deltaRads is -rads, a positive distance into the sweet arc: at rads
					// -0.3 it gives 0.3 / 0.6 * 35 = 17.5, rounded to 18 steps, or 36 vertices.
					sweetMeter.setDrawRange(0, ((int) (0.5 + ((
							meterCapTransformer.deltaRads / SWEET_SPOT_RADS) * (NUM_SWEET_QUADS + 1)))) * 2);
				}
			}
			
			// The power arc stays at the angle recorded at the commit while the mark falls.
			final int quadVert = ((int) (0.5 + ((committedRads / PWR_SPAN_RADS) * (NUM_PWR_QUADS + 1))));
			pwrMeter.setDrawRange(0, quadVert * 2);
		}
		else if(state == STATE_COMPLETE)
		{
			// position meterPosMark
			meterCapTransformer.deltaRads = -accuracyRads;
			
			// The same rounding applied to the recorded accuracy: accuracyRads -0.45 gives 0.75 *
			// 35 = 26.25, so 26 steps and 52 vertices.
			final int quadVert = ((int) (0.5 + ((-accuracyRads / SWEET_SPOT_RADS) * (NUM_SWEET_QUADS + 1))));
			sweetMeter.setDrawRange(0, quadVert * 2);
		}
		
		// Applied in every started state, so the mark follows the rotation set above.
		meterPosMark.transform(meterCapTransformer);
	}
	
	/**
	 * Does its work only on the first call, guarded by w2hRatio. The axis along the longer side is
	 * scaled by short over long so the ring stays round: at 1920x1080, w2hRatio is about 1.778 and
	 * x is scaled by 0.5625. The pixel radius is then 0.62 times half the layer's shorter side,
	 * 0.62 * 540 = 334.8 when the layer reports the same size.
	 */
	@Override
	public void setDimensions(int w, int h)
	{
		if(w2hRatio > 0.0)
			return;
		
		w2hRatio = (double) w / (double) h;
		pixCenterX = (float) (0.5 * ctxt.getWidth());
		pixCenterY = (float) (0.5 * ctxt.getHeight());
		outsideRadiusPixels = OUTER_RADIUS + BORDER_WIDTH;
		
		boolean makeCircHoriz;
		double stretchBy;
		
		if(w <= h)
		{
			makeCircHoriz = true;
			stretchBy = w2hRatio;
			outsideRadiusPixels *= 0.5 * ctxt.getWidth();
		}
		else
		{
			makeCircHoriz = false;
			stretchBy = 1.0 / w2hRatio;
			outsideRadiusPixels *= 0.5 * ctxt.getHeight();
		}
		
		// The stretch is applied with the mark's reverting flag off, and the flag is restored
		// afterwards, so the per-frame Rotater runs with it on.
		meterPosMark.reverting = false;
		MakeCircular circ = new MakeCircular(
				makeCircHoriz ? 1 : 0, stretchBy);
		transform(circ);
		// The arrow gets its own copy of the same stretch.
		targArrowGLImpl.setTransform(new MakeCircular(circ));
		meterPosMark.reverting = true;
		// The Rotater divides x by this ratio after rotating.
		meterCapTransformer.w2hRatio = w2hRatio;
	}
	
	@Override
	public double getForeswingPct()
	{
		return foreswingPct;
	}

	/**
	 * The heading offset and both strike points are fixed at zero for this swing type.
	 */
	@Override
	public double getHeadingOffsetRads()
	{
		return 0.0;
	}
	
	@Override
	public double getHorizontalStrikePt()
	{
		return 0.0;
	}
	
	@Override
	public double getVerticalStrikePt()
	{
		return 0.0;
	}
	
	/**
	 * Converts the stored heading to degrees: -0.15 rad gives about -8.59.
	 */
	@Override
	public float getFeedbackHeading()
	{
		return (float) (feedbackHeadingRads * (180.0 / Math.PI));
	}

	/**
	 * Skips drawing until startAnimation has built targArrCfg; each call recomputes the angle from
	 * the current target strength.
	 */
	@Override
	public void drawMeter(Canvas c) 
	{ 
		if(targArrCfg == null)
			return;
		
		final double targRads = ctxt.getRound().getShotTarget().getStrength() * Math.PI;
		targArrCfg.draw(c, pixCenterX, pixCenterY, targRads);
	}

	/**
	 * Overwrites the state without touching any other field.
	 */
	public void setState(int s)
	{
		state = s;
	}
	
	/**
	 * True for committed and complete, and also for STATE_INVALID, because the test is numeric.
	 */
	@Override
	public boolean isCommitted()
	{
		return state >= STATE_COMMITTED;
	}

	/**
	 * Handles one tap. It returns false when the cancel button is hit, when the swing completes,
	 * or when the swing was already complete; every other path returns true, including events
	 * other than ACTION_DOWN. A null event passes the first check.
	 */
	@Override
	public boolean update(MotionEvent e)
	{			
		if(e != null && e.getAction() != MotionEvent.ACTION_DOWN)
			return true;
		
		if(state == STATE_PRE_SWING)
		{	
    		state = STATE_UNCOMMITTED;
    		return true;
		}
		else if(state == STATE_UNCOMMITTED)
		{
			// The cancel button is hidden at the commit tap whether or not it was hit.
			SwingCancelButton cancelButton = ctxt.getSwingCancelButton();
			if(cancelButton == null)
				Tools.logW("the swing-cancel button should not be null at this point!!!");
			else
			{
				cancelButton.setVisible(false);
				if(cancelButton.isInside(e))
				{
					Tools.logD("cancel button clicked");
					return false;
				}
			}
			
			// The time since refTimeNanos fixes the commit point; the power angle, foreswingPct
			// and the downswing speed are all derived from it.
			committedDeltaTime = FluxCapacitor.currentTimeNanos() - refTimeNanos;
			committedRads = getMeterPosRads(committedDeltaTime);
			
			// meter position as a fraction of a half turn
			foreswingPct = committedRads / Math.PI;
			
			// The curve's velocity at the folded meter time of the commit, used as a constant
			// speed for the fall.
			downswingVel = VEL_FUNC.solve(getMeterTime(committedDeltaTime));
			
			state = STATE_COMMITTED;
    		return true;
		}
		else if(state == STATE_COMMITTED)
		{
			final long dt = FluxCapacitor.currentTimeNanos() - refTimeNanos;
			final double rads = getMeterPosRads(dt);
			
			// A tap while the mark is still at or above zero is ignored, and the swing stays
			// committed.
			if(rads >= 0.0)
				Tools.logD("Not in accuracy window!");
			else
			{
				accuracyDeltaTime = dt;
				accuracyRads = rads;
				Tools.logD("accuracyRads set to " + accuracyRads);
				// An angle beyond the sweet arc is clamped to just inside its end.
				if(-accuracyRads > SWEET_SPOT_RADS)
					accuracyRads = -0.599999;
				
				// Shifts the accuracy by half the window so that the middle of the sweet arc gives
				// zero: accuracyRads -0.45 gives -0.15. A random sign then picks the side.
				feedbackHeadingRads = accuracyRads + (SWEET_SPOT_RADS / 2.0);
				if(rand.nextBoolean())
					feedbackHeadingRads = -feedbackHeadingRads;
				
				state = STATE_COMPLETE;
				Tools.logD("swing has completed gracefully");
				return false;
			}
		}
		else if(state == STATE_COMPLETE)
		{
			Tools.logD("swing is already complete, but another update() got called on it!?!?!?!?!?!?!?!?!?");
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean viableSwing()
	{
		// Only a completed swing is viable.
		return state == STATE_COMPLETE;
	}
	
	/**
	 * The arrow is drawn after the segments in each frame.
	 */
	@Override
	public void onDrawFrame(GL10 gl)
	{
		super.onDrawFrame(gl);
		targArrowGLImpl.onDrawFrame(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		super.onSurfaceChanged(gl, width, height);
		targArrowGLImpl.onSurfaceChanged(gl, width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		super.onSurfaceCreated(gl, config);
		targArrowGLImpl.onSurfaceCreated(gl, config);
	}
	
	@Override
	public void onIndexChange(int newIndex)
	{
		super.onIndexChange(newIndex);
		targArrowGLImpl.onIndexChange(newIndex);
	}
	
	private int state;
	private Random rand;
	private GraphicLayer ctxt;
	
	/**
	 * foreswingPct, committedRads and downswingVel are set together at the commit tap;
	 * accuracyRads and feedbackHeadingRads are set at the completing tap.
	 */
	private double foreswingPct;
	private long committedDeltaTime, accuracyDeltaTime;
	private double committedRads, accuracyRads;
	private double downswingVel;
	private double feedbackHeadingRads;
	
	private Segment pwrMeter, sweetMeter, pwrOutsideBorder, pwrInsideBorder, pwrEndBorder,
	sweetOutsideBorder, sweetInsideBorder, sweetEndBorder;
	private RevertingSegment meterPosMark;
	private Rotater meterCapTransformer;
	
	public static final float BORDER_WIDTH = 0.02f;
	
	/**
	 * update() advances the states only in this order, and isCommitted depends on their numeric
	 * order.
	 */
	public static final int STATE_PRE_SWING = 0;
	public static final int STATE_UNCOMMITTED = 1;
	public static final int STATE_COMMITTED = 2;
	public static final int STATE_COMPLETE = 3;
	public static final int STATE_INVALID = 4;
	
	/**
	 * Steps per arc; each arc has one more vertex pair than its step count.
	 */
	public static final int NUM_PWR_QUADS = 187;
	public static final int NUM_SWEET_QUADS = 34;
	
	public static final float OUTER_RADIUS = 0.6f;
	public static final float INNER_RADIUS = 0.4f;
	
	public static final float CENTER_X = 0.0f;
	public static final float CENTER_Y = 0.0f;
	
	/**
	 * The sweet arc spans 0.6 rad; the power arc spans a half turn plus 0.125 rad of overswing.
	 */
	public static final double SWEET_SPOT_RADS = 0.6;
	public static final double OVERSWING_RADS = 0.125;
	public static final float PWR_SPAN_RADS = (float) (Math.PI + OVERSWING_RADS);
	public static final float METER_CAP_WIDTH = BORDER_WIDTH / 2.0f;
	public static final float METER_CAP_HANGOVER = 0.05f;
	
	public static final double MIN_VEL_RADS = 0.6;
	public static final double ACCEL_RADS = 0.65;
	public static final double META_ACCEL_RADS = 0.09;
	public static final double VEL_FUNC_COEFFS[]  = { META_ACCEL_RADS, ACCEL_RADS, MIN_VEL_RADS };
	// meter velocity over time, and its integral: the meter position over time
	public static final Tools.Polynomial VEL_FUNC = new Tools.Polynomial(VEL_FUNC_COEFFS);
	public static final Tools.Polynomial METER_FUNC = VEL_FUNC.integral();
	/**
	 * The time in seconds for the meter to reach the full power span, found by inverting the
	 * position curve over 0 to 10 s with a 1E-7 tolerance; it sets the half-period of the
	 * oscillation.
	 */
	public static final double TIME2PWR_FULL = 
		METER_FUNC.inverseSolve(Math.PI + OVERSWING_RADS, 0.0, 10.0, 1E-7);
	/**
	 * Assigned in the static block below.
	 */
	public static final long TIME2PWR_FULL_NANOS;
	
	// per step: two vertices (outer and inner edge) of 5 floats each (x, y, r, g, b)
	private static float pwrCoords[] = new float[(9 + 1) * (NUM_PWR_QUADS + 1)];
	private static float sweetCoords[] = new float[(9 + 1) * (NUM_SWEET_QUADS + 1)];
	private static float outsideBorderPwr[] = new float[(9 + 1) * (NUM_PWR_QUADS + 1)];
	private static float insideBorderPwr[] = new float[(9 + 1) * (NUM_PWR_QUADS + 1)];
	private static float outsideBorderSweet[] = new float[(9 + 1) * (NUM_SWEET_QUADS + 1)];
	private static float insideBorderSweet[] = new float[(9 + 1) * (NUM_SWEET_QUADS + 1)];
	private static float pwrCap[] = new float[20] /* 20 : 4 vertices at 5 floats/vertex */, 
		sweetCap[] = new float[20] /* end cap of the sweet spot meter */, 
		meterPosCap[] = new float[20] /* the thing that can move around and get reset */;
	public static final float WEDGE_RADS = 0.0175f;
	// colors for the power (foreswing) meter
	public static float PWR_RED_VALS[]  = { 0.0f, 1.0f, 1.0f, 1.0f };
	public static float PWR_GREEN_VALS[] = { 0.0f, 0.0f, 0.0f, 0.0f };
	public static float PWR_BLUE_VALS[]  = { 1.0f, 1.0f, 0.0f, 0.0f };
	/*
	 * As the angle decreases from 270deg: blue fades to magenta at 180deg, magenta
	 * fades to red at 90deg, and the overswing past 90deg stays red.
	 */
	public static double PWR_COLOR_KEYS[] = { 
		3.0 * Math.PI / 2.0, // RGB: 0,0,1 <=> blue
		Math.PI, // RGB: 1,0,1 <=> magenta
		Math.PI / 2.0, // RGB: 1,0,0 <=> red
		Math.PI / 2.0 - OVERSWING_RADS // RGB: 1,0,0 <=> red
	};
	
	/**
	 * Green sits at half the window, which is where feedbackHeadingRads is zero.
	 */
	public static float SWEET_RED_VALS[]  = { 1.0f, 1.0f, 0.0f, 1.0f, 1.0f };
	public static float SWEET_GREEN_VALS[] = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f };
	public static float SWEET_BLUE_VALS[]  = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
	public static double SWEET_COLOR_KEYS[] = {
		3.0 * Math.PI / 2.0 + SWEET_SPOT_RADS, // RGB: 1,0,0 <=> red
		3.0 * Math.PI / 2.0 + 0.65f * SWEET_SPOT_RADS, // RGB: 1,1,0 <=> yellow
		3.0 * Math.PI / 2.0 + 0.5 * SWEET_SPOT_RADS, // RGB: 0,1,0 <=> green
		3.0 * Math.PI / 2.0 + 0.35f * SWEET_SPOT_RADS, // RGB: 1,1,0 <=> yellow
		3.0 * Math.PI / 2.0  // RGB: 1,0,0 <=> red
	};
	
	/**
	 * Static initializers run in textual order, so this block must stay after the curve, key and
	 * color declarations it reads. Power steps are placed at 3π/2 minus their share of the span
	 * (clockwise); sweet steps at 3π/2 plus theirs (counterclockwise).
	 */
	static
	{
		Tools.logD("TIME2PWR_FULL = " + TIME2PWR_FULL);
		TIME2PWR_FULL_NANOS = (long) (TIME2PWR_FULL * 1000000000.0);
		for(int i = 0; i <= NUM_PWR_QUADS; i++)
		{
			// Step i of 187 sits i/187 of the way along the span, from 3π/2 down to about π/2 -
			// 0.125.
			final double rads = 3.0 * Math.PI / 2.0 - (double) i / NUM_PWR_QUADS * PWR_SPAN_RADS;
			// 10 floats per step: the outer vertex, then the inner vertex.
			final int indBase = i * 10;
			
			// outside edge
			pwrCoords[indBase + 0] = CENTER_X + (float) (OUTER_RADIUS * Math.cos(rads));
			pwrCoords[indBase + 1] = CENTER_Y + (float) (OUTER_RADIUS * Math.sin(rads));
			pwrCoords[indBase + 2] = interpColor(rads, PWR_COLOR_KEYS, PWR_RED_VALS);
			pwrCoords[indBase + 3] = interpColor(rads, PWR_COLOR_KEYS, PWR_GREEN_VALS);
			pwrCoords[indBase + 4] = interpColor(rads, PWR_COLOR_KEYS, PWR_BLUE_VALS);
			// inside edge
			pwrCoords[indBase + 5] = CENTER_X + (float) (INNER_RADIUS * Math.cos(rads));
			pwrCoords[indBase + 6] = CENTER_Y + (float) (INNER_RADIUS * Math.sin(rads));
			pwrCoords[indBase + 7] = interpColor(rads, PWR_COLOR_KEYS, PWR_RED_VALS);
			pwrCoords[indBase + 8] = interpColor(rads, PWR_COLOR_KEYS, PWR_GREEN_VALS);
			pwrCoords[indBase + 9] = interpColor(rads, PWR_COLOR_KEYS, PWR_BLUE_VALS);
			
			// outside border
			outsideBorderPwr[indBase + 0] = CENTER_X + (float) ((OUTER_RADIUS + BORDER_WIDTH) * Math.cos(rads));
			outsideBorderPwr[indBase + 1] = CENTER_Y + (float) ((OUTER_RADIUS + BORDER_WIDTH) * Math.sin(rads));
			outsideBorderPwr[indBase + 2] = interpColor(rads, PWR_COLOR_KEYS, PWR_RED_VALS);
			outsideBorderPwr[indBase + 3] = interpColor(rads, PWR_COLOR_KEYS, PWR_GREEN_VALS);
			outsideBorderPwr[indBase + 4] = interpColor(rads, PWR_COLOR_KEYS, PWR_BLUE_VALS);
			outsideBorderPwr[indBase + 5] = CENTER_X + (float) (OUTER_RADIUS * Math.cos(rads));
			outsideBorderPwr[indBase + 6] = CENTER_Y + (float) (OUTER_RADIUS * Math.sin(rads));
			outsideBorderPwr[indBase + 7] = interpColor(rads, PWR_COLOR_KEYS, PWR_RED_VALS);
			outsideBorderPwr[indBase + 8] = interpColor(rads, PWR_COLOR_KEYS, PWR_GREEN_VALS);
			outsideBorderPwr[indBase + 9] = interpColor(rads, PWR_COLOR_KEYS, PWR_BLUE_VALS);
						
			// inside border
			insideBorderPwr[indBase + 0] = CENTER_X + (float) (INNER_RADIUS * Math.cos(rads));
			insideBorderPwr[indBase + 1] = CENTER_Y + (float) (INNER_RADIUS * Math.sin(rads));
			insideBorderPwr[indBase + 2] = interpColor(rads, PWR_COLOR_KEYS, PWR_RED_VALS);
			insideBorderPwr[indBase + 3] = interpColor(rads, PWR_COLOR_KEYS, PWR_GREEN_VALS);
			insideBorderPwr[indBase + 4] = interpColor(rads, PWR_COLOR_KEYS, PWR_BLUE_VALS);
			insideBorderPwr[indBase + 5] = CENTER_X + (float) ((INNER_RADIUS - BORDER_WIDTH) * Math.cos(rads));
			insideBorderPwr[indBase + 6] = CENTER_Y + (float) ((INNER_RADIUS - BORDER_WIDTH) * Math.sin(rads));
			insideBorderPwr[indBase + 7] = interpColor(rads, PWR_COLOR_KEYS, PWR_RED_VALS);
			insideBorderPwr[indBase + 8] = interpColor(rads, PWR_COLOR_KEYS, PWR_GREEN_VALS);
			insideBorderPwr[indBase + 9] = interpColor(rads, PWR_COLOR_KEYS, PWR_BLUE_VALS);
		}
		
		// setup the fill for triangles in the ends of the power meter...
		for(int i = 0; i < 5; i++)
		{
			// The cap's first vertex is the outer border's outer vertex at the last step (first
			// half of the last 10 floats); the second is the inner border's inner vertex there
			// (last 5 floats).
			pwrCap[i] = outsideBorderPwr[outsideBorderPwr.length - 10 + i];
			pwrCap[5 + i] = insideBorderPwr[insideBorderPwr.length - 5 + i];
		}
		
		// The arc ends at π/2 - 0.125 while heading clockwise, so the tangent that continues past
		// its end is that angle minus π/2, which equals π - span. The two new vertices extend the
		// border by BORDER_WIDTH along that tangent.
		final double pwrCapRads = Math.PI - PWR_SPAN_RADS;
		pwrCap[10] = (float) (pwrCap[0] + 
			BORDER_WIDTH * Math.cos(pwrCapRads));
		pwrCap[11] = (float) (pwrCap[1] + 
			BORDER_WIDTH * Math.sin(pwrCapRads));
		pwrCap[15] = (float) (pwrCap[5] + 
			BORDER_WIDTH * Math.cos(pwrCapRads));
		pwrCap[16] = (float) (pwrCap[6] + 
			BORDER_WIDTH * Math.sin(pwrCapRads));
		
		// Vertices 3 and 4 copy their colors from vertices 1 and 2.
		for(int i = 2; i < 5; i++)
		{
			pwrCap[10 + i] = pwrCap[i];
			pwrCap[15 + i] = pwrCap[5 + i];
		}
		
		// sweet spot
		for(int i = 0; i <= NUM_SWEET_QUADS; i++)
		{
			final double rads = 3.0 * Math.PI / 2.0 + (double) i / NUM_SWEET_QUADS * SWEET_SPOT_RADS;
			final int indBase = i * 10;
			
			// outside edge
			sweetCoords[indBase + 0] = CENTER_X + (float) (OUTER_RADIUS * Math.cos(rads));
			sweetCoords[indBase + 1] = CENTER_Y + (float) (OUTER_RADIUS * Math.sin(rads));
			sweetCoords[indBase + 2] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_RED_VALS);
			sweetCoords[indBase + 3] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_GREEN_VALS);
			sweetCoords[indBase + 4] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_BLUE_VALS);
			// inside edge
			sweetCoords[indBase + 5] = CENTER_X + (float) (INNER_RADIUS * Math.cos(rads));
			sweetCoords[indBase + 6] = CENTER_Y + (float) (INNER_RADIUS * Math.sin(rads));
			sweetCoords[indBase + 7] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_RED_VALS);
			sweetCoords[indBase + 8] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_GREEN_VALS);
			sweetCoords[indBase + 9] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_BLUE_VALS);
			
			// outside border
			outsideBorderSweet[indBase + 0] = CENTER_X + (float) ((OUTER_RADIUS + BORDER_WIDTH) * Math.cos(rads));
			outsideBorderSweet[indBase + 1] = CENTER_Y + (float) ((OUTER_RADIUS + BORDER_WIDTH) * Math.sin(rads));
			outsideBorderSweet[indBase + 2] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_RED_VALS);
			outsideBorderSweet[indBase + 3] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_GREEN_VALS);
			outsideBorderSweet[indBase + 4] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_BLUE_VALS);
			outsideBorderSweet[indBase + 5] = CENTER_X + (float) (OUTER_RADIUS * Math.cos(rads));
			outsideBorderSweet[indBase + 6] = CENTER_Y + (float) (OUTER_RADIUS * Math.sin(rads));
			outsideBorderSweet[indBase + 7] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_RED_VALS);
			outsideBorderSweet[indBase + 8] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_GREEN_VALS);
			outsideBorderSweet[indBase + 9] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_BLUE_VALS);
						
			// inside border
			insideBorderSweet[indBase + 0] = CENTER_X + (float) (INNER_RADIUS * Math.cos(rads));
			insideBorderSweet[indBase + 1] = CENTER_Y + (float) (INNER_RADIUS * Math.sin(rads));
			insideBorderSweet[indBase + 2] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_RED_VALS);
			insideBorderSweet[indBase + 3] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_GREEN_VALS);
			insideBorderSweet[indBase + 4] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_BLUE_VALS);
			insideBorderSweet[indBase + 5] = CENTER_X + (float) ((INNER_RADIUS - BORDER_WIDTH) * Math.cos(rads));
			insideBorderSweet[indBase + 6] = CENTER_Y + (float) ((INNER_RADIUS - BORDER_WIDTH) * Math.sin(rads));
			insideBorderSweet[indBase + 7] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_RED_VALS);
			insideBorderSweet[indBase + 8] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_GREEN_VALS);
			insideBorderSweet[indBase + 9] = interpColor(rads, SWEET_COLOR_KEYS, SWEET_BLUE_VALS);
		}
		
		// setup the fill for triangles in the ends of the sweet spot meter...
		for(int i = 0; i < 5; i++)
		{
			// Built like the power cap, from the last step of the sweet borders.
			sweetCap[i] = outsideBorderSweet[outsideBorderSweet.length - 10 + i];
			sweetCap[5 + i] = insideBorderSweet[insideBorderSweet.length - 5 + i];
		}
		
		// The sweet arc ends at 3π/2 + 0.6 while heading counterclockwise, so its tangent adds
		// π/2.
		final double sweetCapRads = 3.0 * Math.PI / 2.0 + SWEET_SPOT_RADS + Math.PI / 2.0;
		sweetCap[10] = (float) (sweetCap[0] + 
			BORDER_WIDTH * Math.cos(sweetCapRads));
		sweetCap[11] = (float) (sweetCap[1] + 
			BORDER_WIDTH * Math.sin(sweetCapRads));
		sweetCap[15] = (float) (sweetCap[5] + 
			BORDER_WIDTH * Math.cos(sweetCapRads));
		sweetCap[16] = (float) (sweetCap[6] + 
			BORDER_WIDTH * Math.sin(sweetCapRads));
		
		for(int i = 2; i < 5; i++)
		{
			sweetCap[10 + i] = sweetCap[i];
			sweetCap[15 + i] = sweetCap[5 + i];
		}
		
		/* ============= make the line meter position caps ========== */
		// formatted: <x, y, r, g, b, ...;  x, y, r, g, b;  x, y, r, g, b>
		meterPosCap[0] = -METER_CAP_WIDTH / 2.0f;
		meterPosCap[5] = -METER_CAP_WIDTH / 2.0f;
		meterPosCap[10] = METER_CAP_WIDTH / 2.0f;
		meterPosCap[15] = METER_CAP_WIDTH / 2.0f;
		
		// The mark is a thin bar pointing straight down, from 0.65 to 0.35 below center, so it
		// overhangs the 0.4 to 0.6 ring by 0.05 on each side; with zero rotation it sits at the
		// start of both arcs.
		meterPosCap[1] = -OUTER_RADIUS - METER_CAP_HANGOVER;
		meterPosCap[6] = -INNER_RADIUS + METER_CAP_HANGOVER;
		meterPosCap[11] = meterPosCap[1];
		meterPosCap[16] = meterPosCap[6];
		
		// black
		for(int i = 0; i < 4; i++)
		{
			final int off = (i * 5);
			meterPosCap[off + 2] = 0.0f;
			meterPosCap[off + 3] = 0.0f;
			meterPosCap[off + 4] = 0.0f;
		}
	}
	
	/**
	 * Keys must be in descending angle order. The search starts at index 1 and stops at the first
	 * key at or below posRads, and the result blends vals[upper] toward vals[upper - 1] by the
	 * fraction of the gap covered. At 5π/4, between blue (3π/2) and magenta (π), dR is 0.5, giving
	 * red 0.5 and blue 1. Outside the key range dR falls outside 0 to 1, and the value is
	 * extrapolated from the end segment.
	 */
	public static float interpColor(double posRads, double keys[], float vals[])
	{
		int upper;
		double dR;
		
		for(upper = 1; upper < keys.length && !(keys[upper] <= posRads); upper++);
		if(upper == keys.length) /* past the last key => clamp to the final segment */
			upper--;
		
		dR = (posRads - keys[upper]) / (keys[upper - 1] - keys[upper]);
		return interpFloat(vals[upper], vals[upper - 1], dR);
	}
	
	/**
	 * A dR of 0 gives up, and a dR of 1 gives down.
	 */
	public static float interpFloat(float up, float down, double dR)
	{
		return (float) ((up * (1.0 - dR)) + (down * dR));
	}
	
	public static class MakeCircular implements Transformer
	{
		/*
		 * Normally, for a canvas to be drawn properly, it is scaled in size based on 
		 * the dimensions of its frame. In this class, we eliminate this problem by 
		 * multiplying one dimension (multIdx refers to which index of input points 
		 * is to be multiplied) so as to make the 'circle' circular.
		 */
		public MakeCircular(int mI, double mBy)
		{
			multIdx = mI;
			multBy = mBy;
		}
		
		/**
		 * Copies only the settings; the last output is not copied.
		 */
		public MakeCircular(MakeCircular toCopy)
		{
			multIdx = toCopy.multIdx;
			multBy = toCopy.multBy;
		}
		
		/**
		 * Scales x when multIdx is 0, and y for any other value.
		 */
		public void setInput(float xIn, float yIn)
		{
			if(multIdx == 0)
			{
				newX = (float) (xIn * multBy);
				newY = yIn;
			}
			else
			{
				newX = xIn;
				newY = (float) (yIn * multBy);
			}
		}
		
		public float getX() { return newX; }
		public float getY() { return newY; }
		
		private int multIdx;
		private double multBy;
		private float newX, newY;
	}
	
	/**
	 * Rotates by deltaRads counterclockwise about the origin, then divides x by w2hRatio; w2hRatio
	 * starts at 1.0, so x is not divided until setDimensions sets it.
	 */
	public static class Rotater implements Transformer
	{
		public Rotater(double dR)
		{
			deltaRads = dR;
			w2hRatio = 1.0;
		}
		
		public void setInput(float xIn, float yIn)
		{
			newX = (float) (((xIn * Math.cos(deltaRads)) 
					- (yIn * Math.sin(deltaRads))) / w2hRatio);
			newY = (float) ((xIn * Math.sin(deltaRads)) + (yIn * Math.cos(deltaRads)));
		}
		
		public float getX() { return newX; }
		public float getY() { return newY; }
		
		/**
		 * Public fields that GLUserSwing reads and writes directly each frame.
		 */
		public double deltaRads, w2hRatio;
		public float newX, newY;
	}
}
