package com.jalledor.golfgamealpha.opengl;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.Highlander;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLShotTarg2 extends LayeredRenderer implements Highlander {

	// *** STATIC CONST ***

	public final static float LINE_THICKNESS 		= (float) 0.065;
	public final static float LINE_THICKNESS_SEL 	= (float) 0.140;
	
	public final static double REF_SAMPLE_MIN_HORZ_INCHES = 0.10;	// 0.10 inches minimum for accurate sampling
	public final static double REF_SAMPLE_PCT_OF_DIST 	= 0.035;	// .035 of vertical distance for accurate sampling
	public final static int REF_ELLIPSE_VERTS = 40;
	public final static int VERTS_PER_BUFFER = 45;
	
	public final static double RING_GEN_RATE_SECONDS 	= 1.45;
	public final static int RING_GEN_RATE_MILLIS 		= 1450;
	public final static double RING_LIFETIME_SECONDS 	= 4.0;
	public final static int RING_LIFETIME_MILLIS 		= 4000;
	public final static double RING_SCALE_START 		= 0.05;
	public final static double RING_SCALE_END   		= 1.75;
	
	// target color (white)
	public static final int TARG_COLOR = 0xFFFFFFFF;

	public static final float TARG_CLR_R   = Color.red(TARG_COLOR)   / 256.0f;
	public static final float TARG_CLR_G = Color.green(TARG_COLOR) / 256.0f;
	public static final float TARG_CLR_B  = Color.blue(TARG_COLOR)  / 256.0f;
	
	
	// *** MEMBER VARIABLES ***
	
	// ellipse model to be rendered from
	private EllipseModel refEllipse;
	private EllipseModel pendingRefEllipse;
	
	// the center point of the target
	private FocalPlaneProfile.ProjectedData ctrPt;
	private PointF glCtrPt;	
	
	// reusable floating point container for drawing
	private FloatBuffer allData;

	// handles to specify which area of buf contains a particular ring
	private List<DynamicEllipse> curEllipses;
	private int nextEllipseIdx;
	private int nEllipseBuffers;
	
	String vertexShaderSource =
			 "attribute vec4 a_Position;"
			+"attribute vec4 a_Color;"
			+"varying vec4 v_Color;"
			+"void main() {"
			+"  v_Color = a_Color;"
			+"  gl_Position = a_Position;"
			+"  gl_PointSize = 10.0;"
			+"}";
	
	String vertexShaderSourceThick =
			 "attribute vec4 a_Position;"
			+"attribute vec4 a_Color;"
			+"varying vec4 v_Color;"
			+"void main() {"
			+"  v_Color = a_Color;"
			+"  gl_Position = a_Position;"
			+"  gl_PointSize = 10.0;"
			+"}";
	
	 String fragmentShaderSource =
			"precision mediump float;"
			+"varying vec4 v_Color;"
			+"void main() {"
			+"  gl_FragColor = v_Color;"
			+"}";

	private int vertexShader;
	private int vertexShaderThick;
	private int fragmentShader;

	private int mProgram;
	private int mProgramThick;
	
	// handles for OpenGL
	private int aPositionLocation;
	private int aColorLocation;

	// Pending ring colors; a negative red value means nothing is pending
	private float pendingClrR;
	private float pendingClrG;
	private float pendingClrB;
	
	private boolean inited;
	private boolean hideBecauseContext;
	private boolean hideBecausePutting;
	private boolean hideBecauseShotShaping;
	
	private boolean userFutzing;
	private PointF glFutzPt;
	private long futzStartTime;
	

	// *** MEMBER FUNCTIONS ***
	
	protected void setRGB(float r, float g, float b) {
		// Covers every vertex of every slot: 2 * 46 * 9 = 828. Offsets 2 to 4 of each 6-float
		// vertex are r, g and b, which leaves alpha at offset 5 to the per-frame fade.
		int nVerts = 2 * (VERTS_PER_BUFFER + 1) * nEllipseBuffers;
		for (int i = 0; i < nVerts; i++) {
			allData.put((6 * i) + 2, r);
			allData.put((6 * i) + 3, g);
			allData.put((6 * i) + 4, b);
		}
	}
	
	/**
	 * Only records the color; preDrawWork applies it before the next frame is drawn. A negative
	 * red means nothing is pending, so a call with negative r is never applied.
	 */
	public void postSetRGB(float r, float g, float b) {
		pendingClrR = r;
		pendingClrG = g;
		pendingClrB = b;
	}

	public void setUserFutzing(boolean futzing) {
		if (futzing && !userFutzing) {
			futzStartTime = FluxCapacitor.currentTimeMillis();  // capture the time the user started futzing for this instance
		} else if (!futzing && userFutzing) {
			// user just stopped futzing
			glFutzPt = null;
		}
         
		userFutzing = futzing;
	}
	
	// Sets the GL pt to wherever the user last touched
	public void updateFutzPt(int touchX, int touchY) {
        // Maps touch pixels to GL coordinates. x runs from -1 to 1, left to right, and y is
        // flipped so that up is positive. With displayWidth 1080, touchX 540 gives 0.
        float glX = (float) (touchX * 2) / MainActivity.displayWidth - 1.0f;
        float glY = 1.0f - (float) (touchY * 2) / MainActivity.displayHeight;
        
        if (glFutzPt == null) {
        	glFutzPt = new PointF(glX, glY);
        } else {
        	glFutzPt.x = glX;
        	glFutzPt.y = glY;
        }
	}
	
	public void setUserPutting(boolean putting) {
		hideBecausePutting = putting;
	}
	
	public void setShotShaping(boolean shaping) {
		hideBecauseShotShaping = shaping;
	}
	
	protected synchronized void acceptNewRefEllipse() {
		if (pendingRefEllipse == null || pendingRefEllipse == refEllipse) {
			return;
		}

		Tools.logW("Accepting pending ellipse model @ " + pendingRefEllipse.refPts.get(0));
		
		// The model is swapped even while futzing; only the ring reset below is skipped.
		refEllipse = pendingRefEllipse;
		
		// if the user is futzing, we don't want to create/remove ellipses
		if (userFutzing) {
			return;
		}
		

		long curTime = FluxCapacitor.currentTimeMillis();
		
		// The newest ring is still young, so keep the current rings
		if (!curEllipses.isEmpty() && curTime - curEllipses.get(0).birthMillis < (long) (RING_GEN_RATE_MILLIS * 1.5)) {
			return;
		}
		
		// Reset the ellipse coordinate data to give a fresh look...
		curEllipses = new ArrayList<DynamicEllipse>();
		nextEllipseIdx = 0;
		
		// Seeds two rings aged 725 ms and 2175 ms, so the reset shows rings already part way
		// through their growth. The older one is added first because addEllipse inserts at the
		// front, which keeps the list newest first.
		long firstRingBirthTime = curTime - (long) (RING_GEN_RATE_MILLIS * 0.5);
		long secondRingBirthTime = curTime - (long) (RING_GEN_RATE_MILLIS * 1.5);
		
		addEllipse(secondRingBirthTime);
		addEllipse(firstRingBirthTime);
	}
	
	protected void addEllipse(long birthMillis) {
		// Inserts at index 0, so callers must add rings oldest first to keep the list newest
		// first; the dead-ring sweep relies on that order. Rings are born 1450 ms apart and die at
		// 4000 ms, so about 3 are alive at once, against 9 slots cycled modulo nEllipseBuffers.
		curEllipses.add(0, new DynamicEllipse(nextEllipseIdx, birthMillis));
		nextEllipseIdx = (nextEllipseIdx + 1) % nEllipseBuffers;
	}
	
	// Should prepare the buffers for this frame - has the side effect of updating animation timing
	protected void preDrawWork() {
		// lazily create the shader programs
		if (!inited) {
			// The shader programs are built on the first frame, since inited stays false until
			// onSurfaceCreated runs.
			onSurfaceCreated(null, null);
		}
		
		
		if (pendingClrR >= 0.0f) {
			setRGB(pendingClrR, pendingClrG, pendingClrB);
			pendingClrR = -1.0f;
		}
		
		// This is true only on the first frame after futzing ends. futzStartTime is set when
		// futzing starts and goes back to -1 once the rings are replayed below.
		boolean shouldRestartUserFutz = !userFutzing && futzStartTime > 0;

		
		// If user just stopped futzing, we need to re-assign birth times for the ellipses,
		// keeping their ages relative to the futzing start time.
		List<DynamicEllipse> cachedEllipses = null;
		if (shouldRestartUserFutz) {
			// The list is copied because acceptNewRefEllipse may replace curEllipses, and the
			// replay below clears it.
			cachedEllipses = new ArrayList<DynamicEllipse>();
			for (DynamicEllipse d : curEllipses) {
				cachedEllipses.add(d);
			}
		}
		
		
		// If the user isn't futzing, accept a pending reference ellipse here.  Note that the
		// accept keeps the current rings if the newest one is still young.
		if (!userFutzing) {
			acceptNewRefEllipse();			
		}


		// While futzing, time stands still at the futzing start time so that ring births can be
		// reconstructed once futzing stops
		long curTime;
		if (userFutzing) {
			curTime = futzStartTime;
		} else {
			curTime = FluxCapacitor.currentTimeMillis();
		}
		
		
		if (shouldRestartUserFutz) {
				curEllipses.clear();
				nextEllipseIdx = 0;
				// Replays from the oldest ring so that addEllipse keeps the list newest first.
				// Each birth is shifted by the time spent futzing, so ring ages pick up from where
				// futzing began. For example, a ring born 1000 ms before futzing started is now
				// born 1000 ms before curTime.
				for (int i = cachedEllipses.size() - 1; i >= 0; i--) {
					DynamicEllipse d = cachedEllipses.get(i);
					addEllipse(curTime - (futzStartTime - d.birthMillis));
				}
				futzStartTime = -1;
		}
		
		
		// Remove any dead ellipses
		for (int i = curEllipses.size() - 1; i >= 0; i--) {
			// The oldest rings sit at the end, so the sweep stops at the first live one.
			if (curTime - curEllipses.get(i).birthMillis >= RING_LIFETIME_MILLIS) {
				curEllipses.remove(i);
			} else {
				// They're in order, no need to look further
				break;
			}
		}
		
		// Nothing to build without a reference ellipse
		if (refEllipse == null) {
			return;
		}
		
		// Create a new ellipse if needed
		boolean haveEllipses = !curEllipses.isEmpty();
		
		// If they *do* have ellipses, a new one is due once the newest ellipse is at least one
		// generation old.
		boolean prevInRange = haveEllipses && (curTime - curEllipses.get(0).birthMillis >= RING_GEN_RATE_MILLIS); 
		
		// If they don't have ellipses, we'll want to create one no matter what.  Otherwise we
		// only create a new ellipse if the previous ellipse is in the correct time window
		boolean createNew = (!haveEllipses) || prevInRange;

		if (createNew) {
			curEllipses.add(0, new DynamicEllipse(nextEllipseIdx, curTime));
			nextEllipseIdx = (nextEllipseIdx + 1) % nEllipseBuffers;
		}

		PointF ellipseCtr = glCtrPt;
		
		float thickness = LINE_THICKNESS; 
		
		if (userFutzing) {
			thickness = LINE_THICKNESS_SEL;
			
			if (glFutzPt != null) {
				try {
					ellipseCtr.x = glFutzPt.x;
					ellipseCtr.y = glFutzPt.y;
				} catch (Exception e) {
					// ignored
				}
			}
		}
		
		// Apply the calculations necessary to scale the pulses and fade them out
		for (DynamicEllipse d : curEllipses) {
			// each ring owns 2 * (VERTS_PER_BUFFER + 1) vertices, each vert has 2 coord elts + 4 color elts
			int memLocation = d.ctxtIndex * 2 * (VERTS_PER_BUFFER + 1) * 6;  
			
			// ageFactor runs from 0 to just under 1. At 2000 ms, alpha is 0.5 and the scale is
			// 1.75 * 0.5 + 0.05 * 0.5 = 0.9.
			double ageFactor = ((double) (curTime - d.birthMillis)) / RING_LIFETIME_MILLIS;
			float alpha = Math.max(0.0f, 1.0f - (float) ageFactor);

			// ring grows from RING_SCALE_START to RING_SCALE_END over its lifetime
			double scaleFactor = (RING_SCALE_END * ageFactor) + (RING_SCALE_START * (1.0 - ageFactor));

			int effectiveRefLen = refEllipse.refPts.size();
			// Runs one past the end to repeat the first point and close the strip. 40 points give
			// 82 vertices, within the 92 a slot holds, so REF_ELLIPSE_VERTS must stay at or below
			// VERTS_PER_BUFFER.
			for (int i = 0; i <= effectiveRefLen; i++) {
				PointF refPt = refEllipse.refPts.get(i % effectiveRefLen);
				
				// make vertices at one size
				allData.put(memLocation, 	ellipseCtr.x + (float) (refPt.x * scaleFactor));
				allData.put(memLocation+1, 	ellipseCtr.y + (float) (refPt.y * scaleFactor));
				allData.put(memLocation+5, 	alpha);	
				memLocation += 6;
		
				// make compensating vertices that are made larger for element thickness
				allData.put(memLocation, 	ellipseCtr.x + (float) (refPt.x * (scaleFactor + thickness)));
				allData.put(memLocation+1, 	ellipseCtr.y + (float) (refPt.y * (scaleFactor + thickness)));
				allData.put(memLocation+5, 	alpha);	
				memLocation += 6;
			}
		}

	}
	
	@Override
	public void onIndexChange(int newCurIdx) {
		// We don't need to do anything
	}


	@Override
	public void onDrawFrame(GL10 gl) {
		// Hidden frames skip preDrawWork entirely, but ring ages come from the clock, so rings
		// keep aging while hidden.
		if (hideBecauseContext) {
			return;
		}
		
		if (hideBecausePutting) {
			return;
		}

		if (hideBecauseShotShaping) {
			return;
		}
		
		preDrawWork();
		
		// Nothing to draw without a reference ellipse
		if (refEllipse == null) {
			return;
		}
		
		int program = userFutzing ? mProgramThick : mProgram;
		GLES20.glUseProgram(program);
		
		// associate buffers with shader binding
		aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
		aColorLocation    = GLES20.glGetAttribLocation(program, "a_Color");

		// Positions start at float 0 and colors at float 2. Both use a 24-byte stride that matches
		// the 6-float vertex layout.
		allData.position(0);
		GLES20.glVertexAttribPointer(aPositionLocation, 
										2, 					// vertices are represented with two coords
										GLES20.GL_FLOAT, 
										false, 
										4 * 6, 				// Stride - Each vertex has two coords + 4 color fields, 4 bytes per float
										allData); 			// Data available in the buffer
		GLES20.glEnableVertexAttribArray(aPositionLocation);
		
		allData.position(2); 	// two floats in advance
		GLES20.glVertexAttribPointer(aColorLocation,
									 4,						// 4 floats for color
									 GLES20.GL_FLOAT,
									 false,
									 4 * 6,
									 allData);
		GLES20.glEnableVertexAttribArray(aColorLocation);
		
		// Support transparency
		GLES20.glEnable( GLES20.GL_BLEND );
		GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
		
		// Draw each circle
		int effectiveRefLen = refEllipse.refPts.size();
		for (DynamicEllipse d : curEllipses) {
			// apply shaders
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 
					d.ctxtIndex * 2 * (VERTS_PER_BUFFER + 1), 	// indicate which portion of buffer to render
			(effectiveRefLen + 1) * 2);		} 
		
		// We enable blending for transparency, disable it now so we don't mess with other renderers
		GLES20.glDisable( GLES20.GL_BLEND );
	}



	public void setTarget(double targDist, FocalPlaneProfile fpp) {
		// We draw a "sample" marker close to the target
		double sampleDist = targDist * REF_SAMPLE_PCT_OF_DIST;
		ctrPt = fpp.meterSpaceProjectWithYPP(0, targDist, 0);
		
		glCtrPt = Tools.screenCoords2GL(ctrPt.pt, true);
		Tools.logW("GLShotTarg center point set to " + glCtrPt);
		
		FocalPlaneProfile.ProjectedData sample = fpp.meterSpaceProjectWithYPP(sampleDist, targDist, 0);

		int ctr2SamplePixDist = sample.pt.x - ctrPt.pt.x;

		DisplayProfile disp = DisplayProfile.get();
		
		// If 3.5% of the distance spans less than 0.10 inch across the screen, the sample distance
		// is rebuilt from the pixel count for 0.10 inch instead; at 420 dpi that is 42 pixels.
		// That count is multiplied by ctrPt.ypp and converted from yards to meters.
		if (disp.xPixToInches(ctr2SamplePixDist) < REF_SAMPLE_MIN_HORZ_INCHES) {
			// Need to compensate because distance inch-equivalent in x dir (horz pixels) is too small
			int refSampleNumHorzPix = Math.round((float) (REF_SAMPLE_MIN_HORZ_INCHES * disp.getDpiX()));
			
			sampleDist = Tools.yards2meters(ctrPt.ypp * refSampleNumHorzPix);
			sample = fpp.meterSpaceProjectWithYPP(sampleDist, targDist, 0);
		}		
		
		PointF sampleGL = Tools.screenCoords2GL(sample.pt, true);
		
		// Achieve equivalent sample above the point
		FocalPlaneProfile.ProjectedData sample2 = fpp.meterSpaceProjectWithYPP(0, targDist + sampleDist, 0);
		PointF sample2GL = Tools.screenCoords2GL(sample2.pt, true);
		
		// Horizontal radius of the ellipse
		sampleGL.x = (sampleGL.x - glCtrPt.x);
		
		// We project above the point, so subtract y
		sample2GL.y = (glCtrPt.y - sample2GL.y);
		
		EllipseModel em = new EllipseModel(sampleGL.x, sample2GL.y);
		em.setRefPts(REF_ELLIPSE_VERTS);		
		pendingRefEllipse = em;

		// The first target shows at once; later ones wait for acceptNewRefEllipse on the render
		// side.
		if (refEllipse == null) {
			// We have no reference ellipse yet, so take this one right away
			refEllipse = pendingRefEllipse;
		}
	}


	// Used to indicate which subarrays of the "allData" array are used for a given ellipse
	protected static class DynamicEllipse {
		public int ctxtIndex;
		public long birthMillis;
		
		public DynamicEllipse(int ctxtIndex, long birthMillis) {
			this.ctxtIndex = ctxtIndex;
			this.birthMillis = birthMillis;
		}
	}
	

	public static class EllipseModel {
		float xLen;
		float yLen;
		
		List<PointF> refPts = null;
		
		public EllipseModel(float xLen, float yLen) {
			this.xLen = xLen;
			this.yLen = yLen;
		}
		
		public PointF getPoint(double angleRadians) {
			float x = xLen * (float) Math.cos(angleRadians);
			float y = yLen * (float) Math.sin(angleRadians);
			
			return new PointF(x, y);
		}
		
		// We'll pre-sample the points as it's easier after the fact that way
		public void setRefPts(int refLen) {
			double twoPI = 2 * Math.PI;
			double twoPISection = twoPI / refLen;
			
			refPts = new ArrayList<PointF>();

			// Stopping half a step short of 2π yields exactly refLen points even if the summed
			// angle drifts. With 40, each step is about 0.157 rad.
			for (double ang = 0; ang < (twoPI - (twoPISection /  2)); ang += twoPISection) {
				refPts.add(getPoint(ang));
			}
		}
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Compile the shaders
		vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
		vertexShaderThick = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSourceThick);
		fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

		// Create Program for target
		mProgram = GLES20.glCreateProgram();		// Generates an empty program
		GLES20.glAttachShader(mProgram, vertexShader);
		GLES20.glAttachShader(mProgram, fragmentShader);
		GLES20.glLinkProgram(mProgram); 		// Creates OpenGL program executable

		
		// Create Program for thick line target
		mProgramThick = GLES20.glCreateProgram();		// Generates an empty program
		GLES20.glAttachShader(mProgramThick, vertexShaderThick);
		GLES20.glAttachShader(mProgramThick, fragmentShader);
		GLES20.glLinkProgram(mProgramThick); 		// Creates OpenGL program executable
		
		inited = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}


	public GLShotTarg2() {
		setZVal(1e-05f);
		pendingClrR = -1.0f;
		pendingClrG = -1.0f;
		pendingClrB = -1.0f;
		refEllipse = null;
		pendingRefEllipse = null;
		ctrPt = null;
		glCtrPt = null;
		glFutzPt = null;
		
		inited = false;
		hideBecauseContext = false;
		hideBecausePutting = false;
		hideBecauseShotShaping = false;
		userFutzing = false;
		futzStartTime = -1;


		curEllipses = new ArrayList<DynamicEllipse>();

		// A ring is generated every RING_GEN_RATE_SECONDS seconds and lasts RING_LIFETIME_SECONDS seconds
		nEllipseBuffers = (int) Math.ceil((RING_LIFETIME_SECONDS*1000)/RING_GEN_RATE_MILLIS);
		
		// A few extra buffers
		nEllipseBuffers += 3;
		
		// Extra headroom
		nEllipseBuffers = (int) Math.ceil(nEllipseBuffers * 1.5);
		
		// Each ring slot holds 2 * (45 + 1) = 92 vertices of 6 floats (x, y, r, g, b, a).
		// ceil(4000 / 1450) = 3, plus 3 is 6, times 1.5 gives 9 slots. That makes 828 vertices,
		// 4968 floats and 19872 bytes.
		allData = ByteBuffer.allocateDirect(nEllipseBuffers * 2 * (VERTS_PER_BUFFER + 1) * 6 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Colors are written once here for every slot. Per-frame work rewrites only x, y and
		// alpha, so a later color change has to go through setRGB or postSetRGB.
		setRGB(TARG_CLR_R, TARG_CLR_G, TARG_CLR_B);
	}
	

}
