/*
 * Draws the tournament image as a circular HUD button whose size and spacing come from physical
 * inches, clamped to a percentage range of the display. The constructor works out the center and
 * radius in pixels, places the image matrix there, puts it on the HUD layer and sets draw class 1,
 * so it only draws while the renderer's draw class is 1. Being a Highlander, the renderer's
 * addDelegate hands it to the highlander map, which may return an earlier delegate to remove.
 * isInside hit-tests touches against the square around the circle.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.Highlander;

import javax.microedition.khronos.opengles.GL10;

/**
 * Buttons currently serve only one purpose, which is to be touched maybe
 */

public class TourneyButton extends ImageRenderer implements Highlander {

    public static final float BUTTON_RADIUS_INCHES = .2f;
    public static final float BUFFER_INCHES = .024f;
    public static final double NATIVE_W2H = 1.0000000000000000000;

    /** our button has to follow this limit, since we don't have any cropping/stretching stuff yet */
    public final static DispRange BUTTON_RADIUS_RNG = new DispRange().setPctRange(.06f, 0.105f);
    /** same idea as above, we shouldn't push our spacing beyond bleeding */
    public final static DispRange BUFFER_RNG = new DispRange().setPctRange(.01f, 0.025f);

    private int centerX, centerY, radius;
    private RectF bounds;

    public TourneyButton(Context imgContext, int surfWidthPx, int surfHeightPx) {
        super(imgContext, R.drawable.tourney, surfWidthPx, surfHeightPx, ImageRenderer.getCircleTextureMap(20));
        DisplayProfile dp = DisplayProfile.get();
        float radius_inches_a = dp.constrainedWidthInches(BUTTON_RADIUS_INCHES, BUTTON_RADIUS_RNG);
        float buffer = dp.constrainedWidthInches(BUFFER_INCHES, BUFFER_RNG);
        // The center sits three radii plus two buffers from the left edge and one radius plus one
        // buffer from the top; at 160 dpi with unclamped values (r .2 in, buffer .024 in) that is
        // (104, 36) with radius 32, i.e. bounds 72..136 by 4..68.
        this.centerX = Math.round((3.f * radius_inches_a + 2.f * buffer) * dp.getDpiX());
        this.centerY = Math.round((buffer + radius_inches_a) * dp.getDpiY());
        this.radius = Math.round(dp.getDpiX() * radius_inches_a);
        this.setDrawClass(1);

        int l = centerX - radius, t = centerY - radius, r = centerX + radius, b = centerY + radius;

        matrix.placeInBounds(l, t, r, b, false);
        this.setZVal(TransparentGLRenderer.HUD_GL_LAYER);
        this.bounds = new RectF(l, t, r, b);
    }

    public boolean isInside(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        // The test uses the square bounds, so touches in the corners just outside the circle still
        // count as hits.
        return bounds.contains(x, y);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        super.onDrawFrame(unused);
    }
}
