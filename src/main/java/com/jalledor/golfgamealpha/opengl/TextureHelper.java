/*
 * Loads drawable resources into OpenGL textures with linear mipmap filtering and keeps one texture
 * per resource ID in a process-wide cache. loadTexture first checks the cache and, on a hit,
 * copies the stored image size into the caller's ImgSize and returns the same texture ID. On a
 * miss it decodes the bitmap unscaled, uploads it, generates mipmaps and stores the ID with a copy
 * of the size. releaseTexture and releaseAllTextures take entries out of the cache and delete
 * their GL textures. The GLES20 calls need a current GL context, so these methods belong on the GL
 * thread.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.SparseArray;

import com.jalledor.golfgamealpha.Tools;

public class TextureHelper {
    private static final String TAG = "TextureHelper";

    public static class ImgSize {
        public int w, h;

        public ImgSize() {
            // Starting at 1x1 keeps w2h at 1.0 rather than dividing by zero before a real size is
            // set.
            w = h = 1;
        }

        public ImgSize(ImgSize i) {
            this();
            set(i);
        }

        public void set(ImgSize i) {
            this.w = i.w;
            this.h = i.h;
        }

        public double w2h() {
            // Width over height as a double, e.g. 200x100 gives 2.0.
            return (double) this.w / (double) this.h;
        }
    }

    public static class TextureData {
        public int textureID;
        public ImgSize imgSz;

        public TextureData(int textureID, ImgSize imgSz) {
            this.textureID = textureID;
            this.imgSz = imgSz;
        }
    }

    /**
     * Lazily created singleton; each underscore method works on the instance, and its static twin
     * calls it through getInst().
     */
    public static class TextureCache {
        private static TextureCache inst = null;
        private SparseArray<TextureData> cache;

        private TextureCache() {
            cache = new SparseArray<TextureData>();
        }

        public static void dtor() {
            // Only drops the instance; the next getInst() starts an empty cache, and GL textures
            // still recorded in the old one are not deleted here.
            inst = null;
        }

        private static void init() {
            inst = new TextureCache();
        }

        public static TextureCache getInst() {
            if (inst == null)
                init();
            return inst;
        }

        public TextureData _get(int resourceId) {
            return cache.get(resourceId);
        }

        public static TextureData get(int resourceId) {
            return getInst()._get(resourceId);
        }

        public void _put(int resourceId, int textureId, ImgSize imgSz) {
            cache.put(resourceId, new TextureData(textureId, imgSz));
        }

        public static void put(int resourceId, int textureId, ImgSize imgSz) {
            getInst()._put(resourceId, textureId, imgSz);
        }

        public TextureData _pop(int resourceId) {
            // Returns null and leaves the cache unchanged when the ID was never stored.
            TextureData output = cache.get(resourceId);
            if (output == null)
                return null;
            cache.remove(resourceId);
            return output;
        }

        public static TextureData pop(int resourceId) {
            return getInst()._pop(resourceId);
        }

        public boolean _isEmpty() {
            return cache.size() == 0;
        }

        public static boolean isEmpty() {
            return getInst()._isEmpty();
        }

        public TextureData _popFront() {
            // SparseArray keeps its keys in ascending order, so this removes the entry with the
            // smallest resource ID; callers check isEmpty first, as releaseAllTextures does.
            return _pop(cache.keyAt(0));
        }

        public static TextureData popFront() {
            return getInst()._popFront();
        }
    }

    public static int loadTexture(Context context, int resourceId, ImgSize inOutImgSz) {
        // 0 is returned on every failure path, and inOutImgSz is left unchanged on those paths.
        int output = 0;

        TextureData cached = TextureCache.get(resourceId);
        if (cached != null) {
            Tools.logD("using cached texture content");
            // A cache hit skips all GL work and decoding.
            inOutImgSz.set(cached.imgSz);
            return cached.textureID;
        }

        final int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] == 0) {
            Log.w(TAG, "Could not generate a new OpenGL texture object.");
            return output;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, the decoder could scale the image to the screen density and the reported
        // size would not match the source.
        options.inScaled = false;   // No pre-scaling

        // Read in the resource
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

        if (bitmap == null) {
            Log.w(TAG, "Resource ID " + resourceId + " could not be decoded.");
            GLES20.glDeleteTextures(1, textureHandle, 0);
            return output;
        }

        inOutImgSz.w = bitmap.getWidth();
        inOutImgSz.h = bitmap.getHeight();

        // Bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

        // Set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        // The minifying filter samples mipmaps, so the glGenerateMipmap call after the upload is
        // needed for the texture to be complete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        // Recycle the bitmap, since its data has been loaded into OpenGL.
        bitmap.recycle();
        // Unbinding leaves texture unit state as it was before the load.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // The cache keeps its own copy of the size, so later changes to the caller's object do not
        // alter what future cache hits report.
        TextureCache.put(resourceId, textureHandle[0], new ImgSize(inOutImgSz));

        return textureHandle[0];
    }

    public static void releaseTexture(int resourceId) {
        TextureData cached = TextureCache.pop(resourceId);
        if (cached == null)     // nothing to delete
            return;
        GLES20.glDeleteTextures(1, new int[]{cached.textureID}, 0);
    }

    public static void releaseAllTextures() {
        // Each pass removes one entry, so the loop ends once every cached texture has been
        // deleted.
        while (!TextureCache.isEmpty()) {
            TextureData cached = TextureCache.popFront();
            if (cached == null)
                continue;
            GLES20.glDeleteTextures(1, new int[]{cached.textureID}, 0);
        }
    }
}
