/*
 * Draws a tree that fades out in eleven alpha steps below the opaque image, or switches to a
 * highlighted image, showing one image at a time. All instances share one static set of thirteen
 * GLTree templates. init loads them once, the static onSurfaceCreated sets up their GL state once,
 * and onResume clears both flags so the work is redone. Each instance wraps every template in a
 * CopiedImageRenderer and picks one by index: 0 is the opaque tree, 1 to 11 are ever fainter
 * copies and 12 is the highlight.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFadingTree extends SwappableImageRenderer {

    /**
     * Slot of the highlighted image, one past the last fade step; it also equals the length of
     * thresholds, which is what stops setFadeVal at the array's end.
     */
    private static final int HIGHLIGHT_IDX = 12;
    private static final double HIGHLIGHT_CODE = -2.0;
    /**
     * Lower bound of the fade value for each index: setFadeVal moves on while the value is below
     * the current bound, so index i is chosen for values from thresholds[i] up to just under
     * thresholds[i-1].
     */
    private static double[] thresholds =
            new double[]{0.95, 0.85, 0.75, 0.65, 0.55, 0.45, 0.35, 0.25, 0.175, 0.125, 0.075, -0.01};
    private static GLTree[] treeTemplates;
    private static boolean templatesLoaded;
    private static boolean templatesInited;

    static {
        treeTemplates = new GLTree[HIGHLIGHT_IDX + 1];
        for (int i = 0; i < treeTemplates.length; i++)
            treeTemplates[i] = null;
        templatesLoaded = false;
        templatesInited = false;
    }

    /**
     * Index to go back to when the highlight is removed; setSelectedIndex records every index
     * except HIGHLIGHT_IDX.
     */
    private int lastUnhighlightedIndex;

    /**
     * Runs from every constructor but loads only while templatesLoaded is false; entry i is the
     * image that setFadeVal selects for index i, from full opacity down to the faintest copy.
     */
    private static void init(Context c, int surfaceWidth, int surfaceHeight) {
        if (templatesLoaded) return;
        treeTemplates[0] = new GLTree(c, R.drawable.tree_clean_tall, surfaceWidth, surfaceHeight);
        treeTemplates[1] = new GLTree(c, R.drawable.tree_clean_tall_alpha_90, surfaceWidth, surfaceHeight);
        treeTemplates[2] = new GLTree(c, R.drawable.tree_clean_tall_alpha_80, surfaceWidth, surfaceHeight);
        treeTemplates[3] = new GLTree(c, R.drawable.tree_clean_tall_alpha_70, surfaceWidth, surfaceHeight);
        treeTemplates[4] = new GLTree(c, R.drawable.tree_clean_tall_alpha_60, surfaceWidth, surfaceHeight);
        treeTemplates[5] = new GLTree(c, R.drawable.tree_clean_tall_alpha_50, surfaceWidth, surfaceHeight);
        treeTemplates[6] = new GLTree(c, R.drawable.tree_clean_tall_alpha_40, surfaceWidth, surfaceHeight);
        treeTemplates[7] = new GLTree(c, R.drawable.tree_clean_tall_alpha_30, surfaceWidth, surfaceHeight);
        treeTemplates[8] = new GLTree(c, R.drawable.tree_clean_tall_alpha_20, surfaceWidth, surfaceHeight);
        treeTemplates[9] = new GLTree(c, R.drawable.tree_clean_tall_alpha_15, surfaceWidth, surfaceHeight);
        treeTemplates[10] = new GLTree(c, R.drawable.tree_clean_tall_alpha_10, surfaceWidth, surfaceHeight);
        treeTemplates[11] = new GLTree(c, R.drawable.tree_clean_tall_alpha_5, surfaceWidth, surfaceHeight);
        treeTemplates[HIGHLIGHT_IDX] = new GLTree(c, R.drawable.tree_clean_tall_highlighted, surfaceWidth, surfaceHeight);
        templatesLoaded = true;
    }

    /**
     * Clears both flags, so the next constructor reloads the templates and the next
     * onSurfaceCreated sets up their GL state again.
     */
    public static void onResume() {
        templatesLoaded = false;
        templatesInited = false;
    }

    public GLFadingTree(Context c, int surfaceWidth, int surfaceHeight) {
        super();
        GLFadingTree.init(c, surfaceWidth, surfaceHeight);
        for (int i = 0; i < treeTemplates.length; i++) {
            add(new CopiedImageRenderer(treeTemplates[i]));
        }
        // Starts opaque, which also seeds lastUnhighlightedIndex with 0.
        setSelectedIndex(0);
    }

    @Override
    public void setSelectedIndex(int newIndex) {
        super.setSelectedIndex(newIndex);
        if (newIndex != HIGHLIGHT_IDX)
            lastUnhighlightedIndex = newIndex;
    }

    /**
     * Index 0 and the highlight image are drawn without blending; every other index is a partly
     * transparent copy.
     */
    public boolean currentlyOpaque() {
        return (getSelectedIndex() == 0 || getSelectedIndex() == HIGHLIGHT_IDX);
    }

    public void highlight() {
        setSelectedIndex(HIGHLIGHT_IDX);
    }

    public void unhighlight() {
        setSelectedIndex(lastUnhighlightedIndex);
    }

    /**
     * Example: 0.5 is below 0.95, 0.85, 0.75, 0.65 and 0.55 but not 0.45, so index 5 is chosen,
     * while 1.0 stays at 0. A value below every bound walks on to index 12 and the break ends the
     * loop there, so the twelve-entry thresholds array is never read past its end.
     */
    public void setFadeVal(double fv) {
        int desiredIndex = 0;
        while (fv < thresholds[desiredIndex]) {
            desiredIndex++;
            if (desiredIndex == HIGHLIGHT_IDX) break;
        }
        setSelectedIndex(desiredIndex);
    }

    public void updateDistFromFocalPlane(double distFromFocalPlane) {
        setFadeVal(GLFadingTree.getFadeVal(distFromFocalPlane));
    }

    public static void onSurfaceCreated() {
        if (templatesInited) return;
        for (int i = 0; i < treeTemplates.length; i++) {
            treeTemplates[i].onSurfaceCreated(null, null);
        }
        templatesInited = true;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Sets up the shared templates rather than per-instance state, so only the first surface
        // creation after onResume does any GL work.
        GLFadingTree.onSurfaceCreated();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Blending is turned on only for translucent copies and turned off again after the draw,
        // so it does not carry over to later draws.
        boolean needsAlpha = !currentlyOpaque();

        if (needsAlpha) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        super.onDrawFrame(gl);

        if (needsAlpha) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Maps distance linearly onto the fade scale: 50 gives 0.5 and index 5, and 95 or more gives
     * at least 0.95 and the opaque tree.
     */
    public static double getFadeVal(double distFromFocalPlane) {
        return distFromFocalPlane / 100.0;
    }

}
