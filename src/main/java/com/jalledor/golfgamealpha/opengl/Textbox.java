/*
 * Measures a string with one shared Paint, builds a rectangle centered on (cX, cY) and pads it
 * with applyFudge, and moves an Eraser onto that rectangle so the OpenGL layer is cleared there.
 * The Canvas pass then fills the same rectangle with the background color and draws the text over
 * it. init must run before anything else, since it creates the Paint and the Eraser that every
 * other method uses. Every change of text, size or position goes through update(String), which
 * keeps bounds, nativeBounds and the eraser in step. GL surface and index callbacks are forwarded
 * to the eraser.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Text renderer.  Uses an {@link Eraser} to cut a hole out of the OpenGL background, so that text drawn with
 * the normal {@link Canvas} controls shows on top of it.
 */
public class Textbox extends GLFormComponent {
    /**
     * Scaled by screen width for the left and right padding and by screen height for the top and
     * bottom padding in applyFudge; at 1000x500 px that is 5 px and 2.5 px per side.
     */
    public static final float FUDGE_SPACE = .005f;     // invisible border around text, makes everything look better
    /**
     * Fraction of the measured text height added only below the text; a 40 px tall string gets 3.2
     * px more at the bottom.
     */
    public static final float EXTRA_BOTTOM_FUDGE_PCT = .08f; // adds just a little bit extra white space at the bottom

    protected RectF bounds;
    /**
     * Filled by Paint.getTextBounds; only its width and height are read, both here and in
     * drawCanvasContentText.
     */
    protected Rect nativeBounds;
    protected Paint p;      // knows how to draw text onto canvas.  we just reuse the same one with different colors
    protected Eraser ers;    // knows how to cut a hole from the OpenGL background onto which our canvas text can draw

    protected int cX, cY;       // center X & Y
    protected int textColor, backgroundColor;
    protected String text;
    protected double horzBufferAsWidthPct, vertBufferAsWidthPct, charWidthAsWidthPct;
    protected int screenWidth, screenHeight;

    public Textbox() {
    }

    public Textbox(Context context, int screenWidth, int screenHeight, String text, int textColor, int bkgrndColor, float charWidthAsWidthPct, int cX, int cY) {
        init(context, screenWidth, screenHeight, text, textColor, bkgrndColor, charWidthAsWidthPct, cX, cY);
    }

    public Textbox(Context context, int screenWidth, int screenHeight) {
        init(context, screenWidth, screenHeight, "", Color.BLACK, Color.WHITE, .01f, -9999, -9999);
    }

    public void init(Context context, int screenWidth, int screenHeight, String text, int textColor, int bkgrndColor, float charWidthAsWidthPct, int cX, int cY) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.textColor = textColor;
        this.backgroundColor = bkgrndColor;
        this.charWidthAsWidthPct = charWidthAsWidthPct;
        this.cX = cX;
        this.cY = cY;
        this.p = new Paint();
        // Text size in pixels is a fraction of screen width, e.g. .01 * 1080 = 10.8 px; the
        // six-argument update recomputes it the same way.
        p.setTextSize(charWidthAsWidthPct * screenWidth);
        bounds = null;
        nativeBounds = null;

        // The eraser's starting rectangle does not last, because update(text) on the next line
        // moves it onto the measured text bounds; the Paint has to exist first because update
        // measures with it.
        ers = Eraser.getRect(context, new RectF(-2.f, -2.f, -1.f, -1.f), true);
        update(text);
    }

    public void update() {
        update(text);
    }

    public void update(String text, int textColor, int bkgrndColor, float charWidthAsWidthPct, int cX, int cY) {
        this.textColor = textColor;
        this.backgroundColor = bkgrndColor;
        this.charWidthAsWidthPct = charWidthAsWidthPct;
        p.setTextSize(charWidthAsWidthPct * screenWidth);
        this.cX = cX;
        this.cY = cY;
        update(text);
    }

    public void update(String text) {
        this.text = text;
        nativeBounds = new Rect();
        // text must not be null, since its length is read here.
        p.getTextBounds(text, 0, text.length(), nativeBounds); //fills bounds
        float w = nativeBounds.width(), h = nativeBounds.height();
        float dw = w / 2.f, dh = h / 2.f;
        // Centers the measured size on (cX, cY): a 100x20 px string at (300, 200) gives left 250,
        // top 190, right 350, bottom 210 before padding.
        this.bounds = new RectF((float) cX - dw, (float) cY - dh, (float) cX + dw, (float) cY + dh);
        this.bounds = applyFudge(bounds);
        // The eraser matrix and bounds get the same padded rectangle that drawCanvasContentBkgrd
        // fills, so the hole in the GL layer and the painted background line up.
        ers.getMatrix().placeInBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom, false);
        ers.setBounds(bounds);
    }

    public void setItalic() {
        p.setTypeface((Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)));
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getCX() {
        return cX;
    }

    public int getCY() {
        return cY;
    }

    public void move(int cX, int cY) {
        this.cX = cX;
        this.cY = cY;
        // Re-measuring with the current text moves the eraser along with the new center.
        update(this.text);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        super.onDrawFrame(unused);

        // A Textbox added after the surface already exists may not have had its eraser surfaced,
        // so it is surfaced here, with null arguments, before its first draw.
        if (!ers.isReady())
            ers.onSurfaceCreated(null, null);

        ers.onDrawFrame(unused);
    }

    public void drawCanvasContentBkgrd(Canvas canvas) {
        // Both draw methods share the one Paint and only change its color, so the background has
        // to be drawn before the text or it would cover it.
        p.setColor(backgroundColor);
        canvas.drawRect(bounds, p);
    }

    public void drawCanvasContentText(Canvas canvas) {
        p.setColor(textColor);
        // drawText takes the baseline, so the y adds half the height: with height 20 and cY 200
        // the baseline sits at 210, the bottom edge of the unpadded bounds.
        float w = nativeBounds.width(), h = nativeBounds.height();
        float dw = w / 2.f, dh = h / 2.f;
        // now, we compensate the top-down counting for the Y position
        canvas.drawText(text, (float) cX - dw, (float) cY + dh, p);
    }

    public RectF getBounds() {
        return bounds;
    }

    @Override
    public PointF getComponentBounds() {
        return null;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        super.onSurfaceChanged(unused, width, height);
        ers.onSurfaceChanged(unused, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        super.onSurfaceCreated(unused, config);
        ers.onSurfaceCreated(unused, config);
    }

    @Override
    public void onIndexChange(int newIndex) {
        super.onIndexChange(newIndex);
        ers.onIndexChange(newIndex);
    }

    public RectF applyFudge(RectF input) {
        float horz_buff = FUDGE_SPACE * (float) screenWidth;
        float vert_buff = FUDGE_SPACE * (float) screenHeight;
        // With the 100x20 px example from update and a 1000x500 px screen: horizontal padding 5,
        // vertical padding 2.5, extra bottom 1.6, giving 245, 187.5, 355, 214.1.
        float fudge_y = EXTRA_BOTTOM_FUDGE_PCT * (input.bottom - input.top);

        return new RectF(input.left - horz_buff, input.top - vert_buff, input.right + horz_buff, input.bottom + vert_buff + fudge_y);
    }
}
