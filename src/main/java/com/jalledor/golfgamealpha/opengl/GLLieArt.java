/*
 * Draws the lie art as a square image in the bottom-right corner of the screen and turns touches
 * on it into strike-point values for the shot preview. Each GLLieArt holds two pixel boxes that
 * share right and bottom edges: a normal one and a larger edit-mode one. The editMode flag passed
 * to its mapping and hit-test methods picks which box is used. The nested Manager caches one
 * GLLieArt per lie type name and shows the current one. It switches edit mode together with a grey
 * overlay and the strike-point ball, and feeds drags or taps through getHSP and getVSP into
 * ShotPreview.requestUpdate.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.GolfRegion;
import com.jalledor.golfgamealpha.GolfRound;
import com.jalledor.golfgamealpha.GraphicLayer;
import com.jalledor.golfgamealpha.ShotPreview;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GLLieArt extends ImageRenderer {
	
	public static final float LIE_ART_WIDTH_EDITMODE_INCHES = 1.3f;
	public static final DispRange LIE_ART_RNG_EDITMODE = new 
			DispRange().setPctRange(0.45f, 0.65f);
	
	
	public static final double TEXT_W = 0.3;
	public static final double HL_TEXT_H = 0.133333;
	public static final double FD_TEXT_H = 0.126667;
	public static final double SHOT_TYPE_THRESH = 0.33333;
	
	public Rect hlTextRect;
	public Rect fdTextRect;
	public Rect hlTextRectEdit;
	public Rect fdTextRectEdit;
	
	public GLLieArt(Context context, int imgId, int screenWidth, int screenHeight) { 
		super(context, imgId, screenWidth, screenHeight, ImageRenderer.VERTEX_DATA_NON_MIRRORED);
		DisplayProfile dp = DisplayProfile.get();
	
		/* Load position from profile, and set dragging range. */
		float bufferInches = dp.constrainedWidthInches(GraphicLayer.LIE_ART_BUFFER_INCHES, GraphicLayer.LIE_ART_BUFFER_RNG);
		float imgWidthInches = dp.constrainedWidthInches(GraphicLayer.LIE_ART_WIDTH_INCHES, GraphicLayer.LIE_ART_WIDTH_RNG);
		
		// Right and bottom edges sit bufferInches in from the display edges, and the box reaches
		// left and up by the same imgWidthInches, so it is square in inches.
		float xMaxInches = dp.getInchWidthF() - bufferInches; 
		float yMaxInches = dp.getInchHeightF() - bufferInches;
		
		float xMinInches = xMaxInches - imgWidthInches; 
		float yMinInches = yMaxInches - imgWidthInches;

		
		Rect pixCoords = dp.computePixelBounds(xMinInches, yMinInches, xMaxInches, yMaxInches);
		l = pixCoords.left;
		t = pixCoords.top;
		r = pixCoords.right;
		b = pixCoords.bottom;
		
		/* Edit bounds are bigger -- but similar schema. */
		float imgWidthInches_EDITMODE = dp.constrainedWidthInches(
				LIE_ART_WIDTH_EDITMODE_INCHES, LIE_ART_RNG_EDITMODE);
		
		// Edit mode keeps xMaxInches and yMaxInches, so only the left and top edges move out, and
		// r and b are shared by both modes.
		xMinInches = xMaxInches - imgWidthInches_EDITMODE;
		yMinInches = yMaxInches - imgWidthInches_EDITMODE;
		Rect pixCoords_EDITMODE = dp.computePixelBounds(xMinInches, yMinInches, xMaxInches, yMaxInches);
		lEdit = pixCoords_EDITMODE.left;
		tEdit = pixCoords_EDITMODE.top;

		/* Set up the rects used to locate the text. */
		double hlRectTop = b - (b - t) * (HL_TEXT_H + FD_TEXT_H);
		double fdRectTop = b - (b - t) * FD_TEXT_H;
		double hlRectRight = l + (r - l) * TEXT_W;
		hlTextRect = new Rect((int)l, (int)hlRectTop, (int)hlRectRight, (int)fdRectTop);
		fdTextRect = new Rect((int)l, (int)fdRectTop, (int)hlRectRight, (int)b);
		
		/* Same thing for edit mode. */
		hlRectTop = b - (b - tEdit) * (HL_TEXT_H + FD_TEXT_H);
		fdRectTop = b - (b - tEdit) * FD_TEXT_H;
		hlRectRight = lEdit + (r - lEdit) * TEXT_W;
		hlTextRectEdit = new Rect((int)lEdit, (int)hlRectTop, (int)hlRectRight, (int)fdRectTop);
		fdTextRectEdit = new Rect((int)lEdit, (int)fdRectTop, (int)hlRectRight, (int)b);
		
		// The art starts hidden in the normal-mode bounds at z 99999, one below the edit-mode z
		// that setEditMode uses.
		matrix.placeInBounds((int)l, (int)t, (int)r, (int)b, false);
		setZVal(99999f);
		setVisible(false);
	}
	
	
	public static class Manager {
		GraphicLayer graphicsCtxt;
		TransparentGLSurfaceView glCtxt;
		
		int screenWidth;
		int screenHeight;
		GLTheGrey theGrey = null;
		GLLieArt curArt;
		String curLieName;
		Map<String,GLLieArt> lieImgs;
		boolean editState;
		GLStrikePoint glStrikePt;
		
		/**
		 * Time edit mode was last entered; onTouch drops touches for 400 ms after it.
		 */
		long editingBeganAt;
		/**
		 * Start time of the tracked press, or -1 when none is tracked; ACTION_DOWN is ignored
		 * while it is positive.
		 */
		long draggingBeganAt;
		float dragStartXPix, dragStartYPix;
		/**
		 * Strike point's pixel position when the press began, so a drag moves the point relative
		 * to where it was rather than to the finger.
		 */
		float origStrikePtXPix, origStrikePtYPix;
		
		public Manager(
				GraphicLayer graphicsCtxt, 
				TransparentGLSurfaceView glCtxt, 
				int screenWidth, int screenHeight,
				GLStrikePoint glStrikePt) {
			this.graphicsCtxt = graphicsCtxt;
			this.glCtxt = glCtxt;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			this.glStrikePt = glStrikePt;
			
			curArt = null;
			curLieName = null;
			lieImgs = new HashMap<String, GLLieArt>();
			editState = false;
			
			editingBeganAt = 0l;
			draggingBeganAt = -1l;
		}
		
		
		/**
		 * Creates the grey overlay once and keeps it hidden until edit mode. Returns early when
		 * the same lie is already shown; otherwise it hides the old art and shows the cached or
		 * newly built art for this type.
		 */
		public void showArt(Context context, GolfRegion.RegionType type) {
			/* If necessary, add a semi-transparent background. */
			if(theGrey == null) {
				theGrey = new GLTheGrey(context);
				theGrey.setVisible(false);
				glCtxt.postAddDelegateRenderer(theGrey);
			}
			
			if(type.name.equals(curLieName))
				return;
			
			/* Switch out the art for the right one. */
			if(curArt != null) 
				curArt.setVisible(false);
				
			if(!lieImgs.containsKey(type.name)) {
				GLLieArt glLieArt = new GLLieArt(context, type.lieArtId, screenWidth, screenHeight);
				glCtxt.postAddDelegateRenderer(glLieArt);
				lieImgs.put(type.name, glLieArt);
			} 
				
			curArt = lieImgs.get(type.name);
			// Cached art may still hold the other mode's bounds, so the current mode is
			// reapplied.
			curArt.setEditMode(editState);
			curLieName = type.name;
			curArt.setVisible(true);
		}
		
		public boolean isInside(MotionEvent event) {
			if(curArt == null)
				return false;
			return curArt.isInside(event, editState);
		}
		
		/**
		 * Without current art, only the flag and timestamp change. With art, the art is resized,
		 * and the ball is moved to its center, lifted one z step above it and resized.
		 */
		public void setEditMode(boolean editState) {
			this.editState = editState;
			
			if(this.editState)
				editingBeganAt = FluxCapacitor.currentTimeMillis();
			
			if(curArt == null)
				return;
			
			/* Diff formats for the center point -- get in the same glSpace. */
			PointF edgePosition = curArt.setEditMode(this.editState);
			glStrikePt.setBallCtrGLCoords(edgePosition);
			glStrikePt.setZVal(this.editState ? 100001.0f : 100000.0f);	// show the ball cursor above the dark grey...
			
			DisplayProfile dp = DisplayProfile.get();
			float imgWidthInches = dp.constrainedWidthInches(GraphicLayer.LIE_ART_WIDTH_INCHES, GraphicLayer.LIE_ART_WIDTH_RNG);
			float imgWidthInches_EDITMODE = dp.constrainedWidthInches(
					LIE_ART_WIDTH_EDITMODE_INCHES, LIE_ART_RNG_EDITMODE);
			
			// Ball radius is half the art width times 0.4533333, converted separately per axis so
			// that it keeps equal size in inches both ways; e.g. 1.0-inch art gives about 0.227
			// inches.
			float ballSizeInchesY = (editState ? imgWidthInches_EDITMODE :
					imgWidthInches)  / 2.0f * 0.4533333f;
			float ballSizeInchesX = dp.inchWidth2GL(ballSizeInchesY);
			ballSizeInchesY = dp.inchHeight2GL(ballSizeInchesY);
			glStrikePt.setBallRadiusGLCoords(ballSizeInchesX, ballSizeInchesY);
			
			if(theGrey != null)
				theGrey.setVisible(editState);
		}
		
		public boolean getEditMode() {
			return editState;
		}
		
		
		public static final int MIN_MILLIS_FOR_DRAG = 300;
		public static final float MIN_DIST_FOR_DRAG_PIX = 7.0f;
		
		/**
		 * A press counts as a drag once it has been held for MIN_MILLIS_FOR_DRAG ms or has moved
		 * MIN_DIST_FOR_DRAG_PIX pixels. A release that is not a drag counts as a tap.
		 */
		public void onTouch(MotionEvent event) {
			long eventTime = FluxCapacitor.currentTimeMillis();
			// Touches within 400 ms of entering edit mode are dropped, and any tracked press is
			// forgotten.
			if((eventTime - editingBeganAt) < 400l) {
				draggingBeganAt = -1l;
				return;
			}
			if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				draggingBeganAt = -1l;
				return;
			}

			float touchX = event.getX();
			float touchY = event.getY();
			GolfRound r = graphicsCtxt.getRound();
			if(r == null)
				return;
			ShotPreview shotPreview = r.getShotPreview();
			if(shotPreview == null) {
				Tools.logE("shotPreview is null in GLLieArtManager.onTouch!!");
				return;
			}
			
			
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				/* Mark this as the beginning of a possible dragging motion. */ 
				if(draggingBeganAt > 0)
					return;
				draggingBeganAt = eventTime;
				dragStartXPix = touchX;
				dragStartYPix = touchY;
				origStrikePtXPix = curArt.hspToXPix((float)shotPreview.
						getHorzStrikePt(), editState);
				origStrikePtYPix = curArt.vspToYPix((float)shotPreview.
						getVertStrikePt(), editState);
				return;
			} 
			
			boolean probablyDragging;
			float dx = touchX - dragStartXPix;
			float dy = touchY - dragStartYPix;
			float distDragged = (float)Math.sqrt(dx*dx + dy*dy);

			/* Held long enough or moved far enough counts as a drag. */
			probablyDragging = (int)(eventTime - draggingBeganAt) < MIN_MILLIS_FOR_DRAG ? 
						distDragged >= MIN_DIST_FOR_DRAG_PIX : true;
				
			if(event.getAction() == MotionEvent.ACTION_UP) {
				draggingBeganAt = -1l;
			}
			
			double hsp, vsp;
			if(probablyDragging) {
				// During a drag the point moves by the finger's offset; e.g. strike point at x
				// 500, press at 480 and finger at 520 give 540.
				dx = origStrikePtXPix + dx;
				dy = origStrikePtYPix + dy;
				hsp = curArt.getHSP(dx, editState);
				vsp = curArt.getVSP(dy, editState);
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				hsp = curArt.getHSP(touchX, editState);
				vsp = curArt.getVSP(touchY, editState);			
			} else  /* Malformed event. Go home. */
				return;
			
			shotPreview.requestUpdate(
					r.getPlayer(),
					hsp, vsp,
					r.getCameraManager().getFocalPlaneProfile());
			
		}
	}

	
	/**
	 * Pixel bounds of the normal-mode box; edit mode swaps in lEdit and tEdit and keeps r and b.
	 */
	protected double l, t, r, b;
	protected double lEdit, tEdit;
	
	/* Return the strike point position as a horizontal SP. */
	public double getHSP(float xPix, boolean editMode) {
		// Maps x linearly from left..r onto -1..1 and clamps values outside that range; e.g. l =
		// 600, r = 900, x = 675 gives 0.25 across, so -0.5.
		double left = editMode ? lEdit : l;
		double pctAcross = (xPix - left) / (r - left);
		if(pctAcross < 0.0d)
			pctAcross = 0.0d;
		pctAcross = pctAcross > 1.0d ? 1.0d : pctAcross;
		return (float)(pctAcross * 2.0d - 1.0d);
	}
	
	/* Given horzStrikePt as Horizontal SP, return the X coordinate in screen pixels. */
	public float hspToXPix(float hsp, boolean editMode) {
		// Inverse of getHSP, with no clamping: -1 maps to the left edge and 1 to r.
		float horzPctAcross = (hsp + 1.0f) / 2.0f;
		
		if(editMode)
			return (float)(lEdit + horzPctAcross * (r - lEdit));
		else
			return (float)(l + horzPctAcross * (r - l));
	}
	
	
	/* Return the strike point position as a vertical SP. */
	public double getVSP(float yPix, boolean editMode) {
		// Same mapping on the vertical axis: top gives -1 and b gives 1.
		double top = editMode ? tEdit : t;
		double pctDown = (yPix - top) / (b - top);
		if(pctDown < 0.0d)
			pctDown = 0.0d;
		pctDown = pctDown > 1.0d ? 1.0d : pctDown;
		return (float)(pctDown * 2.0d - 1.0d);
	}
	

	/* Given vertStrikePt as Vertical SP, return the Y coordinate in screen pixels. */
	public float vspToYPix(float vsp, boolean editMode) {
		float vertPctDown = (vsp + 1.0f) / 2.0f;
		
		if(editMode)
			return (float)(tEdit + vertPctDown * (b - tEdit));
		else
			return (float)(t + vertPctDown * (b - t));
	}
	
	public boolean isInside(MotionEvent event, boolean editMode) {
		float x = event.getX();
		float y = event.getY();
		double tempLeft = editMode ? lEdit : l;
		double tempTop = editMode ? tEdit : t;
		// A touch on any of the four edges counts as inside.
		return 	x < tempLeft ? false : 
				(y < tempTop ? false : 
				(x > r ? false :
				y <= b));
	}

	
	public PointF setEditMode(boolean editMode) {
		if(editMode) {
			matrix.placeInBounds((int)lEdit, (int)tEdit, (int)r, (int)b, false);
			setZVal(100000f);
		} else {
			matrix.placeInBounds((int)l, (int)t, (int)r, (int)b, false);
			setZVal(99999f);
		}
		
		/* Get center in GL coordinates -- the strike point ball is placed there. */
		double tempLeft = editMode ? lEdit : l;
		double tempTop = editMode ? tEdit : t;
		return Tools.screenCoords2GL(new Point((int)((tempLeft+r)/2),(int)((tempTop+b)/2)), false);
	}

	
	@Override
	public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
	}
}
