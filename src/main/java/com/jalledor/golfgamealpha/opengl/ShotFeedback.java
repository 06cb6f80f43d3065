/*
 * Draws a power line and an accuracy line of text near the right edge of the screen, each over a
 * translucent dark box. The constructor sizes both lines from DisplayProfile and shrinks the
 * character width if the sample power text is too wide. It then builds the two boxes from the text
 * bounding boxes as twelve interleaved vertices in one direct float buffer. setPower and
 * setAccuracy change only the text, and the boxes keep their constructor size. onSurfaceCreated
 * must run before onDrawFrame, because it links the program that draws the boxes.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.Highlander;
import com.jalledor.golfgamealpha.utility.NonMonoLineOfText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ShotFeedback extends LayeredRenderer implements Highlander {
    //Background color behind the text
    public static int BACKGROUND_COLOR = Color.argb(140, 0, 0, 0);

    //Width of characters displayed on the screen
    protected static float CHAR_WIDTH_INCHES =.07f;
    /**
     * Percentage bounds passed with CHAR_WIDTH_INCHES to DisplayProfile.constrainedWidthInches;
     * the buffer ranges below pair with their inch values in the same way.
     */
    protected static DispRange CHAR_WIDTH_RNG = new DispRange().setPctRange(0.02f, 0.0425f);

    //Buffer on sides of text
    protected static float HORZ_BUFFER_INCHES = 0.3f;
    protected static DispRange HORZ_BUFFER_RNG = new DispRange().setPctRange(0.09f, 0.145f);

    //Buffer on vertical dimension, between power and accuracy
    protected static float VERT_BUFFER_INCHES = 0.15f;
    protected static DispRange VERT_BUFFER_RNG = new DispRange().setPctRange(0.025f, 0.046f);

    //How much room to give text
    protected static float MAX_TEXT_WIDTH_AS_SCREEN_PCT = 0.27f;

    //Font sets
    protected TextAtlas textAtlasPwr = null;
    /**
     * Each atlas holds one line, so onDrawFrame can draw the power and accuracy text
     * independently.
     */
    protected TextAtlas textAtlasAcc = null;

    //Line of Text for power
    protected TextAtlas.LineOfText pwrLOT = null;

    //Line of Text for accuracy
    protected TextAtlas.LineOfText accLOT = null;

    //flags for whether the text and background should be drawn
    protected boolean showPower = false;
    protected boolean showAccuracy = false;

    protected boolean powerDirty;
    protected boolean accuracyDirty;

    //Bytes per float
    private static final int BYTES_PER_FLOAT = 4;

    //Number of elements for vertex info
    private static final int POSITION_COMPONENT_COUNT = 2;

    //Number of elements for color
    private static final int COLOR_COMPONENT_COUNT = 4;

    //Number of total per vertex components
    private static final int VERT_COMP_COUNT = POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT;

    //Number of bytes between vertex indices
    private static final int STRIDE = (VERT_COMP_COUNT) * BYTES_PER_FLOAT;

    private int fragmentShader;
    private int mProgram;
    private int vertexShader;

    /**
     * Twelve vertices of six floats (x, y, r, g, b, a): vertices 0-5 form the power box fan and
     * vertices 6-11 form the accuracy fan.
     */
    private FloatBuffer allData;

    private int aColorLocation;
    private int aPositionLocation;

    private boolean inited;

    /**
     * All sizes and positions are computed once here from DisplayProfile.get(), which must already
     * describe the screen; this class never recomputes its boxes afterwards.
     */
    public ShotFeedback(Context c) {
        DisplayProfile dp = DisplayProfile.get();

        //Text atlases for power and accuracy
        textAtlasPwr = new TextAtlas(c, R.drawable.roboto_atlas, dp.getPixelWidth(), dp.getPixelHeight(), NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO);
        textAtlasPwr.setDoBlending(true);
        textAtlasAcc = new TextAtlas(c, R.drawable.roboto_atlas, dp.getPixelWidth(), dp.getPixelHeight(), NonMonoLineOfText.VERTEX_DATA_TEXT_ATLAS_ROBOTO);
        textAtlasAcc.setDoBlending(true);

        //Set Z-val all the way in the back
        setZVal(100000f);

        //Standard drawing class
        setDrawClass(0);

        // Dividing inches by the screen width in inches gives a fraction of the screen width, e.g.
        // 0.2 in on a 2.5 in screen gives 0.08.
        float charWidthPts = dp.constrainedWidthInches(CHAR_WIDTH_INCHES, CHAR_WIDTH_RNG);
        float charWidthPercentage = charWidthPts / dp.getInchWidthF();

        pwrLOT = new NonMonoLineOfText(NonMonoLineOfText.ROBOTO_CUTS,
                0x56,
                "105% Pwr",
                charWidthPercentage,
                dp.getPixelWidth(),
                dp.getPixelHeight()
        );

        textAtlasPwr.postAddLine(pwrLOT);
        pwrLOT.setAnchorPt(1f, 1f);

        accLOT = new NonMonoLineOfText(NonMonoLineOfText.ROBOTO_CUTS,
                0x56,
                "100% Acc",
                charWidthPercentage,
                dp.getPixelWidth(),
                dp.getPixelHeight()
        );

        textAtlasAcc.postAddLine(accLOT);
        // Both lines share the horizontal position and the split row, but power uses y anchor 1
        // and accuracy uses y anchor 0.
        accLOT.setAnchorPt(1f, 0f);

        //Put up some text (just to get the bounding width)
        float screenSpaceCharWidth = charWidthPts / dp.getInchWidthF();

        //Horz position
        int horzPos = Math.round(dp.getPixelWidth() * 0.99f);

        //Screen height
        int totalYPx = dp.getPixelHeight();

        // Power is placed at this mid-height row minus half the vertical buffer, and accuracy at
        // the row plus half the buffer.
        int vertSplitYPx = Math.round(totalYPx / 2f);

        //How much buffer to put on vertical edges
        int vertBufferPx = Math.round(dp.constrainedHeightInches(VERT_BUFFER_INCHES, VERT_BUFFER_RNG) * dp.getDpiY());

        //Setup render text
        pwrLOT.update("105% Pwr", screenSpaceCharWidth, horzPos, vertSplitYPx - (vertBufferPx / 2));

        //If this is too big
        float textWidthScreens = pwrLOT.getBboxF().width() / dp.getPixelWidth();
        // If the sample text spans more than 27% of the screen width, the character width is
        // scaled by the ratio, e.g. 0.36 screens gives 0.27/0.36 = 0.75. The power line is then
        // laid out again, so the bounding box read below reflects the new width.
        if (textWidthScreens > MAX_TEXT_WIDTH_AS_SCREEN_PCT) {
            screenSpaceCharWidth *= (MAX_TEXT_WIDTH_AS_SCREEN_PCT / textWidthScreens);
        }

        //Setup render text
        pwrLOT.update("105% Pwr", screenSpaceCharWidth, horzPos, vertSplitYPx - (vertBufferPx / 2));

        //Setup accuracy text
        accLOT.update("100% Acc", screenSpaceCharWidth, horzPos, vertSplitYPx + (vertBufferPx / 2));

        // The buffer allocated next holds 4 bytes x 2 boxes x 6 vertices x 6 components = 288
        // bytes (72 floats), in native byte order for use as a GL client-side array.
        inited = false;

        //Build the float buffer
        allData = ByteBuffer.allocateDirect(4 * 2 * 6 * 6).order(ByteOrder.nativeOrder()).asFloatBuffer();

        int packedColor = BACKGROUND_COLOR;

        Tools.logD("target color blue val = " + ((float) Color.blue(packedColor)) / 256f);

        //Distribute color evenly
        for (int i = 0; i < 12; i++) {
            // All 12 vertices get the same color, written with absolute puts at offsets 2-5 of
            // each 6-float slot. Each channel is divided by 256, so an alpha of 140 becomes about
            // 0.55.
            allData.put(i * VERT_COMP_COUNT + POSITION_COMPONENT_COUNT + 0, ((float) Color.red(packedColor)) / 256f);
            allData.put(i * VERT_COMP_COUNT + POSITION_COMPONENT_COUNT + 1, ((float) Color.green(packedColor)) / 256f);
            allData.put(i * VERT_COMP_COUNT + POSITION_COMPONENT_COUNT + 2, ((float) Color.blue(packedColor)) / 256f);
            allData.put(i * VERT_COMP_COUNT + POSITION_COMPONENT_COUNT + 3, ((float) Color.alpha(packedColor)) / 256f);
        }

        //Get the bounding box
        Rect bbox = pwrLOT.getBbox();

        //Convert bbox to gl units
        float bboxGLunitsLeft = dp.xPixel2GL(bbox.left);
        //Small offset
        bboxGLunitsLeft -= .02f;
        float bboxGLunitsTop = dp.yPixel2GL(bbox.top);
        float bboxGLunitsBottom = dp.yPixel2GL(bbox.bottom);

        //Box top (for now)
        allData.put(0, (bboxGLunitsLeft + 1f) / 2f);
        // Power fan layout: vertex 0 is the center, midway between the left edge (0.02 GL units
        // left of the text) and GL x = 1, and midway between bbox top and bottom. Vertices 1-4 are
        // top-right, top-left, bottom-left and bottom-right, and vertex 5 repeats top-right to
        // close the fan.
        allData.put(1, (bboxGLunitsTop + bboxGLunitsBottom) / 2f);
        allData.put(6, 1f);
        allData.put(7, bboxGLunitsTop);
        allData.put(12, bboxGLunitsLeft);
        allData.put(13, bboxGLunitsTop);

        //Box bottom
        allData.put(18, bboxGLunitsLeft);
        allData.put(19, bboxGLunitsBottom);
        allData.put(24, 1f);
        allData.put(25, bboxGLunitsBottom);
        allData.put(30, 1f);
        allData.put(31, bboxGLunitsTop);

        //Accuracy bounding box
        bbox = accLOT.getBbox();

        //Convert bbox to gl units
        bboxGLunitsLeft = dp.xPixel2GL(bbox.left) - .02f;
        // The accuracy box uses the same layout in floats 36-67. Its top is pushed away from its
        // bottom by 4% of the box height, e.g. a height of 0.1 GL units adds 0.004.
        bboxGLunitsTop = dp.yPixel2GL(bbox.top);
        bboxGLunitsBottom = dp.yPixel2GL(bbox.bottom);

        //Some padding
        bboxGLunitsTop += (bboxGLunitsTop - bboxGLunitsBottom) * 0.04f;

        //Box top
        allData.put(36, (bboxGLunitsLeft + 1f) / 2f);
        allData.put(37, (bboxGLunitsTop + bboxGLunitsBottom) / 2f);
        allData.put(42, 1f);
        allData.put(43, bboxGLunitsTop);
        allData.put(48, bboxGLunitsLeft);
        allData.put(49, bboxGLunitsTop);

        //Box bottom
        allData.put(54, bboxGLunitsLeft);
        allData.put(55, bboxGLunitsBottom);
        allData.put(60, 1f);
        allData.put(61, bboxGLunitsBottom);
        allData.put(66, 1f);
        allData.put(67, bboxGLunitsTop);

        powerDirty = true;
        accuracyDirty = true;
    }

    /**
     * Turns a fraction into a rounded percent, e.g. 0.953 becomes "95% Pwr"; values above 1 give
     * more than 100%.
     */
    public void setPower(double pwr) {
        int pctPwr = Math.round((float) (pwr * 100.0));
        pwrLOT.setText("" + pctPwr + "% Pwr");

        powerDirty = true;
    }

    public void setAccuracy(double acc) {
        int pctAcc = Math.round((float) (acc * 100.0));
        accLOT.setText("" + pctAcc + "% Acc");

        accuracyDirty = true;
    }

    /**
     * Read by onDrawFrame each frame to decide whether this readout's box and text are drawn.
     */
    public void setPowerVisible(boolean wantsToBeShown) {
        showPower = wantsToBeShown;
    }

    public void setAccuracyVisible(boolean wantsToBeShown) {
        showAccuracy = wantsToBeShown;
    }

    /**
     * Passes the position through unchanged, so the box vertices are already in GL clip
     * coordinates, and hands the per-vertex color to the fragment shader.
     */
    String vertexShaderSource =
                    "attribute vec4 a_Position;" +
                    "attribute vec4 a_Color;" +
                    "varying vec4 v_Color;" +
                    "void main() {" +
                    "  v_Color = a_Color;" +
                    "  gl_Position = a_Position;" +
                    "  gl_PointSize = 10.0;" +
                    "}";
    String fragmentShaderSource =
                    "precision mediump float;" +
                    "varying vec4 v_Color;" +
                    "void main() {" +
                    "  gl_FragColor = v_Color;" +
                    "}";

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!showPower && !showAccuracy) return;

        GLES20.glUseProgram(mProgram);

        aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
        aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");

        //Load position data
        allData.position(0);

        // Both attributes read the same buffer with a 24-byte stride. The color pointer is set
        // after moving the buffer position to float 2, where GL starts reading that attribute.
        GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, allData);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        //Load color data
        allData.position(POSITION_COMPONENT_COUNT);

        GLES20.glVertexAttribPointer(aColorLocation, COLOR_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, allData);
        GLES20.glEnableVertexAttribArray(aColorLocation);

        // Blending is enabled only while the two 6-vertex fans are drawn, so the box alpha of
        // about 0.55 lets the scene show through. It is disabled again before the atlases draw the
        // text on top.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        //Power background
        if (showPower) GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 6);

        //Accuracy
        if (showAccuracy) GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 6, 6);

        GLES20.glDisable(GLES20.GL_BLEND);

        //Draw text in the front
        if (showPower) textAtlasPwr.onDrawFrame(gl);
        if (showAccuracy) textAtlasAcc.onDrawFrame(gl);
    }

    @Override
    public void onIndexChange(int curScreenTile) {
        textAtlasPwr.onIndexChange(curScreenTile);
        textAtlasAcc.onIndexChange(curScreenTile);
    }

    /**
     * Only the atlases learn the new size; the box vertices keep their constructor positions.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        textAtlasPwr.onSurfaceChanged(gl, w, h);
        textAtlasAcc.onSurfaceChanged(gl, w, h);
    }

    /**
     * Needs a current GL context, so the program is created here rather than in the constructor.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig conf) {
        textAtlasAcc.onSurfaceCreated(gl, conf);
        textAtlasPwr.onSurfaceCreated(gl, conf);

        vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);

        inited = true;
    }
}
