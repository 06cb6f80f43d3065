/*
 * Places a drag-hint icon, sized as a fraction of screen width, near a tapped point and reports
 * whether touches land on it. Every placement goes through the four-argument setPosition(), which
 * moves the image and records the bounds that isInside() tests. onDrawFrame() wraps the base image
 * draw in alpha blending.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.utility.Highlander;

import javax.microedition.khronos.opengles.GL10;

public class GLDragPrompt extends ImageRenderer implements Highlander {

  public static final double NATIVE_W2H = 1.025;  // bitmap width-to-height ratio
  public static final double ICON_WIDTH_AS_PCT_OF_WIDTH = 0.1;
  public static final double OFFSET_FROM_TARG_AS_PCT_OF_WIDTH = 0.07;
  public static final double BUFFER_AS_PCT_OF_WIDTH = 0.01;
  
  private int width;
  private int height;

  // placement bounds of the icon; isInside() pads them a little for easier tapping.
  private RectF bounds;
  private int centerX;
  private int centerY;
  
  public GLDragPrompt(Context con, int screenWidth, int screenHeight) {
    super(con, R.drawable.drag_suggest, screenWidth, screenHeight,
      VERTEX_DATA_NON_MIRRORED);
    
    // For example, a 1080-pixel-wide screen gives a 108x105 icon.
    width = (int) Math.round(screenWidth * ICON_WIDTH_AS_PCT_OF_WIDTH);
    height = (int) Math.round(width / NATIVE_W2H);
    
    setZVal(99999.0f);  // drawn on top
    // The two-argument setPosition() centres the icon on its point, so this puts it at left -1.5
    // widths and top -1.5 heights, wholly off screen.
    setPosition(-width, -height);  // and out of our field of view
  }
  
  public void setPosition(int left, int top, int right, int bottom) {
    matrix.placeInBounds(left, top, right, bottom, false);
    bounds = new RectF(left, top, right, bottom);
  }

  public void setPosition(int left, int top) {
    int sizeBuf = (width/2);
    left -= sizeBuf;
    top -= (height/2);
    setPosition(left, top, left+width, top+height);
  }
  
  /**
   * The icon goes left or right of the tap by 7% of screen width. It goes below the tap in the
   * upper half of the screen and above it in the lower half, since screen y grows downward. For
   * example, on 1080x1920 with tap (500, 400) on the right, the offset is 76 and the bounds are
   * 576..684 by 476..581.
   */
  public void placeRelativeToTarget(Point tap, boolean onRight) {
    int offset = (int) Math.round(screenWidth * OFFSET_FROM_TARG_AS_PCT_OF_WIDTH);
    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;
    if (onRight) {
      left = tap.x + offset;
    } else {
      left = tap.x - (offset + width);
    }
    right = left + width;
    if (tap.y < (screenHeight/2)) {
      top = tap.y + offset;
    } else {
      top = tap.y - (offset + height);
    }
    bottom = top + height;
    setPosition(left, top, right, bottom);
  }
  
  /** Whether the event lies within the bounds, padded by a fifth of their height on each side. */
  public boolean isInside(MotionEvent event) {
    // For a 105-pixel-high icon the pad is 21 pixels, and the same pad is applied to the left and
    // right edges.
    float bufX = bounds.height() * 0.2f;
    float x = event.getX();
    float y = event.getY();
    if (x < (bounds.left-bufX)) return false;
    if (y < (bounds.top-bufX)) return false;
    if (y > (bounds.bottom+bufX)) return false;
    if (x > (bounds.right+bufX)) return false;
    return true;
  }
  
  
  @Override
  public void onDrawFrame(GL10 gl) {
    // Blending lets the bitmap's transparent pixels show what lies beneath, and it is switched off
    // after the draw.
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    super.onDrawFrame(gl);
    GLES20.glDisable(GLES20.GL_BLEND);
  }

}
