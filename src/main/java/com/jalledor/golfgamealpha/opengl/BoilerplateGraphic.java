/*
 * Base renderer for flat colored geometry: it links a built-in shader pair on first use, binds an
 * interleaved position/color buffer each frame, and leaves filling allData and issuing the draw to
 * subclasses. Shift setters only record values; onDrawFrame applies them on the GL thread in a
 * fixed order: lazy setup, pending shift, preDrawWork, program, attributes, then draw. Subclasses
 * must assign allData before the first frame, since onDrawFrame positions it.
 */
package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BoilerplateGraphic extends LayeredRenderer {
	
	/**
	 * Vertex count given to the constructor, kept for subclasses.
	 */
	protected int nVerts;
	protected boolean inited;
	protected float curShiftX;
	protected float curShiftY;
	protected float pendingShiftX;
	protected float pendingShiftY;
	protected boolean shiftPending;
	
	protected FloatBuffer allData;
	// for messing with vertex attributes "a_Position",  "a_Color", etc.
	protected int aPositionLocation;
	protected int aColorLocation;
	
	protected int mProgram;
	protected int vertexShader;
	protected int fragmentShader;
	
    /**
     * Positions pass through untransformed, so the coordinates in allData must already be in clip
     * space; points are drawn 10 pixels wide.
     */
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
	
	public BoilerplateGraphic(int numVerts) {
		super();
		nVerts = numVerts;
		curShiftX = 0;
		curShiftY = 0;
		pendingShiftX = 0;
		pendingShiftY = 0;
		shiftPending = false;
	}

	/**
	 * Records the offset only; reactToNewShift sees it on the next frame.
	 */
	public void setShiftX(float xOffset) {
		pendingShiftX = xOffset;
		shiftPending = true;
	}
	
	public void setShiftY(float yOffset) {
		pendingShiftY = yOffset;
		shiftPending = true;
	}
	
	@Override
	public void onIndexChange(int idx) {
		//for now... don't do anything about it
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// empty for now
	}
	
	protected void preDrawWork() {
		// allow subclasses to do whatever needs to be done prior to
		// shader or data work.
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Sets up the program lazily if the surface callback hasn't done it; the null arguments
		// are not read by this class's onSurfaceCreated.
		if (!inited)
			onSurfaceCreated(null,null);
		
		// Several shift calls between frames cause a single reactToNewShift.
		if (shiftPending) {
			reactToNewShift();
			shiftPending = false;
		}
		
		preDrawWork();
		
		GLES20.glUseProgram(this.mProgram);
		
		aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
        aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");
        
        // interleaved layout: 2 position floats followed by 4 color floats per vertex
        int numFloatsToSkip = 0;
        allData.position(numFloatsToSkip);
		// The stride is 24 bytes: 2 position floats plus 4 color floats, at 4 bytes each, so
		// vertex n's position begins at float 6n.
		GLES20.glVertexAttribPointer(aPositionLocation,
				2, GLES20.GL_FLOAT, false,
				2 * 4 + 4 * 4, allData);
		GLES20.glEnableVertexAttribArray(aPositionLocation);
		
		// The buffer's position sets the attribute's start, so color reads begin at float 2 of
		// each vertex.
		numFloatsToSkip = 2;
		allData.position(numFloatsToSkip);
		
		{
		GLES20.glVertexAttribPointer(aColorLocation,
				4, GLES20.GL_FLOAT, false,
				2 * 4 + 4 * 4, allData);
		}
		GLES20.glEnableVertexAttribArray(aColorLocation);
		
		this.draw(gl);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		vertexShader = TransparentGLRenderer.loadShader(
				GLES20.GL_VERTEX_SHADER,
                this.vertexShaderSource);
        fragmentShader = TransparentGLRenderer.loadShader(
        		GLES20.GL_FRAGMENT_SHADER,
                this.fragmentShaderSource);            
        
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        
        // Set only after linking, so onDrawFrame won't build the program again.
        inited = true;
	}
	
	protected abstract void reactToNewShift();
	
	protected abstract void draw(GL10 gl);
}
