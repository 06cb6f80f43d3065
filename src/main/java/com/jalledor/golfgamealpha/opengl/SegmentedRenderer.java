package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLES20;
import android.util.SparseArray;

import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A set of Segments which can be drawn
 */
public abstract class SegmentedRenderer extends LayeredRenderer {
    //Number of bytes to use to store each float
    private static final int BYTES_PER_FLOAT = 4;
    //Number of elements for vertex info
    private static final int POSITION_COMPONENT_COUNT = 2;
    //Number of elements for color
    private static final int COLOR_COMPONENT_COUNT = 3;
    //Number of total per vertex components
    private static final int VERT_COMP_COUNT = POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT;
    //Number of bytes between vertex indices
    private static final int STRIDE = (VERT_COMP_COUNT) * BYTES_PER_FLOAT;

    private int fragmentShader;
    private int mProgram;
    private int vertexShader;

    private int aColorLocation;
    private int aPositionLocation;

    /**
     * Takes a (x,y) input and transforms it to a different one (x',y')
     */
    public static interface Transformer {
        /**
         * Sets an input (x,y) for a future transformation
         */
        public void setInput(float x, float y);

        /**
         * Gets the transformed x coordinate
         */
        public float getX();

        /**
         * Gets the transformed y coordinate
         */
        public float getY();
    }

    /**
     * A basic data segment. We create one and give it a list of triangle-strip vertices, and it will store the contents so that it can be combined in glDraw calls with other Segments.
     * Alternately, a Segment can live inside an extern float buffer. This can be faster if you want to draw the same set of segments over and over again.
     */
    public static class Segment {
        //Raw data about the segment
        protected float[] data = null;

        //Rendering info
        protected boolean visible = false;

        //Starting index to actually draw
        protected int drawStartVert = 0;

        //Total number of vertices, as set by the input described
        protected int numVerts = 0;

        //Ending index to actually draw
        protected int drawEndVert = 0;

        //Context buffer to seperate data from the segment entirely
        protected FloatBuffer ctxt = null;

        //The context position for the first vertex of this Segment
        protected int ctxtPos = 0;

        //OpenGL draw mode
        protected int drawMode = 5;

        /**
         * Creates a new segment with the given list of points, optional drawMode specification. Points are vertex data, not accumulation.
         */
        public Segment(float[] vertexData, int mode) {
            // The caller's array is stored without a copy, so transforming a segment with no
            // context also changes that array.
            data = vertexData;
            visible = true;
            drawStartVert = 0;
            // Each vertex takes 5 floats (x, y, r, g, b), so a 20-float array gives 4 vertices.
            // Leftover floats past the last whole vertex are dropped, and an array shorter than 5
            // gives 0 vertices.
            numVerts = data.length / 5;
            drawEndVert = numVerts;
            ctxt = null;
            drawMode = mode;
        }

        /**
         * Creates a new segment with the given list of points, default drawMode. Points are vertex data, not accumulation.
         */
        public Segment(float[] vertexData) {
            this(vertexData, 5);
        }

        /**
         * Sets a shared context buffer to store data of this segment. To fill the buffer you must also manually commit all segments to the buffer in order of insertion.
         */
        public void setContext(FloatBuffer b, int startPos) {
            // startPos is a vertex index, not a float index. Once this is set, transforms write
            // into b instead of data.
            ctxt = b;
            ctxtPos = startPos;
        }

        /**
         * Transforms this Segment's vertex data by sending each input (x,y) to a transformer, and pulling back the transformed (x,y) from that transformer.
         */
        public void transform(Transformer trans) {
            // With no context, the data is edited in place, so each call builds on the previous
            // result.
            if (ctxt == null) {
                for (int i = 0; i < numVerts; i++) {
                    trans.setInput(data[i * VERT_COMP_COUNT], data[i * VERT_COMP_COUNT + 1]);
                    data[i * VERT_COMP_COUNT] = trans.getX();
                    data[i * VERT_COMP_COUNT + 1] = trans.getY();
                }
            } else {
                // i counts vertices across the whole shared buffer. Absolute get/put leave the
                // buffer position alone. For example, ctxtPos 4 with 3 vertices touches the x
                // values at floats 20, 25 and 30.
                for (int i = ctxtPos; i < ctxtPos + numVerts; i++) {
                    //Update transformer input
                    trans.setInput(ctxt.get(i * VERT_COMP_COUNT), ctxt.get(i * VERT_COMP_COUNT + 1));

                    //Pull output from transformer
                    ctxt.put(i * VERT_COMP_COUNT, trans.getX());
                    //Pull output from transformer
                    ctxt.put(i * VERT_COMP_COUNT + 1, trans.getY());
                }
            }
        }

        /**
         * Gets the number of vertices associated with this Segment.
         */
        public int getNumVerts() {
            return numVerts;
        }

        /**
         * Gets this segment's vertex data.
         */
        public float[] getData() {
            return data;
        }

        /**
         * Sets whether or not to draw this segment.
         */
        public void setVisible(boolean vis) {
            visible = vis;
        }

        /**
         * Sets the range of indices to actually draw.
         */
        public void setDrawRange(int start, int end) {
            // Both values count from this segment's first vertex, and end is exclusive. Nothing
            // here checks them against numVerts.
            drawStartVert = start;
            drawEndVert = end;
        }

        /**
         * Issues a draw call to opengl, using this segment's draw mode, for the vertices in the draw range, relative to this segment's context position
         */
        public void draw() {
            if (!visible) return;
            // The first vertex is offset into the shared buffer. For example, ctxtPos 10 with
            // range 2..6 draws from vertex 12 with a count of 4. The end of the range must not be
            // below its start, because GL rejects a negative count.
            GLES20.glDrawArrays(drawMode, ctxtPos + drawStartVert, drawEndVert - drawStartVert);
        }
    }

    /**
     * A segment that transforms from a stored copy of its base data, so that it can revert back to its rest state.
     */
    public static class RevertingSegment extends Segment {
        private float[] baseData;

        //When false, each transformed state becomes the new base state
        public boolean reverting;

        /**
         * Creates a new RevertingSegment with the given list of points, default drawMode. Points are vertex data, not accumulation.
         */
        public RevertingSegment(float[] vertexData) {
            super(vertexData);
            // This is a separate copy, so it keeps the rest state even while data (the caller's
            // array) is overwritten.
            baseData = new float[vertexData.length];
            System.arraycopy(vertexData, 0, baseData, 0, vertexData.length);
            reverting = true;
        }

        //Transforms from the base data; when not reverting, also updates the base data
        @Override
        public void transform(Transformer trans) {
            if (ctxt == null) {
                for (int i = 0; i < numVerts; i++) {
                    trans.setInput(baseData[i * VERT_COMP_COUNT], baseData[i * VERT_COMP_COUNT + 1]);
                    data[i * VERT_COMP_COUNT] = trans.getX();
                    data[i * VERT_COMP_COUNT + 1] = trans.getY();
                    if (!reverting) {
                        baseData[i * VERT_COMP_COUNT] = trans.getX();
                        baseData[i * VERT_COMP_COUNT + 1] = trans.getY();
                    }
                }
            } else {
                for (int i = ctxtPos; i < ctxtPos + numVerts; i++) {
                    // baseData holds only this segment, so it is indexed from the segment's own
                    // start rather than from ctxtPos.
                    int baseIndex = (i - ctxtPos) * VERT_COMP_COUNT;

                    //Update transformer input
                    trans.setInput(baseData[baseIndex], baseData[baseIndex + 1]);

                    //Pull output from transformer
                    ctxt.put(i * VERT_COMP_COUNT, trans.getX());
                    //Pull output from transformer
                    ctxt.put(i * VERT_COMP_COUNT + 1, trans.getY());

                    // When not reverting, transforms build on each other just like a plain
                    // Segment.
                    if (!reverting) {
                        baseData[baseIndex] = trans.getX();
                        baseData[baseIndex + 1] = trans.getY();
                    }
                }
            }
        }
    }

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

    /**
     * Keys are each segment's first vertex in allData. SparseArray walks keys in ascending order,
     * which matches insertion order. A 0-vertex segment shares its key with the next segment
     * added, so that segment replaces it.
     */
    private SparseArray<Segment> segments = new SparseArray<Segment>();

    //Total number of vertices
    private int ttlVertices = 0;

    //Raw data holding all segments
    private FloatBuffer allData;

    //When true, we can use this renderer
    private boolean inited = false;

    /**
     * Creates a renderer element with no vertices (add them with the actions below)
     */
    public SegmentedRenderer() {
    }

    /**
     * Opengl onDrawFrame call
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // commitSegments must run first, because that is where allData is built.
        if (!inited) {
            Tools.logD("This Renderer has not been initialized yet!!!");
            return;
        }

        // width stays -1 until onSurfaceChanged has run.
        if (width < 0) {
            Tools.logD("This Renderer does not know the dimensions yet!!!");
            return;
        }

        GLES20.glUseProgram(mProgram);

        aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
        aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");

        //Load position data
        allData.position(0);

        // The buffer's current position is the start of the attribute. Position 0 with a 20-byte
        // stride picks up x,y of every vertex.
        GLES20.glVertexAttribPointer(aPositionLocation, POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, allData);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        //Load color data
        allData.position(POSITION_COMPONENT_COUNT);

        // Moving the position to float 2 makes the same stride read r,g,b.
        GLES20.glVertexAttribPointer(aColorLocation, COLOR_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, allData);
        GLES20.glEnableVertexAttribArray(aColorLocation);

        //FluxCapacitor-----------------------v
        if (refTimeNanos >= 0) {
            // The delta is only tracked once startAnimation has set a reference time. Until then
            // refTimeNanos is -1 and the delta stays 0.
            deltaTimeNanos = FluxCapacitor.currentTimeNanos() - refTimeNanos;
        }

        //Animate onDraw()
        updateAnim();
        //FluxCapacitor-----------------------^

        for (int i = 0; i < segments.size(); i++) {
            // Segments are drawn in ascending vertex order.
            int k = segments.keyAt(i);

            Segment s = segments.get(k);

            s.draw();
        }
    }

    /**
     * Adds a segment with the given vertex data.
     */
    public Segment addSegment(float[] vertexData) {
        // The running vertex total becomes this segment's first vertex in the shared buffer.
        int k = ttlVertices;
        Segment s = new Segment(vertexData);

        segments.put(k, s);

        ttlVertices += s.getNumVerts();

        return s;
    }

    /**
     * Adds a reverting segment with the given vertex data.
     */
    public RevertingSegment addRevertingSegment(float[] vertexData) {
        int k = ttlVertices;
        RevertingSegment s = new RevertingSegment(vertexData);

        segments.put(k, s);

        ttlVertices += s.getNumVerts();

        return s;
    }

    /**
     * Creates the shared context data array and gives it to all defined segments, storing them in insertion order so that
     * each segment's context position matches its starting vertex.
     */
    public void commitSegments() {
        // The buffer is sized for every vertex added so far. For example, 8 vertices take 8 * 5 *
        // 4 = 160 bytes. Segments added after this call are not in it.
        allData = ByteBuffer.allocateDirect(ttlVertices * VERT_COMP_COUNT * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();

        for (int i = 0; i < segments.size(); i++) {
            // Relative puts in ascending key order leave each segment's floats starting at key *
            // 5, which is the vertex index passed to setContext. Later transforms go to allData,
            // not to the segment's data.
            int k = segments.keyAt(i);

            Segment s = segments.get(k);

            //Commit to all data
            allData.put(s.getData());

            //Give the segment a context pointer
            s.setContext(allData, k);
        }

        //Init opengl on this fake context
        onSurfaceCreated(null, null);

        inited = true;
    }

    /**
     * Enacts a transformation on all currently alive segments.
     */
    public void transform(Transformer xf) {
        for (int i = 0; i < segments.size(); i++) {
            int k = segments.keyAt(i);

            segments.get(k).transform(xf);
        }
    }

    /**
     * Animates this Renderer's transformations based on FluxCapacitor times
     */
    public abstract void updateAnim();

    /**
     * Sets the dimensions of this rendering context
     */
    public abstract void setDimensions(int possWidth, int possHeight);

    //Use the current time as the animation reference point
    public void startAnimation() {
        // This becomes the zero point for deltaTimeNanos in onDrawFrame.
        refTimeNanos = FluxCapacitor.currentTimeNanos();
        deltaTimeNanos = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // Subclasses see the new size only through these arguments, because width and height still
        // hold the old values during this call.
        setDimensions(w, h);

        width = w;
        height = h;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig conf) {
        // The shader program is built only after commitSegments has set inited.
        if (!inited) return;
        vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
    }

    @Override
    public void onIndexChange(int curScreenTile) {
    }

    //Time tracking, for animations
    protected long refTimeNanos = -1;
    protected long deltaTimeNanos = 0;
    /**
     * A value of -1 means the surface size is not known yet, and drawing is skipped.
     */
    protected int width = -1;
    protected int height = -1;
}
