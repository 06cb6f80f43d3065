/*
 * Draws a small filled arrow just outside a circle around a GL-space center point, rotated about
 * that center by a stored angle. setRadsFromSouthCW records the angle and marks the geometry
 * dirty. onDrawFrame calls preDrawWork, which builds the shader program on first use and rebuilds
 * the seven fan vertices only when they are dirty. preDrawWork can also pass the vertices through
 * a cached SegmentedRenderer.Transformer before onDrawFrame draws them as a triangle fan.
 * Positions and colors share one interleaved float buffer: color is filled once, and position is
 * rewritten in place.
 */
package com.jalledor.golfgamealpha.opengl;

import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.ShotTarget;
import com.jalledor.golfgamealpha.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLTargArrow extends LayeredRenderer {

	public static final double ARROW_LEN_AS_RADIUS_PCT = 0.1;
	public static final double ARROW_WIDTH_AS_RADIUS_PCT = 0.07;
	public static final double ARROW_HEAD_LEN_AS_RADIUS_PCT = 0.04;
	public static final double ARROW_METER_BUFFER = 0.02;
	
	private double arrowLen;
	private double arrowWidth;
	private double arrowHeadLen;
	private PointF centerPtGL;
	
	/**
	 * Interleaved vertex data: seven records of six floats, x and y at offsets 0 and 1 and red,
	 * green, blue, alpha at offsets 2 to 5, giving a 24-byte stride.
	 */
	private FloatBuffer allData;
	
	/**
	 * Pass-through shader: a_Position is used as the clip-space position unchanged, so the buffer
	 * holds final GL coordinates with no matrix applied.
	 */
	String vertexShaderSource = "" + 
			"attribute vec4 a_Position;" +
			"attribute vec4 a_Color;" +
			
		    "varying vec4 v_Color;" +
		    
		    "void main() {" +
		    "  v_Color = a_Color;" +
		    "  gl_Position = a_Position;" +
		    "  gl_PointSize = 10.0;" +
		    "}";

	String fragmentShaderSource = "" + 
		    "precision mediump float;" +
		    
		    "varying vec4 v_Color;" +
		    
		    "void main() {" +
		    "  gl_FragColor = v_Color;" +
		    "}";
	

	private int vertexShader;
    private int fragmentShader;
    private int mProgram;

    private int aPositionLocation;
    private int aColorLocation;
    
    /**
     * Set by the constructor and setRadsFromSouthCW, and cleared by preDrawWork once it rebuilds
     * the vertex positions.
     */
    private boolean positionDirty;
    private boolean inited;
    
    private double curRadsFromSouthCW;
    
    private double radius;

	private SegmentedRenderer.Transformer cachedTransform = null;

	public GLTargArrow(PointF centerPtGL, double baseRadius) {
		this.centerPtGL = centerPtGL;
		// The buffer is added unscaled, while the arrow sizes below are fractions of baseRadius.
		// With baseRadius 0.5 the tip sits at 0.52, and the arrow is 0.05 long and 0.035 wide with
		// a 0.02 head.
		this.radius = baseRadius + ARROW_METER_BUFFER;
		curRadsFromSouthCW = 0;
		positionDirty = true;
		arrowLen = baseRadius * ARROW_LEN_AS_RADIUS_PCT;
		arrowWidth = baseRadius * ARROW_WIDTH_AS_RADIUS_PCT;
		arrowHeadLen = baseRadius * ARROW_HEAD_LEN_AS_RADIUS_PCT;
		
		inited = false;
		
		final int COLOR_OFFSET = 2;
		// 24 * 7 bytes is 42 floats, one 6-float record per fan vertex; only the color slots are
		// filled here, and positions are written by preDrawWork.
		allData = ByteBuffer.allocateDirect(24 * 7).order(ByteOrder.nativeOrder()).asFloatBuffer();
		final int color = ShotTarget.TARGET_COLOR_SOLID;
		Tools.logD("target color blue val = " + (float) Color.blue(color) / 256.0f);
		for (int i = 0; i < 7; i++) {
			// Channels are divided by 256, so a full 255 channel becomes about 0.996.
			allData.put(i * 6 + COLOR_OFFSET + 0, (float) Color.red(color) / 256.0f);
			allData.put(i * 6 + COLOR_OFFSET + 1, (float) Color.green(color) / 256.0f);
			allData.put(i * 6 + COLOR_OFFSET + 2, (float) Color.blue(color) / 256.0f);
			allData.put(i * 6 + COLOR_OFFSET + 3, (float) Color.alpha(color) / 256.0f);
		}
	}
	
	/**
	 * Only stores the angle; the vertices are rebuilt on the next onDrawFrame.
	 */
	public void setRadsFromSouthCW(double radsFromSouthCW) {
		this.curRadsFromSouthCW = radsFromSouthCW;
		positionDirty = true;
	}

	@Override
	public void onIndexChange(int newIndex) {
	}
	
	/**
	 * Rewrites each vertex's x,y in place through the transformer; positions are rebuilt from
	 * scratch before each call, so the transform never stacks on already transformed coordinates.
	 */
	private void applyTransform() {
		for (int i = 0; i < 7; i++) {
			cachedTransform.setInput(allData.get(i * 6 + 0), allData.get(i * 6 + 1));
			allData.put(i * 6 + 0, cachedTransform.getX());
			allData.put(i * 6 + 1, cachedTransform.getY());
		}
	}
	
	/**
	 * Does not mark the geometry dirty, so a newly set transformer takes effect at the next
	 * rebuild.
	 */
	public void setTransform(SegmentedRenderer.Transformer transformer) {
		cachedTransform = transformer;
	}

	/**
	 * The argument, not curRadsFromSouthCW, sets the rotation; when positionDirty is clear the
	 * buffer from the last rebuild is reused unchanged.
	 */
	public void preDrawWork(double newRadsFromSouthCW) {
		// Builds the program here if onSurfaceCreated has not run, so this must be called on the
		// GL thread.
		if (!inited)
			onSurfaceCreated(null, null);
		if (!positionDirty)
			return;
		positionDirty = false;
		// Before rotation all points lie below the origin: the fan center A is (arrowLen +
		// arrowHeadLen) / 2 beyond radius, the tip B is at radius, the head corners C and F are at
		// radius + arrowHeadLen, and the tail corners D and E are at radius + arrowLen.
		Physics.Vector ptA = new Physics.Vector(0, -(radius + (arrowLen + arrowHeadLen) / 2), 0);
		Physics.Vector ptB = new Physics.Vector(0, -radius, 0);
		Physics.Vector ptC = new Physics.Vector(-arrowWidth / 2, -(radius + arrowHeadLen), 0);
		Physics.Vector ptD = new Physics.Vector(-arrowWidth / 2, -(radius + arrowLen), 0);
		Physics.Vector ptE = new Physics.Vector(arrowWidth / 2, -(radius + arrowLen), 0);
		Physics.Vector ptF = new Physics.Vector(arrowWidth / 2, -(radius + arrowHeadLen), 0);
		Tools.logD("[GLTargArrow] raw arrow-head 1: " + ptC.x + "," + ptC.y);
		Tools.logD("[GLTargArrow] raw arrow-head 2: " + ptF.x + "," + ptF.y);
		
		Physics.Vector center = new Physics.Vector(centerPtGL.x, centerPtGL.y, 0);
		ptA = ptA.rotateZEoN(newRadsFromSouthCW).add(center);
		ptB = ptB.rotateZEoN(newRadsFromSouthCW).add(center);
		ptC = ptC.rotateZEoN(newRadsFromSouthCW).add(center);
		ptD = ptD.rotateZEoN(newRadsFromSouthCW).add(center);
		ptE = ptE.rotateZEoN(newRadsFromSouthCW).add(center);
		ptF = ptF.rotateZEoN(newRadsFromSouthCW).add(center);
		
		// Add coords
		allData.put(0, (float) ptA.x);
		allData.put(1, (float) ptA.y);
		// Each record starts at a multiple of 6 floats; fan order is A, B, C, D, E, F, B, so B is
		// written again at 36 to close the fan into triangles ABC, ACD, ADE, AEF and AFB.
		allData.put(6, (float) ptB.x);
		allData.put(7, (float) ptB.y);
		allData.put(12, (float) ptC.x);
		allData.put(13, (float) ptC.y);
		allData.put(18, (float) ptD.x);
		allData.put(19, (float) ptD.y);
		allData.put(24, (float) ptE.x);
		allData.put(25, (float) ptE.y);
		allData.put(30, (float) ptF.x);
		allData.put(31, (float) ptF.y);
		allData.put(36, (float) ptB.x);
		allData.put(37, (float) ptB.y);
		
		// Runs after rotation and translation, so the transformer receives final GL coordinates.
		if (cachedTransform != null) {
			Tools.logD("[GLTargArrow] applying cached transformer...");
			applyTransform();
		} else
			Tools.logD("[GLTargArrow] no cached transformer to apply");
		
		Tools.logD("[GLTargArrow] transformed arrow-head 1: " + allData.get(12) + "," + allData.get(13));
		Tools.logD("[GLTargArrow] transformed arrow-head 2: " + allData.get(30) + "," + allData.get(31));
	}
	

	@Override
	public void onDrawFrame(GL10 unused) {
		preDrawWork(curRadsFromSouthCW);
		GLES20.glUseProgram(mProgram);

		// Attribute locations are looked up again on every frame.
		aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
		aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");
		
		// Set the vertex positions.
		allData.position(0);
		// The buffer's current position marks where each attribute starts: 0 for x,y here and 2
		// for the four color floats below, both with a 24-byte stride.
		GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT,
	            false, 24, allData);
		GLES20.glEnableVertexAttribArray(aPositionLocation);
				
		// Set the vertex colors.
		allData.position(2);
		GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT,
	            false, 24, allData);
		GLES20.glEnableVertexAttribArray(aColorLocation);
		
		// Draw the triangles
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 7);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// inited is set only after linking, so preDrawWork does not build the program again.
		vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        // create empty OpenGL ES Program
        mProgram = GLES20.glCreateProgram();
        // add the vertex shader to program
        GLES20.glAttachShader(mProgram, vertexShader);
        // add the fragment shader to program
        GLES20.glAttachShader(mProgram, fragmentShader);
        // creates OpenGL ES program executables
        GLES20.glLinkProgram(mProgram);
		inited = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}
	
}
