/*
 * Draws the course selector bitmap as a GL overlay, writes the current course name over it through
 * a text atlas, and passes taps on to a real Android Spinner. The static factories read the screen
 * size from DisplayProfile, turn inch bounds into a pixel rectangle and place the image.
 * setLocation() also fixes the text centre and the width limit that setText() later uses to shrink
 * long names. Drawing and surface events go to the image first and then to the atlas, so the text
 * lies on top.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.Highlander;
import com.jalledor.golfgamealpha.utility.NonMonoLineOfText;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLCourseSpinner extends ImageRenderer implements Highlander {

  public static final float NATIVE_W2H = 6.3f;  // native bitmap is this many times as wide as tall
  public static final float MAX_WIDTH_INCHES = 2.3f;
  public static final float INCHES_FROM_BOTTOM = 0.3f;
  public static final float NOMINAL_SCREEN_WIDTH_PCT = 0.7f;
  /**
   * The text is centred 36.6% of the way across the image rather than at its middle.
   */
  public static final float TEXT_CTR_PCT_X = 0.3663834f;
  public static final float NOMINAL_TEXT_HEIGHT_PCT = 0.6f;
  public static final float TEXT_BUFFER_INCHES = 0.03f;
  
  TextAtlas textAtlas;
  TextAtlas.LineOfText labelLOT;
  RectF bounds;
  Spinner actualSpinner;
  
  float pixBufferX;
  int txtCtrPixX;
  int txtCtrPixY;
  int maxTextWidthPixels;
  float nominalCharWidthPixels;
  float nominalCharWidthAsPct;
  
  
  private GLCourseSpinner(Context con, int screenWidthPixels, int screenHeightPixels) {
    super(con, R.drawable.select_course_spinner, screenWidthPixels, screenHeightPixels,
      VERTEX_DATA_NON_MIRRORED);
    textAtlas = null;
    labelLOT = null;
    bounds = null;
    actualSpinner = null;

    textAtlas = new TextAtlas(con, R.drawable.roboto_atlas,
        screenWidthPixels, screenHeightPixels, NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO);
    textAtlas.setDoBlending(true);
        
    setZVal(99999.0f);  // in front of other game elements
    setDrawClass(1);  // draw overlays after game elements are drawn
    
    txtCtrPixX = -3000;  // off screen until setLocation() places the text
    txtCtrPixY = -3000;
    labelLOT = new NonMonoLineOfText(
        NonMonoLineOfText.ROBOTO_CUTS,
        86, "", 0.007f,
        screenWidthPixels, screenHeightPixels);
    textAtlas.postAddLine(labelLOT);
  }
  
  /**
   * Returns null when DisplayProfile is not ready. The text buffer must be set before
   * setLocation(), because setLocation() uses it to compute the text width limit.
   */
  public static GLCourseSpinner fromInchBounds(
      Context con, float xIn1, float yIn1, float xIn2, float yIn2) {
    DisplayProfile dp = DisplayProfile.get();
    if (dp == null) {
      Tools.logE("DisplayProfile not initialized!!!");
      return null;
    }
    Tools.logW("Setting GL course spinner bounds to "+xIn1+" "+yIn1+" "+xIn2+" "+yIn2);
    Rect r = dp.computePixelBounds(xIn1, yIn1, xIn2, yIn2);
    GLCourseSpinner gcs = new GLCourseSpinner(con, dp.getPixelWidth(), dp.getPixelHeight());
    
    gcs.setPixBufferX(dp.getDpiX()*TEXT_BUFFER_INCHES);
    gcs.setLocation(r);
    return gcs;
  }
  
  public static GLCourseSpinner fromDefaultPlacement(Context con) {
    DisplayProfile dp = DisplayProfile.get();
    if (dp == null) {
      Tools.logE("DisplayProfile not initialized!!!");
      return null;
    }
    // inchBufX starts as a fraction of screen width per side. On a 2.5-inch-wide screen, 70% is
    // 1.75 in, under the 2.3 in cap, so each side keeps 0.375 in. On a 4-inch screen, 2.8 in is
    // over the cap, which gives (1-2.3/4)/2 = 0.2125, meaning 0.85 in per side and a control 2.3
    // in wide.
    float inchBufX = 0.15f;
    float gcsWidth = dp.getInchWidthF() * NOMINAL_SCREEN_WIDTH_PCT;
    if (gcsWidth > MAX_WIDTH_INCHES) {
      inchBufX = (1.0f-(MAX_WIDTH_INCHES / dp.getInchWidthF()))/2.0f;
    }
    
    inchBufX *= dp.getInchWidthF();
    gcsWidth = dp.getInchWidthF() - (2.0f * inchBufX);
    // The height follows the bitmap's proportions, and the bottom edge sits 0.3 in above the
    // bottom of the screen.
    float gcsHeight = gcsWidth / NATIVE_W2H;
    return fromInchBounds(con, inchBufX, dp.getInchHeightF() - (gcsHeight+INCHES_FROM_BOTTOM),
                          (inchBufX + gcsWidth), (dp.getInchHeightF() - INCHES_FROM_BOTTOM));
  }

  public void setActualSpinner(Spinner asp) {
    actualSpinner = asp;
  }
  
  /**
   * Returns false when no Spinner is attached; otherwise it simulates a click on the Spinner so
   * its selection list opens.
   */
  public boolean openCourseSelector() {
    if (actualSpinner == null) return false;
    actualSpinner.performClick();
    return true;
  }
  
  public void setPixBufferX(float f) {
    pixBufferX = Math.round(f);
  }
  
  public void setLocation(Rect r) {
    getMatrix().placeInBounds(r, false);
    bounds = new RectF(r);
    txtCtrPixY = r.centerY();
    float txtOffsetX = r.width() * TEXT_CTR_PCT_X;
    txtCtrPixX = Math.round(((float)r.left) + txtOffsetX);
    // Twice the offset from the left edge, minus a buffer on each side. For example, a
    // 600-pixel-wide rect with a 5-pixel buffer leaves 2*219.8-10 ≈ 430 pixels for text.
    maxTextWidthPixels = Math.round((txtOffsetX * 2.0f) - (pixBufferX * 2.0f));
    // Character width for text that fills 60% of the rect's height, using the line's own
    // width-to-height ratio.
    nominalCharWidthPixels =
        ((float)r.height()) * NOMINAL_TEXT_HEIGHT_PCT * labelLOT.getCharW2H();
    nominalCharWidthAsPct = nominalCharWidthPixels / screenWidth;
  }
  
  public void setText(String text) {
    float cwpct = nominalCharWidthAsPct;
    // Estimates the width as length times the nominal character width. If that exceeds the limit,
    // the character width is scaled by limit/estimate: 20 characters of 30 pixels (600) against a
    // 430 limit shrink by about 0.72. Empty or short text keeps the nominal size.
    float textWidth = text.length() * nominalCharWidthPixels;
    if (textWidth > maxTextWidthPixels) {
      float shrinkage = ((float) maxTextWidthPixels) / textWidth;
      cwpct *= shrinkage;
    }
    labelLOT.update(text, cwpct, txtCtrPixX, txtCtrPixY);
  }
  
  public boolean isInside(MotionEvent event) {
    
    // Returns false until setLocation() has run. Points exactly on an edge count as inside.
    if (bounds == null) return false;
    float x = event.getX();
    float y = event.getY();

    if (x < bounds.left) return false;
    if (y < bounds.top) return false;
    if (y > bounds.bottom) return false;
    if (x > bounds.right) return false;
    
    return true;
  }
  
  @Override
  public void onDrawFrame(GL10 gl) {
    super.onDrawFrame(gl);
    textAtlas.onDrawFrame(gl);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig conf) {
    super.onSurfaceCreated(gl, conf);
    textAtlas.onSurfaceCreated(gl, conf);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    super.onSurfaceChanged(gl, width, height);
    textAtlas.onSurfaceChanged(gl, width, height);
  }
  
}
