/*
 * Draws a white arrow on the screen edge that points toward the ball whenever the ball's
 * normalized device position lies outside the -1..1 square. setPos() decides visibility, where on
 * an edge or corner the arrow tip sits, and the arrow's rotation. transform() maps the fixed local
 * arrow outline through that rotation, an aspect scale and a move to the tip. preDrawWork() writes
 * the transformed points into the vertex buffer only after setPos() has marked them dirty, and
 * onDrawFrame() draws the seven-vertex fan. The shader program is built in onSurfaceCreated(), or
 * lazily on the first frame.
 */
package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLES20;

import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Render an arrow at the edge of the screen that points toward the ball when it's off screen. */
public class GLBallTracker extends LayeredRenderer {

  public static final double RANGE_AS_RADIUS_PCT = 0.7;
  public static final double MARKER_WIDTH_AS_WIDTH_PCT = 0.025;
  public static final double MARKER_LENGTH_AS_WIDTH_PCT = 0.05;
  public static final double MARKER_HEAD_LENGTH_AS_WIDTH_PCT = 0.025;
  public static final double CROSSHAIR_TIP_FROM_CTR_AS_RADIUS_PCT = 0.15;
  public static final double CROSSHAIR_LEN_AS_RADIUS_PCT = 0.2;
  public static final double CROSSHAIR_WIDTH_AS_RADIUS_PCT = 0.18;
  public static final double CROSSHAIR_HEAD_LEN_AS_RADIUS_PCT = 0.1;
  
  private double xPos;
  private double yPos;
  /**
   * Arrow heading in radians: 0 points up (north) and the angle grows clockwise, so π/2 points
   * east and 1.5π west.
   */
  private double rotRadsEoN;
  /**
   * Arrow tip in normalized device coordinates, placed on a screen edge or a corner.
   */
  private double markerTipX;
  private double markerTipY;
  private double screenHeightPixels;
  private double screenWidthPixels;
  
  // Marker shape in local coordinates: the tip sits at the origin and the arrow points north.
  // transform() rotates it, scales it to the screen's aspect ratio and moves it onto the screen edge.
  private Physics.Vector fanCenter;
  private Physics.Vector head1;
  private Physics.Vector tail1;
  private Physics.Vector tail2;
  private Physics.Vector head2;
  private Physics.Vector tip;
  
  /**
   * Set by setPos() and cleared by preDrawWork(), so vertex positions are recomputed only after a
   * move.
   */
  private boolean positionDirty;
  
  private FloatBuffer allData;  // X, Y, R, G, B, A per vertex
  /**
   * Holds (1, width/height, 1). Multiplying y by the width-to-height ratio makes a local length,
   * given as a fraction of screen width, cover the same number of pixels vertically as
   * horizontally.
   */
  private Physics.Vector glScaler;
  
  String vertexShaderSource =
      "attribute vec4 a_Position;" +
      "attribute vec4 a_Color;" +
      "varying vec4 v_Color;" +
      "void main() { "+
      "  v_Color = a_Color;"+
      "  gl_Position = a_Position;"+
      "  gl_PointSize = 10.0;" +
      "}";
  
  String fragmentShaderSource =
      "precision mediump float;" +
      "varying vec4 v_Color;" +
      "void main() {" +
      "  gl_FragColor = v_Color;" +
      "}";

  private int vertexShader;
  private int fragmentShader;
  private int aPositionLocation;
  private int aColorLocation;
  private int mProgram;
  private boolean inited;
  
  public GLBallTracker(int screenWidth, int screenHeight) {
    super();
    screenWidthPixels = screenWidth;
    screenHeightPixels = screenHeight;
    glScaler = new Physics.Vector(1.0, screenWidthPixels/screenHeightPixels, 1.0);
    setZVal(99999.0f);  // front, of course.
    // The origin is on screen, so the tracker starts hidden, and setPos() returns before it
    // touches the tip or the dirty flag.
    setPos(0,0);
    markerTipX = 0.0;
    markerTipY = 0.0;
    inited = false;

    allData = ByteBuffer.allocateDirect(6*7*4) //verts, RGB, A, 4 bytes to a float
    .order(ByteOrder.nativeOrder()).asFloatBuffer();
    
    for (int i=0; i < 7; ++i) {  // this is only for the color/alpha; the coords are overwritten.
      int place = 6*i;
      allData.put(place+2, 1.0f);
      allData.put(place+3, 1.0f);
      allData.put(place+4, 1.0f);
      allData.put(place+5, 1.0f);
    }
    // In the buffer the vertex order is fanCenter, tip, head1, tail1, tail2, head2, tip. The fan's
    // triangles form a pointed top over a rectangular shaft of the same width, all below the tip
    // before rotation.
    fanCenter = new Physics.Vector(0.0,-1.0*MARKER_HEAD_LENGTH_AS_WIDTH_PCT, 0);
    tip = new Physics.Vector(0.0,0.0,0);
    head1 = new Physics.Vector(-0.5*MARKER_WIDTH_AS_WIDTH_PCT, -1.0*MARKER_HEAD_LENGTH_AS_WIDTH_PCT, 0);
    tail1 = new Physics.Vector(-0.5*MARKER_WIDTH_AS_WIDTH_PCT, -1.0*MARKER_LENGTH_AS_WIDTH_PCT, 0);
    tail2 = new Physics.Vector(0.5*MARKER_WIDTH_AS_WIDTH_PCT, -1.0*MARKER_LENGTH_AS_WIDTH_PCT, 0);
    head2 = new Physics.Vector(0.5*MARKER_WIDTH_AS_WIDTH_PCT, -1.0*MARKER_HEAD_LENGTH_AS_WIDTH_PCT, 0);
  }

  
  public void setPos(double x, double y) {
    xPos = x;
    yPos = y;
    // Hidden while the ball lies within -1..1 on both axes; a ball exactly on an edge, such as x =
    // 1.0 with |y| < 1, still counts as on screen.
    setVisible(Math.abs(xPos) > 1.0 || Math.abs(yPos) > 1.0);
    if (!isVisible()) return;
    // When one axis is exactly ±1 and the other is beyond the screen, both strict tests fail and
    // the corner branch runs.
    if (Math.abs(xPos) < 1.0) {  // ball is above or below the screen
      markerTipX = x;
      if (y > 0.0) {  // to the north
        rotRadsEoN = 0.0;
        markerTipY = 1.0;
      } else { // to the south
        rotRadsEoN = Math.PI;
        markerTipY = -1.0;
      }
    } else if (Math.abs(yPos) < 1.0) {  // ball is left or right of the screen
      markerTipY = y;
      if (x > 0.0) {  // to the east
        rotRadsEoN = 0.5 * Math.PI;
        markerTipX = 1.0;
      } else {  // to the west
        rotRadsEoN = 1.5 * Math.PI;
        markerTipX = -1.0;
      }
    } else {   // it's skew to all of that, so we're going to sit on a corner and point
      if (x < 0.0) markerTipX = -1.0;  // West
      else markerTipX = 1.0;  // East
      if (y < 0.0) markerTipY = -1.0;  // South
      else markerTipY = 1.0;  // North
      // Heading from the corner to the ball, with the y difference multiplied by height/width so
      // pixel distances are compared. For example, ball (2, 3) from corner (1, 1) on a 1080x1920
      // screen gives atan2(1, 2*1.778) ≈ 0.27 rad, a little east of north.
      rotRadsEoN = Math.atan2(x-markerTipX, (y-markerTipY)*(glScaler.x/glScaler.y));
    }
    Tools.logD("markerTip = ("+markerTipX+","+markerTipY+") @ rotation "+rotRadsEoN);
    positionDirty = true;    
  }

  /**
   * Rotation comes before scaling so the arrow turns in undistorted local space. The move comes
   * last so the local origin, which is the tip, lands exactly on the marker tip.
   */
  public Physics.Vector transform(Physics.Vector p) {
    return p.rotateZEoN(rotRadsEoN).scale(glScaler).add(new Physics.Vector(markerTipX, markerTipY, 0));
  }

  public void preDrawWork() {
    if (!inited) {
      onSurfaceCreated(null, null);
    }

    // The colour floats stay as the constructor set them; only x and y of the seven vertices are
    // rewritten.
    if (!positionDirty) return;
    positionDirty = false;
    Physics.Vector p = transform(fanCenter);
    allData.put(0, (float)p.x);
    allData.put(1, (float)p.y);
    p = transform(tip);
    allData.put(6, (float)p.x);
    allData.put(7, (float)p.y);
    p = transform(head1);
    allData.put(12, (float)p.x);
    allData.put(13, (float)p.y);
    p = transform(tail1);
    allData.put(18, (float)p.x);
    allData.put(19, (float)p.y);
    p = transform(tail2);
    allData.put(24, (float)p.x);
    allData.put(25, (float)p.y);
    p = transform(head2);
    allData.put(30, (float)p.x);
    allData.put(31, (float)p.y);
    // The tip is written again as the last vertex so the fan's final triangle closes back onto it.
    p = transform(tip);
    allData.put(36, (float)p.x);
    allData.put(37, (float)p.y);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    preDrawWork();
    GLES20.glUseProgram(mProgram);
    aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
    aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");

    allData.position(0);
    GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 6*4, allData);
    GLES20.glEnableVertexAttribArray(aPositionLocation);
    allData.position(2);    
    GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT, false, 6*4, allData);
    GLES20.glEnableVertexAttribArray(aColorLocation);
        
    // No blending is enabled here, so the arrow is drawn as opaque white.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 7);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig conf) {
    vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
        vertexShaderSource);
    fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
        fragmentShaderSource);
    mProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(mProgram, vertexShader);
    GLES20.glAttachShader(mProgram, fragmentShader);
    GLES20.glLinkProgram(mProgram);
    inited = true;
  }

  @Override
  public void onSurfaceChanged(GL10 unused, int width, int height) {}

  @Override
  public void onIndexChange(int newIndex) {}
}
