/*
 * Base for form parts: subclasses report their size through getComponentBounds. Each surface, draw
 * and index callback is passed on to the optional graphic, and does nothing while no graphic is
 * set.
 */
package com.jalledor.golfgamealpha.opengl;

import android.graphics.PointF;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLFormComponent extends LayeredRenderer {

    protected BoilerplateGraphic graphic;
    /**
     * Stored by setShiftY for subclasses; this class never reads it.
     */
    protected float currentShiftY;

    public GLFormComponent() {
        super(100000f);
        graphic = null;
    }

    public void setGraphic(BoilerplateGraphic nextGraphic) {
        // The new graphic gets no onSurfaceCreated call here, only the callbacks that arrive after
        // the swap.
        graphic = nextGraphic;
    }

    public abstract PointF getComponentBounds();

    public void setShiftY(float shiftY) {
        currentShiftY = shiftY;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (graphic != null) graphic.onDrawFrame(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (graphic != null) graphic.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (graphic != null) graphic.onSurfaceCreated(gl, config);
    }

    @Override
    public void onIndexChange(int newIndex) {
        if (graphic != null) graphic.onIndexChange(newIndex);
    }
}
