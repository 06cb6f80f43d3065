/*
 * Touch handlers that the graphic layer swaps in and out as the game changes mode, each getting
 * the raw touch stream only while it is the active listener. A switch goes through
 * graphicLayer.setSwappableOnTouchListener, and the onSwapIn/onSwapOut hooks reset or tear down
 * each mode's state. BrowseModeUI sends down-taps to on-screen buttons and can hand control to a
 * TourneyDialogUI. TourneyDialogUI and HelpDialogUI keep the listener they replaced and put it
 * back when their form or dialog chain reports an exit. BallFlightUI turns held touches into
 * faster simulated time through FluxCapacitor.
 */
package com.jalledor.golfgamealpha;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.jalledor.golfgamealpha.information.DailyTournament;
import com.jalledor.golfgamealpha.information.PlayerAttributesAlert;
import com.jalledor.golfgamealpha.opengl.GLCourseSpinner;
import com.jalledor.golfgamealpha.opengl.GLHelpDialogChain;
import com.jalledor.golfgamealpha.opengl.GLTourneyForm;
import com.jalledor.golfgamealpha.opengl.HelpButton;
import com.jalledor.golfgamealpha.opengl.SignInButton;
import com.jalledor.golfgamealpha.opengl.StatsButton;
import com.jalledor.golfgamealpha.opengl.TourneyButton;
import com.jalledor.golfgamealpha.opengl.TransparentGLSurfaceView;
import com.jalledor.golfgamealpha.utility.CourseEditor;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.GameSave;
import com.instacart.library.truetime.TrueTime;

import java.lang.ref.WeakReference;

public interface SwappableOnTouchListener extends View.OnTouchListener {
    void onSwapIn (); // called when this listener becomes the active one
    void onSwapOut(); // called when this listener is replaced

    /**
     * Default browsing mode: only ACTION_DOWN events are handled, each tested against whichever
     * buttons have been set so far.
     */
    class BrowseModeUI implements SwappableOnTouchListener {
        // button refs --- these start null & can become non-null over time
        protected HelpButton helpButton      = null;
        protected StatsButton statsButton    = null;
        protected SignInButton signInButton  = null;
        protected TourneyButton tourneyButton= null;
        protected GLCourseSpinner courseSelectButton = null;
        /**
         * A WeakReference does not keep the activity reachable; it is cast to MainActivity for
         * sign-in and for the shifted course write.
         */
        protected WeakReference<Activity> weakActivity;
        protected Context ctxt;

        protected GraphicLayer graphicLayer;
        protected GameSave gameSave;
        protected TourneyDialogUI tourneyUI;
        protected CourseEditor courseEditUI;
        protected int cheatModeState; // help button writes the shifted preview course once this reaches 13
        /**
         * Offsets passed to writeCurrentPreviewCourseShifted; both start at 0 here.
         */
        protected double cheatLatShift, cheatLonShift;

        public BrowseModeUI(
                Activity activity, Context ctxt, GraphicLayer graphicLayer, GameSave gameSave)
        {   weakActivity = new WeakReference<>(activity); this.ctxt = ctxt;
            this.graphicLayer = graphicLayer; this.gameSave = gameSave;
            tourneyUI = null;
            cheatModeState = 0; cheatLatShift = 0; cheatLonShift = 0;
        }

        public void setHelpButton(HelpButton button) { helpButton = button; }
        public void setStatsButton(StatsButton button) { statsButton = button; }
        public void setSignInButton(SignInButton button) {
            signInButton = button;
        }
        public void setTourneyButton(TourneyButton button, TourneyDialogUI ui) {
            tourneyButton = button;
            tourneyUI = ui;
        }
        public void setCourseSelectButton(GLCourseSpinner button) { courseSelectButton = button; }
        public void setGameSave(GameSave gameSave) { this.gameSave = gameSave; }

        /**
         * Button checks run in a fixed order: help, then stats, then sign-in, tourney and course
         * select, so overlapping hit areas resolve in that order.
         */
        @Override public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != android.view.MotionEvent.ACTION_DOWN) { return false; }
            if ((helpButton != null) && helpButton.isInside(event)) {
                // Once the counter is at 13 or more, a help tap writes the preview course instead
                // of showing browse help.
                if (cheatModeState >= 13) {
                    // cheat mode: write out the current preview course, shifted
                    ((MainActivity) weakActivity.get()).writeCurrentPreviewCourseShifted(
                            cheatLatShift, cheatLonShift);
                } else {
                    Tools.logD("pressed browse-help button");
                    graphicLayer.showBrowseHelp(this);
                }
                return true;
            } else if (statsButton != null) {
                if (statsButton.isInside(event)) {
                    Tools.logW("pressed stats button");
                    PlayerAttributesAlert.doPlayerAttributesAlert(
                            weakActivity, ctxt, new PlayerAttributesAlert.PlayerAttributesAlert_Callbacks() {
                        @Override
                        public void playerAttributesAlertCancel() {
                        // just dismissing
                        }
                    }, gameSave);
                    return true;
                }
            }
            // Sign-in does not return, so the same tap still goes on to the tourney and
            // course-select checks.
            if ((signInButton != null) && (signInButton.isInside(event))) {
                Tools.logD("pressed sign-in button");
                ((MainActivity) weakActivity.get()).doUserSignIn();
            }
            Tools.logW("BMUI's tourneyButton = "+tourneyButton);
            if ((tourneyButton != null) && tourneyButton.isInside(event)) {
                Tools.logW("pressed tourney button");
                Tools.logW("tourneyUI = "+tourneyUI+", TT inited = "+TrueTime.isInitialized());
                // The tourney dialog opens only when a tourney UI was supplied and TrueTime has
                // initialized; otherwise the tap falls through to the course selector.
                if ( (tourneyUI != null) && TrueTime.isInitialized()) {
                    Tools.logW("Switching to tourney-dialog UI...");
                    graphicLayer.setSwappableOnTouchListener(tourneyUI);
                    return true;
                }
            }
            if ((courseSelectButton != null) && courseSelectButton.isInside(event)) {
                courseSelectButton.openCourseSelector();
                return true;
            }
            // A tap that hit no handled button is reported as not consumed.
            return false;
        }
        /**
         * Unlike the tourney button path, this switches without checking TrueTime or whether
         * tourneyUI was set.
         */
        public void gotoTourneyUI() {
            Tools.logD("Switching to tourney-dialog UI...");
            graphicLayer.setSwappableOnTouchListener(tourneyUI);
        }
        /**
         * The counter resets each time browse mode becomes active, so it has to reach 13 within a
         * single stay in this mode.
         */
        @Override public void onSwapIn () { cheatModeState = 0; }
        @Override public void onSwapOut() { }
    }

    /**
     * Active during ball flight; every event is consumed, and speed depends only on whether any
     * counted touch is still down.
     */
    class BallFlightUI implements SwappableOnTouchListener {
        public static final double FAST_FORWARD_SPEED = 3.0;
        public int downCount = 0; // number of touches currently held down
        // holding a touch fast-forwards the ball flight
        @Override public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN raises the count and only ACTION_UP or ACTION_CANCEL lowers it;
            // moves and other action codes leave it unchanged.
            if      (event.getAction() == MotionEvent.ACTION_DOWN)  downCount++;
            else if ( ( (event.getAction() == MotionEvent.ACTION_UP)
                    || (event.getAction() == MotionEvent.ACTION_CANCEL)) )
            {   downCount--; }
            // Clamping covers a release whose press came before this listener was swapped in,
            // which would otherwise push the count below zero.
            downCount = Math.max(downCount, 0);
            if (downCount == 0) { FluxCapacitor.setTimeSpeed(    1);      }
            else                { FluxCapacitor.setTimeSpeed(FAST_FORWARD_SPEED); }
            return true;
        }
        @Override public void onSwapIn () {
            downCount = 0; // in case user had not released the screen
        }
        /**
         * Speed is reset only when it is above 1, so a slower speed set elsewhere is left as is.
         */
        @Override public void onSwapOut() {
            // restore normal speed
            if (FluxCapacitor.getTimeSpeed() > 1.0) {
                FluxCapacitor.setTimeSpeed(1.0);
            }
        }

    };

    /**
     * Modal tournament form: it draws a GLTourneyForm and hands touches to it until the form
     * returns an exit code, then restores the listener it replaced.
     */
    class TourneyDialogUI implements SwappableOnTouchListener {
        private DailyTournament.TourneyThread model;
        private SwappableOnTouchListener prevUiMode;
        private GameSave gameSave;
        private GraphicLayer ctxt;
        private GLTourneyForm tourneyForm;
        public TourneyDialogUI(DailyTournament.TourneyThread m, GraphicLayer _ctxt, SwappableOnTouchListener oldUiMode, GameSave _gs) {
            model = m; prevUiMode = oldUiMode; ctxt = _ctxt; gameSave = _gs;
        }
        public void setGameSave(GameSave gameSave) { this.gameSave = gameSave; }

        @Override public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != android.view.MotionEvent.ACTION_DOWN) { return false; }
            // Uses the form built in onSwapIn. A result of 0 keeps the dialog open; any other code
            // switches back to prevUiMode.
            int result = tourneyForm.onTouch(event);
            if (result != 0) {
                Tools.logD("exit code = " + result);
                ctxt.setSwappableOnTouchListener(prevUiMode);
                // Exit code 2 also moves the course selector to the tournament's course, at
                // courseIndex plus one.
                if (result == 2) {
                    // jump to the tournament's course
                    DailyTournament currTourney = model.getDailyTournament();
                    if (currTourney != null) {
                        ctxt.getCtxt().getCourseSelector().setSelection(currTourney.courseIndex + 1);
                    }
                }
            }
            return true;
        }
        /**
         * A new form is built on every swap-in at the layer's current size, registered for model
         * updates, added as a GL delegate renderer, and GL draw class 4 is selected.
         */
        @Override public void onSwapIn()             {
            tourneyForm = new GLTourneyForm(model, ctxt, ctxt.getContext(),
                    gameSave, ctxt.getWidth(), ctxt.getHeight());
            model.addUpdatesListener(tourneyForm);
            ctxt.getCtxt().getGLLayer().postAddDelegateRenderer(tourneyForm);
            ctxt.startTourneyUiState(tourneyForm);
            ctxt.getCtxt().getGLLayer().getRenderer().setDrawClass(4);
        }
        /**
         * Undoes onSwapIn: removes the form from the GL layer and the model's listeners, drops it,
         * marks the graphic layer inactive and returns GL to draw class 1.
         */
        @Override public void onSwapOut()            {
            // stop rendering the tourney form
            TransparentGLSurfaceView gl = ctxt.getCtxt().getGLLayer();
            if (gl != null) {
                gl.removeDelegate(tourneyForm);
            }
            if ( (model != null) && (tourneyForm != null) ) model.removeUpdatesListener(tourneyForm);
            tourneyForm = null;
            ctxt.setGraphicState(GraphicLayer.STATE_INACTIVE);

            if (gl != null) gl.getRenderer().setDrawClass(1);
        }

    };

    /**
     * Shows a GLHelpDialogChain and passes taps to it until the chain declines one, then restores
     * the previous listener.
     */
    class HelpDialogUI implements SwappableOnTouchListener {
        private GraphicLayer ctxt;
        private SwappableOnTouchListener prevUiMode;
        private GLHelpDialogChain dialogChain;
        public HelpDialogUI(GraphicLayer _ctxt, SwappableOnTouchListener oldUiMode) {
            prevUiMode = oldUiMode; ctxt = _ctxt; dialogChain = null;
        }
        public void setDialogChain(GLHelpDialogChain dc) {
            // Passing the chain that is already shown only refreshes it. A different chain clears
            // the old dialog first, then becomes current and is drawn.
            if ((dc != null) && (dc.equals(dialogChain))) { dialogChain.updateDialog(); return; }
            if (dialogChain != null) { dialogChain.clearDialog(); }
            dialogChain = dc; dialogChain.updateDialog();
        }
        public void setPrevUiMode(SwappableOnTouchListener ui) { prevUiMode = ui; }

        @Override public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != android.view.MotionEvent.ACTION_DOWN) { return false; }
            // A false return from the chain means the dialog is done: onExit runs before control
            // goes back to prevUiMode.
            if (!dialogChain.onTouch(event)) {
                dialogChain.onExit();
                ctxt.setSwappableOnTouchListener(prevUiMode);
            }
            return true;
        }
        /**
         * When the graphic layer itself was the previous listener, it is made inactive while help
         * is shown and set back to STATE_PRE_SWING on swap-out.
         */
        @Override public void onSwapIn () { if (ctxt.equals(prevUiMode)) { ctxt.setGraphicState(GraphicLayer.STATE_INACTIVE ); } }
        @Override public void onSwapOut()  {
            if (dialogChain != null) { dialogChain.clearDialog(); }
            if (ctxt.equals(prevUiMode)) {
                ctxt.setGraphicState(GraphicLayer.STATE_PRE_SWING);
            }
        }

    };

}
