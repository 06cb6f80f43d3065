/*
 * Draws the flagstick image plus a flat red triangular flag attached to it, and hides both while
 * the camera is turning or while the flag is out. Visibility combines the state last asked for
 * through setVisible with a camera-updating flag. Any new heading from CameraManager sets that
 * flag, and setCamUpdating(false) clears it. doSubclassPreDrawWork places the nested GLFlag's
 * triangle from the stick's size and midpoint. GLFlag compiles its own shader program, doing so
 * lazily if its surface callback has not yet run.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.CameraManager;
import com.jalledor.golfgamealpha.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

////////////////////////////////////////////////
//GLFlagstick
////////////////////////////////////////////////
public class GLFlagstick extends ImageRenderer implements CameraManager.CamHeadingChangeListener {

    public static float FLAGSTICK_W2H = 0.06666667f;    //width-to-height ratio of the flagstick graphic
    private boolean camNotUpdating = true;              //don't display if cam is heading+tilting
    /**
     * Visibility last asked for through setVisible, kept so that camera updates can hide the stick
     * and later restore it.
     */
    private boolean nativeVisState = true;
    private boolean flagOut = false;                    //don't display if flag is out
    private GLFlag flagImpl;

    public GLFlagstick(Context c, int surfaceWidth, int surfaceHeight) {
        super(c, R.drawable.flagstick, surfaceWidth, surfaceHeight);
        flagImpl = new GLFlag();
    }

    /**
     * Both parts are shown only when asked and the camera is still; for example, setVisible(true)
     * during a heading change still leaves them hidden.
     */
    @Override
    public void setVisible(boolean showing) {
        nativeVisState = showing;
        super.setVisible(nativeVisState && camNotUpdating);
        flagImpl.setVisible(nativeVisState && camNotUpdating);
    }

    /**
     * Re-applies the stored state, so a call with false restores whatever setVisible last asked
     * for.
     */
    public void setCamUpdating(boolean camUpdating) {
        camNotUpdating = !camUpdating;
        super.setVisible(nativeVisState && camNotUpdating);
        flagImpl.setVisible(nativeVisState && camNotUpdating);
    }

    public void setFlagOut(boolean flagIsOut) {
        flagOut = flagIsOut;
    }

    @Override
    public void onHeadingChangeStart() {
    }

    @Override
    public void onNewCamHeading(float currentHeading) {
        // Any new heading hides the stick and flag; they stay hidden until setCamUpdating(false)
        // is called.
        setCamUpdating(true);
    }

    //position the flag relative to the flagstick graphic
    @Override
    public void doSubclassPreDrawWork() {
        flagImpl.preDrawWork(getWidth(), getHeight(), getMatrix().getMidPt());
    }

    @Override
    public void onDrawFrame(GL10 unused) {

        // With the flag out, neither the stick nor the flag is drawn.
        if (flagOut) return;

        super.onDrawFrame(unused);
        flagImpl.onDrawFrame(unused);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        super.onSurfaceCreated(unused, config);
        flagImpl.onSurfaceCreated(unused, config);
    }

    /**
     * A single opaque red triangle drawn with its own minimal shader program from an interleaved
     * buffer of three vertices, each holding x, y and then RGBA.
     */
    public static class GLFlag extends LayeredRenderer {

        public static final float HT_PCT_OF_POLE_HT = 0.23f;
        public static final float WIDTH_PCT_OF_POLE_HT = 0.43f;
        String vertexShaderSource = "attribute vec4 a_Position;" +
                "attribute vec4 a_Color;" +
                "varying vec4 v_Color;" +
                "void main() {" +
                "  v_Color = a_Color;" +
                "  gl_Position = a_Position;" +
                "  gl_PointSize = 10.0;" +
                "}";
        String fragmentShaderSource = "precision mediump float;" +
                "varying vec4 v_Color;" +
                "void main() {" +
                "  gl_FragColor = v_Color;" +
                "}";
        private FloatBuffer allData;
        private int mProgram;
        private int vertexShader;
        private int fragmentShader;
        private int aPositionLocation;
        private int aColorLocation;
        private boolean inited = false;

        public GLFlag() {

            //allocate floatbuffer (6 floats per vertex, times 3 vertices)
            allData = ByteBuffer.allocateDirect(3 * 6 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

            //fill floatbuffer with RGBA (no need to change this later)
            for (int i = 0; i < 3; i++) {
                allData.put((i * 6) + 2, 1.0f);   //r
                allData.put((i * 6) + 3, 0.0f);   //g
                allData.put((i * 6) + 4, 0.0f);   //b
                allData.put((i * 6) + 5, 1.0f);   //a
            }
        }

        /**
         * Writes only the x,y slots of the three vertices and leaves the constructor's colors
         * alone. The first vertex sits half the width and half the height from holePos. The second
         * is flagheight below it in y. The third reaches 0.43 of the height out in x, at their
         * middle y. Example: height 1.0, width 0.067 and holePos (0,0) give (0.0335,0.5),
         * (0.0335,0.27) and (0.4635,0.385).
         */
        public void preDrawWork(float holeWidth, float holeHeight, PointF holePos) {

            //set up the shader program if the surface hasn't done it yet
            if (!inited) {
                // mProgram is 0 until onSurfaceCreated runs, so this makes sure a linked program
                // exists before onDrawFrame uses it.
                this.onSurfaceCreated(null, null);
            }

            //set position of triangle
            float startX = holePos.x + (holeWidth / 2.0f);
            float startY = holePos.y + (holeHeight / 2.0f);
            float flagheight = (HT_PCT_OF_POLE_HT * holeHeight);
            allData.put(0, startX);
            allData.put(1, startY);
            allData.put(6, startX);
            allData.put(7, startY - flagheight);
            allData.put(12, startX + (WIDTH_PCT_OF_POLE_HT * holeHeight));
            allData.put(13, (startY + (startY - flagheight)) / 2.0f);
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
        }

        ;

        @Override
        public void onIndexChange(int newIndex) {
        }

        @Override
        public void onDrawFrame(GL10 unused) {

            GLES20.glUseProgram(mProgram);

            // Attribute locations are looked up again from the linked program on every draw.
            aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
            aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");

            // Interleaved layout with a 24-byte stride (six floats): starting at float 0, GL reads
            // x,y, and starting at float 2 it reads the four color floats of the same vertex.
            allData.position(0);
            GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, ((2 + 4) * 4), allData);
            GLES20.glEnableVertexAttribArray(aPositionLocation);

            allData.position(2);
            GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT, false, ((2 + 4) * 4), allData);
            GLES20.glEnableVertexAttribArray(aColorLocation);

            // Three vertices drawn as a strip make exactly one triangle.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 3);
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // Each call builds a new program and sets inited, after which preDrawWork stops
            // compiling on its own.
            vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
            fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);
            GLES20.glLinkProgram(mProgram);
            inited = true;
        }
    }

}
