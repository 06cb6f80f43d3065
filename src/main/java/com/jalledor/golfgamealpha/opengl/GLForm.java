/*
 * Draws a form as a rounded-rectangle background with a list of child renderers on top of it.
 * Every surface, draw and index callback goes first to the background, if there is one, and then
 * to each component in list order. As a result, later components paint over earlier ones, and all
 * of them paint over the background.
 */
package com.jalledor.golfgamealpha.opengl;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLForm extends LayeredRenderer {

    public static final int DEFAULT_BACKGROUND_COLOR = Color.argb(255, 255, 255, 255);
    public static final float DEFAULT_CORNER_RADIUS_AS_WIDTH_PCT = 0.03f;
    public static final float DEFAULT_BUFFER_AS_WIDTH_PCT = 0.03f;
    public static final int DEFAULT_CORNER_SPOKES = 10;
    protected GLRoundedRect bkgrd; //rounded background behind the form's components
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private float cornerRadiusAsWidthPct = DEFAULT_CORNER_RADIUS_AS_WIDTH_PCT;
    private float bufferAsWidthPct = DEFAULT_BUFFER_AS_WIDTH_PCT;
    protected List<LayeredRenderer> components;

    public GLForm(double desiredW2H) {
        super(99999);
        // Field initializers have already run at this point, so the background is built with the
        // default corner radius and the white background color.
        bkgrd = new GLRoundedRect(desiredW2H, cornerRadiusAsWidthPct, DEFAULT_CORNER_SPOKES, backgroundColor);
        components = new ArrayList<>();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The null check lets a subclass drop the background by setting bkgrd to null.
        if (bkgrd != null) bkgrd.onDrawFrame(gl);
        for (LayeredRenderer l : components) {
            l.onDrawFrame(gl);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (bkgrd != null) bkgrd.onSurfaceChanged(gl, width, height);
        for (LayeredRenderer l : components) {
            l.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (bkgrd != null) bkgrd.onSurfaceCreated(gl, config);
        for (LayeredRenderer l : components) {
            l.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onIndexChange(int newIndex) {
        if (bkgrd != null) bkgrd.onIndexChange(newIndex);
        for (LayeredRenderer l : components) {
            l.onIndexChange(newIndex);
        }
    }
}
