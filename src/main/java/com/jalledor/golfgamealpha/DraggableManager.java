package com.jalledor.golfgamealpha;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.opengl.GLShotPrev;
import com.jalledor.golfgamealpha.opengl.GLShotTarg2;

// handles the dragging of various round elements, such as shot targets and the ShotPreview drag arcs for determining shot shape
public class DraggableManager extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	// maximum distance for selecting LandPoint delta
	public static final double LANDPOINT_SELECT_WINDOW_INCHES = 0.25;
	
	// maximum distance for selecting ShotPreview arcs (for holding and adjusting apex or curvature)
	public static final double ARC_SELECT_WINDOW_INCHES = 0.25;
	
	// maximum extra zoom that a scale gesture can request
	public static final float MAX_EXTRA_ZOOM_REQUEST = 0.0f;
	
	// minimum extra zoom that a scale gesture can request
	public static final float MIN_EXTRA_ZOOM_REQUEST = -1.0f;
	
	// maximum CHANGE of the extra zoom request from a single scale gesture
	public static final float MAX_DELTA_EXTRA_ZOOM_REQUEST = 0.5f;
	
	// minimum pinch percentage of screen's smallest dimension required to REQUEST a change in camera zoom
	public static final float MIN_SCALE_PCT_FOR_REQUEST = 0.15f;
	
	/**
	 * Set to the detector's in-progress state after every event; true from a gesture's start until
	 * the first event after it ends.
	 */
	private ScaleGestureDetector scaleGestureDetector;
	private boolean scaleGestureActive;
	/**
	 * Span between the fingers at the event where the scale gesture started, and the base that
	 * onScale() measures its delta from.
	 */
	private float initScaleSpan;
	/**
	 * Last span minus the start span, in pixels; positive when the fingers spread apart.
	 */
	private float deltaScaleSpan;
	private int fingersDown;
	
	// interface that all draggable tasks (selecting new shot target, changing shot arcs, etc.) must implement
	public interface Draggable
	{
		/// called to determine whether or not this event triggers a draggable;
		/// usually takes the form of checking the action, num. pointers, and perhaps touch location info. in the event
		public boolean isApplicable(GraphicLayer context, MotionEvent event);
		
		/// called when this draggable becomes the selected one;
		/// any special set-up needed to, say, make the ShotPreview editable happens in this method
		public void select(GraphicLayer context);

		/// called when showing draggable is undesired;
		/// any special clean-up needed to, say, make the ShotPreview uneditable happens in this method
		public void deselect(GraphicLayer context);
		
		/// called when the selected draggable is removed from the manager, without the regular deselect() clean-up
		public void forceDeselect();
		
		/// can the desired draggable be used at the time?
		public boolean isActive();
		
		/// updates the draggable position; returns FALSE when the drag has ended and the draggable should be deselected
		public boolean update(GraphicLayer context, MotionEvent event);
		
		/// used to completely undo whatever changes have been made to this draggable
		public void revert(GraphicLayer context);
	}
	
	// draggables keyed by priority
	private SparseArray<Draggable> draggables;
	/**
	 * Position of the selected draggable in the SparseArray (for valueAt), not its priority key;
	 * -1 means nothing is selected.
	 */
	private int idxOfSelected;
	
	// min. screen dim, used for scale gesture and camera zoom stuff
	private float minScreenDim;
	
	/**
	 * minScreenDim stays -1 until setMinDimension() is called, and no zoom is requested before
	 * then.
	 */
	public DraggableManager(Context context)
	{
		// init array
		draggables = new SparseArray<Draggable>();
		idxOfSelected = -1;
		minScreenDim = -1.0f;
		
		// init scale gesture detector
		scaleGestureDetector = new ScaleGestureDetector(context, this);
		scaleGestureActive = false;
		initScaleSpan = -1.0f;
		deltaScaleSpan = 0.0f;
		fingersDown = 0;
	}
	
	/** set the # of pixels that the smallest screen dim. spans */
	public void setMinDimension(int minDim) { minScreenDim = minDim; }
	
	/// set the current Draggable
	public void select(GraphicLayer context, int draggableIdx)
	{
		// let the layer know the user is futzing
		context.setUserFutzing(true);
		
		// store index
		idxOfSelected = draggableIdx;
		
		// tell the new Draggable it has been selected
		draggables.valueAt(idxOfSelected).select(context);
	}
	
	/// deselect the current Draggable, if any
	public void deselect(GraphicLayer context)
	{
		// With nothing selected this does nothing, so setUserFutzing(false) is only sent when a
		// selection actually ends.
		if(idxOfSelected == -1)
			return;
		
		// the user is no longer futzing
		context.setUserFutzing(false);

		// actually deselect
		draggables.valueAt(idxOfSelected).deselect(context);
		
		// clear the selected index
		idxOfSelected = -1;
	}
	
	/** determines whether or not the event falls onto ANY of the included draggables; call every time OnTouch happens */
	public boolean update(GraphicLayer context, MotionEvent event)
	{
		// log all pointer up and down actions
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
			Tools.logD("pointer " + event.getActionIndex() + " down");
		else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
			Tools.logD("pointer " + event.getActionIndex() + " up");
		else if(event.getActionMasked() == MotionEvent.ACTION_CANCEL)
		{
			// A cancel ends any selected drag and counts as handled; the event reaches neither the
			// scale detector nor any draggable.
			Tools.logD("action cancelled! deselecting...");
			if(idxOfSelected != -1)
				deselect(context);
			return true;
		}
		
		// check for extra camera zoom
		if(scaleGestureActive)
		{
			Tools.logD("SG ingesting another MotionEvent...");
			
			// While a gesture is in progress every event goes to the detector; the zoom request
			// happens only on the first event after the gesture ends.
			scaleGestureDetector.onTouchEvent(event);
			scaleGestureActive = scaleGestureDetector.isInProgress();
			
			if(!scaleGestureActive)
			{
				// minScreenDim is -1 until set; dividing by it first would flip the sign of
				// zoomPct.
				if(minScreenDim > 0)
				{
					// scale gesture has ended! time to REQUEST (note "request") camera zoom
					
					float zoomPct = deltaScaleSpan / minScreenDim;
					
					Tools.logD("performing zoom with delta = " + deltaScaleSpan + ", zoomPct = " + zoomPct);
					
					// Pinches shorter than 15% of the smaller screen dimension request nothing, so
					// small finger jitter leaves the zoom alone.
					if(Math.abs(zoomPct) >= MIN_SCALE_PCT_FOR_REQUEST)
					{
						float curExtraZoom = context.getRound().getCameraManager().getExtraZoom();
						Tools.logD("[scale gesture] curExtraZoom = " + curExtraZoom);
						
						// Request only when the current extra zoom has room to move in the pinch
						// direction. Because the maximum is 0, spreading can only bring a negative
						// extra zoom back up to 0.
						if(((zoomPct < 0) && (curExtraZoom > MIN_EXTRA_ZOOM_REQUEST)) ||
								(zoomPct >= 0) && (curExtraZoom < MAX_EXTRA_ZOOM_REQUEST))
						{
							// The part of the pinch beyond the 15% threshold maps linearly onto
							// 0..0.5. Example: zoomPct 0.575 gives 0.5 * (0.575 - 0.15) / 0.85 =
							// 0.25. Pinches longer than the screen dimension can give more than
							// 0.5.
							float additionalExtraZoomMagnitude = MAX_DELTA_EXTRA_ZOOM_REQUEST * (Math.abs(zoomPct) - MIN_SCALE_PCT_FOR_REQUEST) / (1.0f - MIN_SCALE_PCT_FOR_REQUEST);
							Tools.logD("[scale gesture] additionalExtraZoomMagnitude = " + additionalExtraZoomMagnitude);
							
							float additionalExtraZoom = additionalExtraZoomMagnitude;
							Tools.logD("[scale gesture] additionalExtraZoom = " + additionalExtraZoom);
							if(zoomPct < 0)
								additionalExtraZoom *= -1;
							
							float newExtraZoom = curExtraZoom + additionalExtraZoom; 
							Tools.logD("[scale gesture] newExtraZoom = " + newExtraZoom);
							
							// Clamp to [-1, 0]; the step above can overshoot either bound.
							newExtraZoom = Math.max(newExtraZoom, MIN_EXTRA_ZOOM_REQUEST);
							newExtraZoom = Math.min(newExtraZoom, MAX_EXTRA_ZOOM_REQUEST);
							Tools.logD("[scale gesture] fixed newExtraZoom = " + newExtraZoom);
							context.getRound().requestExtraZoom(newExtraZoom);
						}
					}
				}
				else
					Tools.logE("[DraggableManager] The minimum screen dimension should have been set by now!");
			}
		}
		else
		{
			// The start span is read on the event that moves the detector into progress, so
			// onScale() deltas are relative to the pinch's start.
			scaleGestureDetector.onTouchEvent(event);
			scaleGestureActive = scaleGestureDetector.isInProgress();
			if(scaleGestureActive)
			{
				initScaleSpan = scaleGestureDetector.getCurrentSpan();
				Tools.logD("initial span = " + initScaleSpan);
			}
		}
		
		// if a draggable is currently selected, it gets final say over everything
		if(idxOfSelected >= 0)
		{
			// Once a draggable is selected, it alone receives events, even while a scale gesture
			// is running.
			if(!draggables.valueAt(idxOfSelected).update(context, event))
			{
				// time to DESELECT this Draggable...
				deselect(context);
				// False tells the caller the drag ended on this event.
				return false;
			}
			
			// the update was valid, nothing else needed here
			return true;
		}
		else
		{
			// nothing was selected; check to see if the user wants to select something
			for(int idx = 0; idx < draggables.size(); idx++)
			{
				// SparseArray keeps its keys in ascending order, so the lowest priority number is
				// checked first and the first active, applicable draggable wins.
				Draggable cur = draggables.valueAt(idx);
				Tools.logD("Checking draggable " + cur + " (index " + idx + ", priority " + draggables.keyAt(idx));
			
				// important, prevent disabled draggables from passing right through
				if(!cur.isActive())
					continue;
				
				// The event that triggers the selection is also passed to update(), so a draggable
				// can start and finish on the same event.
				if(cur.isApplicable(context, event))
				{
					// the event was triggered and valid! select this item and tell it to do its thing
					select(context, idx);
					
					// present the event to this Draggable
					if(!cur.update(context, event))
					{
						// time to DESELECT the NEW draggable...
						deselect(context);
					}
					
					// the event succeeded and is being handled, return true
					return true;
				}
			}
		}
		
		// no draggable handled the event, return false
		return false;
	}
	
	/** adds a new draggable to the mix with a specified priority (you can make it come first and steal precedence from every other draggable), performs validity check */
	public boolean add(int priority, Draggable newDraggable)
	{
		// Priorities are unique; a duplicate is rejected and the existing draggable is kept.
		if(draggables.get(priority) != null)
		{
			Tools.logD("Already have a draggable with priority " + priority);
			return false;
		}
		else
			draggables.put(priority, newDraggable);

		return true;
	}
	
	/** removes a draggable from the array */
	public boolean remove(Draggable toRem)
	{
		// SparseArray.indexOfValue compares by identity, not equals().
		int idx = draggables.indexOfValue(toRem);
		
		if(idx < 0)
			return false;
		
		// if this draggable is being removed, reset the selected index and force draggable to deselect immediately
		if(idx == idxOfSelected)
		{
			// A removed selection gets forceDeselect() only, not deselect(), so the layer's
			// futzing flag is not cleared here.
			idxOfSelected = -1;
			toRem.forceDeselect();
		}
		// removeAt shifts every later position down by one, so a selection stored after the
		// removed entry moves with it.
		if(idx < idxOfSelected)
			idxOfSelected--;
		
		draggables.removeAt(idx);
		return true;
	}
	
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        // The scale factor is only logged; the zoom request uses the span delta.
        float scale = detector.getScaleFactor();
        float span = detector.getCurrentSpan();
        deltaScaleSpan = span - initScaleSpan;

        Tools.logD("detected scale gesture, factor = " + scale + ", span = " + span + ", delta span = " + deltaScaleSpan);

        return true;
    }
    
	/** Draggable that moves the current shot target; triggered by any touch while putting,
	 * or by a touch near the preview's landing spot or away from the preview arcs */
    public static class TargetMoveSelector extends ShotTargetSelector
    {
		// target selection buffer (inches)
		public static final double TARG_SELECT_BUFFER_INCHES = 0.3;
		/**
		 * -1 until the first isApplicable() call made with a known display DPI. Example: 0.3 in at
		 * 160 dpi is 48 px.
		 */
		public double targSelectBufferPixels;
    	
    	public TargetMoveSelector(Point reticle)
    	{
    		super(reticle);
    		Tools.logD("TSBI = " + TARG_SELECT_BUFFER_INCHES);
    		Tools.logD("display dpi = " + MainActivity.displayDPI);
    		targSelectBufferPixels = -1.0;
    	}

    	@Override
		public boolean isApplicable(GraphicLayer context, MotionEvent event)
		{
    		// init target buffer pixels if necessary
    		if(targSelectBufferPixels < 0.0)
    		{
    			// cannot perform check, must exit early
    			if(MainActivity.displayDPI < 0.0f)
    				return false;
    			
    			// calculate the target buffer pixels
    			targSelectBufferPixels = TARG_SELECT_BUFFER_INCHES * MainActivity.displayDPI;
    		}
    		
    		// Records the action pointer before the action check. update() treats any event whose
    		// action pointer differs from this one as the end of the drag.
    		ptrId = event.getPointerId(event.getActionIndex());
    		
			if(event.getActionMasked() != MotionEvent.ACTION_DOWN)
				return false;
			
			// used whenever user is putting
			if(context.getRound().isPutting())
				return true;
			
			ShotPreview sp = context.getRound().getShotPreview();
			if(sp == null)
				return false;
			
			// use current landing point to calculate the distance
			FocalPlaneProfile.ProjectedData curLand = sp.getProjFlight().get(sp.getProjFlight().size()-1);
			// The landing point is stored relative to the screen centre; adding half the display
			// size converts it to screen pixels. Example: (0,0) on 1080x1920 becomes (540,960).
			float dx = curLand.pt.x + MainActivity.displayWidth/2 - event.getX(), dy = curLand.pt.y + MainActivity.displayHeight/2 - event.getY();
			double distFLPixels = Math.sqrt((dx*dx + dy*dy));
			double distFLInches = distFLPixels / MainActivity.displayDPI;
			Tools.logD("cur land spot = " + curLand.pt.x + "," + curLand.pt.y + "  distFLinches = " + distFLInches);
			
			// A touch this close to the landing spot moves the target even when it is also near an
			// arc, because this test runs before the arc test.
			if(distFLInches < ARC_SELECT_WINDOW_INCHES)
				return true;
			
			// close to the preview arcs: leave the event to the arc dragger
			if(sp.isEventCloseToArc(event, ARC_SELECT_WINDOW_INCHES))
				return false;
			
			// anywhere else moves the target
			return true;
		}
    }
    
    /** Draggable that lets the user pick a new shot target; triggered by any touch with more than one pointer */
    public static class NewTargetSelector extends ShotTargetSelector
    {
    	public NewTargetSelector(Point reticle)
    	{
    		super(reticle);
    	}

    	@Override
		public boolean isApplicable(GraphicLayer context, MotionEvent event)
		{
			// determine if user is selecting a NEW ShotTarget with the two-finger rule, a.k.a pinching
			Tools.logD("num pointers = " + event.getPointerCount());
			// Any event with two or more pointers qualifies, whatever its action.
			ptrId = event.getPointerId(event.getActionIndex());
			return event.getPointerCount() > 1;
		}
    }
    
    /** base class for the Draggables that move the shot target */
    public static abstract class ShotTargetSelector implements Draggable
    {    	
    	/**
    	 * Captured in select(), so switching putting state in mid-drag does not change how this
    	 * drag behaves.
    	 */
    	public boolean isPutting;
    	public boolean active;
    	
    	// initial ShotTarget position, used by revert()
    	public LatLng initTarg;
    	/**
    	 * Last target that requestNewTarget accepted, or, when putting, the point under the
    	 * crosshair; committed when the finger lifts.
    	 */
    	public LatLng lastGoodTarg;
    	
    	// strike points of the ShotPreview at selection time
    	private double lastSPH, lastSPV;
    	
    	// point to animate (actually the outer circles)
    	public Point crosshair;
    	
    	/**
    	 * Target position minus finger position at the first move, so the target keeps its place
    	 * relative to the finger instead of jumping under it.
    	 */
    	public Point offset;
    	
    	/**
    	 * -1 means no event has been tracked yet; curTraversal is the pixel distance from the
    	 * first tracked position.
    	 */
    	public float initX, initY, curTraversal;

    	protected int ptrId;
    	
		/**
		 * The reticle Point is shared with the caller; reset() writes (-1,-1) into it, so it must
		 * be assigned first.
		 */
		public ShotTargetSelector(Point reticle)
		{
			active = true;
			crosshair = reticle;
			reset();
		}
		
		public void reset()
		{
			initTarg = null;
			lastGoodTarg = null;
			crosshair.set(-1, -1);
			offset = null;
			initX = initY = -1;
			curTraversal = -1;
			ptrId = -1;
			isPutting = false;
		}
		
		@Override
		public void forceDeselect()
		{
		}
		
		@Override
		public void revert(GraphicLayer context)
		{
			// initTarg is null after reset(), so revert only works between select() and the end of
			// the drag.
			if(initTarg != null)
				context.getRound().requestNewTarget(initTarg, 0, 0, false);
		}

		@Override
		public void select(GraphicLayer context)
		{
			// (perhaps) trigger deletion of ShotPreview making selection
			ShotPreview sp = context.getRound().getShotPreview();

			// The strike points are kept so the target requests and the preview refresh in
			// update() reuse the preview's shot shape; with no preview they are 0.
			if(sp == null)
			{
				// no preview, no launch info
				lastSPH = 0.0;
				lastSPV = 0.0;
			}
			else
			{
				// store its preview's launch info
				lastSPV = sp.getVertStrikePt();
				lastSPH = sp.getHorzStrikePt();
				
				// don't forget to DELETE the preview so it gets recalculated (if applicable) with new Target!!!!
				sp.kill();
			}
			
			// don't forget to stop showing the shot preview!!!!
			GLShotPrev glsp = context.getRound().getGLLayer().getRenderer().getShotPreview();
			if(glsp != null)
				glsp.setActive(false);

			isPutting = context.getRound().isPutting();
			
			// Stored for revert().
			initTarg = context.getRound().getCurrentTarget();
			Tools.logD("initTarg = " + initTarg.toString());
		}

		@Override
		public boolean update(GraphicLayer context, MotionEvent event)
		{
			int ptrIdx = event.getActionIndex();
			// True when this event's action pointer is not the one recorded in isApplicable(); it
			// ends the drag just like a lift.
			boolean otherPointer = (event.getPointerId(ptrIdx) != ptrId);
			
			// track how far the pointer has travelled
			if(initX < 0)
			{
				initX = event.getX(ptrIdx);
				initY = event.getY(ptrIdx);
			}
			
			else
			{
				float dX = event.getX(ptrIdx) - initX;
				float dY = event.getY(ptrIdx) - initY;
				curTraversal = (float)Math.sqrt(dX*dX + dY*dY);
			}
			
			if(event.getActionMasked() == MotionEvent.ACTION_UP ||
					event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ||
						otherPointer)
			{
				// When putting, no target is requested during the move, so the release point comes
				// from the crosshair.
				if(isPutting)
					lastGoodTarg = context.getMap().getProjection().fromScreenLocation(crosshair);

				if(lastGoodTarg != null)
					context.getRound().requestNewTarget(lastGoodTarg, lastSPH, lastSPV, true, true);
				
				// refresh the shot preview, unless putting
				ShotPreview sp = context.getRound().getShotPreview();
				if(sp != null && !context.getRound().isPutting())
					sp.requestUpdate(context.getRound().getPlayer(), lastSPH, lastSPV, context.getRound().getCameraManager().getFocalPlaneProfile(), true);
				
				// reset() runs before returning false; the manager's deselect() resets again and
				// shows the target.
				reset();
				
				// start showing the ball and target again
				if((context.getRound().isShowingTarget()) == false)
					context.getRound().showTarget();
				
				context.invalidate();
				
				// we're done
				return false;
			}
			
			// else, the drag goes on with the same pointer; just update coordinates
			else
			{				
				int x = (int)event.getX(ptrIdx), y = (int)event.getY(ptrIdx);
				
				// Example: target at (500,800), finger at (520,830) gives offset (-20,-30).
				if(offset == null)
				{
					Point t = context.getRound().getTargPt();
					offset = new Point(t.x - x, t.y - y);
				}

				Point reqPt = new Point(x + offset.x, y + offset.y);
				Tools.logD("reqPt = " + reqPt.toString());
				LatLng request = null;
				if(!isPutting)
				{
					request = context.getMap().getProjection().fromScreenLocation(reqPt);
				}
				
	            // request new ShotTarget
				if(!isPutting)
				{
		            // Only accepted positions become lastGoodTarg; the crosshair then snaps to the
		            // actual current target, so a rejected position is never drawn.
		            if(context.getRound().requestNewTarget(request, lastSPH, lastSPV, false))
		            	lastGoodTarg = request;
		            
		            // snap to the screen position of the current ShotTarget
		            reqPt = context.getMap().getProjection().toScreenLocation(context.getRound().getCurrentTarget());
				}
				// animate with the same pixel
				crosshair.set(reqPt.x, reqPt.y);

				// animate the GLShotTarg2
				GLShotTarg2 glst = context.getGLShotTarg();
				if(glst != null)
					glst.updateFutzPt(reqPt.x, reqPt.y);

				// stop showing the ShotTarget while it is being moved
				if((context.getRound().isShowingTarget()))
					context.getRound().hideTarget();
			}

			// yeah! return true!
			context.invalidate();
			return true;
		}

		@Override
		public void deselect(GraphicLayer context)
		{
			reset();
			
			// Release also reaches here through the manager, so the target is shown again
			// whichever way the drag ended.
			if(!context.getRound().isShowingTarget())
				context.getRound().showTarget();
			
			context.invalidate();
			
			GLShotPrev glsp = context.getRound().getGLLayer().getRenderer().getShotPreview();
			if(glsp == null)
				return;

			// if putting, exit right here
			if(context.getRound().isPutting())
				return;
			
			// The preview hidden in select() is shown again only when not putting.
			glsp.setActive(true);
		}

		@Override
		public boolean isActive()
		{
			return active;
		}
    }
    
    /** draggable that allows the user to edit the most recent ShotPreview by grabbing one of its arcs
     * and dragging to change the horizontal and vertical strike points */
    public static class ShotPreviewDragger implements Draggable
    {    	
    	// fraction of the screen size that a drag must cover to span the whole strike point range
    	public static final double PCT_SCREEN_FOR_DRAG_MAX = 0.375;
    	
    	/**
    	 * startX < 0 means the drag has not started; the first update() fills these values in.
    	 */
    	public float startX, startY, screenWidth, screenHeight;
    	public double pctPerPixelH, pctPerPixelV;
    	public double startSPH, startSPV;
    	
    	public boolean active, changed;
    	
    	public ShotPreviewDragger()
    	{
    		reset();
    	}
    	
    	public void reset()
    	{
    		startX = startY = screenWidth = -1.0f;
    		// -2.0 marks that no strike points have been captured yet.
    		startSPH = startSPV = -2.0;
    		pctPerPixelH = pctPerPixelV = -1.0;
    		active = true;
    		changed = false;
    	}

		@Override
		public boolean isApplicable(GraphicLayer context, MotionEvent event)
		{
			// if putting, not applicable !!
			if(context.getRound().isPutting())
				return false;
			
			// event must be action down
			if(event.getAction() != MotionEvent.ACTION_DOWN)
				return false;

			// onTouch only with one finger
			if(event.getPointerCount() != 1)
				return false;

			ShotPreview sp = context.getRound().getShotPreview();
			
			// sp cannot be null
			if(sp == null)
				return false;
			
			// if putting, kick out here
			if(context.getRound().isPutting())
				return false;
			
			// find out if this MotionEvent is close enough to the arc to grab it and edit it
			if(!sp.isEventCloseToArc(event, ARC_SELECT_WINDOW_INCHES))
				return false;
			
			return true;
		}

		@Override
		public void select(GraphicLayer context)
		{
			// tell the new shot preview to go ahead and allow editing
			context.getRound().getShotPreview().setIsEditing(true);
			context.getRound().getGLLayer().getRenderer().getShotPreview().setEditing(true);
			
			// switch the shot target to shot shaping mode
			GLShotTarg2 glst = context.getGLShotTarg();
			if(glst != null)
				glst.setShotShaping(true);
		}

		@Override
		public boolean update(GraphicLayer context, MotionEvent event)
		{
			// finger up
			if(event.getAction() == MotionEvent.ACTION_UP)
				return false;
			
			// not only one pointer
			if(event.getPointerCount() != 1)
				return false;

			ShotPreview sp = context.getRound().getShotPreview();
			
			// if need be, grab starting point
    		if(startX < 0)
    		{
    			startX = event.getX();
    			startY = event.getY();
    			
    			// grab screen dimensions
    			screenWidth = context.getWidth();
    			screenHeight = context.getHeight();
    			
    			// save initial strike points
    			startSPH = sp.getHorzStrikePt();
    			startSPV = sp.getVertStrikePt();
    			
    			// calculate values needed to determine end points for launch params based on how far the user dragged
    			pctPerPixelH = 0.35 / (PCT_SCREEN_FOR_DRAG_MAX * screenWidth);
    			pctPerPixelV = 0.35 / (PCT_SCREEN_FOR_DRAG_MAX * screenHeight);
    		}
    		
    		// else, see whether the user dragged away from the starting point
    		else
    		{
    			// Compared against the start, not the previous event, so returning exactly to the
    			// start point counts as unchanged.
    			changed = (event.getX() != startX || event.getY() != startY);
			}
    		
			// convert the drag into new strike points; vertical direction is flipped
			Log.d("ShotVis", "vert. strike pt delta = " + (event.getY() - startY) * pctPerPixelV);

			// Screen y grows downward, so startY - y makes an upward drag raise the vertical
			// strike point.
			sp.requestUpdate(context.getRound().getPlayer(), startSPH + (event.getX() - startX) * pctPerPixelH, startSPV + (startY - event.getY()) * pctPerPixelV, context.getRound().getCameraManager().getFocalPlaneProfile());
    		
    		// true means we don't want to give choice to someone else if we began dragging the ShotPreview
    		return true;
		}

		@Override
		public void deselect(GraphicLayer context)
		{
			context.getRound().getShotPreview().setIsEditing(false);
			context.getRound().getGLLayer().getRenderer().getShotPreview().setEditing(false);
			
			GLShotTarg2 glst = context.getGLShotTarg();
			if(glst != null)
				glst.setShotShaping(false);
			
			// The target moves only when the drag changed the arc; a tap only toggles the editing
			// state.
			if(changed)
			{
				ShotPreview sp = context.getRound().getShotPreview();

				// move the shot target to the modified landing spot
				Point lPt = new Point(sp.getSetupLandPt());
				// The setup landing point is relative to the screen centre; this turns it into
				// screen pixels before projecting it.
				lPt.x += context.getWidth()/2;
				lPt.y += context.getHeight()/2;
				LatLng lLL = context.getMap().getProjection().fromScreenLocation(lPt);
				ShotTarget st = context.getRound().getShotTarget();
				if(st != null)
					st.modifyTarg(lLL);
			}
			
			reset();
		}

		@Override
		public boolean isActive()
		{
			return active;
		}
		
		@Override
		public void forceDeselect()
		{
		}
		
		@Override
		public void revert(GraphicLayer context)
		{
		}
    }
    
    /** draggable used for putting; moves the target to the spot under the finger (or between two fingers) */
    public static class PuttingTargetSelector implements Draggable
    {
    	public Point crosshair;
    	public LatLng lastGoodTarg;
    	
    	/**
    	 * The reticle Point is shared with the caller and reset() writes (-1,-1) into it.
    	 */
    	public PuttingTargetSelector(Point reticle)
    	{
    		crosshair = reticle;
    		reset();
    	}
    	
    	public void reset()
    	{
    		lastGoodTarg = null;
    		crosshair.set(-1, -1);
    	}

		@Override
		public void forceDeselect()
		{
		}
		
		@Override
		public void revert(GraphicLayer context)
		{
		}
		
		@Override
		public boolean isActive()
		{
			return true;
		}
		
		@Override
		public boolean isApplicable(GraphicLayer context, MotionEvent event)
		{
			// only applicable while putting
			if(!context.getRound().isPutting())
				return false;
			
			// put only when finger is down
			return (event.getAction() == MotionEvent.ACTION_DOWN);
		}

		@Override
		public void select(GraphicLayer context)
		{
		}

		@Override
		public void deselect(GraphicLayer context)
		{
			reset();
			
			if(!context.getRound().isShowingTarget())
				context.getRound().showTarget();
			
			context.invalidate();
		}

		@Override
		public boolean update(GraphicLayer context, MotionEvent event)
		{
			// event over
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				// The release commits the last accepted target with zero strike points; returning
				// false makes the manager deselect and reset.
				if(lastGoodTarg != null)
					context.getRound().requestNewTarget(lastGoodTarg, 0, 0, true, true);
				
				return false;
			}
			
			else
			{
				
				float x = event.getX(), y = event.getY();
				// With two fingers, the midpoint of pointers 0 and 1 is used.
				if(event.getPointerCount() > 1)
				{
					x = (x + event.getX(1)) / 2;
					y = (y + event.getY(1)) / 2;
				}
				
				Point reqPt = new Point((int)x, (int)y);
				LatLng request = context.getMap().getProjection().fromScreenLocation(reqPt);
				
	            // request new ShotTarget
	            if(context.getRound().requestNewTarget(request, 0, 0, false))
	            	lastGoodTarg = request;
	            
	            // snap to the screen position of the current ShotTarget
	            reqPt = context.getMap().getProjection().toScreenLocation(context.getRound().getCurrentTarget());
	            
	            // The crosshair follows the accepted target, not the finger, so rejected spots are
	            // not drawn.
	            crosshair.set(reqPt.x, reqPt.y);
	            
	            // make sure the target does not get shown while it is being moved
	            if((context.getRound().isShowingTarget()))
					context.getRound().hideTarget();
			}

			// yeah! return true!
			context.invalidate();
			return true;
		}
    }
}
