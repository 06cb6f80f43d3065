/*
 * Draws an aim target made of rings in OpenGL ES 2.0: each ring appears at a projected point, then
 * grows and fades out. setTarget builds a reference ellipse from a FocalPlaneProfile projection
 * and holds it as pending. On each frame, onDrawFrame runs preDrawWork, which applies any posted
 * color, adopts the pending ellipse, ages, prunes and spawns rings, and writes each ring's scaled
 * vertices and alpha into one shared direct buffer of fixed slots. While the user drags the
 * target, ring time is frozen and the rings follow the touch point; when the drag ends, ring ages
 * are rebased so they resume where they stopped.
 */
package com.jalledor.golfgamealpha.opengl;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.Highlander;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLShotTarg extends LayeredRenderer implements Highlander {
	public static final double RING_SCALE_START = 0.05;
	public static final double RING_SCALE_END = 1.75;
	public static final double RING_LIFETIME_SECONDS = 4.0;
	public static final double RING_GEN_RATE_SECONDS = 1.45;
	/**
	 * Rounded to 4000 ms here and 1450 ms for the spawn rate below.
	 */
	public static final int RING_LIFETIME_MILLIS = 
		(int) Math.round(RING_LIFETIME_SECONDS * 1000);
	public static final int RING_GEN_RATE_MILLIS = 
		(int) Math.round(RING_GEN_RATE_SECONDS * 1000);
	public static final int REF_ELLIPSE_VERTS = 40;
	public static final int TARG_COLOR = Color.WHITE;
	public static final int REF_PIX_SAMPLE_DIST = 80;
	/**
	 * Each ring owns a slot of 45 vertices, five more than the 40 that setRefPts produces.
	 */
	public static final int VERTS_PER_BUFFER = REF_ELLIPSE_VERTS + 5;
	
	/**
	 * Channels are divided by 256, so a full channel of 255 gives about 0.996 rather than 1.0.
	 */
	public static final float TARG_CLR_R = ((float)Color.red(TARG_COLOR))/256.0f;
	public static final float TARG_CLR_G = ((float)Color.green(TARG_COLOR))/256.0f;
	public static final float TARG_CLR_B = ((float)Color.blue(TARG_COLOR))/256.0f;
	
    String vertexShaderSource = 
    	"attribute vec4 a_Position;" + 
    	"attribute vec4 a_Color;" +
        "varying vec4 v_Color;" + 
        "void main() {" + 
        "  v_Color = a_Color;" + 
        "  gl_Position = a_Position;" + 
        "  gl_PointSize = 10.0;" + 
        "}";
    
    /**
     * Same text as vertexShaderSource; the thicker look while dragging comes from glLineWidth in
     * onDrawFrame.
     */
    String vertexShaderSourceThick = 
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
        "  gl_FragColor = v_Color;"  + 
        "}";
    
    private int vertexShader;
	private int vertexShaderThick;
    private int fragmentShader;
    private int mProgram;
    private int mProgramThick;

    /**
     * A negative red value means no color change is waiting; only red is tested in preDrawWork.
     */
    private float pendingClrR = -1.0f;
    private float pendingClrG = -1.0f;
    private float pendingClrB = -1.0f;

    private int aPositionLocation;
    private int aColorLocation;
    private int nextEllipseIdx;
	private EllipseModel refEllipse = null;
	private EllipseModel pendingRefEllipse = null;
	private FocalPlaneProfile.ProjectedData ctrPt = null;
	private PointF glCtrPt = null;
	/**
	 * Touch point in GL coordinates, null when not dragging.
	 */
	private PointF glFutzPt = null;
	private boolean inited = false;
	private boolean hideBecauseContext = false;
	private boolean hideBecausePutting = false;
	private boolean hideBecauseShotShaping = false;
	private boolean userFutzing = false;
	/**
	 * Stays set after dragging ends, so preDrawWork can detect the end and rebase ring times
	 * before resetting it to -1.
	 */
	private long futzStartTime = -1;
	
	/**
	 * Newest ring first, so ages rise toward the end; the pruning loop in preDrawWork relies on
	 * that order.
	 */
	private List<DynamicEllipse> curEllipses = new ArrayList<DynamicEllipse>();
	// x,y,r,g,b,a per vertex
	private FloatBuffer allData;
	private int nEllipseBuffers;

    public GLShotTarg() {
    	super();
    	setZVal(0.00001f);
    	nEllipseBuffers = (int)Math.ceil(RING_LIFETIME_SECONDS/RING_GEN_RATE_SECONDS);
    	// ceil(4.0/1.45) = 3, then ceil((3+3)*1.5) = 9 slots; the buffer holds 9*45*6 floats.
    	nEllipseBuffers = (int)Math.ceil((nEllipseBuffers+3)*1.5);
    	// Initialize the float buffer.
    	allData = ByteBuffer.allocateDirect(nEllipseBuffers * VERTS_PER_BUFFER * 6 
    			* Float.BYTES)
    			.order(ByteOrder.nativeOrder())
    			.asFloatBuffer();
		// Alpha is not set here; preDrawWork writes it per ring each frame.
		setRGB(TARG_CLR_R, TARG_CLR_G, TARG_CLR_B);
    }
    
    /**
     * Overwrites the r, g, b floats (indices 2 to 4) of every vertex in all slots, leaving x, y
     * and alpha alone.
     */
    protected void setRGB(float r, float g, float b) {
    	int nVertsToAdjust = VERTS_PER_BUFFER * nEllipseBuffers;
    	for(int i = 0; i < nVertsToAdjust; ++i) {
    		allData.put(6*i+2, r);
    		allData.put(6*i+3, g);
    		allData.put(6*i+4, b);
    	}
    }
    
    /**
     * Only stores the values under the lock; preDrawWork applies them under the same lock before
     * the next draw.
     */
    public synchronized void postSetRGB(float r, float g, float b) {
    	pendingClrR = r;
    	pendingClrG = g;
    	pendingClrB = b;
    }

	/**
	 * preDrawWork also calls this with null arguments if it has not run yet, which works because
	 * neither argument is read.
	 */
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        vertexShader = 
        	TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        vertexShaderThick = 
        	TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSourceThick);
        fragmentShader = 
        	TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        mProgramThick = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgramThick, vertexShaderThick);
        GLES20.glAttachShader(mProgramThick, fragmentShader);
        GLES20.glLinkProgram(mProgramThick);
        inited = true;
	}

	@Override
	public void onIndexChange(int index) {
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
	}
	
	public void setUserFutzing(boolean val) {
		// Records the time only on the false-to-true edge, and drops the touch point only on the
		// true-to-false edge.
		if(val && !userFutzing)
			futzStartTime = FluxCapacitor.currentTimeMillis();
		else if(!val && userFutzing)
			glFutzPt = null;
		userFutzing = val;
	}
	
	public void updateFutzPt(int x, int y) {
		// Maps pixels to GL coordinates with y flipped; for a 1080-pixel-wide display, x = 540
		// gives 0 and x = 0 gives -1.
		float nx = ((float)(2*x)) / (float)MainActivity.displayWidth - 1.0f;
		float ny = 1.0f - ((float)(2*y)) / (float)MainActivity.displayHeight;
		if(glFutzPt == null)
			glFutzPt = new PointF(nx, ny);
		else {
			glFutzPt.x = nx;
			glFutzPt.y = ny;
		}
	}
	
	public void setUserPutting(boolean val) {
		hideBecausePutting = val;
	}
	
	public void setShotShaping(boolean val) {
		hideBecauseShotShaping = val;
	}
	
	/**
	 * ctxtIndex is the ring's slot in allData, and birthMillis is when it spawned.
	 */
	protected static class DynamicEllipse {
		public int ctxtIndex;
		public long birthMillis;
		public DynamicEllipse(int ctxtIndex, long birthMillis) {
			super();
			this.ctxtIndex = ctxtIndex;
			this.birthMillis = birthMillis;
		}
	}
	
	/**
	 * Returns at once if nothing new is pending; otherwise it adopts the ellipse. When not
	 * dragging, it also restarts the rings unless the newest ring is under 2175 ms old. Because
	 * refEllipse now equals pendingRefEllipse, later calls return at the first check.
	 */
	protected synchronized void acceptNewRefEllipse() {
		if(pendingRefEllipse == null || pendingRefEllipse == refEllipse)
			return;
		Tools.logW("Accepting pending ellipse model @ " + pendingRefEllipse.refPts.get(0));
		refEllipse = pendingRefEllipse;
		if(userFutzing)
			return;
		// Fake drop at end of futz cycle.
		long nowMillis = FluxCapacitor.currentTimeMillis();
		
		if(!curEllipses.isEmpty()) {
			long lastDrop = curEllipses.get(0).birthMillis;
			if((nowMillis - lastDrop) < (3*RING_GEN_RATE_MILLIS/2))
				return;
		}
		curEllipses = new ArrayList<DynamicEllipse>();
		nextEllipseIdx = 0;
		// Back-dated by 2175 and 725 ms, so two rings are already mid-expansion; the next spawn
		// follows 725 ms later.
		addEllipse(nowMillis - 3*RING_GEN_RATE_MILLIS/2);
		addEllipse(nowMillis - RING_GEN_RATE_MILLIS/2);
	}
	
	protected void addEllipse(long birthMillis) {
		curEllipses.add(0, new DynamicEllipse(nextEllipseIdx, birthMillis));
		// Slot indices cycle 0 to 8 and then wrap.
		nextEllipseIdx = (nextEllipseIdx + 1) % nEllipseBuffers;
	}
	
	/**
	 * The order matters: color first, then the snapshot taken before acceptNewRefEllipse. Any
	 * reset that call makes in the same frame is then discarded by the rebuild from the snapshot.
	 */
	protected void preDrawWork() {
		if(!inited) {
			onSurfaceCreated(null, null);
		}

		synchronized(this) {
			if(pendingClrR >= 0.0) {
				// Re-fill color fields.
				setRGB(pendingClrR, pendingClrG, pendingClrB);
				pendingClrR = -1.0f;
			}
		}
	
		boolean futzJustEnded = (!userFutzing && futzStartTime > 0);
		List<DynamicEllipse> oldEllipses = null;
		if(futzJustEnded) {
			// Snapshot old ellipses for adjustment.
			oldEllipses = new ArrayList<DynamicEllipse>();
			for(DynamicEllipse de : curEllipses)
				oldEllipses.add(de);
		}
		
		if(!userFutzing)
			acceptNewRefEllipse();
		
		// Use futz start time to adjust existing ellipse times
		long nowMillis = userFutzing ? futzStartTime : FluxCapacitor.currentTimeMillis();
		// Keeps each ring's age at the start of the drag; a ring 1000 ms old at 10000 gets birth
		// 14000 if the drag ends at 15000.
		if(futzJustEnded) {
			curEllipses.clear();
			nextEllipseIdx = 0;
			// Walks oldest to newest, and addEllipse inserts at the head, so newest-first order is
			// restored and slots restart at 0.
			for(int i = oldEllipses.size()-1; i >= 0; --i) {
				DynamicEllipse de = oldEllipses.get(i);
				long relMillis = futzStartTime - de.birthMillis;
				addEllipse(nowMillis - relMillis);
			}
			futzStartTime = -1;
		}
		
		// Delete old rings; guaranteed to be in reverse birthTime order
		for(int i = curEllipses.size()-1; i >= 0; --i) {
			// Walks from the oldest ring and stops at the first one younger than 4000 ms.
			if(nowMillis - curEllipses.get(i).birthMillis < RING_LIFETIME_MILLIS)
				break;
			curEllipses.remove(i);
		}
		
		// See if we need to generate a new one
		boolean rdyNewEl = curEllipses.isEmpty();
		if(!rdyNewEl) {
			long lastDrop = curEllipses.get(0).birthMillis;
			rdyNewEl = (nowMillis - lastDrop) >= RING_GEN_RATE_MILLIS;
		}
		// Spawns when there are no rings or the newest is at least 1450 ms old.
		if(rdyNewEl) {
			curEllipses.add(0, new DynamicEllipse(nextEllipseIdx, nowMillis));
			nextEllipseIdx = (nextEllipseIdx + 1) % nEllipseBuffers;
		}
		
		// targPt is the same object as glCtrPt, so copying the touch point moves the stored
		// center. It stays there until setTarget replaces it.
		PointF targPt = glCtrPt;
		if(refEllipse == null || targPt == null)
			return;
		if(userFutzing && glFutzPt != null)
			try {
				targPt.x = glFutzPt.x;
				targPt.y = glFutzPt.y;
			} catch(Exception e) {}
		
		for(DynamicEllipse de : curEllipses) {
			int ctxI = de.ctxtIndex;
			
			// At age 2000 ms, lifeFrac is 0.5, alpha is 0.5 and the scale is 0.5*1.75 + 0.5*0.05 =
			// 0.9.
			double lifeFrac = ((double)(nowMillis - de.birthMillis)) 
							  	/ (RING_LIFETIME_SECONDS*1000.0d);
			float alpha = 1.0f - (float)lifeFrac;
			alpha = Math.max(0.0f, alpha);
			double scale = lifeFrac*RING_SCALE_END + 
					       (1.0d - lifeFrac)*RING_SCALE_START;
			
			int sz = refEllipse.refPts.size();
			// Float offset of this ring's slot: slot 2 starts at 2*45*6 = 540.
			int offset = ctxI * VERTS_PER_BUFFER * 6;
			for(int i = 0; i < sz; ++i) {
				PointF coord = refEllipse.refPts.get(i);
				allData.put(offset, (targPt.x + (float)(scale*coord.x)));
				allData.put(offset+1, (targPt.y + (float)(scale*coord.y)));
				allData.put(offset+5, alpha);
				offset += 6;
			}
		}
	}
		
	@Override
	public void onDrawFrame(GL10 glUnused) {
		if(hideBecauseContext)
			return;
		if(hideBecausePutting)
			return;
		if(hideBecauseShotShaping)
			return;
		
		preDrawWork();
		if(refEllipse == null)
			return;
        // Line width is GL state rather than shader state, so 3 px while dragging applies to
        // either program.
        int program = userFutzing ? mProgramThick : mProgram;
        GLES20.glUseProgram(program);
        GLES20.glLineWidth(userFutzing ? 3.0f : 1.0f);

        // Get handles to the vertex shader's a_Position and a_Color attributes
        aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        aColorLocation = GLES20.glGetAttribLocation(program, "a_Color");
        
        int nFloatsPerVertex = 6;
        int stride = nFloatsPerVertex * Float.BYTES;
        
        ((Buffer) allData).position(0);
        // Interleaved layout, 6 floats per vertex, so the stride is 24 bytes; position reads the
        // first 2 floats.
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, 
                                     false, stride, allData);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        ((Buffer) allData).position(2);
        // Starting at float 2, color reads r, g, b and the per-ring alpha.
        GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT,
                                     false, stride, allData);
        GLES20.glEnableVertexAttribArray(aColorLocation);
        
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so lower alpha makes older rings fade.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        
        int nVertsPerEllipse = refEllipse.refPts.size();
        for(DynamicEllipse de : curEllipses) {
        	// Slot start in vertices, not floats, as glDrawArrays expects.
        	int offset = de.ctxtIndex * VERTS_PER_BUFFER;
        	GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, offset, nVertsPerEllipse);  
        }
        
        GLES20.glDisable(GLES20.GL_BLEND);
        
    }
		
	/**
	 * Model for an initial reference ellipse.
	 */
	public static class EllipseModel {
		float xLen;
		float yLen;
		List<PointF> refPts = null;
		public EllipseModel(float xLen, float yLen) {
			super();
			this.xLen = xLen;
			this.yLen = yLen;
		}
		
		public PointF getPoint(double theta) {
			float x = xLen*((float)Math.cos(theta));
			float y = yLen*((float)Math.sin(theta));
			return new PointF(x, y);
		}
		
		/**
		 * Fills refPts with nRefPts points evenly spaced from angle 0, each taken from getPoint.
		 */
		public void setRefPts(int nRefPts) {
			double angleDelta = (2.0 * Math.PI) / nRefPts;
			refPts = new ArrayList<PointF>();

			// Stopping half a step short of 2π avoids an extra point from rounding, giving exactly
			// nRefPts points; for 40 points, that is 0° to 351° in steps of 9°.
			double finalTheta = 2.0*Math.PI - angleDelta/2.0d;
			for(double curTheta = 0; curTheta < finalTheta; 
					  curTheta += angleDelta) {
				refPts.add(getPoint(curTheta));
			}
		}
	}

	/**
	 * Builds an axis-aligned ellipse whose half-axes are the GL-space sizes of the same ground
	 * distance measured sideways and along the look axis at targDist. The depth axis usually
	 * projects shorter, so the ellipse lies flat.
	 */
	public void setTarget(double targDist, FocalPlaneProfile p) {
		ctrPt = p.meterSpaceProjectWithYPP(0, targDist, 0);
		glCtrPt = Tools.screenCoords2GL(ctrPt.pt, true);
		Tools.logW("GLShotTarg center point set to " + glCtrPt);
		
		// Sample the xAxis at a distance of X pixels from ctr point
		double metersAwayX = Tools.yards2meters(ctrPt.ypp*REF_PIX_SAMPLE_DIST);
		// The distance is ctrPt.ypp times 80, converted by yards2meters, and the point is offset
		// sideways by that many meters at the same range.
		FocalPlaneProfile.ProjectedData xPd = p.meterSpaceProjectWithYPP(metersAwayX, targDist, 0);
		PointF pt = Tools.screenCoords2GL(xPd.pt, true);
		float xLen = pt.x - glCtrPt.x;
		
		// and move the same distance along the look axis for the y coord
		double metersAwayY = targDist + metersAwayX;
		FocalPlaneProfile.ProjectedData yPd = p.meterSpaceProjectWithYPP(0, metersAwayY, 0);
		pt = Tools.screenCoords2GL(yPd.pt, true);
		// Reversed subtraction, since the farther point projects higher in GL y.
		float yLen = glCtrPt.y - pt.y;
		
		// Held as pending until acceptNewRefEllipse adopts it, unless no ellipse exists yet.
		pendingRefEllipse = new EllipseModel(xLen, yLen);
		pendingRefEllipse.setRefPts(REF_ELLIPSE_VERTS);
    	// Prime the refEllipse pump, as it were, so rings can be drawn right away.
    	if(refEllipse == null)
    		refEllipse = pendingRefEllipse;
	}
}
