/*
 * Runs a three-click swing meter. The first click starts a background loop that keeps requesting
 * redraws while the meter bounces over the power arc. The second click freezes power and sends the
 * meter back into the accuracy window. A third click there, or a null event passed on when the
 * meter hits the window's end, turns the position into a heading error. getMeterPos recomputes the
 * position from elapsed time and state, so update, drawMeter and the loop all agree.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.util.Random;

public class ThreeClickSwing extends AsyncTask<Void,Void,Void> implements UserSwing {

	/**
	 * The states are ordered so that tests such as state >= STATE_COMMITTED and state <
	 * STATE_COMPLETE work, and update moves forward at most one step per click.
	 */
	public static final int
		STATE_PRE_SWING = 0,
		STATE_UNCOMMITTED = 1,
		STATE_COMMITTED = 2,
		STATE_COMPLETE = 3,
		STATE_INVALID = 4;
			
	public static final float METER_RADIUS_CANVAS_WIDTH_RATIO = (float)0.30;
	/**
	 * Meter angles are radians measured from straight down: positive values run over the power arc
	 * up to PI + OVERSWING_RADS (about 3.267), and negative ones run into the accuracy window down
	 * to -0.5.
	 */
	public static final double OVERSWING_RADS = 0.125,
									OVERSWING_MAX_PCT = 0.05,
									METER_SPEED = 1.85, // radians / sec
									MISHIT_FACTOR = 3.0,
									SWEET_SPOT_RADS = 0.5;
	public static final int GHOST_ALPHA = 90;
	public static final int MILLI_STEP = 15; // roughly 60 fps
	
	private GraphicLayer ctxt;
	private Random randGen;
	private long click1ref; // time in ms when the swing started
	private long click2millis; // time in ms from click1ref when the second click occurred
	private long click3millis; // time in ms from click1ref when the third click occured
	private double curMeterRads;
	private double traverseTimeSec;
	private double foreswingPct;
	private double feedbackHeading; // heading error vs. target, in radians
	private long traverseTime;
	private double vertStrikePt, horzStrikePt; // ([0,1],[0,1])
	private TargArrowConfig targArrCfg;
	
	private int state;
	/**
	 * Set by the background loop when it posts an invalidate and cleared by drawMeter, so at most
	 * one redraw request is outstanding at a time.
	 */
	private boolean redrawQueued;
	private float
		meterCenterX, meterCenterY, meterRadius;
	private SweepGradient
    	sweepGradPwr,
    	sweepGradPwrGhost,
    	sweepGradAcc,
    	sweepGradAccGhost;
	private RectF meterBounds;
	/**
	 * Meter angle frozen at the second click; the return sweep and the drawn tick both start from
	 * it.
	 */
	private double committedRads;
	
	public ThreeClickSwing(GraphicLayer canvasCtx, MotionEvent clickEvent, Club club, double horzStrikePt, double vertStrikePt) {
		
		ctxt = canvasCtx;
		foreswingPct = 0.0;
		feedbackHeading = 0.0;
		this.vertStrikePt = vertStrikePt;
		this.horzStrikePt = horzStrikePt;
		state = STATE_PRE_SWING;
		randGen = new Random();
		redrawQueued = false;
					
		meterCenterX = ctxt.getWidth()/2;
		meterCenterY = ctxt.getHeight()/2;
		meterRadius = ctxt.getWidth()*METER_RADIUS_CANVAS_WIDTH_RATIO;
		
    	int[] colors = {Color.BLUE, Color.RED};
    	// SweepGradient positions are fractions of a turn clockwise from 3 o'clock, so 0.25 is
    	// straight down, where the power arc starts, and the red stop at about 0.770 lies just
    	// past the top, where overswing ends.
    	float[] positions = {
    		(float)(Math.PI/2 / (2 * Math.PI)),
    		rads2unit(OVERSWING_RADS) + (float)(3 * Math.PI/2 / (2 * Math.PI))};
 		sweepGradPwr = new SweepGradient(meterCenterX, meterCenterY, colors, positions);

    	// colors range from red at the far end of the accuracy window, through yellow, to green at the sweet spot,
    	// then back through yellow to red, so first and last are identical
    	int[] colorsAcc = {Color.RED, Color.YELLOW, Color.GREEN, Color.YELLOW, Color.RED};
    	float swgSpotUnit = rads2unit(SWEET_SPOT_RADS);
    	float oneUnit = (float)(1.0/4);
		// With the window 0.5 rad wide (about 0.0796 of a turn), the stops fall near 0.170, 0.196,
		// 0.210, 0.224 and 0.25, so green sits 0.25 rad from straight down, the same point update
		// scores as zero error.
		float[] positionsAcc = {
			oneUnit - swgSpotUnit,
			oneUnit - .675f*swgSpotUnit,
			oneUnit - .5f*swgSpotUnit,
			oneUnit - .325f*swgSpotUnit,
			oneUnit};
		sweepGradAcc = new SweepGradient(meterCenterX, meterCenterY, colorsAcc, positionsAcc);

		int[] ghostColors = {Color.argb(GHOST_ALPHA, 0, 0, 0xFF), Color.argb(GHOST_ALPHA, 0xFF, 0, 0)};
 		sweepGradPwrGhost = new SweepGradient(meterCenterX, meterCenterY, ghostColors, positions);

    	int[] ghostColorsAcc = {
			Color.argb(GHOST_ALPHA, 0xFF, 0x00, 0x00),
			Color.argb(GHOST_ALPHA, 0xFF, 0xFF, 0x00),
			Color.argb(GHOST_ALPHA, 0x00, 0xFF, 0x00),
			Color.argb(GHOST_ALPHA, 0xFF, 0xFF, 0x00),
			Color.argb(GHOST_ALPHA, 0xFF, 0x00, 0x00)};		
		sweepGradAccGhost = new SweepGradient(meterCenterX, meterCenterY, ghostColorsAcc, positionsAcc);
 		 
		meterBounds = new RectF(
			meterCenterX - meterRadius,
			meterCenterY - meterRadius,
			meterCenterX + meterRadius,
			meterCenterY + meterRadius);
		
		targArrCfg = new TargArrowConfig(meterRadius, ctxt.getCtxt().getRationalIntegerTypeface());
     	
		update(clickEvent); // the current click is the start of the swing attempt

	}
	
	public double getForeswingPct() {
		return foreswingPct;
	}
	
	/**
	 * Converts the stored radian error to degrees; 0.75 rad becomes about 42.97.
	 */
	public float getFeedbackHeading() {
		Tools.logD("[swing] " + this + " is asked for feedback hdg, which is " + feedbackHeading);
		return (float)(feedbackHeading * 180/Math.PI); // degrees
	}
	
	public double getVerticalStrikePt() {
		return vertStrikePt;
	}
	
	public double getHorizontalStrikePt() {
		return horzStrikePt;
	}
	
	/**
	 * Paints the faded full range, then the live wedge from straight down to the current position,
	 * then outlines and markers; clearing redrawQueued last lets the background loop post the next
	 * invalidate.
	 */
	public void drawMeter(Canvas canvas) {
		Paint paint = new Paint();
		
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(sweepGradPwrGhost); // half circle plus overswing (power)
		// Canvas angles run clockwise from 3 o'clock, so 90 is straight down; the power range
		// sweeps about 187.16 degrees clockwise and the window 28.65 degrees the other way.
		canvas.drawArc(meterBounds,90,(float)((Math.PI + OVERSWING_RADS)*180/Math.PI), true, paint);
		paint.setShader(sweepGradAccGhost); // accuracy window
		canvas.drawArc(meterBounds,90,-(float)(SWEET_SPOT_RADS*180/Math.PI), true, paint);
		
		double meterPos = getMeterPos() * (180/Math.PI);
		if (meterPos > 0) paint.setShader(sweepGradPwr);
		else paint.setShader(sweepGradAcc);
		canvas.drawArc(meterBounds,90,(float)meterPos, true, paint);
		
		// The outline below starts at 61.35211, which is 90 minus the window's 28.64789 degrees,
		// and ends at 277.16, which is 90 plus the power range's 187.16.
		paint.reset();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(7.0f);
		// outline spanning the accuracy window and the power arc
		canvas.drawArc(meterBounds,61.35211f,215.80986f,true,paint);
		canvas.drawLine(meterCenterX, meterCenterY, meterCenterX, meterCenterY+meterRadius, paint);
		
		// The tick maps angle θ to (cx - r·sinθ, cy + r·cosθ), putting 0 straight down and PI/2 on
		// the left, as the arcs do, and spans 0.9 to 1.1 of the radius.
		if (state >= STATE_COMMITTED)
			canvas.drawLine(
				(float)(meterCenterX - 1.1 * meterRadius * Math.sin(committedRads)),
				(float)(meterCenterY + 1.1 * meterRadius * Math.cos(committedRads)),
				(float)(meterCenterX - 0.9 * meterRadius * Math.sin(committedRads)),
				(float)(meterCenterY + 0.9 * meterRadius * Math.cos(committedRads)),
				paint);

		ShotTarget target = ctxt.getRound().getShotTarget();
		// Target strength becomes a meter angle the same way, so a strength of 0.5 puts the arrow
		// at PI/2.
		double relHdg = target.getStrength() * Math.PI;
		targArrCfg.draw(canvas, meterCenterX, meterCenterY, relHdg);
		
		redrawQueued = false;
		
	}
	
	private double getMeterPos() {
		return getMeterPos(FluxCapacitor.currentTimeMillis());
	}
	private double getMeterPos(long clickTime) {
		return getMeterPos(clickTime, state);
	}
	private double getMeterPos(long clickTime, int state) {
		
		if (state == STATE_PRE_SWING) {
			return 0;
		}
		else if (state == STATE_UNCOMMITTED) {

			// the meter bounces back and forth over the power arc
			int switchDir = 1;
			// The meter runs at 1.85 rad/s, and each full length of about 3.267 flips the
			// direction bit. After 2 s, 3.7 rad minus one length leaves 0.433 on the return leg,
			// giving 3.267 - 0.433 = 2.833.
			double swptRads = ((clickTime - click1ref)/1000.0) * METER_SPEED;
			while (swptRads > (Math.PI + OVERSWING_RADS)) {
				switchDir = switchDir ^ 1;
				swptRads -= (Math.PI + OVERSWING_RADS);
			}
			return ((switchDir == 0) ? Math.PI + OVERSWING_RADS - swptRads : swptRads);
		}
		else if (state == STATE_COMMITTED || state == STATE_COMPLETE) {
			// The meter runs back from committedRads at the same speed, using live time while
			// committed and the third click's time once complete, which freezes the finished
			// meter.
			double curTime = ((state==STATE_COMMITTED)?clickTime - click1ref:click3millis),
				swung = ((curTime - click2millis)/1000.0) * METER_SPEED;
				return ((committedRads - swung<-.5)?-.5: committedRads - swung);
		}
		else
			return 0;
	}
	
	/**
	 * Only ACTION_DOWN or a null event counts as a click, and anything else returns true
	 * untouched. The method returns false only when a third click lands in the window and
	 * completes the swing.
	 */
	@Override
	public boolean update(MotionEvent event) {
		
		if (event != null && event.getAction()!=MotionEvent.ACTION_DOWN) {
			return true;
		}
		
		long millis = FluxCapacitor.currentTimeMillis();
		long postTime = SystemClock.uptimeMillis();
		long clickTime = (event != null) ? event.getEventTime() : postTime;
		
		long clickDelay = postTime - clickTime;
		
		Tools.logD("Updating swing with " + event + " (current state is " + state +"), timing error = " +
			clickDelay + " millis");
		
		if (state == STATE_PRE_SWING) {
		
			// AsyncTask.execute may run once per task, and this branch is reachable only from
			// PRE_SWING.
			click1ref = FluxCapacitor.currentTimeMillis();
			state = STATE_UNCOMMITTED;
			execute();
			
		}
		else if (state == STATE_UNCOMMITTED) {
			
			click2millis = millis - click1ref;
			double curMeterPos = getMeterPos(millis);
			if (curMeterPos >= 0) {
				// Overswing past PI adds up to 5%: PI + 0.0625 gives 1.025 and the full 0.125
				// gives 1.05. Below PI the value is linear, so PI/2 gives 0.5.
				if (curMeterPos > Math.PI)
					foreswingPct = 1.0 + (((curMeterPos-Math.PI)/OVERSWING_RADS)
						* OVERSWING_MAX_PCT);
				else foreswingPct = curMeterPos / Math.PI;
				
				committedRads = curMeterPos;
			}
			else {
				
				curMeterPos += Math.PI + OVERSWING_RADS;
				if (curMeterPos-OVERSWING_RADS < 0) {
					foreswingPct = 1.0 + ((OVERSWING_RADS-curMeterPos)
						* OVERSWING_MAX_PCT);
				}
				else {					
					foreswingPct = (Math.PI - curMeterPos + OVERSWING_RADS)/Math.PI;
				}
				committedRads = Math.PI + OVERSWING_RADS - curMeterPos;
				
			}
			
			state = STATE_COMMITTED;
		}
		else if (state == STATE_COMMITTED) {

			click3millis = millis - click1ref;
			double curMeterPos = getMeterPos(millis);
			// A click still on the power side changes nothing, so the swing stays committed until
			// a later click or the loop's end-of-meter check.
			if (curMeterPos > 0) {
				Tools.logD("Not in accuracy window!");
				return true;
			}

			// miss grows with distance from the center of the accuracy window, direction is random
			feedbackHeading = Math.abs(0.25 + curMeterPos) * MISHIT_FACTOR;
			// The error is zero at -0.25, the window's centre, and reaches 0.75 rad at either end
			// (0 or -0.5); a coin flip then picks its side.
			if (randGen.nextBoolean())
				feedbackHeading *= -1;
			
			Tools.logD("[swing] feedbackHeading = " + feedbackHeading + " (" + this + ")");
			
			state = STATE_COMPLETE;
			return false;
			
		}

		return true;
	}
	
	public boolean viableSwing() {
		return state == STATE_COMPLETE;
	}
	
	/**
	 * Requests a redraw about every 15 ms until update reaches COMPLETE. When the committed meter
	 * reaches -0.5, it passes a null event to the layer's touch handler and stops. If that null
	 * event reaches update, it counts as a click at -0.5 and scores the maximum 0.75 rad error.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		
		while (state < STATE_COMPLETE) {
			// keep redrawing the meter until the swing completes; at the end of the meter, simulate a commit click
			if (state==STATE_COMMITTED && getMeterPos() < -0.5+0.00001) {
				ctxt.onTouch(ctxt, null);
				return null;
			}
			if (!redrawQueued) {
				redrawQueued = true;
				ctxt.postInvalidate();
			}
			try { Thread.sleep(MILLI_STEP); }
			catch (InterruptedException e) { Tools.logD("[ThreeClickSwing] couldn't sleep?");}
		}
		
		return null;
	}
	
	public boolean isCommitted() { return state>=STATE_COMMITTED; }

	public double getHeadingOffsetRads() { return 0.0; }

	/**
	 * Normalises an angle into [0, 2PI] and returns it as a fraction of a turn, the unit
	 * SweepGradient positions use; -0.5 becomes about 5.783 rad, or 0.920.
	 */
	public static float rads2unit(double radVal) {
		while (radVal < 0)
			radVal += 2 * Math.PI;
		while (radVal > 2 * Math.PI)
			radVal -= 2 * Math.PI;
		return (float)(radVal / (2 * Math.PI));
	}
	
	/**
	 * Sizes the target arrow and its label once, in proportion to the meter radius, so draw only
	 * places them.
	 */
	public static class TargArrowConfig {
		
		public static final double
			WIDTH_RATIO = 0.07,
			LEN1_RATIO = 0.07,
			LEN2_RATIO = 0.11,
			DIST_OFF_METER_RATIO = 0.03,
			TEXT_HT_RATIO = 0.05;
		
		public float w, l1, l2, offMeter, textHt, meterRadius;
		public Typeface typeface;
		
		public TargArrowConfig(float meterRadius, Typeface typeface) {
			
			this.meterRadius = meterRadius;
			this.w = (float)(meterRadius * WIDTH_RATIO);
			this.l1 = (float)(meterRadius * LEN1_RATIO);
			this.l2 = (float)(meterRadius * LEN2_RATIO);
			this.offMeter = (float)(meterRadius * DIST_OFF_METER_RATIO);
			this.textHt = (float)(meterRadius * TEXT_HT_RATIO);
			this.typeface = typeface;
		}
		
		/**
		 * The tip sits just outside the rim at relHdg, using the meter's angle convention. The
		 * other corners are offsets in the arrow's frame, turned by relHdg through the Tools
		 * rotation helpers. The label text is relHdg/PI, the target strength, followed by a
		 * percent sign.
		 */
		public void draw(Canvas canvas, float meterCenterX, float meterCenterY, double relHdg) {
									
			float x0 = meterCenterX - (float)((meterRadius + offMeter) * Math.sin(relHdg)),
				y0 = meterCenterY + (float)((meterRadius + offMeter) * Math.cos(relHdg));			

			float
				x0Base = x0 + Tools.rotX_CW(-w/2, (l2 - l1), relHdg),
				y0Base = y0 + Tools.rotY_CW(-w/2, (l2 - l1), relHdg);

			float
				xCorner1 = x0Base + Tools.rotX_CW(w, 0, relHdg),
				yCorner1 = y0Base + Tools.rotY_CW(w, 0, relHdg);

			float
				xCorner2 = x0Base + Tools.rotX_CW(0, l1, relHdg),
				yCorner2 = y0Base + Tools.rotY_CW(0, l1, relHdg);
			
			float
				xCorner3 = xCorner1 + Tools.rotX_CW(0, l1, relHdg),
				yCorner3 = yCorner1 + Tools.rotY_CW(0, l1, relHdg);
									
			Paint paint = new Paint();
			paint.setColor(Tools.fadeColor(ShotTarget.TARGET_COLOR_SOLID,175));
			paint.setStyle(Paint.Style.FILL);
			
			Path path = new Path();
			path.moveTo(x0, y0);
			path.lineTo(x0Base, y0Base);
			path.lineTo(xCorner2, yCorner2);
			path.lineTo(xCorner3, yCorner3);
			path.lineTo(xCorner1, yCorner1);
			path.close();
			canvas.drawPath(path, paint);

			paint.setTypeface(typeface);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(Color.BLACK);
			
			String targVal = ShotTarget.getStrTrunc(relHdg/Math.PI,true) + "%";
			
			float halfTextHt = Tools.setTargetTextSize(paint, targVal, textHt);
			// centred past the arrow's tail, half the label's width (textHt) clear of it
			canvas.drawText(targVal, x0 + Tools.rotX_CW(0, l2 + textHt, relHdg),
					y0 + Tools.rotY_CW(0, l2 + textHt, relHdg) + halfTextHt, paint);
		}
	
	}
		
}
