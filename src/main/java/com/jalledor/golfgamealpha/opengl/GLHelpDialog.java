package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLHelpDialog extends ImageRenderer {

	public static final int TOUCH_CANCEL = 0;
	public static final int TOUCH_PREV = 1;
	public static final int TOUCH_NEXT = 2;
	public static final int TOUCH_DONT_SHOW = 3;
	public static final int TOUCH_TO_CREDITS = 4;
	public static final int TOUCH_INCONSEQUENTIAL = -1;

	public static final double BUFFER_AS_PCT_OF_WIDTH = 0.10;
	public static final double BUFFER_AS_PCT_OF_HEIGHT = 0.10;

	// We should make the grid checkbox easier to touch than others,
	// cuz it's so darn annoying when this thing doesn't respond
	// note that this is in addition to any buffer
	public static final double DONT_SHOW_TOUCH_FORGIVENESS_AS_PCT_OF_BUFFER =
		0.02;

	private int left;
	private int right;
	private int top;
	private int bottom;

	// Number of pixels at the bitmap's definition
	private double nativeWidth;
	private double nativeHeight;
	private double nativeW2H;

	// These are the touchable areas, in pixels from the left and top edge
	protected RectF btnNext;
	protected RectF btnPrev;
	protected RectF btnCancel;
	protected RectF dontShowCB;
	private CheckmarkImg dontShowGraphic;
	private double dontShowTouchForgiveness; // in pixels

	protected String autoPromptCode = null;
	
	private int resID; // for auto-prompt mainly

	public GLHelpDialog(Context context, int resID, int viewWidth,
		int viewHeight, int nativeWidth, int nativeHeight) {

		super(context, resID, viewWidth, viewHeight,
			ImageRenderer.VERTEX_DATA_NON_MIRRORED);

		setDrawClass(3);
		
		this.resID = resID;

		this.nativeWidth = nativeWidth;
		this.nativeHeight = nativeHeight;
		this.nativeW2H = this.nativeWidth / this.nativeHeight;

		btnNext = null;
		btnPrev = null;
		btnCancel = null;
		dontShowCB = null;
		dontShowGraphic = null;

		// Based on viewWidth, not on the buffer: a 1000 px wide view adds 20 px on every side of
		// the checkbox.
		dontShowTouchForgiveness =
			viewWidth * DONT_SHOW_TOUCH_FORGIVENESS_AS_PCT_OF_BUFFER;

		// basic procedure: place the image, to start using the width,
		// determine if it's too tall, and if it is, re-do with the height
		int ctrX = viewWidth / 2;
		int ctrY = viewHeight / 2;

		// Width-based placement
		this.left = (int) (viewWidth * BUFFER_AS_PCT_OF_WIDTH);
		this.right = viewWidth - this.left;

		int thisHeight = (int) ((this.right - this.left) / this.nativeW2H);
		// Integer halving drops a pixel when the height is odd.
		this.top = ctrY - thisHeight / 2;
		this.bottom = ctrY + thisHeight / 2;

		// Will this be too tall to fit on the screen?
		// If so, scale this thing down to fit in a height-stretched way
		// (the available height leaves a 10% buffer above and below)
		int tempHeight = (int) (viewHeight * 0.8);
		if (thisHeight > tempHeight) {
			int tempWidth = (int) (tempHeight * this.nativeW2H);
			this.left = ctrX - tempWidth / 2;
			this.right = ctrX + tempWidth / 2;
			this.top = ctrY - tempHeight / 2;
			this.bottom = ctrY + tempHeight / 2;
		}
		Tools.logD("[GL Help] HelpDialog bounds = " + this.left + " " + this.top
			+ " " + this.right + " " + this.bottom);

		matrix.placeInBounds(this.left, this.top, this.right, this.bottom,
			false);
		// The checkmark uses 100000, one past this dialog's 99999. Keep the two values in step if
		// either changes.
		setZVal(99999);
		
		dontShowGraphic = new CheckmarkImg(context, viewWidth, viewHeight,
			false);
		
	}
	
	public int getResID() {
		return resID;
	}

	public void setNextBtnBounds(RectF nextBtnBnds) {
		// assume for now it's in bounds in terms of pixels from left and top
		btnNext = nextBtnBnds;
	}

	public void setPrevBtnBounds(RectF prevBtnBnds) {
		btnPrev = prevBtnBnds;
	}

	public void setCancelBtnBounds(RectF cancelBtnBnds) {
		btnCancel = cancelBtnBnds;
	}

	public void setDontShowBounds(RectF dontShowBnds) {
		// dontShowCB record the area we can touch around the actual dontShowBnds
		dontShowCB = new RectF(
			(float) (dontShowBnds.left - dontShowTouchForgiveness),
			(float) (dontShowBnds.top - dontShowTouchForgiveness),
			(float) (dontShowBnds.right + dontShowTouchForgiveness),
			(float) (dontShowBnds.bottom + dontShowTouchForgiveness));

		// pass the RectF directly, since this class converts the float bnds
		dontShowGraphic.setBounds(dontShowBnds);
	}
	
	public void setDontShow(boolean dontShow) {
		
		if (dontShowGraphic != null) {
			dontShowGraphic.setChecked(dontShow);
		}

	}

	public CheckmarkImg getDontShowGraphic() {
		return dontShowGraphic;
	}

	public void setAutoPromptCode(String autoPrompt) {
		this.autoPromptCode = autoPrompt;
	}

	/**
	 * Maps a rectangle given in the bitmap's own pixels onto the screen. Example: with nativeWidth
	 * 800 and the dialog spanning 100..900, a widget left edge of 400 becomes 100 + 800 * 0.5 =
	 * 500.
	 */
	public RectF getWidgetBounds(int left, int top, int right, int bottom) {

		double leftPct = left / this.nativeWidth;
		double rightPct = right / this.nativeWidth;
		double topPct = top / this.nativeHeight;
		double bottomPct = bottom / this.nativeHeight;

		int pxLeft = this.left +
			(int) ((this.right - this.left) * leftPct);
		int pxRight = this.left +
			(int) ((this.right - this.left) * rightPct);
		int pxTop = this.top +
			(int) ((this.bottom - this.top) * topPct);
		int pxBottom = this.top +
			(int) ((this.bottom - this.top) * bottomPct);

		return new RectF(pxLeft, pxTop, pxRight, pxBottom);

	}

	public int getTouchCode(MotionEvent event) {

		float xTouch = event.getX();
		float yTouch = event.getY();

		// Any touch outside the dialog dismisses it, before any button is tested.
		if (xTouch < this.left
			|| xTouch > this.right
			|| yTouch < this.top
			|| yTouch > this.bottom) {

			// dismiss!
			return TOUCH_CANCEL;

		}

		// Where areas overlap, the first match wins: next, then prev, then cancel, then the
		// inflated don't-show area.
		if (this.btnNext != null && btnNext.contains(xTouch, yTouch)) {
			return TOUCH_NEXT;
		} else if (this.btnPrev != null && btnPrev.contains(xTouch, yTouch)) {
			return TOUCH_PREV;
		} else if (this.btnCancel != null && btnCancel.contains(xTouch, yTouch)) {
			return TOUCH_CANCEL;
		} else if (this.dontShowCB != null && dontShowCB.contains(xTouch, yTouch)) {
			return TOUCH_DONT_SHOW;
		}

		return TOUCH_INCONSEQUENTIAL;

	}

	@Override
	public void onDrawFrame(GL10 gl) {

		super.onDrawFrame(gl);

	}


	/*
	 * Does everything a regular HelpDialog does, but the next button goes to
	 * the credits panel instead
	 */
	public static class LastBrowseDialog extends GLHelpDialog {

		public LastBrowseDialog(Context context, int resID, int viewWidth,
			int viewHeight, int nativeWidth, int nativeHeight) {

			super(context, resID, viewWidth, viewHeight, nativeWidth, nativeHeight);
		}
		
		@Override
		public int getTouchCode(MotionEvent event) {

			float xTouch = event.getX();
			float yTouch = event.getY();
	
			// This has to run before super, which would otherwise report the same touch as
			// TOUCH_NEXT.
			if (this.btnNext != null && btnNext.contains(xTouch, yTouch)) {
				return TOUCH_TO_CREDITS;
			}
			
			return super.getTouchCode(event);
	
		}


	}

	public static class Checkmark extends LayeredRenderer {

		public static final double DIM_PCT_OF_BOUNDS = 0.70;

		private boolean inited;

		// ----- GL Program stuff -----
		String vertexShaderSource =
			"attribute vec4 a_Position;" +

				"attribute vec4 a_Color;" +
				"varying vec4 v_Color;" +
				"void main() {" +
				"  v_Color = a_Color;" +
				"  gl_Position = a_Position;" +
				"  gl_PointSize = 10.0;" +
				"}";

		String fragmentShaderSource =
			"precision mediump float;" +
				"varying vec4 v_Color;" +
				"void main() {" +
				"  gl_FragColor = v_Color;" +
				"}";

		float lGL, rGL, tGL, bGL;

		public Checkmark(RectF bounds, int viewWidth, int viewHeight, boolean check) {

			super(100000f);

			setDrawClass(3);
			inited = false;

			this.setVisible(check);

			// Figure out where to place this mofo
			float boundsCtrX = (bounds.left + bounds.right) / 2f;
			float boundsCtrY = (bounds.top + bounds.bottom) / 2f;

			float checkWidth = (float) (bounds.width() * DIM_PCT_OF_BOUNDS);
			float checkHeight = (float) (bounds.height() * DIM_PCT_OF_BOUNDS);

			RectF fitBounds = new RectF(
				(boundsCtrX - checkWidth / 2f), // left
				(boundsCtrY - checkHeight / 2f), // top
				(boundsCtrX + checkWidth / 2f), // right
				(boundsCtrY + checkHeight / 2f)); // bottom

			/*
			 * Convert the deflated bounds, which are still in pixels, into
			 * OpenGL normalized device coordinates: take the fractional
			 * position within the view, then map it onto -1..1 (y flipped)
			 */
			double lPct = fitBounds.left / (double) viewWidth;
			double rPct = fitBounds.right / (double) viewWidth;
			this.lGL = (float) ((lPct) * 2.0 - 1.0);
			this.rGL = (float) ((rPct) * 2.0 - 1.0);

			// now the same for top and bottom
			double tPct = fitBounds.top / (double) viewHeight;
			double bPct = fitBounds.bottom / (double) viewHeight;
			this.tGL = (float) (1.0 - (bPct) * 2.0);
			this.bGL = (float) (1.0 - (tPct) * 2.0);

			// Center of the triangle fan
			float xCenter = (this.lGL + this.rGL) / 2f;
			float yCenter = (this.tGL + this.bGL) / 2f;

			// All together now
			float allTheData[] = {
				//  XY   |    RGBA color
				xCenter, yCenter, 0.0f, 0.0f, 0.0f, 1.0f, // center
				this.lGL, this.tGL, 0.0f, 0.0f, 0.0f, 1.0f, // top left
				this.lGL, this.bGL, 0.0f, 0.0f, 0.0f, 1.0f, // bottom left
				this.rGL, this.bGL, 0.0f, 0.0f, 0.0f, 1.0f, // bottom right
				this.rGL, this.tGL, 0.0f, 0.0f, 0.0f, 1.0f, // top right
				this.lGL, this.tGL, 0.0f, 0.0f, 0.0f, 1.0f // top left (again)
			};

			// A float is four bytes. Does this need to be direct?
			// It is if we need to get into the GPU, bub
			allData = ByteBuffer.allocateDirect(allTheData.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

			// put the data in
			allData.put(0, allTheData[0]); // center X
			allData.put(1, allTheData[1]); // center Y
			allData.put(6, allTheData[6]); // top left X
			allData.put(7, allTheData[7]); // top left Y
			allData.put(12, allTheData[12]); // bottom left X
			allData.put(13, allTheData[13]); // bottom left Y
			allData.put(18, allTheData[18]); // bottom right X
			allData.put(19, allTheData[19]); // bottom right Y
			allData.put(24, allTheData[24]); // top right X
			allData.put(25, allTheData[25]); // top right Y
			allData.put(30, allTheData[30]); // top repeat X
			allData.put(31, allTheData[31]); // top repeat Y
			// TODO: rewrite that genericly

			// all color values are opaque black
			for (int i = 0; i < allTheData.length / 6; i++) {
				allData.put((i * 6) + 2, 0.0f); // R
				allData.put((i * 6) + 3, 0.0f); // G
				allData.put((i * 6) + 4, 0.0f); // blue, what else...
				allData.put((i * 6) + 5, 1.0f); // A
			}

		}

		// onIndexChange currently does nothing
		@Override
		public void onIndexChange(int newIndex) {}
		
		public void setChecked(boolean checked) {
			this.setVisible(checked);
		}

		@Override
		public void onSurfaceCreated(GL10 gl10, EGLConfig ignored) {

			vertexShader = TransparentGLRenderer.loadShader(
				GLES20.GL_VERTEX_SHADER, vertexShaderSource);
			fragmentShader = TransparentGLRenderer.loadShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
			mProgram = GLES20.glCreateProgram();

			// related to the 'use' call; attaches shaders
			GLES20.glAttachShader(mProgram, vertexShader);
			GLES20.glAttachShader(mProgram, fragmentShader);
			GLES20.glLinkProgram(mProgram);

			inited = true;

		}

		@Override
		public void onSurfaceChanged(GL10 gl10, int width, int height) {}

		/** color is one big-ass 1D array */
		@Override
		public void onDrawFrame(GL10 gl10) {

			// Builds the program here as well, in case no onSurfaceCreated call has reached this
			// renderer.
			if (!inited) {
				onSurfaceCreated(null, null);
				inited = true;
			}

			// Use said program
			GLES20.glUseProgram(mProgram);
			// Locations are looked up on every frame after use, so they always refer to the
			// current mProgram.
			aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
			aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");

			allData.position(0);
			// Stride 24 is 6 floats of 4 bytes (2 for position, 4 for colour). The colour pointer
			// starts 2 floats into each vertex.
			GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT,
				false, 24, allData);
			GLES20.glEnableVertexAttribArray(aPositionLocation);

			allData.position(2);
			GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT,
				false, 24, allData);
			GLES20.glEnableVertexAttribArray(aColorLocation);

			// call draw and tog it is
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6);

		}

		private int vertexShader;

		private int fragmentShader;

		private int mProgram;

		private int aPositionLocation;

		private int aColorLocation;

		private FloatBuffer allData;

	}

	public static class CheckmarkImg extends ImageRenderer {

		public CheckmarkImg(Context context, int viewWidth, int viewHeight,
			boolean check) {
			super(context, R.drawable.check, viewWidth, viewHeight,
				ImageRenderer.VERTEX_DATA_NON_MIRRORED);

			setDrawClass(3);
			setZVal(100000);

			this.setVisible(check);

		}
		
		public void setChecked(boolean checked) {
			this.setVisible(checked);
		}

		public void setBounds(RectF boundsDbl) {
			// cast all bounds to integers
			int left = (int) boundsDbl.left;
			int top = (int) boundsDbl.top;
			int right = (int) boundsDbl.right;
			int bottom = (int) boundsDbl.bottom;
			this.matrix.placeInBounds(left, top, right, bottom, false);
		}

	}

}
