/*
 * Draws a faint white disc around the ball once the shot is far enough out, as a triangle fan
 * centred on the ball. The constructor precomputes the spoke directions, squashed horizontally by
 * the given aspect, and fills the colour channels of an interleaved vertex buffer. update() only
 * stores the latest ball position, width and distance. onDrawFrame() passes them through
 * preDrawWork(), which writes positions and alpha, before the draw. The shader program is built in
 * onSurfaceCreated(), or on the first frame if that has not run, so all calls belong on the GL
 * thread.
 */
package com.jalledor.golfgamealpha.opengl;

import android.graphics.Color;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.Physics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Render a white-ish light, glowing halo under the ball, for better visibility. */
public class GLBallHalo extends LayeredRenderer {
  
  /**
   * Multiplies the ball's GL width directly, so the halo's diameter is ten ball widths and its
   * radius five.
   */
  public static float HALO_WIDTH_AS_PCT_OF_BALL = 10.0f;
  public static float MAX_ALPHA = 0.125f;
  /**
   * Below 100 yards no halo is drawn. Alpha then ramps linearly up to MAX_ALPHA at 190 yards and
   * stays there beyond.
   */
  public static float YARDS_OUT_FOR_APPEARANCE = 100.0f;
  public static float YARDS_OUT_FOR_MAX_ALPHA = 190.0f;
  public static final int HALO_COLOR = Color.argb(255,255,255,255);
  
  private FloatBuffer allData;  // X, Y, R, G, B, A per vertex
  private Physics.Vector nativeCenter;
  /**
   * Spoke directions starting at (0,1,0), with x divided by the aspect so the ring is not
   * stretched on a non-square viewport.
   */
  private List<Physics.Vector> nativeSpokes;
  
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

  /**
   * Number of spokes. The buffer holds two more vertices than this: the fan centre, and a repeat
   * of the first spoke that closes the ring.
   */
  private int nVerts;
  private int vertexShader;
  private int fragmentShader;
  private int aPositionLocation;
  private int aColorLocation;
  private int mProgram;
  
  private float xPos_;
  private float yPos_;
  private double yardsOut_;
  private float glBallWidth_;
  private boolean inited;
  
  public GLBallHalo(int numSpokes, double aspect) {
    super();
    nVerts = numSpokes;
    inited = false;
    yardsOut_ = 0.0;
    // Six 4-byte floats for each of 2+nVerts vertices; for example, 16 spokes give 18 vertices,
    // 108 floats and 432 bytes.
    allData = ByteBuffer.allocateDirect(6*(2+nVerts)*4) //verts, RGB, A, 4 bytes to a float
    .order(ByteOrder.nativeOrder()).asFloatBuffer();
    nativeCenter = new Physics.Vector(0,0,0);
    nativeSpokes = new ArrayList<Physics.Vector>();

    // Each spoke is the previous one rotated by 2π/nVerts, so 4 spokes lie a quarter turn apart,
    // starting from straight up.
    double spokeSpacing = (2*Math.PI) / ((double) nVerts);
    nativeSpokes.add(new Physics.Vector(0,1,0));
    for (int i=1; i < nVerts; ++i) {
      nativeSpokes.add(nativeSpokes.get(i-1).rotateZEoN(spokeSpacing));
    }
    
    // Colour is fixed here and never rewritten, while alpha starts at 0 and is set each frame. The
    // aspect division runs once per spoke, after all the rotations, so the rotating is done in
    // undistorted space.
    for (int i=0; i < 2+nVerts; ++i) {
      int place = 6*i;
      allData.put(place+2, ((float)Color.red(HALO_COLOR))/256.0f);
      allData.put(place+3, ((float)Color.green(HALO_COLOR))/256.0f);
      allData.put(place+4, ((float)Color.blue(HALO_COLOR))/256.0f);
      allData.put(place+5, 0.0f);
      if (i < nativeSpokes.size()) {
        nativeSpokes.get(i).x /= aspect;
      }
    }
  }
  
  public void update(float xPos, float yPos, float glBallWidth, double yardsOut) {
    xPos_ = xPos;
    yPos_ = yPos;
    glBallWidth_ = glBallWidth;
    yardsOut_ = yardsOut;
  }
  
  /**
   * Returns false when the ball is too close for a halo, which tells onDrawFrame to skip drawing.
   * Otherwise it writes the centre, the ring positions and the alpha into the buffer.
   */
  private boolean preDrawWork(float xPos, float yPos, float glBallWidth, double yardsOut) {
    if (!inited) {
      onSurfaceCreated(null, null);
    }
    if (yardsOut < YARDS_OUT_FOR_APPEARANCE) return false;
    
    float haloWidth = HALO_WIDTH_AS_PCT_OF_BALL * glBallWidth;
    float haloRadius = haloWidth / 2;
    float alpha = MAX_ALPHA;
    // Linear ramp: at 145 yards, alpha = (145-100)/(190-100)*0.125 = 0.0625.
    if (yardsOut < YARDS_OUT_FOR_MAX_ALPHA) {
      alpha = (float)((yardsOut-YARDS_OUT_FOR_APPEARANCE) /
          (YARDS_OUT_FOR_MAX_ALPHA-YARDS_OUT_FOR_APPEARANCE) * MAX_ALPHA);
    }
    allData.put(0, xPos);
    allData.put(1, yPos);
    allData.put(5, alpha);
    // Runs nVerts+1 times, and the last pass reuses spoke 0 through the modulo so the fan closes.
    // Vertex i+1 starts at float 6+6*i, which leaves vertex 0 for the centre.
    for (int i=0; i <= nVerts; ++i) {
      Physics.Vector v = nativeSpokes.get(i % nVerts);
      allData.put(6+6*i, (float)(xPos+v.x*haloRadius));
      allData.put(6+6*i+1, (float)(yPos+v.y*haloRadius));
      allData.put(6+6*i+5, alpha);
    }
    return true;
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    if (!preDrawWork(xPos_, yPos_, glBallWidth_, yardsOut_)) return;
    GLES20.glUseProgram(mProgram);
    aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
    aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");

    // The stride is 24 bytes. Position reads floats 0-1 and colour reads floats 2-5 of each
    // vertex, so the buffer position moves to 2 before the colour pointer is set.
    allData.position(0);
    GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 6*4, allData);
    GLES20.glEnableVertexAttribArray(aPositionLocation);
    allData.position(2);    
    GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT, false, 6*4, allData);
    GLES20.glEnableVertexAttribArray(aColorLocation);
    
    // Blending is needed for the per-vertex alpha to take effect, and it is switched off
    // afterwards so it does not stay on for whatever draws next.
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 2 + nVerts);
    
    GLES20.glDisable(GLES20.GL_BLEND);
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
