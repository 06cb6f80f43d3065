/*
 * Follows one drag-style golf swing through its touch events and turns it into a power percentage
 * and a heading. The first event sets the start point. Each later event goes through update, which
 * records a sample and moves a state machine from pre-swing through backswing and contact to a
 * finished or cancelled swing. Samples near the contact point later give club-head speed,
 * foreswing power and heading, and drawMeter paints a vertical power meter from these values. The
 * AsyncTask part is only a one-shot timer for the preserve pause, and it shares this instance's
 * lock with update.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;

import java.util.ArrayDeque;

public class SwingGesture extends AsyncTask<Void, Void, Void> implements UserSwing {

    // <editor-fold defaultstate="collapsed" desc="constants">
    public static final float NOMINAL_BACKSWING_DIST = 250;
    /**
     * Club-head speed, in pixels per millisecond scaled by backswing percent, that maps to 100%
     * foreswing before the putter multiplier.
     */
    public static final float NOMINAL_CHS = 10;

    /**
     * The numeric order of the states matters: update and isCommitted compare them with < and <=,
     * so renumbering changes behaviour.
     */
    public static final int STATE_PRE_SWING = 0;
    public static final int STATE_PRE_HIT = 1;
    public static final int STATE_POST_HIT = 2;
    public static final int STATE_POST_SWING = 3;
    public static final int STATE_SWING_CANCEL = 4;
    public static final int STATE_PRESERVING = 5;

    /**
     * Distances here are in screen pixels, and the timeout and foreswing time are in milliseconds.
     */
    public static final float BACKSWING_START_THRESH = 22;
    public static final float MAX_FORESWING_DIST = 265;
    public static final float IMPACT_WINDOW = 50;
    public static final float HEADING_WINDOW = 100;
    /**
     * A lift-off this close to the canvas bottom during the backswing pauses the swing instead of
     * cancelling it.
     */
    public static final float PRESERVE_THRESH = 20;
    public static final int PRESERVE_TIMEOUT = 700;
    public static final long MAX_FORESWING_TIME = 200L;
    public static final double PUTTER_POWER_MOD = 1.75;

    public static final int METER_RIGHT_BUFFER = 5;
    public static final int METER_BOTTOM_BUFFER = 50;
    public static final int METER_TOP_BUFFER = 30;
    public static final int METER_WIDTH = 55;
    public static final int METER_BORDER_WIDTH = 5;
    /**
     * Foreswing power below 1% does not count as a viable swing.
     */
    public static final double MIN_VIABLE_FORESWING_PCT = .01;
    
    // </editor-fold>
    
    private double foreswingPct;
    private boolean haveFeedbackHdg;
    private float feedbackHeading;
    private float ballX;
    private float ballY;

    private double horzStrikePt;
    private double vertStrikePt;

    private float lowHemiExtent;  // start to end of backswing
    private float foreswingDist;  // furthest foreswing travel above the start point
    
    private float clubHeadSpeed;

    private float foreswingTime;

    private GraphicLayer ctxt;
    private ArrayDeque<SwingData> history;
    
    private SwingData contactPoint; // point of contact
    private volatile int state;
    private float startX;
    private float startY;
    private int canvasHeight;
    private boolean isFinal;
    private double powerMod; // putter = 1.75, other = 1.0
    private FinalMeterVars fmv; // backup copy to pull from in drawMeter() method

    /**
     * Once this many samples are stored, the oldest is dropped for each new one.
     */
    public static final int HISTORY_CAP = 1000;

    
    //=== stored data
    
    private static class FinalMeterVars {
        public int backY;
        public int foreY;
        public int y1;
        public int y2;
        public double backswingPct;
        public double foreswingPct;
        public int canvHt;
        public float x1;
        public float x2;
        public int meterY;
    }
    
    
    /**
     * One recorded touch sample. firstContact marks the sample taken at impact, which
     * getSamplingWindow searches for.
     */
    private class SwingData {
        public float x;
        public float y;
        public long time;
        public boolean firstContact;

        public SwingData(MotionEvent event) {
            this.time = event.getEventTime();
            this.x = event.getX();
            this.y = event.getY();
            this.firstContact = false;
        }

    }
    
    //=== static functions 
    
    public static double getMeterPct(int height, int y) {
        // Half of the height left after both buffers, using integer division. For a height of
        // 1080: (1080 - 80) / 2 = 500, so y = 250 gives 0.5.
        double squareHt = (height - (METER_TOP_BUFFER + METER_BOTTOM_BUFFER)) / 2;
        return y / squareHt;
    }
    
    /**
     * Maps power to colour: green at 0, yellow at 0.5, red at 1.0, then blue is added above 1. For
     * example 0.25 gives r = 127, g = 255, and 0.75 gives r = 255, g = 128.
     */
    public static int getMeterColor(double meterPct) {
        int r;
        int g;
        int b;
        double mBlue = 1;

        if (meterPct < 0.5) {
            // goes from green to yellow
            r = (int) ((255 * 2) * meterPct);
            g = 255;
            b = 0;
        } else if (meterPct < 1.0) {
            // goes from yellow to red
            g = 255 -(int) ((255 * 2) * (meterPct - 0.5));
            r = 255;
            b = 0;
        } else {
            g = 0;

            // Above full power, blue rises with the excess: 1.5 gives b = 128.
            b = (int) ((256 * mBlue) * (meterPct - 1.0));
            r = 255;
        }

        return Color.argb(255, r, g, b);
    }
    
    //=== CTORS
    
    public SwingGesture(GraphicLayer ctxt, float ballX, float ballY,
            MotionEvent event, Club _club, double horzStrikePt, double vertStrikePt) 
    {
        this.history = new ArrayDeque<SwingData>();

        this.ballX = ballX;
        this.ballY = ballY;

        this.vertStrikePt = vertStrikePt;
        this.horzStrikePt = horzStrikePt;
        
        this.powerMod = 1;
        if (_club instanceof Club.Putter) {
            this.powerMod = PUTTER_POWER_MOD;
        }
        
        this.ctxt = ctxt;
        canvasHeight = ctxt.getHeight();

        startX = event.getX();
        startY = event.getY();
        lowHemiExtent = 0;
        foreswingDist = 0;
        clubHeadSpeed = -1;

        haveFeedbackHdg = false;
        state = STATE_PRE_SWING;

        fmv = new FinalMeterVars();
        isFinal = false;
        // The first event gives dy = 0, so it is only recorded and the state stays
        // STATE_PRE_SWING.
        this.update(event);

        // Set after the first update so that the first read of foreswing power computes it.
        foreswingPct = -1; // so we know to calc it
    }
    
    /**
     * Only state, heading and foreswing percent are set here; history, context and meter data stay
     * unset.
     */
    public SwingGesture(double inForeswingPct, double inSwingHeading) {// convenience ctor for an already finished swing
        state = STATE_POST_SWING;
        haveFeedbackHdg = true;
        feedbackHeading = (float) inSwingHeading;
        foreswingPct = inForeswingPct;
    }
    
    //=== methods
    
    public boolean viableSwing() {
        // Viable once the swing has finished with at least the minimum foreswing power.
        return (state == STATE_POST_SWING) &&
               (getForeswingPct() >= MIN_VIABLE_FORESWING_PCT);
    }

    /**
     * Once a viable swing has been drawn, the saved meter values are reused, so later frames do
     * not recompute from history.
     */
    public void drawMeter(Canvas canvas) {
        if (isFinal) {
            drawMeterFromFMV(canvas);
        } else {
            drawNewMeter(canvas);
            isFinal = viableSwing();
        }
    }
    
public double getVerticalStrikePt () {
    return vertStrikePt;
}
public double getHorizontalStrikePt () {
    return horzStrikePt;
}

    //=== class methods
    
    private void drawNewMeter(Canvas canvas) {
        fmv.canvHt = canvas.getHeight();
        // METER_WIDTH / 2 is 27 in integer maths, so for a width of 1920: x1 = 1920 - 5 - 27 - 27
        // = 1861, and x2 = 1916.
        fmv.x1 = canvas.getWidth() - METER_RIGHT_BUFFER - (METER_WIDTH / 2);
        fmv.x1 -= (METER_WIDTH / 2);
        fmv.x2 = fmv.x1 + METER_WIDTH;
        fmv.y1 = METER_TOP_BUFFER;
        // The meter's bottom edge leaves room for the bottom buffer plus the lie art width
        // reported by the graphic layer.
        fmv.y2 = fmv.canvHt - (METER_BOTTOM_BUFFER + (int) ctxt.getLieArtWidth());
        fmv.meterY = (fmv.y1 + fmv.y2) / 2;
            
        double meterSize = fmv.y2 - fmv.y1;
        
        fmv.backswingPct = getBackswingPct();
        fmv.foreswingPct = 0;
        
        if ((state == STATE_POST_HIT) || (state == STATE_POST_SWING)) {
            fmv.foreswingPct = updateForeswingPct();
        }
        // Each half of the meter spans meterSize / 2 pixels, so 100% fills one half. A 0.6
        // backswing on a 400 px meter fills 120 rows.
        fmv.backY = (int) (fmv.backswingPct * meterSize / 2);
        fmv.foreY = (int) (fmv.foreswingPct * meterSize / 2);

        drawMeterFromFMV(canvas);
    }

    private void drawMeterFromFMV(Canvas canvas) {

        Paint paint = new Paint();

        float backYPlace = 0;
        int backColor = 0;
        // draw backswing

        for (int n = 0; n < fmv.backY; n++) {
            // Backswing rows grow downward from the middle line, each coloured by its own distance
            // from the middle.
            backYPlace = fmv.meterY + n + 1;
            backColor = getMeterColor(getMeterPct(fmv.canvHt, n + 1));
            paint.setColor(backColor);
            canvas.drawLine(fmv.x1, backYPlace, fmv.x2, backYPlace, paint);
        }

        // draw foreswing

        float foreYPlace = backYPlace;
        int foreColor = 0;
        for (int n = 0; n < fmv.foreY; n++) {
            // Foreswing rows grow upward from the middle line. When there are no rows, the
            // position stays at the last backswing row.
            foreYPlace = fmv.meterY - (n + 1);
            foreColor = getMeterColor(getMeterPct(fmv.canvHt, n + 1));
            paint.setColor(foreColor);
            canvas.drawLine(fmv.x1, foreYPlace, fmv.x2, foreYPlace, paint);
        }

        // draw frame around meter
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        for (int n = 0; n < METER_BORDER_WIDTH; n++) {
            canvas.drawRect(fmv.x1 + n, (fmv.y1 + n), fmv.x2 - n, fmv.y2 - n, paint);
            // Draws the thick middle divider in the same pass as the frame.
            canvas.drawLine(fmv.x1, (fmv.meterY - 2) + n, fmv.x2, (fmv.meterY - 2) + n, paint);
        }
        
        
        String backPowerLabel =  String.valueOf((int) (fmv.backswingPct * 100)) + "%";
        String forePowerLabel = "";

        if ((state == STATE_POST_SWING) || (state == STATE_POST_HIT)) {
            forePowerLabel =  String.valueOf((int) (fmv.foreswingPct * 100)) + "%";
        }
        
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(40);

        // draw backswing %
        Rect bounds = new Rect();
        paint.getTextBounds(backPowerLabel, 0, backPowerLabel.length(), bounds);
        int backTextWidth = bounds.right + 6;

        paint.setColor(backColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // Each label is centred just left of the meter, at the y of its bar's last row and in that
        // row's colour.
        canvas.drawText(backPowerLabel, fmv.x1 - ((backTextWidth / 2) + 3), backYPlace, paint);
        
        if (!forePowerLabel.equals("")) {
            // draw foreswing %
            bounds = new Rect();
            paint.getTextBounds(forePowerLabel, 0, forePowerLabel.length(), bounds);
            int foreTextWidth = bounds.right + 6;

            paint.setColor(foreColor);
            canvas.drawText(forePowerLabel, fmv.x1 - ((foreTextWidth / 2) + 3), foreYPlace, paint);
        }
    }
    
    /**
     * Degrees measured clockwise from straight up. Stroke direction is taken from the first and
     * last samples in a 100 px window around contact, and the result is computed once and cached.
     */
    public float getFeedbackHeading() {
        if (!viableSwing()) {
            Tools.logD("feedback requested from non-viable swing!");
        }
        
        if (!haveFeedbackHdg) {
            SwingData[] pts = getSamplingWindow(HEADING_WINDOW);

            // Example: the finger moves 100 px right and 100 px up (dy = -100), so atan2(-100,
            // -100) is -135 degrees, and adding 180 gives 45. A straight upward stroke gives 0.
            feedbackHeading = (float)
                (Math.atan2(-(pts[pts.length - 1].x - pts[0].x), 
                                pts[pts.length - 1].y - pts[0].y)
                        * (180 / Math.PI) + 180);

            haveFeedbackHdg = true;
        }
        
        return feedbackHeading;
    }
    
    /**
     * Returns true while the swing is still in progress, including a preserve pause that has just
     * started; a finished or cancelled swing returns false.
     */
    public synchronized boolean update(MotionEvent event) {
        Tools.logD("action: " + event.getAction() + "  masked: " + event.getActionMasked());
        
        // Positive dy means the finger is below the start point (backswing), and negative means
        // above it (foreswing).
        float dy = event.getY() - startY;
        record(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {

            // Lifting off within 20 px of the bottom edge mid-backswing pauses the swing once
            // instead of cancelling it. The timer cancels it after 700 ms unless another event
            // comes first.
            if ((state == STATE_PRE_HIT) && (canvasHeight - event.getY() <= PRESERVE_THRESH)
                    && (getStatus() == AsyncTask.Status.PENDING)) {
                state = STATE_PRESERVING;
                this.execute();  // run AsyncTask --- must be called on main thread
                return true;
            }
            // Lifting off before contact cancels the swing. After contact, lifting off is handled
            // below as the end of the foreswing.
            if (state < STATE_POST_HIT) {
                state = STATE_SWING_CANCEL;
            }
        }
        
        // The event after a pause resumes the backswing only if it is within 100 px of the bottom
        // edge; otherwise the swing is cancelled.
        if (state == STATE_PRESERVING) {
            if (canvasHeight - event.getY() > HEADING_WINDOW) {
                state = STATE_SWING_CANCEL;
                Tools.logD("didn't resume from bottom! (" + (canvasHeight - event.getY()));
            } else {
                state = STATE_PRE_HIT;
            }
        }

        // The backswing starts only after the finger moves more than 22 px below the start, so
        // small jitter does not begin a swing.
        if ((state == STATE_PRE_SWING) && (dy > BACKSWING_START_THRESH)) {
            state = STATE_PRE_HIT;
        }

        if (state == STATE_PRE_HIT) {
            // Tracks the deepest backswing point. Impact is the first sample back above the start,
            // and samples between zero and the deepest point change nothing.
            if (dy > lowHemiExtent) {
                lowHemiExtent = dy;
            } else if (dy < 0) {
                // impact
                makeContact();
                state = STATE_POST_HIT;
            }
        }

        if (state == STATE_POST_HIT) {
            // Foreswing distance is the highest point reached above the start.
            float foreswingDistNew = -dy;
            if (foreswingDistNew > foreswingDist) {
                foreswingDist = foreswingDistNew;
            }
            foreswingTime = event.getEventTime() - contactPoint.time;

            // The foreswing ends at 265 px of travel, 200 ms after contact, or on lift-off,
            // whichever comes first.
            if ((foreswingDist >= MAX_FORESWING_DIST) || (foreswingTime >= MAX_FORESWING_TIME) || (event.getAction() == MotionEvent.ACTION_UP)) {
                state = STATE_POST_SWING;
                // Clearing both caches makes the next reads recompute from the complete history.
                // The log call then computes the speed, and it is cached if positive.
                clubHeadSpeed = -1;
                foreswingPct = -1;
                Tools.logD(getClubHeadSpeed() + "");
            }
        }

        return (state < STATE_POST_SWING);
    }
    
    private void record(MotionEvent event) {
        history.add(new SwingData(event));
        if (history.size() > HISTORY_CAP) {
            history.poll();
        }
    }
    
    /**
     * The contact sample is the newest one, which is the event that first crossed above the start
     * point.
     */
    private void makeContact() {
        contactPoint = history.getLast();
        contactPoint.firstContact = true;
    }
    
    /**
     * Backswing over 250 px is compressed with a 0.1 power: 500 px gives 2, which becomes about
     * 1.072.
     */
    private double getBackswingPct() {
        double pct = lowHemiExtent / NOMINAL_BACKSWING_DIST;
        if (pct > 1) {
            pct = (float) Math.pow(pct, .1);
        }
        return pct;
    }

    /**
     * Example: speed 4 gives 0.4, and a putter makes that 0.7. Values above 1 are compressed the
     * same way as the backswing.
     */
    private double updateForeswingPct() {
        foreswingPct = getClubHeadSpeed() / NOMINAL_CHS;
        foreswingPct *= powerMod; // putter gets a power boost
        if (foreswingPct > 1) {
            foreswingPct = Math.pow(foreswingPct, .1);
        }
        return foreswingPct;
    }
    
    public double getForeswingPct() {
        if (foreswingPct < 0) {
            return updateForeswingPct();
        } else {
            return(foreswingPct);
        }
    }
    
    /**
     * Returns the samples within windowSize px below and above the contact point. If the contact
     * sample has been dropped from history, the search starts at index 0.
     */
    private SwingData[] getSamplingWindow(float windowSize) {
        SwingData[] hist = new SwingData[history.size()];
        history.toArray(hist);
        
        // index of the contact point, or 0 if there is none
        int contact = 0;
        for (int i = 0; i < hist.length; i++) {
            if (hist[i].firstContact) {
                contact = i;
                break;
            }
        }
        int start = contact;
        int end = contact;
        
        // Walks back to earlier, lower samples until one is at least windowSize below contact, or
        // until index 0 is reached.
        while ((hist[start].y - hist[contact].y < windowSize) && (--start != 0)) {
        }
        
        // Walks forward until a sample is at least windowSize above contact, stopping at the last
        // sample.
        while (hist[contact].y - hist[end].y < windowSize) {
            end++;
            if (end == hist.length) {
                end = hist.length - 1;
                break;
            }
        }

        SwingData[] pts = new SwingData[end - start + 1];

        for (int i = start; i <= end; i++) {
            pts[i - start] = hist[i];
        }
        
        return pts;

    }
    
    private float getClubHeadSpeed() {
        if ((clubHeadSpeed > 0) && (state == STATE_POST_SWING)) { return clubHeadSpeed; }
        SwingData[] pts = getSamplingWindow(IMPACT_WINDOW);
        // Pixels per ms across the impact window, scaled by the backswing pct. For example, 100 px
        // in 20 ms with a 0.8 backswing gives 4. Only a positive result of a finished swing is
        // reused; anything else is recomputed on every call.
        clubHeadSpeed = (pts[0].y - pts[pts.length - 1].y)
                / (pts[pts.length - 1].time - pts[0].time)
                * (float) getBackswingPct();
        return clubHeadSpeed;
    }

    /**
     * Runs once, after a preserve pause, as a timeout: if no event resumed the swing within 700
     * ms, the swing is cancelled and the graphic layer is told.
     */
    @Override
    protected Void doInBackground(Void... unused) {
        
        try {
            Thread.sleep(PRESERVE_TIMEOUT); // abort after X ms
        } catch (InterruptedException e) {
            Tools.logD("Couldn't sleep in preserve timeout?");
        }
        
        boolean timedOut;
        // The check and the change are made under the same lock as update, so a resuming event and
        // the timeout cannot both change the state.
        synchronized (this) {
            timedOut = (state == STATE_PRESERVING);
            if (timedOut) {
                state = STATE_SWING_CANCEL;
            }
        }
        if (timedOut) {
            ctxt.swingCancelRunnable();
        }

        return null;
    }
    
    /**
     * A finished swing at full power and heading 0, which counts as viable.
     */
    public static SwingGesture getNominal() {
        return new SwingGesture(1, 0); // convenience ctor!
    }
    
    @Override
    public boolean isCommitted() {
        // Committed once contact has happened, whether or not the foreswing has finished;
        // cancelled and paused swings are not committed.
        return (state >= STATE_POST_HIT) && (state <= STATE_POST_SWING);
    }

    @Override
    public double getHeadingOffsetRads() {
        // This gesture never adds a heading offset; direction comes from getFeedbackHeading
        // instead.
        return 0;
    }

}
