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
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that draws the strike point over the ball as four arrows.
 */
public class GLStrikePoint extends LayeredRenderer {
	

	public final static double RANGE_AS_RADIUS_PCT = .70;
	
	public final static double CROSSHAIR_WIDTH_AS_RADIUS_PCT = 0.18;
	public final static double CROSSHAIR_LEN_AS_RADIUS_PCT = 0.20;
	public final static double CROSSHAIR_TIP_FROM_CTR_AS_RADIUS_PCT = 0.15;

	public final static double CROSSHAIR_HEAD_LEN_AS_RADIUS_PCT = .10;
	
	
	// The X and Y offset of the strike point from the ball center, relative to the ball radius
	private double xPos;
	private double yPos;
	
	// Has this class been init'ed yet?
	private boolean inited;


	// Radii of the ball, gl coords
	private float ballRadiusXGLCoords;
	private float ballRadiusYGLCoords;
	
	// Center point of the ball, gl coords
	private PointF ballCtrGLCoords;
	
	// When true, the underlying position has changed and we need to recompute the vertex info
	private boolean positionDirty;
	
	// reusable floating point container for drawing
	private FloatBuffer allData;
	
	String vertexShaderSource =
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
	private int fragmentShader;

	private int mProgram;
	
	// handles for OpenGL
	private int aPositionLocation;
	private int aColorLocation;
	
	// *** MEMBER FUNCTIONS ***
	
	
	/** Should be invoked to set the strike x,y position *relative* to the ball.
	 *  
	 * For example, if x == 1 and y == 1, then the strike position is placed up and to the right
	 * of the ball center, at RANGE_AS_RADIUS_PCT of the ball radius in each direction.
	 * 
	 * @param x
	 * @param y
	 */
	public void setPos(double x, double y) {
		xPos = x;
		yPos = y;
		
		positionDirty = true;
	}

	public double getX() {
		return xPos;
	}
	
	public double getY() {
		return yPos;
	}
	
	/**
	 * Sets where the ball center is in GL coords.
	 * @param ballCtr
	 */
	public void setBallCtrGLCoords(PointF ballCtr) {
		Tools.logD("[GLSP] old ball-ctr: " + ballCtrGLCoords + ", new: " + ballCtr);
		ballCtrGLCoords = ballCtr;
		positionDirty = true;
	}

	public void setBallRadiusGLCoords(float ballRadiusX, float ballRadiusY) {
		ballRadiusXGLCoords = ballRadiusX;
		ballRadiusYGLCoords = ballRadiusY;
		positionDirty = true;
	}

	public PointF getBallRadiusGLCoords(){
		// Returns a new PointF, so changes made by callers do not touch the stored radii.
		return new PointF(ballRadiusXGLCoords, ballRadiusYGLCoords);
	}
	/**
	 * Uses the set x and y positions, the ball center and the ball radii to compute the
	 * GL position of the strike point.
	 */
 	private PointF getPosGLCoords() {
		// Example: xPos 1 with an X radius of 0.1 places the point 0.07 right of the ball center.
		double glXPos = ballRadiusXGLCoords * RANGE_AS_RADIUS_PCT * xPos;
		double glYPos = ballRadiusYGLCoords * RANGE_AS_RADIUS_PCT * yPos;
		
		return new PointF(ballCtrGLCoords.x + (float) glXPos, ballCtrGLCoords.y + (float) glYPos);
	}
	
	public void preDrawWork() {
		
		// The shader program is built on the first frame, since inited stays false until
		// onSurfaceCreated runs.
		if (!inited) {
			onSurfaceCreated(null, null);
		}

		
		// Geometry is rebuilt only after a setter marks it dirty. The constructor sets the flag,
		// so the first frame builds it.
		if (!positionDirty) {
			return;
		}
		
		positionDirty = false;

		// Create a number of vectors that represent an arrow, in units of the ball radius
		double crosshairHalfWidth = CROSSHAIR_WIDTH_AS_RADIUS_PCT / 2;
		
		// main crosshair line goes from tip to the base of the arrowhead (shaft end)
		Physics.Vector tip = new Physics.Vector(0, -(CROSSHAIR_LEN_AS_RADIUS_PCT + CROSSHAIR_HEAD_LEN_AS_RADIUS_PCT), 0);	
		Physics.Vector shaftEnd = new Physics.Vector(0, -CROSSHAIR_TIP_FROM_CTR_AS_RADIUS_PCT, 0);
		
		// We specify some vertices for the arrow head
		Physics.Vector c1 = new Physics.Vector(-crosshairHalfWidth, -0.25, 0);
		Physics.Vector c2 = new Physics.Vector(-crosshairHalfWidth, -0.35, 0);
		Physics.Vector c3 = new Physics.Vector(crosshairHalfWidth, -0.35, 0);
		Physics.Vector c4 = new Physics.Vector(crosshairHalfWidth, -0.25, 0);
		
		Physics.Vector scale = new Physics.Vector(ballRadiusXGLCoords, ballRadiusYGLCoords, 1);

		// We build an array for rotation purposes
		// Note that there is an implicit coupling between the order of the array and the memory position
		// in the allData array - if you change the loop indexing here, then you also have to change
		// it down below
		List<Physics.Vector> rawPoints = new ArrayList<Physics.Vector>();
		rawPoints.add(tip);
		rawPoints.add(shaftEnd);
		rawPoints.add(c1);
		rawPoints.add(c2);
		rawPoints.add(c3);
		rawPoints.add(c4);
		
		Tools.logD("[GLTargArrow] raw arrow-head 1: " + rawPoints.get(2).x + "," + rawPoints.get(2).y);
		Tools.logD("[GLTargArrow] raw arrow-head 2: " + rawPoints.get(5).x + "," + rawPoints.get(5).y);
		
		// We imagine that the strike point is centered on the target; we must offset this vector in the end
		PointF posGL = getPosGLCoords();
		Physics.Vector offset = new Physics.Vector(posGL.x, posGL.y, 0);
		
		// Each arrow is a fan of 7 vertices; the shaft end is repeated at the end to close the fan
		int[] indexes = {0, 1, 2, 3, 4, 5, 1};
		int startBufferIdx = 0;
		double curAngleRad = 0;
		double rotationMultiplierRad = Math.PI /  2; // we rotate 90 degrees per arrow (90 degrees = pi/2 radians)
		
		// Four arrows at 0, 90, 180 and 270 degrees; the first points down.
		for (int i = 0; i < 4; i++) {
			List<Physics.Vector> rotated = new ArrayList<Physics.Vector>();
			
			// We create rotated points that must then be translated to the point target
			for (Physics.Vector r : rawPoints) {
				// Rotates in radius units first, then stretches by the X and Y radii so the arrows
				// follow an oval ball. It translates last so all four sit around the strike point;
				// any other order would skew or misplace them.
				rotated.add(r.rotateZEoN(curAngleRad).scale(scale).add(offset));
			}
			
			// Emit our points into memory
			for (int j = 0; j < 7; j++) {
				Physics.Vector v = rotated.get(indexes[j]);
				// startBufferIdx counts floats, 42 per arrow, while glDrawArrays counts vertices.
				// That is why the draw calls start at 0, 7, 14 and 21.
				allData.put(startBufferIdx + (6 * j), (float) v.x);
				allData.put(startBufferIdx + (6 * j) + 1, (float) v.y);
			}
			
			startBufferIdx += (6 * 7);
			curAngleRad += rotationMultiplierRad;
		}
	}


	@Override
	public void onDrawFrame(GL10 gl) {
		preDrawWork();
	
		GLES20.glUseProgram(mProgram);

		// associate buffers with binding
		aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
		aColorLocation    = GLES20.glGetAttribLocation(mProgram, "a_Color");
		
		allData.position(0);
		GLES20.glVertexAttribPointer(aPositionLocation, 2, 	// vertices are represented with two coords
										GLES20.GL_FLOAT, 
										false, 
										4 * 6, 				// Stride - Each vertex has two coords + 4 color fields, 4 bytes per float
										allData); 			// Data available in the buffer
		GLES20.glEnableVertexAttribArray(aPositionLocation);
		
		// Colors start two floats into each vertex and use the same 24-byte stride as positions.
		allData.position(2); 	// Two floats in advance
		GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT, false, 4 * 6, allData);
		GLES20.glEnableVertexAttribArray(aColorLocation);
		
		// Recall (from preDrawWork) that the four arrows are each identified by 7 vertices
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 7);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 7, 7);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 14, 7);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 21, 7);
	}
	
	public GLStrikePoint(PointF ballCtrGL, float ballRadiusXGL, float ballRadiusYGL) {
		// We need to appear over the other layers
		setZVal(100000.0f);
		
		ballCtrGLCoords = ballCtrGL;
		ballRadiusXGLCoords = ballRadiusXGL;
		ballRadiusYGLCoords = ballRadiusYGL;
		
		xPos = 0;
		yPos = 0;

		positionDirty = true;
		
		inited = false;
		
		// 4 arrows of 7 vertices make 28 vertices, each holding 6 floats (x, y, r, g, b, a) of 4
		// bytes: 672 bytes in all.
		allData = ByteBuffer.allocateDirect(4 * 28 * 6).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		int targetColor = ShotTarget.TARGET_COLOR_SOLID;
		
		// Color and alpha are written once here. preDrawWork rewrites only x and y, so these stay
		// fixed for the renderer's life.
		for (int i = 0; i < 28; i++) {
			allData.put((i * 6) + 2, Color.red(targetColor)   / 256.0f);
			allData.put((i * 6) + 3, Color.green(targetColor) / 256.0f);
			allData.put((i * 6) + 4, Color.blue(targetColor)  / 256.0f);
			allData.put((i * 6) + 5, Color.alpha(targetColor) / 256.0f);
		}
		
	}

	@Override
	public void onIndexChange(int newCurIdx) {
		// We don't need to do anything
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Compile the shaders
		vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
		fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

		// Create Program for target
		mProgram = GLES20.glCreateProgram();		// Generates an empty program
		GLES20.glAttachShader(mProgram, vertexShader);
		GLES20.glAttachShader(mProgram, fragmentShader);

		// Creates OpenGL program executable
		GLES20.glLinkProgram(mProgram);
		
		inited = true;
	}


	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}
	

}
