/*
 * Clears to a transparent color and forwards the GLSurfaceView lifecycle to a list of
 * LayeredRenderer delegates kept in ascending z order, so higher z draws later and on top. Each
 * frame runs queued PreDrawWork, applies at most one posted shift request, draws the visible
 * delegates of the current draw class, re-sorts if it finds z out of order, and then removes
 * banished delegates. The last EGLConfig and size are cached so that delegates added later are
 * surfaced at once. Copied image renderers are never surfaced themselves; their shared template is
 * surfaced once and counted in imgTemplates. The delegates list is guarded by locking on itself,
 * and the pending shift request by locking on this.
 */
package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.Highlander;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TransparentGLRenderer implements GLSurfaceView.Renderer {
    /**
     * Lower z draws first; the HUD layers sit at and just around 99999, the eraser layer one below
     * the HUD layer, so HUD items draw after ordinary scenery with higher z.
     */
    public static final float HUD_GL_LAYER = 99999.f, HUD_ERASER_LAYER = HUD_GL_LAYER - 1.f,
            HUD_SUPER_GL_LAYER = HUD_GL_LAYER + 1.f, HUD_SUPER_DUPER_GL_LAYER = HUD_GL_LAYER + 2.f;

    public static Comparator<LayeredRenderer> lrSorter = new Comparator<LayeredRenderer>() {
        @Override
        public int compare(LayeredRenderer lhs, LayeredRenderer rhs) {
            // Ascending by z: values 1 and 99999 sort as [1, 99999], so the HUD item draws last.
            if (lhs.getZVal() < rhs.getZVal())
                return -1;
            else if (lhs.getZVal() > rhs.getZVal())
                return 1;
            return 0;
        }
    };

    /**
     * Creates, sources and compiles a shader of the given type and returns its handle.
     */
    public static int loadShader(int shaderType, String shaderSrc) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, shaderSrc);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public static class DelegateShiftRequest {
        public LayeredRenderer del;
        public int delIndex;
        public boolean wasIncreased;

        public DelegateShiftRequest(LayeredRenderer del, int delIndex, boolean wasIncreased) {
            this.del = del;
            this.delIndex = delIndex;
            this.wasIncreased = wasIncreased;
        }
    }

    private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int COLOR_COMPONENT_COUNT = 4;
    private static final int BYTES_PER_FLOAT = 4;
    /**
     * (2 + 4) * 4 = 24 bytes per vertex.
     */
    private static final int STRIDE = (POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT) * BYTES_PER_FLOAT;

    private float[] mRotationMatrix = new float[16];
    private DelegateShiftRequest shiftReq = null;

    private boolean active;
    private float curRed;
    private long refMillis;

    private EGLConfig lastEGLConfig;
    private int lastWidth, lastHeight;
    /**
     * A delegate is drawn only while its own draw class equals this; it starts at 0, and
     * TourneyButton uses 1.
     */
    private int currentDrawClass; // controls which delegates will and won't be drawn

    private List<LayeredRenderer> delegates; /**< Array of renderers we delegate to. */
    /**
     * Each value is a string of '*', one per attached copy of that template: two copies give "**",
     * and removing one leaves "*".
     */
    private Map<ImageRenderer, String> imgTemplates; // for copied image renderers only...
    private GLShotPrev shotPreview;

    /**
     * A thread-safe queue, so other threads can post work; onDrawFrame drains it on the GL thread
     * before drawing.
     */
    private Queue<PreDrawWork> preDrawRequests;
    /**
     * Banished delegates are gathered here during the draw loop and removed after it, because
     * removing from delegates while iterating it would throw.
     */
    private List<LayeredRenderer> theBanished;

    private Highlander.HighlanderMap highlanders; /**< contains renderers flagged with the Highlander flag. */

    public interface PreDrawWork {
        void onPreDraw();
    }

    public TransparentGLRenderer() {
        this.active = true;
        curRed = 0f;
        refMillis = FluxCapacitor.currentTimeMillis();
        lastEGLConfig = null;
        lastWidth = lastHeight = -1;
        currentDrawClass = 0;
        this.delegates = new ArrayList<LayeredRenderer>();
        this.imgTemplates = new HashMap<ImageRenderer, String>();
        this.shotPreview = new GLShotPrev(this);
        this.preDrawRequests = new LinkedBlockingQueue<PreDrawWork>();
        theBanished = new ArrayList<LayeredRenderer>();
        this.highlanders = new Highlander.HighlanderMap();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDrawClass() {
        return currentDrawClass;
    }

    public void setDrawClass(int cls) {
        this.currentDrawClass = cls;
    }

    public GLShotPrev getShotPreview() {
        return shotPreview;
    }

    public void postPreDrawRequest(PreDrawWork pdw) {
        preDrawRequests.add(pdw);
    }

    /**
     * Add another renderer to the world; we are not the only game in town.
     */
    public int addDelegate(LayeredRenderer delegate) {
        // The -1 return means the delegate was not added.
        if (delegate.isBanished())
            return -1;  // can't add banished object
        boolean is_copy = delegate instanceof CopiedImageRenderer;
        if (!is_copy) { // copied ones have their template surfaced below instead
            // If the surface already exists, a new delegate is created and sized here before it
            // joins the list, so it can draw on the next frame.
            if (lastEGLConfig != null)
                delegate.onSurfaceCreated(null, lastEGLConfig);
            if (lastWidth > 0)
                delegate.onSurfaceChanged(null, lastWidth, lastHeight);
        }

        int ret;
        synchronized (delegates) {
            // Adding the same delegate twice does not add it again; its current index is returned
            // instead.
            if (!delegates.contains(delegate)) {

                if (delegate instanceof Highlander) {
                    LayeredRenderer killMe = (LayeredRenderer) highlanders.usurp(delegate);
                    // There can be only one!
                    if (killMe != null)
                        delegates.remove(killMe);
                }

                // New delegates go to the end regardless of z; the out-of-order check in
                // onDrawFrame re-sorts the list later.
                delegates.add(delegate);
                ret = delegates.size() - 1;
            } else {
                ret = delegates.indexOf(delegate);
            }
        }

        if (is_copy) {
            ImageRenderer copiedFrom = ((CopiedImageRenderer) delegate).getTemplate();
            String info;
            synchronized (imgTemplates) {
                // Only the first copy of a template surfaces the template; later copies only add a
                // star and return early.
                if (imgTemplates.containsKey(copiedFrom)) {
                    info = imgTemplates.get(copiedFrom);
                    info += "*";  // append to the string to show number of objects attached to this texture
                    imgTemplates.put(copiedFrom, info);
                    return ret;
                    // we don't initialize this if we already have this content as a delegate
                } else
                    imgTemplates.put(copiedFrom, "*");
            }
            // do the surfacing yourself for the template image renderer
            if (lastEGLConfig != null)
                copiedFrom.onSurfaceCreated(null, lastEGLConfig);
            if (lastWidth > 0)
                copiedFrom.onSurfaceChanged(null, lastWidth, lastHeight);
        }

        return ret;
    }

    public void removeDelegate(GLSurfaceView.Renderer delegate) {
        synchronized (delegates) {
            // Removal goes by equality, so a delegate that is not in the list leaves it unchanged.
            delegates.remove(delegate);
        }
        if (delegate instanceof CopiedImageRenderer) {
            ImageRenderer imgTmp = ((CopiedImageRenderer) delegate).getTemplate();
            // substring(1) drops one star for the removed copy; the entry stays in the map even
            // when its string becomes empty.
            String status = imgTemplates.get(imgTmp).substring(1);
            imgTemplates.put(imgTmp, status);
        }
    }

    public void onLeaveRound() {
        // Iterates over a copy because removeDelegate changes delegates.
        List<LayeredRenderer> lrs_cpy = new ArrayList<LayeredRenderer>(delegates);
        for (LayeredRenderer lr : lrs_cpy)
            if (!lr.doesPersistAfterLeaveRound())
                removeDelegate(lr);
    }

    public String delegateReport() {
        String ret = "Delegate Report\n----------------------";
        for (ImageRenderer k : imgTemplates.keySet()) {
            ret += k + ": " + imgTemplates.get(k) + "\n";
        }
        return ret;
    }

    public void sortDelegates() {
        synchronized (delegates) {
            try {
                // Collections.sort is stable, so delegates with equal z keep their relative order;
                // every delegate is then told its new index.
                Collections.sort(delegates, lrSorter);
                for (int i = 0; i < delegates.size(); i++) {
                    delegates.get(i).onIndexChange(i);
                }
            } catch (Exception e) {
                // an exception while sorting is ignored and we continue on without any sort action;
                // the unsorted check in onDrawFrame triggers another sort later.
            }
        }
    }

    /**
     * Moves one delegate in a single direction by swapping with neighbors until its z fits,
     * assuming the rest is already ordered. Example: z [1, 5, 3], index 1 up: 5 > 3 swaps to [1,
     * 3, 5] and 2 is returned. A bad index returns -1.
     */
    public int shiftDelegate(int delegateIndex, boolean up) {
        synchronized (delegates) {
            LayeredRenderer lr;
            try {
                lr = delegates.get(delegateIndex);
            } catch (IndexOutOfBoundsException ioobe) {
                return -1;
            }
            if (up) {
                while (delegateIndex < delegates.size() - 1 && lr.getZVal() > delegates.get(delegateIndex + 1).getZVal()) {
                    Collections.swap(delegates, delegateIndex, delegateIndex + 1);
                    delegates.get(delegateIndex).onIndexChange(delegateIndex);
                    delegates.get(delegateIndex + 1).onIndexChange(delegateIndex + 1);
                    ++delegateIndex;
                }
            } else {
                while (delegateIndex > 0 && lr.getZVal() < delegates.get(delegateIndex - 1).getZVal()) {
                    Collections.swap(delegates, delegateIndex, delegateIndex - 1);
                    delegates.get(delegateIndex).onIndexChange(delegateIndex);
                    delegates.get(delegateIndex - 1).onIndexChange(delegateIndex - 1);
                    --delegateIndex;
                }
            }
        }
        return delegateIndex;
    }

    public int getLayerIndex(LayeredRenderer dex) {
        synchronized (delegates) {
            // Returns -1 when the delegate is not in the list, and shiftDelegate then returns -1
            // for that index.
            return delegates.indexOf(dex);
        }
    }

    /**
     * up -> z-index increased -> 1 is on top); down -> z-index decreased -> brought 'back' -> pushed to the index array bottom.
     *
     * @return final resting index of shifted delegate
     */
    public int shiftDelegate(LayeredRenderer lr, boolean increaseDex) {
        return shiftDelegate(getLayerIndex(lr), increaseDex);
    }

    public void postDelegateShift(LayeredRenderer lr, int cachedDex, boolean increaseDex) {
        synchronized (this) {
            // Only one request is held at a time; a second post before the next frame replaces the
            // first.
            shiftReq = new DelegateShiftRequest(lr, cachedDex, increaseDex);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        lastEGLConfig = config;
        // A zero alpha clear color lets views behind the GL surface show through wherever nothing
        // is drawn.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); // fully transparent background
        synchronized (delegates) {
            for (GLSurfaceView.Renderer delegate : delegates) {
                if (delegate instanceof CopiedImageRenderer)
                    continue;
                delegate.onSurfaceCreated(unused, config);
            }
        }
        synchronized (imgTemplates) {
            for (ImageRenderer imgTemplate : imgTemplates.keySet()) {
                imgTemplate.onSurfaceCreated(unused, config);
            }
        }
        // Sorting after surfacing puts any delegates added out of order back in z order.
        sortDelegates();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // The clear runs even when inactive, so an inactive renderer shows an empty transparent
        // frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (!active)
            return;
        PreDrawWork pdw;
        while ((pdw = preDrawRequests.poll()) != null) {
            pdw.onPreDraw();
        }
        DelegateShiftRequest req;
        synchronized (this) {
            req = shiftReq;
            shiftReq = null;
        }
        if (req != null) {
            synchronized (delegates) {
                int dex = req.delIndex;
                // The index was recorded when the shift was posted, so it is checked against the
                // delegate actually at that position.
                if (dex < 0 || dex >= delegates.size() || delegates.get(dex) != req.del) {
                    // the cached delegate index is stale, so look the delegate up again
                    dex = delegates.indexOf(req.del);
                }
                if (dex < 0)
                    req.del.onIndexChange(-1);
                else
                    shiftDelegate(dex, req.wasIncreased);
            }
        }

        shotPreview.updateClock();

        int animDex = -1;
        boolean unsorted = false;
        synchronized (delegates) {
            float prevZ = -9999.f;
            String prevName = "";
            // Counts every delegate, drawn or not, so animDex ends up as the animator's real list
            // index.
            int delegateCt = -1;
            for (LayeredRenderer del : delegates) {
                // collect banished renderers here; they are removed after the loop
                if (del.isBanished())
                    theBanished.add(del);
                ++delegateCt;
                if (del.getDrawClass() != currentDrawClass || !del.isVisible() || del.isBanished())
                    continue;
                // The ball animator and ball halo are left out of the order check; the animator's
                // position is recorded for the cheaper reorder below.
                if (del instanceof GLBallAnimator)
                    animDex = delegateCt;
                else if (!(del instanceof GLBallHalo)) {
                    // sorting check
                    // ball halo is a kinda sloppy exception
                    if (!unsorted && del.zVal < prevZ && delegateCt > 0) {
                        Tools.logD("[UNSORT] " + prevName + " @ " + prevZ + ", " + del.toString() + " @ " + del.zVal);
                        unsorted = true;
                    }
                    prevName = del.toString();
                    prevZ = del.zVal;
                }
                del.onDrawFrame(unused);
            }
            // A full sort happens at most once per frame and only after the frame has been drawn;
            // otherwise only the animator is moved.
            if (unsorted) {
                Tools.logD("UNSORTED DELEGATES!  NOW WE HAVE TO PAUSE ANIMATIONS WHILE WE RE-SORT :(");
                sortDelegates();
            } else if (animDex > 0) {
                // move the ball animator back down past any delegate with a higher z value,
                // without doing a full sort
                while (animDex > 0 && delegates.get(animDex - 1).zVal > delegates.get(animDex).zVal) {
                    Collections.swap(delegates, animDex, animDex - 1);
                    delegates.get(animDex).onIndexChange(animDex);
                    delegates.get(animDex - 1).onIndexChange(animDex - 1);
                    --animDex;
                }
            }
        }
        for (LayeredRenderer banished : theBanished) {
            removeDelegate(banished);
        }
        // Clearing keeps banished delegates from being removed again on later frames.
        theBanished.clear();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // The viewport covers the whole surface; the size is cached for delegates added later.
        GLES20.glViewport(0, 0, width, height);
        lastWidth = width;
        lastHeight = height;

        synchronized (delegates) {
            for (GLSurfaceView.Renderer delegate : delegates) {
                // Copies are skipped here as in onSurfaceCreated, and their templates are sized
                // once below.
                if (delegate instanceof CopiedImageRenderer)
                    continue;
                delegate.onSurfaceChanged(unused, width, height);
            }
        }
        synchronized (imgTemplates) {
            for (ImageRenderer imgTemplate : imgTemplates.keySet()) {
                imgTemplate.onSurfaceChanged(unused, width, height);
            }
        }
    }
}
