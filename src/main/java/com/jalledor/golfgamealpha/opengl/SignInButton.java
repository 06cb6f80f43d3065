/*
 * Shows the sign-in image through a circle texture map in a square near the top-left corner, sized
 * from the screen width alone, and offers a touch test for it.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * Presses and responds to press
 */
public class SignInButton extends ImageRenderer {
    private int centerX;
    private int centerY;
    private int radius;
    public static final double BUTTON_RADIUS_AS_PCT_OF_WIDTH = 0.08;
    public static final double BUFFER_AS_PCT_OF_WIDTH = 0.01;
    public static final double NATIVE_W2H = 1.0;

    //Rect
    private RectF bounds;

    public SignInButton(Context c, int screenW, int screenH) {
        super(c, R.drawable.sign_in_button, screenW, screenH, ImageRenderer.getCircleTextureMap(20));

        // With screenW = 1000, the center is (90, 90) and the radius is 80, so the square spans 10
        // to 170 on both axes. centerY reuses the x value, so screenH does not affect placement.
        centerX = (int) (screenW * 0.09);
        centerY = centerX;
        radius = (int) (screenW * 0.16) / 2;

        setDrawClass(1);
        int left = (centerX - radius);
        int top = (centerY - radius);
        int right = (centerX + radius);
        int bot = (centerY + radius);
        matrix.placeInBounds(left, top, right, bot, false);
        setZVal(99999f);

        bounds = new RectF(left, top, right, bot);
    }

    public boolean isInside(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Only the right and bottom edges are checked. With the numbers above, any touch at x <
        // 170 and y < 170 returns true, including touches left of or above the square.
        if (x < (float) (centerX + radius) && y < (float) (centerY + radius))
            return true;

        return false;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
    }
}
