/*
 * Draws the round's 2D overlay on an Android View above a Google map: the score box, the
 * round-info box, a crosshair, ball-flight annotations and wind graphics. It also routes touches
 * to start, track and finish a swing, or to open the golf bag, help, scorecard and strike-point
 * editor. The integer graphicState chooses what onDraw paints and which branch onTouch follows.
 * setGraphicState also shows or hides the GL widgets that initGLcontent builds and queues onto the
 * activity's GL layer. Ordering matters: link must come before setRound, onMapLoaded needs setMap,
 * initGLcontent needs layout because it sizes from getWidth and getHeight, and the state methods
 * need the widgets initGLcontent creates. A swing runs from onTouch through activateSwingVis and
 * repeated swing.update calls, then ends in takeShot (camera-moving state) or swingCancel (back to
 * pre-swing).
 */
package com.jalledor.golfgamealpha;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.information.ScorecardAlert;
import com.jalledor.golfgamealpha.opengl.DisplayProfile;
import com.jalledor.golfgamealpha.opengl.Eraser;
import com.jalledor.golfgamealpha.opengl.GLDragPrompt;
import com.jalledor.golfgamealpha.opengl.GLHelpDialogChain;
import com.jalledor.golfgamealpha.opengl.GLLieArt;
import com.jalledor.golfgamealpha.opengl.GLShotTarg2;
import com.jalledor.golfgamealpha.opengl.GLStrikePoint;
import com.jalledor.golfgamealpha.opengl.GLTourneyForm;
import com.jalledor.golfgamealpha.opengl.GLTree;
import com.jalledor.golfgamealpha.opengl.GLUserSwing;
import com.jalledor.golfgamealpha.opengl.GolfBagButton;
import com.jalledor.golfgamealpha.opengl.HelpButton;
import com.jalledor.golfgamealpha.opengl.PopupNotifier;
import com.jalledor.golfgamealpha.opengl.ShotFeedback;
import com.jalledor.golfgamealpha.opengl.SwingCancelButton;
import com.jalledor.golfgamealpha.opengl.SwingPrompt;
import com.jalledor.golfgamealpha.opengl.WindGraphics;
import com.jalledor.golfgamealpha.utility.DispRange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own default touch mode, installed by useNominalTouchListener, so onTouch below
 * handles normal play. It also receives onVisUpdate callbacks from ShotPreview, which move the GL
 * strike point.
 */
public class GraphicLayer extends View implements SwappableOnTouchListener, ShotPreview.UpdateListener
{
    public static final int SWING_TYPE = 1;

    /**
     * Each crosshair arm reaches half this length from the centre, so 100 px on every side.
     * TARGET_OFF_Y therefore works out to -200/2-20 = -120.
     */
    public static final int CROSSHAIR_LENGTH = 200;
    public static final int TARGET_OFF_Y = -CROSSHAIR_LENGTH/2-20;

    public static final float CLUB_SELECTOR_ALPHA = 0.6f;
    public static final float BOX_CORNER_ROUND_RADIUS_INCHES = 0.027f;

    /**
     * This ratio is about 0.453. initGLcontent multiplies it by the lie-art width and halves the
     * result to get the strike-point radius.
     */
    public static final float LIE_ART_BALL_RADIUS_RATIO = 0.34f / 0.75f;

    /**
     * These ranges are passed to constrainedWidthInches together with the matching inch constants.
     * Each layout size is an inch default limited by one of these ranges.
     */
    public static final DispRange LIE_ART_WIDTH_RNG = new DispRange().setPctRange(0.19f, 0.28f);
    public static final DispRange LIE_ART_BUFFER_RNG = new DispRange().setPctRange(0.01f, 0.015f);
    public static final int LIE_ART_BACKGROUND_COLOR = Color.argb(255, 150, 255, 255);

    public static final DispRange BAG_WIDTH_RNG = new DispRange().setPctRange(0.14f, 0.19f);
    public static final DispRange BAG_BUFFER_HORZ_RNG = new DispRange().setPctRange(0.01f, 0.017f);
    public static final DispRange BAG_BUFFER_VERT_RNG = new DispRange().setPctRange(0.028f, 0.038f);
    public static final DispRange SCORE_BOX_WIDTH_RNG = new DispRange().setPctRange(0.14f, 0.19f);
    public static final DispRange SCORE_BOX_HORZ_BUFF_RNG = new DispRange().setPctRange(0.012f, 0.018f);
    public static final DispRange SCORE_BOX_VERT_BUFF_RNG = new DispRange().setPctRange(0.037f, 0.050f);
    public static final DispRange INFO_BOX_VERT_BUFF_RNG = new DispRange().setPctRange(0.020f, 0.035f);
    public static final DispRange INFO_BOX_HEIGHT_RNG = new DispRange().setPctRange(0.115f, 0.170f);

    public static final float LIE_ART_BUFFER_INCHES = 0.026f;
    public static final float LIE_ART_WIDTH_INCHES = 0.6f;
    public static final double LIE_ART_CANV_WIDTH_PCT = 0.25;
    public static final double BAG_CANV_WIDTH_PCT = 0.17;
    /**
     * Width-to-height ratio of the bag button. initGLcontent divides the bag width by it, so a 0.4
     * in wide bag is about 0.4/0.5784 ≈ 0.69 in tall.
     */
    public static final double BAG_W2H = 0.5784;
    public static final float BAG_WIDTH_INCHES = 0.4f;
    public static final float BAG_CANV_BUFFER_VERT_PCT = 0.04f;
    public static final float BAG_BUFFER_HORZ_INCHES = 0.03f;
    public static final float BAG_BUFFER_VERT_INCHES = 0.13f;
    public static final float BAG_CANV_BUFFER_HORZ_PIX = 12.0f;

    /**
     * Alpha is 175 of 255 here and 220 in the opaquer variant. Both share the same grey.
     */
    public static final int INFO_BOX_COLOR = Color.argb(175, 190, 190, 190);
    public static final int INFO_BOX_COLOR_OPAQUER = Color.argb(220, 190, 190, 190);

    private GoogleMap map;

    /**
     * All five are created in initGLcontent. eraserScore and eraserRoundInfo cover the same boxes
     * drawRoundInfo paints, and onTouch also uses them as the scorecard tap areas.
     */
    private Eraser eraserScore, eraserClubSelector, eraserTargetHUD, eraserLieArt, eraserRoundInfo;
    public ShotFeedback shotFeedback = null;
    private GLLieArt.Manager lieArtManagerGL = null;
    private GolfBagButton golfBagButton;
    private GLDragPrompt dragSuggest;
    private GLShotTarg2 glShotTarg;
    private GLStrikePoint glStrikePoint;
    private HelpButton helpButton;
    private GLHelpDialogChain inGameHelp;
    private GLHelpDialogChain browseHelp;
    /**
     * Holds the score, round-info and target-HUD erasers. setGraphicState shows all of them in
     * pre-swing and hides all of them while swinging or editing the strike point.
     */
    private List<Eraser> eraserMask;

    private SwingCancelButton swingCancelButton;
    private SwingPrompt swingPrompt;
    public GLUserSwing swingImpl;

    /**
     * Lazily cached: the negative sentinel means not yet computed. The first call stores the
     * constrained value, and later calls return it unchanged for the life of the process. The four
     * getters below follow the same pattern.
     */
    public static float getScoreBoxWidthInches()
    {
        if (_scoreBoxWidthInches < 0)
            _scoreBoxWidthInches = DisplayProfile.get().constrainedWidthInches(SCORE_BOX_WIDTH_INCHES, SCORE_BOX_WIDTH_RNG);

        return _scoreBoxWidthInches;
    }

    public static float getScoreBoxBuffHorzInches()
    {
        if (_scoreBoxBuffHorzInches < 0)
            _scoreBoxBuffHorzInches = DisplayProfile.get().constrainedWidthInches(SCORE_BOX_HORZ_BUFFER_INCHES, SCORE_BOX_HORZ_BUFF_RNG);

        return _scoreBoxBuffHorzInches;
    }

    public static float getScoreBoxBuffVertInches()
    {
        if (_scoreBoxBuffVertInches < 0)
            _scoreBoxBuffVertInches = DisplayProfile.get().constrainedWidthInches(SCORE_BOX_VERT_BUFFER_INCHES, SCORE_BOX_VERT_BUFF_RNG);

        return _scoreBoxBuffVertInches;
    }

    public static float getInfoBoxHeightInches()
    {
        if (_infoBoxHeightInches < 0)
            _infoBoxHeightInches = DisplayProfile.get().constrainedWidthInches(INFO_BOX_HEIGHT_INCHES, INFO_BOX_HEIGHT_RNG);

        return _infoBoxHeightInches;
    }

    public static float getInfoBoxBuffVertInches()
    {
        if (_infoBoxBuffVertInches < 0)
            _infoBoxBuffVertInches = DisplayProfile.get().constrainedWidthInches(INFO_BOX_VERT_BUFFER_INCHES, INFO_BOX_VERT_BUFF_RNG);

        return _infoBoxBuffVertInches;
    }

    private Projection refProj;
    private float refZoom;
    private double latYPD, lonYPD;
    /**
     * swing is non-null only while a swing is in progress, and onTouch uses that to pick its
     * branch. _fallbackSwing keeps the last viable swing so takeShot still has one if swing is
     * cleared first.
     */
    private UserSwing swing, _fallbackSwing;
    private BallFlight bf;

    private Projection curProjection;
    private GolfRound golfRound;
    private Paint paint;
    public static final float SCORE_BOX_WIDTH_INCHES = 0.4f;
    public static final float SCORE_BOX_HORZ_BUFFER_INCHES = 0.035f;
    public static final float SCORE_BOX_VERT_BUFFER_INCHES = 0.19f;
    public static final float INFO_BOX_VERT_BUFFER_INCHES = 0.11f;
    public static final float INFO_BOX_HEIGHT_INCHES = 0.576f;

    /**
     * -1 marks an empty cache for the static getters above. Any valid inch size is non-negative,
     * so it never collides with a real value.
     */
    protected static float _scoreBoxWidthInches = -1.0f;
    protected static float _scoreBoxBuffHorzInches = -1.0f;
    protected static float _scoreBoxBuffVertInches = -1.0f;
    protected static float _infoBoxHeightInches = -1.0f;
    protected static float _infoBoxBuffVertInches = -1.0f;

    /**
     * Values stored in graphicState. onDraw and setGraphicState compare against them with ==, so
     * each value must stay distinct.
     */
    public static int STATE_PRE_SWING = 0;
    public static int STATE_SWINGING = 1;
    public static int STATE_CAMERA_MOVING = 2;
    public static int STATE_INACTIVE = 3;
    public static int STATE_ROUND_LOADING = 4;
    public static int STATE_TOURNEY_UI = 5;
    public static int STATE_EDIT_STRIKEPOINT = 6;

    private int graphicState;

    private WindGraphics windGraphics;

    /**
     * Starts at (-1,-1); a negative x means onDraw draws no canvas crosshair. The same Point
     * instance is handed to the target-move draggable in the constructor.
     */
    private Point crosshair;
    private MainActivity ctxt;
    private DraggableManager draggables;
    private double lieArtWidth;
    private float lieArtX, lieArtY;
    private GLTourneyForm tourneyForm;

    public static final float LIE_ART_BUFFER = 12;
    private float lieArtScale;

    private DoubleTapListener doubleTapListener;
    private GestureDetector gestureDetector;

    /**
     * Touch radius in pixels around the ball point within which an ACTION_DOWN starts a swing.
     */
    public static final float BALL_PROX_SWING_START = 75;

    /**
     * Null means there are no annotations. onDraw skips drawing them, and addBallFlightAnnotation
     * creates the list on first use.
     */
    public List<GraphicBallFlightAnnotation> ballFlightAnnotations;

    private BallAnimator ballAnim;

    /**
     * Starts in the inactive state with no round or projection, so onDraw returns early until a
     * state is set. The touch listener stays unset until onMapLoaded installs this view as the
     * default mode.
     */
    public GraphicLayer(Context context, AttributeSet aset)
    {
        super(context, aset);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        swing = null;
        curProjection = null;
        golfRound = null;
        graphicState = STATE_INACTIVE;
        windGraphics = null;
        crosshair = new Point(-1,-1);

        draggables = new DraggableManager(context);
        // Registers the two draggables under ids 1 and 2. onTouch feeds them events through
        // draggables.update when no other control claims the touch.
        draggables.add(1,
                       new DraggableManager.TargetMoveSelector(crosshair));
        draggables.add(2,
                       new DraggableManager.ShotPreviewDragger());

        doubleTapListener = new DoubleTapListener();
        gestureDetector = new GestureDetector(context, doubleTapListener);

        ballFlightUI = new SwappableOnTouchListener.BallFlightUI();
        // The help-dialog mode receives this view so it can return control to a previous mode set
        // through setPrevUiMode.
        helpDialogUI = new SwappableOnTouchListener.HelpDialogUI(this, this);

        currentOnTouchListener = null;
    }

    public void link(MainActivity ctxt)
    {
        this.ctxt = ctxt;
    }

    /**
     * Swaps out the current touch mode before dropping the activity reference, so the outgoing
     * mode's onSwapOut still runs while ctxt is set.
     */
    public void unlink()
    {
        setSwappableOnTouchListener(null);
        this.ctxt = null;
    }

    public void setWindGraphics(WindGraphics windGraphics)
    {
        this.windGraphics = windGraphics;
    }

    public void setShotFeedback(ShotFeedback sf)
    {
        this.shotFeedback = sf;
    }
    public ShotFeedback getShotFeedback()
    {
        return this.shotFeedback;
    }
    public PopupNotifier getPopupManager()
    {
        return popupManager;
    }

    private SwappableOnTouchListener currentOnTouchListener;
    private SwappableOnTouchListener.HelpDialogUI helpDialogUI;
    private SwappableOnTouchListener ballFlightUI;

    /**
     * The new mode's onSwapIn runs before the old mode's onSwapOut. Passing null detaches the
     * view's touch listener and only swaps out the old mode.
     */
    public void setSwappableOnTouchListener(SwappableOnTouchListener ui)
    {
        if (ui != null)
            ui.onSwapIn();

        if (currentOnTouchListener != null)
            currentOnTouchListener.onSwapOut();

        setOnTouchListener(ui);
        currentOnTouchListener = ui;
    }

    public SwappableOnTouchListener getUI_Mode()
    {
        return currentOnTouchListener;
    }

    /**
     * Returns true for any mode other than this view or the ball-flight mode, for example the
     * help-dialog mode. A mode must already be set, because equals is called on it.
     */
    public boolean isInUI_subMode()
    {
        if (getUI_Mode().equals(this))
            return false;

        if (getUI_Mode().equals(ballFlightUI))
            return false;

        return true;
    }

    public void useNominalTouchListener()
    {
        setSwappableOnTouchListener(this);
    }

    public void useBallFlightTouchListener()
    {
        setSwappableOnTouchListener(ballFlightUI);
    }

    /**
     * The alpha drops to 0 when inactive, so the spinner is hidden and not just greyed out.
     * setActivated mirrors the flag.
     */
    public void activateClubSelector(boolean active)
    {
        if (active)
            ctxt.getClubSelector().setAlpha(CLUB_SELECTOR_ALPHA);
        else
            ctxt.getClubSelector().setAlpha(0.0f);

        ctxt.getClubSelector().setActivated(active);
    }

    /**
     * setMap must have been called first, since this reads the map's projection. The draggables
     * get the smaller view side, so the view should be laid out by now.
     */
    public void onMapLoaded()
    {
        useNominalTouchListener();

        this.curProjection = map.getProjection();

        draggables.setMinDimension(Math.min(getWidth(), getHeight()));
    }

    public GolfRound getRound()
    {
        return this.golfRound;
    }
    public GoogleMap getMap()
    {
        return this.map;
    }
    public MainActivity getCtxt()
    {
        return this.ctxt;
    }
    public SwingCancelButton getSwingCancelButton()
    {
        return this.swingCancelButton;
    }
    public Projection getCurrentProjection()
    {
        return this.curProjection;
    }
    public void updateCurrentProjection()
    {
        this.curProjection = map.getProjection();
    }
    public GLHelpDialogChain getInGameHelp()
    {
        return this.inGameHelp;
    }
    public GLHelpDialogChain getBrowseModeHelp()
    {
        return this.browseHelp;
    }
    public GLDragPrompt getDragSuggestIcon()
    {
        return this.dragSuggest;
    }

    public GLShotTarg2 getGLShotTarg()
    {
        return this.glShotTarg;
    }

    /**
     * ctxt must already be linked: it supplies the adapter context and the club spinner. The
     * spinner lists the round's club names, and selecting position pos sets the round's club index
     * to pos.
     */
    public void setRound(GolfRound golfRound)
    {
        this.golfRound = golfRound;

        ArrayList<String> clubNames = this.golfRound.getClubNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctxt, android.R.layout.simple_spinner_item, clubNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ctxt.getClubSelector().setAdapter(adapter);

        ctxt.getClubSelector().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View selectedItemView, int pos, long id)
                {
                    GraphicLayer.this.golfRound.setClubIdx(pos);
                }

                @Override public void onNothingSelected(AdapterView<?> parent)
                {
                    // When nothing is selected, the spinner is reset to the round's current club,
                    // so the UI and the round stay in step.
                    parent.setSelection(GraphicLayer.this.golfRound.getClubIdx());
                }
            });
    }

    public void setMap(GoogleMap map)
    {
        this.map = map;
    }
    public void setBallAnimator(BallAnimator ballAnim)
    {
        this.ballAnim = ballAnim;
    }

    /**
     * Caches the two Tools values for the reference position so later conversions need not
     * recompute them.
     */
    public void setRefYPD(LatLng geo)
    {
        this.latYPD = Tools.getLatYPD(geo);
        this.lonYPD = Tools.getLonYPD(geo);
    }
    public void setRefProj(Projection refProj, float refZoom)
    {
        this.refProj = refProj;
        this.refZoom = refZoom;
    }

    /**
     * Bounds are half-open. With a view width of 1080, x = 1079 is inside and x = 1080 is outside.
     */
    public boolean pointInView(Point pt)
    {
        if (pt.x < 0) return false;
        if (pt.y < 0) return false;
        if (pt.x >= getWidth()) return false;
        if (pt.y >= getHeight()) return false;

        return true;
    }

    public void updateFlagStatic(LatLng pos)
    {
        updateCurrentProjection();
    }

    public int getGraphicState()
    {
        return graphicState;
    }

    /**
     * Needs initGLcontent to have run, since the branches use eraserMask, golfBagButton,
     * glShotTarg and swingPrompt. States with no branch here (camera moving, inactive, round
     * loading, tourney) change no widget visibility.
     */
    public void setGraphicState(int n)
    {
        Tools.logD("setting graphic state to " + n);

        int oldState = this.graphicState;
        this.graphicState = n;

        if (graphicState == STATE_PRE_SWING)
        {
            // Coming back from strike-point editing, no swing was in progress, so only the prompt
            // and club selector are restored. From any other state, deactivateSwingVis tears down
            // a possible GL swing and notifies the round.
            if (oldState != STATE_EDIT_STRIKEPOINT)
                deactivateSwingVis();
            else
            {
                swingPrompt.setVisible(true);
                activateClubSelector(true);
            }

            for (Eraser e : eraserMask)
                e.setVisible(true);

            this.golfBagButton.setVisible(true);
            this.glShotTarg.setVisible(true);
        }
        else if (graphicState == STATE_SWINGING)
        {
            activateClubSelector(false);
            golfRound.hideTarget();

            for (Eraser e : eraserMask)
                e.setVisible(false);

            this.golfBagButton.setVisible(false);
            this.glShotTarg.setVisible(false);
        }
        else if (graphicState == STATE_EDIT_STRIKEPOINT)
        {
            activateClubSelector(false);

            for (Eraser e : eraserMask)
                e.setVisible(false);

            this.golfBagButton.setVisible(false);
            this.swingPrompt.setVisible(false);
        }

        // Any state other than the tourney UI drops the form reference that startTourneyUiState
        // stored.
        if (graphicState != STATE_TOURNEY_UI &&
            tourneyForm != null)
        {
            tourneyForm = null;
        }

        // postInvalidate may be called from any thread. It queues a redraw in which onDraw returns
        // at once, so this view paints nothing.
        if (graphicState == STATE_INACTIVE)
            postInvalidate();

        Tools.logD("graphicState set to " + graphicState);
    }

    public void startTourneyUiState(GLTourneyForm tourneyForm)
    {
        this.tourneyForm = tourneyForm;
        setGraphicState(STATE_TOURNEY_UI);
    }

    public void setBallFlightAnnotations(List<GraphicBallFlightAnnotation> annotations)
    {
        this.ballFlightAnnotations = annotations;
    }
    public void clearBallFlightAnnotations()
    {
        this.ballFlightAnnotations = null;
    }
    public void addBallFlightAnnotation(GraphicBallFlightAnnotation ann)
    {
        if (this.ballFlightAnnotations == null)
        {
            this.ballFlightAnnotations = new ArrayList<GraphicBallFlightAnnotation>();
        }

        this.ballFlightAnnotations.add(ann);
    }

    private PopupNotifier popupManager = null;

    /**
     * Ignored until initGLcontent has created the GL shot target.
     */
    public void setUserFutzing(boolean userFutzing)
    {
        if (this.glShotTarg != null) {
            this.glShotTarg.setUserFutzing(userFutzing);
        }
    }

    /**
     * golfRound must be set for any state other than inactive or tourney UI, because getRound() is
     * used without a null check. Synchronized so a redraw cannot overlap other synchronized calls
     * on this view.
     */
    @Override
    public synchronized void onDraw(Canvas canvas)
    {
        if (graphicState == STATE_INACTIVE)
            return;

        if (graphicState == STATE_TOURNEY_UI)
            return;

        // Layers go in this order: round graphics, annotations, wind, then the pre-swing HUD.
        // Later layers therefore paint over earlier ones.
        getRound().drawLayeredGraphics(canvas, graphicState);

        if (ballFlightAnnotations != null)
        {
            for (GraphicBallFlightAnnotation ann : ballFlightAnnotations)
                ann.draw(canvas);
        }

        if (this.windGraphics != null)
            this.windGraphics.drawCanvasContent(canvas);

        if (graphicState == STATE_CAMERA_MOVING)
        {
        }
        else if (graphicState == STATE_PRE_SWING)
        {
            if (golfRound != null)
            {
                golfRound.drawHUD(canvas, curProjection);

                // the canvas crosshair is only drawn when there is no GL target or while putting
                boolean drawCrosshair = crosshair.x >= 0;
                if (glShotTarg != null && golfRound.isPutting() == false)
                    drawCrosshair = false;

                if (drawCrosshair)
                {
                    paint.setColor(ShotTarget.TARGET_COLOR_SOLID);
                    canvas.drawLine(crosshair.x-CROSSHAIR_LENGTH/2, crosshair.y,
                                    crosshair.x+CROSSHAIR_LENGTH/2, crosshair.y, paint);
                    canvas.drawLine(crosshair.x, crosshair.y-CROSSHAIR_LENGTH/2,
                                    crosshair.x, crosshair.y+CROSSHAIR_LENGTH/2, paint);
                }
                
                // Runs on every pre-swing frame with the current lie, so the lie art follows lie
                // changes without a separate update call.
                lieArtManagerGL.showArt(ctxt, golfRound.getLie());

                drawRoundInfo(canvas);
                this.golfBagButton.drawCanvasContent(canvas);
                
                if (golfRound.getPlayer().getCurrentClub() instanceof Club.Putter)
                {
                }
            }
        }
        else if (graphicState == STATE_SWINGING)
        {
        }
        else
        {
            Tools.logD("Unrecognized graphic state: " + graphicState);
        }
    }
   
    public double getLieArtWidth()
    {
        return this.lieArtWidth;
    }

    /**
     * swingImpl is a public field that callers must set before a swing starts. Pointing swing at
     * it makes onTouch send later events to swing.update.
     */
    private void activateSwingVis()
    {
        if (shotFeedback != null)
        {
            shotFeedback.setPowerVisible(false);
            shotFeedback.setAccuracyVisible(false);
        }

        swingImpl.setState(1);
        swing = swingImpl;

        // The GL-side steps run on the GL thread through queueEvent. The delegate renderer is
        // therefore added and the cancel button shown slightly after this method returns.
        ctxt.getGLLayer().queueEvent(new Runnable() {
                @Override public void run() 
                { 
                    ctxt.getGLLayer().addDelegateRenderer(swingImpl);
                    swingImpl.startAnimation();
                    GraphicLayer.this.swingCancelButton.setVisible(true);
                    swingPrompt.setVisible(false);
                } 
            }
        );
    }
    /**
     * Any exception is dropped, so the state change proceeds even when there is no GL swing (swing
     * null) or the layer has no such delegate. swing is cleared in every case.
     */
    private void deactivateSwingVis()
    {
        try
        {
            this.swingCancelButton.setVisible(false);
            ctxt.getGLLayer().removeDelegate((GLUserSwing) swing);
            golfRound.onSwingCancel();
        }
        catch (Exception e) {}

        swing = null;
    }

    /**
     * Remembers this view as the mode to return to, then hands touches to the help-dialog mode
     * over the in-game chain.
     */
    public void showInGameHelp()
    {
        helpDialogUI.setDialogChain(inGameHelp);
        helpDialogUI.setPrevUiMode(this);
        setSwappableOnTouchListener(helpDialogUI);
        ctxt.getGLLayer().getRenderer().setDrawClass(3);
    }
    /**
     * Shows the help only when the chain's don't-show flag is clear.
     */
    public void showInGameHelpIfSBD()
    {
        if (!inGameHelp.getDontShow())
            showInGameHelp();
    }
    public void showBrowseHelp(SwappableOnTouchListener prevMode)
    {
        helpDialogUI.setDialogChain(browseHelp);
        helpDialogUI.setPrevUiMode(prevMode);
        setSwappableOnTouchListener(helpDialogUI);
        ctxt.getGLLayer().getRenderer().setDrawClass(3);
    }
    public void showBrowseHelpIfSBD(SwappableOnTouchListener prevMode)
    {
        if (!browseHelp.getDontShow())
            showBrowseHelp(prevMode);
    }

    /**
     * Always consumes the event. There are three branches: strike-point editing, idle with no
     * swing, and an active swing.
     */
    @Override public boolean onTouch(View v, MotionEvent event)
    {
        if (graphicState == STATE_EDIT_STRIKEPOINT)
        {
            // While editing, an ACTION_DOWN outside the lie art ends editing and returns to
            // pre-swing. Every other event, including moves outside, goes to the lie-art manager.
            if (!this.lieArtManagerGL.isInside(event) &&
                event.getAction() == MotionEvent.ACTION_DOWN)
            {
                this.lieArtManagerGL.setEditMode(false);
                this.setGraphicState(STATE_PRE_SWING);
            }
            else
            {
                this.lieArtManagerGL.onTouch(event);
            }

            return true;
        }

        if (swing == null)
        {
            // Pixel distance from the touch to the ball. A touch 45 px across and 60 px down gives
            // sqrt(45²+60²) = 75, which is within BALL_PROX_SWING_START and can start a swing.
            Point p = golfRound.getBallPt();
            float dx = event.getX() - p.x;
            float dy = event.getY() - p.y;
            float dist = (float) Math.sqrt(dx*dx + dy*dy);

            boolean nearBall = dist <= BALL_PROX_SWING_START;
            boolean start = event.getAction() == MotionEvent.ACTION_DOWN;
            // Only an ACTION_DOWN starts a swing. It must land within the ball radius or on the
            // swing prompt, and this test runs before the bag, help, scorecard and lie-art checks,
            // so it wins any overlap.
            if (start)
            {    
               start = nearBall || swingPrompt.isInside(event);
            }

            if (start)
            {
                // The shot preview is hibernated and the GL preview deactivated before the swing
                // begins. The non-viable path below wakes them again for clubs other than the
                // putter.
                ShotPreview sp = golfRound.getShotPreview();
                if (sp != null)
                    sp.hibernate();
                golfRound.getGLLayer().getRenderer().getShotPreview().setActive(false);

                golfRound.onSwingStart();
                activateSwingVis();
                setGraphicState(STATE_SWINGING);
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN && golfBagButton.isInside(event))
            {
                golfBagButton.openClubSelector();
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN && helpButton.isInside(event))
            {
                Tools.logD("user pressed the help button");
                showInGameHelp();
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN && (eraserScore.isInside(event) || eraserRoundInfo.isInside(event)))
            {
                Tools.logD("press scorecard button");

                final ScorecardAlert.ScorecardAlert_Callbacks sacb = new ScorecardAlert.ScorecardAlert_Callbacks() {
                        public void scorecardAlertCancel() {}
                };

                ScorecardAlert.doScorecardAlert(new WeakReference<Activity>(ctxt), getCtxt(), sacb, golfRound.getScorecard(), golfRound.getGameSave(), golfRound.getCourse().getLeaderboardID(), false);
            }
            else if (lieArtManagerGL != null &&
                     this.lieArtManagerGL.isInside(event) &&
                     event.getAction() == MotionEvent.ACTION_DOWN)
            {
                Tools.logD("Hit the lie-art graphic");
                if (lieArtManagerGL != null)
                {
                    setGraphicState(STATE_EDIT_STRIKEPOINT);
                    lieArtManagerGL.setEditMode(true);
                }
            }
            else
            {
                // Touches that hit no control go to the draggables. A gesture the detector
                // reports, through the double-tap listener, deselects any draggable and resets the
                // shot setup.
                draggables.update(this, event);

                if (gestureDetector.onTouchEvent(event))
                {
                    draggables.deselect(this);
                    golfRound.resetShotSetup();
                }
            }
        }
        else
        {
            // update returns false once the swing has finished. While it returns true the swing is
            // still being tracked, so the view is invalidated.
            if (swing.update(event) == false)
            {
                Tools.logD("swing is no longer active");

                if (swing.viableSwing())
                {
                    _fallbackSwing = swing;
                    Tools.logD("swing was viable");
                    if (shotFeedback != null)
                    {
                        // The heading is converted from degrees to radians, and accuracy falls
                        // linearly to 0 at 0.3 rad (about 17.2°), clamped to [0,1]. A 5° heading
                        // is 0.0873 rad, so accuracy is 1-0.291 ≈ 0.709.
                        double ang = swing.getFeedbackHeading() * (Math.PI / 180);
                        double acc = Math.max(0.0, Math.min(1.0, 1.0-Math.abs(ang)/0.3));

                        this.shotFeedback.setAccuracy(acc);
                        this.shotFeedback.setAccuracyVisible(true);
                    }

                    ShotPreview sp = golfRound.getShotPreview();
                    if (sp != null)
                        sp.kill();

                    // A null event means the call did not come from a real touch, so the shot is
                    // posted to the UI thread instead of being taken inline.
                    if (event == null)
                    {
                        postTakeShot();
                    }
                    else
                    {
                        takeShot();
                    }
                }
                else
                {
                    Tools.logD("swing was not viable");
                    swingCancel();

                    ShotPreview sp = golfRound.getShotPreview();
                    // With a putter the preview is left dormant after a cancelled swing. Other
                    // clubs wake the preview and reactivate the GL preview.
                    if (!(golfRound.getPlayer().getCurrentClub() instanceof Club.Putter))
                    {
                        if (sp != null)
                            sp.wake();
                        golfRound.getGLLayer().getRenderer().getShotPreview().setActive(true);
                    }
                    
                }
            }
            else
            {
                // Once committed, the round blocks quitting, and the power readout follows the
                // foreswing percentage on each update.
                if (swing.isCommitted())
                {
                    golfRound.setQuitBlocked(true);

                    if (this.shotFeedback != null)
                    {
                        Tools.logW("[SF] setting shot power visibility to true b/c swing is in committed state");
                        this.shotFeedback.setPower(swing.getForeswingPct());
                        this.shotFeedback.setPowerVisible(true);
                    }
                }

                invalidate();
            }
        }

        return true;
    }
    public void takeShot()
    {
        // The fallback covers a posted takeShot that runs after swing has been cleared. The stored
        // viable swing is used instead.
        final UserSwing realSwing = (swing != null) ? swing : _fallbackSwing;

        // The state is switched before the shot is handed to the round. Pre-swing widgets were
        // already hidden by the swinging state, and onDraw draws no HUD in camera-moving.
        setGraphicState(STATE_CAMERA_MOVING);

        if (golfRound.getShotPreview() == null)
        {
            golfRound.takeShotGL(realSwing);
        }
        else
        {
            // When a shot preview exists, the round gets the swing the preview builds from the
            // user's swing, not the raw swing.
            golfRound.takeShotGL(golfRound.getShotPreview().produceSwingFromUser(realSwing));
        }

        // If the swing is not a GLUserSwing or has no delegate, the failure is dropped and the
        // shot still stands.
        try
        {
            ctxt.getGLLayer().removeDelegate((GLUserSwing) swing);
        }
        catch (Exception e) {}
    }
    public void postTakeShot()
    {
        // Runs takeShot on the UI thread, for callers that may be on another thread.
        ctxt.runOnUiThread(new Runnable() { public void run() { takeShot(); } });
    }

    /**
     * Order matters here. setGraphicState(STATE_PRE_SWING) runs while swing is still set, so
     * deactivateSwingVis can remove that GL delegate and call the round's onSwingCancel. Only then
     * is swing cleared.
     */
    public void swingCancel()
    {
        Tools.logD("cancelling swing");

        activateClubSelector(true);
        golfRound.showTarget();
        this.invalidate();
        setGraphicState(STATE_PRE_SWING);
        this.swing = null;
        swingPrompt.setVisible(true);
    }
    public void swingCancelRunnable()
    {
        // Lets callers on other threads cancel, because the cancel path changes views and spinner
        // state that belong to the UI thread.
        ctxt.runOnUiThread(new Runnable() 
            { 
                public void run() 
                { 
                    swingCancel(); 
                } 
            } );
    }

    public GLCB getGLCB()
    {
        return new GLCB(this);
    }

    /**
     * Converts between fractions of the view size and pixels. With a width of 1080, xPixPct(0.25)
     * is 270 and xPctPix(270f) is 0.25. Before layout the width is 0, so the float division gives
     * infinity or NaN.
     */
    public int xPixPct(double pct)
    {
        return (int)(getWidth()*pct);
    }
    public int yPixPct(double pct)
    {
        return (int)(getHeight()*pct);
    }
    public float xPctPix(float pix)
    {
        return pix/getWidth();
    }
    public float yPctPix(float pix)
    {
        return pix/getHeight();
    }

    /**
     * Paints the score box and the round-info box stacked above it in the bottom-left corner.
     * These boxes must match the eraserScore and eraserRoundInfo bounds from initGLcontent, which
     * use the same constants and ranges, so change both together.
     */
    public void drawRoundInfo(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setColor(INFO_BOX_COLOR);

        paint.setStyle(Paint.Style.FILL);

        // compute pixel bounds of scoreRect
        DisplayProfile dp = DisplayProfile.get();

        float SCORE_HORIZ_BUFF = getScoreBoxBuffHorzInches();

        // Inch coordinates here grow downward from the top edge. If the constrained values equal
        // the inch defaults on a screen H in tall, the square spans x 0.035–0.435 and y H-0.59 to
        // H-0.19.
        float scoreRect_leftBoundIn = SCORE_HORIZ_BUFF;
        float scoreRect_bottomBoundIn = dp.getInchHeightF()-getScoreBoxBuffVertInches();
        float scoreRect_rightBoundIn = getScoreBoxWidthInches()+SCORE_HORIZ_BUFF;
        float scoreRect_topBoundIn = scoreRect_bottomBoundIn-getScoreBoxWidthInches();

        Rect scoreRect = dp.computePixelBounds(scoreRect_leftBoundIn,
        		scoreRect_topBoundIn, scoreRect_rightBoundIn, scoreRect_bottomBoundIn);

        float rx = BOX_CORNER_ROUND_RADIUS_INCHES*dp.getDpiX();
        float ry = BOX_CORNER_ROUND_RADIUS_INCHES*dp.getDpiY();

        canvas.drawRoundRect(new RectF(scoreRect), rx, ry, paint);

        paint.setTypeface(ctxt.getBrownBagTypeface());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        String scoreboardNumber = "" + golfRound.getScorecard().getRoundScoreToParStr();
        // A one-character score is sized to half the box width so it does not fill the box. Longer
        // strings such as "+3" target 90% of the width.
        float textSizeMultiplier = 0.5f;
        if (scoreboardNumber.length() > 1)
            textSizeMultiplier = 0.90f;
        float texHeight = Tools.setTargetTextSize(paint, scoreboardNumber, scoreRect.width()*textSizeMultiplier);
        // texHeight returned by setTargetTextSize is added to the centre y when placing the
        // centred baseline.
        canvas.drawText(scoreboardNumber, scoreRect.centerX(), scoreRect.centerY()+texHeight, paint);

        paint.setColor(INFO_BOX_COLOR);

        // compute pixel bounds of roundRect, stacked above the score box
        final float DIST_FROM_SCOREBOARD = getInfoBoxBuffVertInches();
        final float HEIGHT_OF_ROUND_INFOBOX = getInfoBoxHeightInches();

        // Moving up the screen means subtracting inches. So bottomBoundIn, which is topBoundIn
        // minus the box height, is the upper edge on screen, and it is passed as the top argument.
        // With default values the box spans H-1.276 to H-0.70.
        float topBoundIn = scoreRect_topBoundIn-DIST_FROM_SCOREBOARD;
        float bottomBoundIn = topBoundIn-HEIGHT_OF_ROUND_INFOBOX;
        float leftBoundIn = scoreRect_leftBoundIn;
        float rightBoundIn = scoreRect_rightBoundIn;

        Rect	roundRect = dp.computePixelBounds(leftBoundIn, bottomBoundIn,
        		rightBoundIn, topBoundIn);
        canvas.drawRoundRect(new RectF(roundRect), rx, ry, paint);
        paint.setTypeface(ctxt.getRationalIntegerTypeface());
        paint.setColor(Color.BLACK);
        String holeText = "Hole #" + golfRound.getHole().getNumber();
        String parText = "Par " + golfRound.getHole().getPar();
        String strokeText = "Shot #" + golfRound.getShotNumber();

        float textSize1 = Tools.getTargetSize(paint, holeText, 0.95f * roundRect.width());
        float textSize2 = Tools.getTargetSize(paint, parText, 0.95f * roundRect.width());
        float textSize3 = Tools.getTargetSize(paint, strokeText, 0.95f * roundRect.width());

        // All three lines use the smallest size that fits 95% of the width, so they share one text
        // size.
        paint.setTextSize(Math.min(Math.min(textSize1, textSize2), textSize3));
        float halfText1Height = Tools.getTextHeight(paint, holeText)/2;
        float halfText2Height = Tools.getTextHeight(paint, parText)/2;
        float halfText3Height = Tools.getTextHeight(paint, strokeText)/2;

        // The three lines are centred at 20%, 50% and 80% of the box height from its top. Adding
        // half the text height moves each baseline down so the text is vertically centred on those
        // points.
        canvas.drawText(holeText, roundRect.centerX(), 0.8f * roundRect.top + 0.2f * roundRect.bottom +
                        halfText1Height, paint);
        canvas.drawText(parText, roundRect.centerX(), 0.5f * roundRect.top + 0.5f * roundRect.bottom +
                        halfText2Height, paint);
        canvas.drawText(strokeText, roundRect.centerX(), 0.2f * roundRect.top + 0.8f * roundRect.bottom +
                        halfText3Height, paint);
    }

    /**
     * Must run after layout and after link. Every widget is sized from getWidth/getHeight and
     * created with ctxt, and each is queued onto the GL layer through postAddDelegateRenderer
     * instead of being added directly.
     */
    public void initGLcontent()
    {
        DisplayProfile dp = DisplayProfile.get();

        popupManager = new PopupNotifier(ctxt, 0.97f, 0);
        ctxt.getGLLayer().postAddDelegateRenderer(popupManager);

        // -- lie art box -- //

        float lieArtBuffer = dp.constrainedWidthInches(LIE_ART_BUFFER_INCHES, LIE_ART_BUFFER_RNG);
        float lieArtWidthDp = dp.constrainedWidthInches(LIE_ART_WIDTH_INCHES, LIE_ART_WIDTH_RNG);

        // The lie-art box is a square inset by the same buffer from the right and bottom edges.
        // Its pixel width also sets lieArtScale as a fraction of the view width.
        float lieRight = dp.getInchWidthF()-lieArtBuffer;
        float lieBottom = dp.getInchHeightF()-lieArtBuffer;

        Rect lieArtRect = dp.computePixelBounds(lieRight-lieArtWidthDp,
                                                lieBottom-lieArtWidthDp,
                                                lieRight,
                                                lieBottom);

        lieArtWidth = lieArtRect.width();
        lieArtScale = (float)(lieArtWidth / getWidth());
        lieArtX = lieArtRect.left;
        lieArtY = lieArtRect.top;

        // This eraser covers exactly the lie-art square from the pixel bounds above.
        eraserLieArt = Eraser.getRect(ctxt,
                                      (int)lieArtX, (int)lieArtY,
                                      (int)(lieArtX+(float)lieArtWidth),
                                      (int)(lieArtY+(float)lieArtWidth),
                                      false);

        // -- score box -- //

        float scoreBuffHorz = dp.constrainedWidthInches(SCORE_BOX_HORZ_BUFFER_INCHES, SCORE_BOX_HORZ_BUFF_RNG);
        float scoreBuffVert = dp.constrainedWidthInches(SCORE_BOX_VERT_BUFFER_INCHES, SCORE_BOX_VERT_BUFF_RNG);
        float scoreWidthDp = dp.constrainedWidthInches(SCORE_BOX_WIDTH_INCHES, SCORE_BOX_WIDTH_RNG);

        // These repeat the score-box maths from drawRoundInfo, so the GL eraser sits under the
        // canvas box and also serves as its tap area.
        float scoreBottom = dp.getInchHeightF()-scoreBuffVert;
        float scoreRight = scoreBuffHorz+scoreWidthDp;
        float scoreTop = scoreBottom-scoreWidthDp;

        Rect scoreRect = dp.computePixelBounds(scoreBuffHorz,
                                               scoreTop,
                                               scoreRight,
                                               scoreBottom);

        eraserScore = Eraser.getRect(ctxt, scoreRect.left, scoreRect.top, scoreRect.right, scoreRect.bottom, false);
        ctxt.getGLLayer().postAddDelegateRenderer(eraserScore);

        // -- info box -- //

        float infoBuffVert = dp.constrainedWidthInches(INFO_BOX_VERT_BUFFER_INCHES, INFO_BOX_VERT_BUFF_RNG);
        float infoHeight = dp.constrainedWidthInches(INFO_BOX_HEIGHT_INCHES, INFO_BOX_HEIGHT_RNG);

        // The info box shares the score box's left and right edges and sits infoBuffVert above its
        // top.
        float roundRight = scoreRight;
        float roundBottom = scoreTop-infoBuffVert;

        Rect roundRect = dp.computePixelBounds(scoreBuffHorz,
                                               roundBottom-infoHeight,
                                               roundRight,
                                               roundBottom);

        eraserRoundInfo = Eraser.getRect(ctxt, roundRect.left, roundRect.top, roundRect.right, roundRect.bottom, false);
        ctxt.getGLLayer().postAddDelegateRenderer(eraserRoundInfo);

        // Created as a 10-pixel square at -1000,-1000, entirely off-screen, so at creation it
        // covers nothing visible.
        eraserTargetHUD = Eraser.getRect(ctxt, -1000, -1000, -990, -990, false);
        ctxt.getGLLayer().postAddDelegateRenderer(eraserTargetHUD);

        // Only these three erasers are toggled as a group by setGraphicState. The lie-art eraser
        // is not included.
        eraserMask = new ArrayList<Eraser>();
        eraserMask.add(eraserScore);
        eraserMask.add(eraserRoundInfo);
        eraserMask.add(eraserTargetHUD);

        // -- golf bag button -- //

        float bagBuffHorzDp = dp.constrainedWidthInches(BAG_BUFFER_HORZ_INCHES, BAG_BUFFER_HORZ_RNG);
        float bagBuffVertDp = dp.constrainedWidthInches(BAG_BUFFER_VERT_INCHES, BAG_BUFFER_VERT_RNG);
        float bagWidthDp = dp.constrainedWidthInches(BAG_WIDTH_INCHES, BAG_WIDTH_RNG);

        // The bag is right-aligned with its own buffer and sits above the lie-art square plus a
        // vertical gap. Its top is derived from its width through BAG_W2H.
        float bagRight = dp.getInchWidthF()-bagBuffHorzDp;
        float bagBottom = dp.getInchHeightF()-(lieArtWidthDp+lieArtBuffer)-bagBuffVertDp;

        golfBagButton = GolfBagButton.fromInchBounds(ctxt,
                                                     getWidth(),
                                                     getHeight(),
                                                     bagRight-bagWidthDp,
                                                     bagBottom-bagWidthDp/(float)BAG_W2H,
                                                     bagRight,
                                                     bagBottom);

        ctxt.getGLLayer().postAddDelegateRenderer(golfBagButton);
        ctxt.getGLLayer().postAddDelegateRenderer(golfBagButton.getClubNameEraser());

        golfBagButton.setClubSelector(ctxt.getClubSelector());

        swingCancelButton = new SwingCancelButton(ctxt, getWidth(), getHeight());
        swingCancelButton.setVisible(false);
        ctxt.getGLLayer().postAddDelegateRenderer(swingCancelButton);

        dragSuggest = new GLDragPrompt(ctxt, getWidth(), getHeight());

        glShotTarg = new GLShotTarg2();
        ctxt.getGLLayer().postAddDelegateRenderer(glShotTarg);
        
        // The lie-art square is inset equally from the right and bottom, so one distance gives
        // both GL coordinates of its centre. radiusIn uses the ball-radius ratio, so a 0.6 in box
        // gives 0.6×0.453/2 ≈ 0.136 in.
        float centerFromBottomIn = lieArtBuffer+lieArtWidthDp/2.0f;
        float centPtX = dp.glX_fromRightEdge(centerFromBottomIn);
        float centPtY = dp.glY_fromBottomEdge(centerFromBottomIn);
        float radiusIn = lieArtWidthDp*LIE_ART_BALL_RADIUS_RATIO/2.0f;
        float radX = dp.inchWidth2GL(radiusIn);
        float radY = dp.inchHeight2GL(radiusIn);

        glStrikePoint = new GLStrikePoint(new PointF(centPtX, centPtY), radX, radY);
        ctxt.getGLLayer().postAddDelegateRenderer(glStrikePoint);

        // The lie-art manager receives the strike point so edits made in STATE_EDIT_STRIKEPOINT
        // act on the same GL object that onVisUpdate positions.
        lieArtManagerGL = new GLLieArt.Manager(this, ctxt.getGLLayer(), getWidth(), getHeight(), this.glStrikePoint);

        swingPrompt = new SwingPrompt(ctxt, getWidth(), getHeight());
        swingPrompt.setVisible(false);
        ctxt.getGLLayer().postAddDelegateRenderer(swingPrompt);

        helpButton = new HelpButton(ctxt, getWidth(), getHeight());
        helpButton.setVisible(true);
        ctxt.getGLLayer().postAddDelegateRenderer(helpButton);

        // Two independent help chains with separate keys, used by showInGameHelp and
        // showBrowseHelp.
        this.inGameHelp = new GLHelpDialogChain(ctxt, ctxt.getGLLayer(), "IN_GAME", "in_game_help_sbd", getWidth(), getHeight());
        this.browseHelp = new GLHelpDialogChain(ctxt, ctxt.getGLLayer(), "BROWSE", "browse_help_sbd", getWidth(), getHeight());

        // The shared highlighted tree is initialised with the view size, then registered hidden.
        GLTree.initBaseHighlighted(ctxt, getWidth(), getHeight());
        GLTree treeGL = GLTree.getBaseHighlighted();
        treeGL.setVisible(false);
        ctxt.getGLLayer().postAddDelegateRenderer(treeGL);
    }

    public void setDragIconPosition(int x, int y)
    {
        dragSuggest.setPosition(x, y);
    }
    public void setDragIconVisible(boolean isVisible)
    {
        dragSuggest.setVisible(isVisible);
    }

    public Eraser getEraserTargetHUD()
    {
        return eraserTargetHUD;
    }
    public GolfBagButton getGolfBagButton()
    {
        return golfBagButton;
    }
    public GLStrikePoint getGLStrikePt()
    {
        return glStrikePoint;
    }

    public void setGLStrikePtVisible(boolean visible)
    {
        glStrikePoint.setVisible(visible);
    }
    
    @Override
    public void onVisUpdate(double landY)
    {
        // Does nothing without a shot preview. Otherwise it turns the preview's strike point into
        // GL strike-point coordinates.
        ShotPreview sp = golfRound.getShotPreview();
        if (sp == null)
        {
            return;
        }
        
        double horzSp = sp.getHorzStrikePt();
        double vertSp = sp.getVertStrikePt();
        
        // map strike point range [-0.35, 0.35] to [-1, 1]
        horzSp -= -0.35;
        horzSp /= 0.70;
        horzSp *= 2;
        horzSp -= 1.0;
        
        // The vertical value is flipped after scaling, so -0.35 gives 1, 0 gives 0 and 0.35 gives
        // -1.
        vertSp -= -0.35;
        vertSp /= 0.70;
        vertSp *= 2;
        vertSp = 1.0-vertSp;
        
        glStrikePoint.setPos(horzSp, vertSp);
        
        if (dragSuggest != null)
        {
            // The drag prompt is placed next to the target, and the flag records whether the
            // horizontal strike point is at or left of centre.
            dragSuggest.placeRelativeToTarget(golfRound.getTargPt(), horzSp <= 0);
        }
    }

    /**
     * Camera-animation callback. Both outcomes only log and change no state.
     */
    public static class GLCB implements GoogleMap.CancelableCallback
    {
        public GraphicLayer gl;

        public GLCB(GraphicLayer gl)
        {
            this.gl = gl;
        }

        @Override
        public void onCancel()
        {
            Tools.logD("camera anim cancelled!?");
        }
        @Override
        public void onFinish()
        {
            Tools.logD("camera anim finished");
        }
    }

    @Override
    public void onSwapIn()
    {
        // Redraws as soon as this view becomes the active touch mode again, for example after a
        // help dialog closes.
        this.invalidate();
    }
    @Override
    public void onSwapOut()
    {
        
    }
}
