/*
 * Draws a green's grid as small translucent diamond dots that move along grid lines, placed
 * relative to the ball through a focal-plane projection. Setters store a GreenGridDEM model, a
 * FocalPlaneProfile and the ball position; the model and ball together fix offsetFromBall. Each
 * frame, onDrawFrame calls preDrawWork. That lets the model cull, regenerate and advance its dots,
 * then projects each visible dot to the screen and writes it as a six-vertex fan into one
 * interleaved buffer. onDrawFrame then draws one blended fan per dot with the program built in
 * onSurfaceCreated.
 */
package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLES20;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.FocalPlaneProfile;
import com.jalledor.golfgamealpha.Physics;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.GreenGrid;
import com.jalledor.golfgamealpha.utility.GreenGridDEM;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLGreenGrid extends LayeredRenderer {

    /**
     * Physical dot radius, which DisplayProfile bounds with DOT_RADIUS_RNG before converting it to
     * GL units.
     */
    public static final float DOT_RADIUS_INCHES = 0.006f;
    /**
     * Buffer capacity in dots; more visible dots than this would index past the buffer, so put
     * would throw and onDrawFrame would log the error and skip the frame.
     */
    public static final int MAX_DOTS = 8192;
    public static final DispRange DOT_RADIUS_RNG = new DispRange().setMinPix(2.2f).setPctRange(0.002f, 0.005f);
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
    protected GreenGridDEM model;
    protected FocalPlaneProfile fpp;
    protected LatLng ballPos;
    protected int screenWidth;
    protected int screenHeight;
    protected double screenW2H;
    protected double globalRadiusXGL;
    protected double globalRadiusYGL;
    /**
     * Vector from the ball to the model's context center, rotated into the context's frame; it
     * stays null until both the model and the ball position are set.
     */
    private Physics.Vector offsetFromBall;
    private boolean inited;
    private FloatBuffer allData;
    private int mProgram;
    private int vertexShader;
    private int fragmentShader;
    private int aPositionLocation;
    private int aColorLocation;
    private int nDotsToDraw;
    /**
     * Time of the previous preDrawWork; -1 means no frame yet, so the first frame draws the dots
     * without advancing them.
     */
    private long lastDrawAtMillis;

    public GLGreenGrid(int surfaceWidth, int surfaceHeight) {
        super();

        this.model = null;
        this.fpp = null;
        this.ballPos = null;
        this.offsetFromBall = null;
        this.inited = false;
        this.setZVal(100000);

        this.screenWidth = surfaceWidth;
        this.screenHeight = surfaceHeight;
        this.screenW2H = ((double) surfaceWidth) / ((double) surfaceHeight);
        //figure out the real-world radius of each dot
        DisplayProfile dp = DisplayProfile.get();
        // The same inch radius is converted separately per axis because GL spans -1..1 both across
        // and down over unequal pixel counts, which keeps each dot the same physical size in both
        // directions.
        float localRadiusX = dp.constrainedWidthInches(DOT_RADIUS_INCHES, DOT_RADIUS_RNG);
        float localRadiusY = localRadiusX;
        globalRadiusXGL = dp.inchWidth2GL(localRadiusX);
        globalRadiusYGL = dp.inchHeight2GL(localRadiusY);


        //6 vertices per dot (a triangle fan)
        //6 floats per vertex (x, y, r, g, b, a)
        //4 bytes per float
        allData = ByteBuffer.allocateDirect(MAX_DOTS * 6 * 6 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        //fill floatbuffer with RGBA (no need to change this later)
        for (int i = 0; i < (MAX_DOTS * 6); i++) {
            allData.put((i * 6) + 2, 1.0f);   //r
            allData.put((i * 6) + 3, 1.0f);   //g
            allData.put((i * 6) + 4, 1.0f);   //b
            allData.put((i * 6) + 5, 0.3f);   //a
        }

        nDotsToDraw = 0;
        lastDrawAtMillis = -1L;
    }

    public void setGreenGridDEM(GreenGridDEM m) {
        model = m;
        updateOffsetFromBall();
    }

    public void setFPP(FocalPlaneProfile fplanePrf) {
        fpp = fplanePrf;
    }

    public void setBallPos(LatLng ballLoc) {
        ballPos = ballLoc;
        updateOffsetFromBall();
    }

    private void updateOffsetFromBall() {
        // Returns quietly until both inputs are set. Example: if the heading from ball to center
        // equals the context direction, the rotation is zero and the offset is (0, dist), straight
        // along the context's y axis.
        if (model == null || ballPos == null) return;
        //set the offset from the ball...
        double dist = Tools.distanceToM(ballPos, model.getCtxtCtr());
        double hdng = Tools.headingToRads(ballPos, model.getCtxtCtr());
        offsetFromBall = new Physics.Vector(0, dist, 0).rotateZEoN(hdng - model.getCtxtDirRadsEON());
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    }

    ;

    @Override
    public void onIndexChange(int newIndex) {
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        // Must run with a current GL context before the first draw, because onDrawFrame uses
        // mProgram without checking inited.
        vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);

        inited = true;
    }

    private void setDotColor(int index, double colorVal) {
        int dotOffset = 6 * index;
        allData.put(dotOffset + 2, (float) colorVal);
    }

    private void fixDotColors(int nDotsTotal, double minVal, double maxVal) {
        //get the range of colors in the grid array
        float dotMin = (float) minVal;
        float dotRange = (float) maxVal - dotMin;

        for (int i = 0, dotOffset2 = 2; i < nDotsTotal; i++) {

            //normalize the stored value of the dot's first vertex
            float colorVal = allData.get(dotOffset2);
            colorVal = (colorVal - dotMin) / dotRange;

            //get RGB
            float R = 0.0f;
            float G = 0.0f;
            float B = 1.0f;

            if (colorVal <= 0.5f) {
                R = colorVal * 2f;
                G = R;
            } else {
                R = 1.0f;
                G = (1.0f - colorVal) * 2.0f;
                B = G;
            }

            //set RGB on all 6 vertices of the dot
            for (int j = 0; j < 6; j++) {
                allData.put(dotOffset2 + 0, R);
                allData.put(dotOffset2 + 1, G);
                allData.put(dotOffset2 + 2, B);
                dotOffset2 += 6;
            }
        }
    }

    private void setDot(int index, float glX, float glY) {
        //6-vertex triangle fan: center, top, left, bottom, right, top again to close it
        int dotOffset = 6 * index;
        allData.put(dotOffset + 0, glX);
        allData.put(dotOffset + 1, glY);
        allData.put(dotOffset + 6, glX);
        // The fan forms a diamond of four triangles with half-widths globalRadiusXGL and
        // globalRadiusYGL around the center.
        allData.put(dotOffset + 7, glY + (float) globalRadiusYGL);
        allData.put(dotOffset + 12, glX - (float) globalRadiusXGL);
        allData.put(dotOffset + 13, glY);
        allData.put(dotOffset + 18, glX);
        allData.put(dotOffset + 19, glY - (float) globalRadiusYGL);
        allData.put(dotOffset + 24, glX + (float) globalRadiusXGL);
        allData.put(dotOffset + 25, glY);
        allData.put(dotOffset + 30, glX);
        allData.put(dotOffset + 31, glY + (float) globalRadiusYGL);
    }

    private void setDot(int index, FocalPlaneProfile.ProjectedData data) {
        // Projected points are pixel offsets with y pointing down; scaling by 2/size and negating
        // y gives GL coordinates. For example, x 270 on a 1080-wide surface gives 0.5, y 480 on a
        // 1920-high surface gives -0.5, and (0,0) lands at the GL center.
        float glX = 2f * ((float) data.pt.x) / ((float) screenWidth);
        float glY = -2f * ((float) data.pt.y) / ((float) screenHeight);
        setDot(index, glX, glY);
    }

    /**
     * Needs model, fpp and offsetFromBall to be set. It culls and regenerates the dots and
     * advances them by the time since the last frame. It then writes the x-line dots followed by
     * the y-line dots into the buffer, back to back, and returns how many dots it wrote.
     */
    private int preDrawWork() {
        //first get ready for topo-related shenanigans
        model.cullAndGenerateDotsBalanced();

        //advance the dots
        long millis = FluxCapacitor.currentTimeMillis();
        if (lastDrawAtMillis > 0L) {
            // Elapsed time is truncated to whole int milliseconds.
            int elapsedMillis = (int) (millis - lastDrawAtMillis);
            model.advanceDots(elapsedMillis);
        }
        lastDrawAtMillis = millis;


        //draw dots running along the x-axis
        //nDotsSoFar advances by 6 per dot (one slot per fan vertex)
        int idx = -1;
        int nDotsSoFar = 0;
        double dblRayDist = 1e-3; //1mm
        for (GreenGrid.GridLine xGridLine : model.getXLines()) {
            // idx counts every line, even one whose dots are all skipped, so it matches the line's
            // position in getXLines for getDotLocModel.
            idx++;
            for (int dotIndex = 0; dotIndex < xGridLine.getNumCurrentDots(); dotIndex++) {

                // A skipped dot takes no slot, which keeps the written dots packed from the start
                // of the buffer.
                if (xGridLine.isDotOutsideDrawCutoff(dotIndex)) continue;

                //rotate
                Physics.Vector dotPos = model.getDotLocModel(true, idx, dotIndex)
                        .rotateZEoN(-model.getCtxtDirRadsEON());
                //offset
                double xOffset = offsetFromBall.x + dotPos.x;
                double yOffset = offsetFromBall.y + dotPos.y;
                //project
                FocalPlaneProfile.ProjectedData dotProj = fpp.meterSpaceProjectWithYPP(xOffset, yOffset, dblRayDist);
                //translate
                setDot(nDotsSoFar, dotProj);
                nDotsSoFar += 6;
            }
        }

        //draw dots running along the y-axis
        idx = -1;
        // Same steps for the y lines; nDotsSoFar carries on, so their dots follow the x-line dots
        // in the buffer.
        for (GreenGrid.GridLine yGridLine : model.getYLines()) {
            idx++;
            for (int dotIndex = 0; dotIndex < yGridLine.getNumCurrentDots(); dotIndex++) {

                if (yGridLine.isDotOutsideDrawCutoff(dotIndex)) continue;

                //rotate
                Physics.Vector dotPos = model.getDotLocModel(false, idx, dotIndex)
                        .rotateZEoN(-model.getCtxtDirRadsEON());
                //offset
                double xOffset = offsetFromBall.x + dotPos.x;
                double yOffset = offsetFromBall.y + dotPos.y;
                //project
                FocalPlaneProfile.ProjectedData dotProj = fpp.meterSpaceProjectWithYPP(xOffset, yOffset, dblRayDist);
                //translate
                setDot(nDotsSoFar, dotProj);
                nDotsSoFar += 6;
            }
        }

        // nDotsSoFar counts vertices, so dividing by 6 gives the number of dots.
        return nDotsSoFar / 6;
    }

    @Override
    public void onDrawFrame(GL10 unused) {

        // Any exception while building the frame, such as a null model, fpp or ball offset, is
        // logged and the frame is skipped without drawing.
        try {
            nDotsToDraw = preDrawWork();
        } catch (Exception e) {
            Tools.logE("GLGreenGrid.onDrawFrame error!\n" + e.toString());
            return;
        }

        // mProgram comes from onSurfaceCreated, which must already have run.
        GLES20.glUseProgram(mProgram);

        aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
        aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");

        // 24-byte stride: starting at float 0 feeds x,y, and starting at float 2 feeds r,g,b,a of
        // the same vertex.
        allData.position(0);
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, ((2 + 4) * 4), allData);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        allData.position(2);
        GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT, false, ((2 + 4) * 4), allData);
        GLES20.glEnableVertexAttribArray(aColorLocation);

        //draw a fan for each dot
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // One draw call per dot, starting at vertex i*6, because each dot is its own fan and
        // separate fans cannot share a single fan draw.
        for (int i = 0; i < nDotsToDraw; i++) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, i * 6, 6);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }


}
