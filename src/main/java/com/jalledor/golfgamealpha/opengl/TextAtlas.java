package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.opengles.GL10;

/**
 * A TextAtlas draws many lines of text at once from a single texture that holds
 * the 95 printable ASCII characters side by side.
 */
public class TextAtlas extends ImageRenderer {
	/**
	 * Holds 95 glyphs, 6 vertices each, 4 floats per vertex (x, y, u, v). Every glyph spans the
	 * full -1..1 square; only its u range differs, one 95th of the texture width per glyph.
	 */
	public static final float[] VERTEX_DATA_TEXT_ATLAS = new float[95 * 6 * 4];
	/**
	 * Glyph width divided by glyph height. _update divides the character width by this to get the
	 * line height.
	 */
	public static final double CHAR_W2H = 0.564912281;
	
	protected List<LineOfText> lines;
	protected Queue<LineOfText> pendingAdditions;
	protected Queue<LineOfText> pendingSubtractions;
	private boolean enabled;
	private boolean pendingEnabled;
	private boolean doBlending;

	static {
		// v = 0 is the top row of the texture and v = 1 the bottom row.
		float u = 0, v = 1.0f, bbl = -1, bbr = 1, bbt = 1, bbb = -1;
		for (int i = 0; i < 95; i++) {
			// Top-left corner
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 0] = bbl;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 1] = bbt;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 2] = u;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 3] = 0;
			// Bottom-left corner
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 4] = bbl;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 5] = bbb;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 6] = u;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 7] = v;
			// Advancing u between the left and right corners makes the right edge of glyph i the
			// left edge of glyph i+1.
			u += 1.0f / 95.0f;
			// Top-right corner
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 8] = bbr;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 9] = bbt;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 10] = u;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 11] = 0;
			// Repeats the top-right corner
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 12] = VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 8];
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 13] = VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 9];
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 14] = VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 10];
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 15] = VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 11];
			// Repeats the bottom-left corner
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 16] = VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 4];
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 17] = VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 5];
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 18] = VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 6];
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 19] = VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 7];
			// Bottom-right corner
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 20] = bbr;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 21] = bbb;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 22] = u;
			VERTEX_DATA_TEXT_ATLAS[4 * 6 * i + 23] = v;
		}
	}
	
	public static final float[] DEBUG_VERTEX_DATA = {
		// Order of coordinates: X, Y, texture U, texture V
		-0.273684f, 0f, 0.36316f, 0.5f,
		-0.26316f, -1f, 0.36842f, 1f,
		-0.28421f, -1f, 0.3579f, 1f,
		-0.28421f, 1f, 0.3579f, 0f,
		-0.26316f, 1f, 0.36842f, 0f,
		-0.26316f, -1f, 0.36842f, 1f
	};
	
	// Alternative data set that defines each character as a triangle fan around its center.
	public static final float[] VERTEX_DATA_TEXT_ATLAS2 = new float[95 * 6 * 4];

	static {
		// (prevNDC, prevU) is the left edge of each character,
		// (ndc, u) is the right edge of each.
		float prevNDC = -1f, prevU = 0f, ndc, u;
		// i counts right edges, so glyph i-1 lies between the previous edge and this one.
		for (int i = 1; i <= 95; i++) {
			if (i == 95) {
				u = 1f;
				ndc = 1f;
			} else {
				u = (float) i / 95f;
				// For example, i = 1 gives u = 1/95 ≈ 0.0105 and ndc ≈ -0.979.
				ndc = u * 2f - 1;
			}
			// Middle:
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 0] = (prevNDC + ndc) / 2;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 1] = 0f;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 2] = (prevU + u) / 2;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 3] = .5f;
			// Bottom-right
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 4] = ndc;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 5] = -1f;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 6] = u;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 7] = 1f;
			// Bottom-left
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 8] = prevNDC;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 9] = -1f;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 10] = prevU;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 11] = 1f;
			// Top-left
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 12] = prevNDC;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 13] = 1f;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 14] = prevU;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 15] = 0f;
			// Top-right
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 16] = ndc;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 17] = 1f;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 18] = u;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 19] = 0f;
			// Repeat bottom-right
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 20] = ndc;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 21] = -1f;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 22] = u;
			VERTEX_DATA_TEXT_ATLAS2[24 * (i - 1) + 23] = 1f;

			prevNDC = ndc;
			prevU = u;
		}
	}
	
	/**
	 * Double-buffered. Any thread writes pendingText and pendingCharMtxs under synchronized(this).
	 * Only GLT_acceptUpdates copies them into text and charMtxs, which the draw loop reads.
	 */
	public static class LineOfText {
		protected String text;
		protected ImagePosMatrix[] charMtxs;
		protected String pendingText;
		protected ImagePosMatrix[] pendingCharMtxs;
		
		protected int screenWidth, screenHeight;
		protected double screenW2H;
		protected float charWidthAsWidthPct;
		protected int x, y;
		protected float anchorX, anchorY;
		protected boolean updatePending;
		protected Rect bbox;
		
		protected LineOfText(String text, float charWidthAsWidthPct, int screenWidth, int screenHeight, boolean runUpdate) {
			_init(text, charWidthAsWidthPct, screenWidth, screenHeight, runUpdate);
		}
		
		public LineOfText(String text, float charWidthAsWidthPct, int screenWidth, int screenHeight) {
			this(text, charWidthAsWidthPct, screenWidth, screenHeight, true);
		}
		
		protected void _init(String text, float charWidthAsWidthPct, int screenWidth, int screenHeight, boolean runUpdate) {
			this.pendingText = text;
			this.charWidthAsWidthPct = charWidthAsWidthPct;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			this.screenW2H = (double) screenWidth / screenHeight;
			// Until setLocation or update is called, the line sits far off-screen.
			x = -999999;
			y = -999999;
			anchorX = .5f;
			anchorY = .5f;
			if (runUpdate) {
				_update();
			}
		}
		
		public float getCharW2H() { return (float) CHAR_W2H; }
		
		/**
		 * Creates a LOT whose character width is given in inches, using the
		 * screen size from the DisplayProfile.
		 * @param text The text to display
		 * @param charWidthInches The width of each character in inches
		 */
		public LineOfText(String text, float charWidthInches) {
			DisplayProfile dp = DisplayProfile.get();
			_init(text, charWidthInches / dp.getInchWidthF(), dp.getPixelWidth(), dp.getPixelHeight(), true);
		}
		
		public float getCharWidthAsWidthPct() { return charWidthAsWidthPct; }
		
		/**
		 * Recomputes the bounding box and the pending character matrices from the
		 * pending text, location, anchor and character width.
		 */
		protected void _update() {
			// *95 here because 95 ascii chars are in each atlas 
			int boxWidthPixels = (int) (0.5f + screenWidth * charWidthAsWidthPct * 95);
			synchronized (this) {
				// When charWidthAsWidthPct is used to calculate bbox, it doesn't get multiplied by 95,
				// cause there's nothing to multiply by in there by definition; it's the width of
				// the entire LOT.
				int lotWidth = (int) (0.5f + screenWidth * charWidthAsWidthPct * pendingText.length());
				// With the same numbers, the height is 10.8 / 0.5649 ≈ 19.1, which rounds to 19
				// px.
				int lotHeight = (int) (0.5 + screenWidth * charWidthAsWidthPct / CHAR_W2H);
				// An anchor of (0.5, 0.5) centres the line on (x, y); (0, 0) puts its top-left
				// corner there.
				int x0 = x - (int) (0.5f + anchorX * lotWidth);
				int y0 = y - (int) (0.5f + anchorY * lotHeight);
				bbox = new Rect(x0, y0, x0 + lotWidth, y0 + lotHeight);
				int placement;
				int chari;
				pendingCharMtxs = new ImagePosMatrix[pendingText.length()];
				for (int i = 0; i < pendingText.length(); i++) {
					chari = (int) pendingText.charAt(i) - 32;
					// Characters outside codes 32..126 are drawn as the last glyph, code 126.
					if (chari < 0 || chari > 94)
						chari = 94;
					// Each matrix spans the whole atlas strip, shifted so that glyph 'chari' lands at position i.
					placement = x0 + Math.round(screenWidth * charWidthAsWidthPct * (i - chari));
					pendingCharMtxs[i] = new ImagePosMatrix(screenW2H);
					pendingCharMtxs[i].placeInBounds(placement, y0, placement + boxWidthPixels, y0 + lotHeight, false);
				}
				
				// Set last, inside the lock, so GLT_acceptUpdates never sees a flag without
				// matching matrices.
				updatePending = true;
			}
		}
		
		public void setText(String s) {
			synchronized (this) {
				pendingText = s;
				_update();
			}
		}
		
		public LineOfText setAnchorPt(float x, float y) {
			this.anchorX = x;
			this.anchorY = y;
			_update();
			return this;
		}
		
		public LineOfText setLocation(int x, int y) {
			this.x = x;
			this.y = y;
			_update();
			return this;
		}
		
		public void setCharWidth(float w) {
			this.charWidthAsWidthPct = w;
			_update();
		}
		
		public void shift(int dx, int dy) {
			setLocation(x + dx, y + dy);
		}
		
		public void update(String s, float w, int x, int y) {
			synchronized (this) {
				pendingText = s;
				charWidthAsWidthPct = w;
				this.x = x;
				this.y = y;
				_update();
			}
		}
		
		public Rect getBbox() { return bbox; }
		public RectF getBboxF() { return new RectF(getBbox()); }
		
		/**
		 * Must be called from the OpenGL thread (only time updates from other threads are safe)
		 */
		public void GLT_acceptUpdates() {
			if (updatePending) {
				ImagePosMatrix[] newMatrixes;
				synchronized (this) {
					newMatrixes = new ImagePosMatrix[pendingCharMtxs.length];
					for (int i = 0; i < pendingCharMtxs.length; i++) {
						if (pendingCharMtxs[i] == null) {
							// A missing matrix leaves updatePending true, so the whole update is
							// retried next frame and the committed state is never half-replaced.
							return;
						}
						newMatrixes[i] = pendingCharMtxs[i];
					}
					
					// text and charMtxs change together on the GL thread, so the draw loop's indices
					// into them always match.
					charMtxs = newMatrixes;
					text = pendingText;
					updatePending = false;
				}
			}
		}
		
		/**
		 * Returns an array of indices indicating the order in which characters should be drawn.
		 * This is necessary because every character, even spaces, take up space and space out the characters in front of them;
		 * otherwise the text centering algorithm wouldn't work. But in terms of drawing space, we don't
		 * want our char-boxes to overlap and spaces to deface the text they should be behind.
		 */
		public int[] getDrawOrder() {
			// This reads the committed text, not pendingText; text is null until the first
			// GLT_acceptUpdates.
			int[] order = new int[text.length()];
			int oi = 0;
			// Spaces
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == ' ') {
					order[oi] = i;
					oi++;
				}
			}
			// Non-spaces
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) != ' ') {
					order[oi] = i;
					oi++;
				}
			}
			return order;
		}
		
		/**
		 * Called from the GL thread after all of the characters in this LOT have been drawn during onDrawFrame
		 */
		public void GLT_onDrawn(GL10 gl) { }
	}

	public static class WhiteFade extends BoilerplateGraphic
	{
		/**
		 * Creates a white box drawn as a triangle fan, with an alpha of 1 - fadeAmount.
		 */
		public WhiteFade(float fadeAmount)
		{
			// draw() issues nVerts + 2 vertices, which must fit in the 6 vertices allocated below.
			super(4);
			
			// 6 vertices of 6 floats, 4 bytes each
			allData = ByteBuffer.allocateDirect(6 * 6 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			
	        Tools.logD("running it back with original flavor...");
	
	        for (int i = 0; i < 6; i += 1)
	        {
	            // Each vertex is x, y, r, g, b, a. The colour is always white; only alpha varies,
	            // so fadeAmount 0.3 gives alpha 0.7.
	            allData.put(i * 6 + 2, 1f);
	            allData.put(i * 6 + 3, 1f);
	            allData.put(i * 6 + 4, 1f);
	            allData.put(i * 6 + 5, 1 - fadeAmount);
	        }
	        
	        Tools.logD("set color");
			
			// The box starts off-screen until update gets a real bounding box.
			update(new RectF(-1000, -1000, -500, -500));
		}
		
		public void update(RectF bbox) {
			PointF UL = Tools.screenCoords2GL(new Point((int) bbox.left, (int) bbox.top));
			PointF BR = Tools.screenCoords2GL(new Point((int) bbox.right, (int) bbox.bottom));

			
			// Middle
			allData.put(0, (UL.x + BR.x) / 2f);
			allData.put(1, (UL.y + BR.y) / 2f);
			// Upper-right
			allData.put(6, BR.x);
			allData.put(7, UL.y);
			// Upper-left
			allData.put(12, UL.x);
			allData.put(13, UL.y);
			// Lower-left
			allData.put(18, UL.x);
			allData.put(19, BR.y);
			// Lower-right
			allData.put(24, BR.x);
			allData.put(25, BR.y);
			// Upper-right (again)
			allData.put(30, BR.x);
			allData.put(31, UL.y);
			
			for (int i = 0; i < 36; i++) {
				Tools.logD("" + allData.get(i));
			}
		}

		@Override
		protected void draw(GL10 gl) 
		{
			// Blending is enabled for this draw and restored to its previous state afterwards.
			boolean blendWasOn = GLES20.glIsEnabled(GLES20.GL_BLEND);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, nVerts + 2);			
			if (!blendWasOn)
				GLES20.glDisable(GLES20.GL_BLEND);
		}

		@Override
		protected void reactToNewShift() {
		}
	}
	
	public static class GrayLOT extends LineOfText
	{
		private WhiteFade fader;
		private boolean inited;
		
		public GrayLOT(String text, float charWidthAsWidthPct, int screenWidth, int screenHeight, float fadeAmount)
		{
			super(text, charWidthAsWidthPct, screenWidth, screenHeight);
			
			Tools.logD("pulling the fader...");
			fader = new WhiteFade(fadeAmount);
			// The super constructor ran _update before fader existed, so the fader is synced to
			// the bbox here.
			fader.update(getBboxF());
			
			inited = false;
		}
        
        @Override
        protected void _update()
        {
        	super._update();
        	// The fader doesn't exist yet while the superclass constructor runs.
        	if (fader != null)
        		fader.update(getBboxF());
        }
        
        @Override
        public void GLT_onDrawn(GL10 gl)
        {
        	// onSurfaceCreated is deferred to the first draw because GLT_onDrawn runs on the GL
        	// thread.
        	if (!inited)
        	{
        		fader.onSurfaceCreated(null, null);
        		inited = true;
        	}
        	
        	// with its own program and vertex data, not the text's that are bound now
        	fader.onDrawFrame(gl);
        }
	}
	
	public TextAtlas(Context context, int texId, int screenWidth, int screenHeight, float[] vertexData) {
		super(context, texId, screenWidth, screenHeight, vertexData);
	
		setZVal(100000f);
		lines = new ArrayList<LineOfText>();
		pendingAdditions = new ArrayDeque<LineOfText>();
		pendingSubtractions = new ArrayDeque<LineOfText>();
		enabled = true;
		pendingEnabled = true;
		doBlending = false;
	}
	
	public TextAtlas(Context context, int texId, int screenWidth, int screenHeight) {
		this(context, texId, screenWidth, screenHeight, VERTEX_DATA_TEXT_ATLAS2);
	}
	
	public TextAtlas(Context context, int screenWidth, int screenHeight) {
		this(context, R.drawable.text_atlas_large, screenWidth, screenHeight);
	}

	/**
	 * Posts updates to the TextAtlas's enabled/disabled status.
	 * Enabled by default.
	 */
	public void postEnableState(boolean b) {
		// Takes effect at the start of the next onDrawFrame.
		pendingEnabled = b;
	}
	
	public boolean isEnabled() { return enabled; }
	
	/**
	 * Disables the TextAtlas and waits until onDrawFrame() has applied the disabled
	 * state, giving up after about {timeoutMillis} milliseconds.
	 */
	public void blockingDisable(long timeoutMillis) {
		// Only onDrawFrame clears enabled, so calling this from the GL thread just waits out the
		// timeout.
		if (!enabled) return;
		pendingEnabled = false;
		long t0 = FluxCapacitor.currentTimeMillis();
		long tnow = 0;
		while (enabled) {
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			Tools.logD("waiting for disabled state...");
			tnow = FluxCapacitor.currentTimeMillis() - t0;
			if (tnow > timeoutMillis) {
				break;
			}
		}
	}
	
	public void setDoBlending(boolean b) {
		this.doBlending = b;
	}
	
	public void postAddLine(LineOfText lot) {
		synchronized (pendingAdditions) {
			pendingAdditions.add(lot);
		}
	}

	/**
	 * @param text The text to display
	 * @param charWidth The width of each character as a percentage of the screen's width (not height)
	 */
	public LineOfText postAddLine(String text, float charWidth) {
		LineOfText lot = new LineOfText(text, charWidth, screenWidth, screenHeight);
		postAddLine(lot);
		return lot;
	}
	
	public LineOfText postAddLine(String text, float charWidth, float alphaDelta) {
		GrayLOT lot = new GrayLOT(text, charWidth, screenWidth, screenHeight, alphaDelta);
		postAddLine(lot);
		return lot;
	}
	
	/**
	 * Posts a blank line onto the pending additions.
	 */
	public LineOfText postAddLine() {
		// A single space counts as blank: the draw loop and getPendingBbox both skip it.
		return postAddLine(" ", .01f);
	}
	
	/**
	 * Posts a blank GrayLOT with the given fade amount onto the pending additions.
	 */
	public LineOfText postAddLine(float alphaDelta) {
		return postAddLine(" ", .01f, alphaDelta);
	}
	
	/**
	 * Queues the given LOT up for removal.
	 */
	public void postRemoveLine(LineOfText lot) {
		synchronized (pendingSubtractions) {
			pendingSubtractions.add(lot);
		}
	}
	
	/**
	 * Bounding-box of all of the pending non-blank lines, or null if there are none.
	 */
	public Rect getPendingBbox() {
		Rect bbox = null;
		if (pendingAdditions.isEmpty()) return null;
		for (int i = 0; i < pendingAdditions.size(); i++) {
			LineOfText lot = (LineOfText) pendingAdditions.toArray()[i];
			if (!lot.pendingText.equals(" ")) {
				if (bbox != null) {
					bbox.union(lot.getBbox());
				} else {
					bbox = new Rect(lot.getBbox());
				}
			}
		}
		return bbox;
	}
	
	public void shiftPendingLOTs(int dx, int dy) {
		for (int i = 0; i < pendingAdditions.size(); i++) {
			LineOfText lot = (LineOfText) pendingAdditions.toArray()[i];	
			lot.shift(dx, dy);
		}
	}
	
	/**
	 * Removals run before additions, so a line both removed and added before the same frame stays
	 * in lines.
	 */
	private void GLT_updateLines() {
		synchronized (pendingSubtractions) {
			while (!pendingSubtractions.isEmpty()) {
				LineOfText lot = pendingSubtractions.poll();
				lines.remove(lot);
			}
		}
		
		synchronized (pendingAdditions) {
			while (!pendingAdditions.isEmpty()) {
				LineOfText lot = pendingAdditions.poll();
				lines.add(lot);
			}
		}
	}
	
	/**
	 * Each line is blanked and requeued rather than dropped, so it comes back next frame as a
	 * reusable blank line.
	 */
	public void wipe() {
		while (!lines.isEmpty()) {
			lines.get(0).setText(" ");
			pendingAdditions.add(lines.remove(0));
		}
	}
	
	@Override
	public void onDrawFrame(GL10 unused) {
		// The enabled flag only changes here on the GL thread; blockingDisable polls for this.
		if (enabled != pendingEnabled) {
			enabled = pendingEnabled;
		}

		if (!enabled) return;
		doSubclassPreDrawWork(); // safe to do here since we know it's enabled
		GLT_updateLines();
		// Queued lines are merged before the empty check, so newly posted lines appear on this
		// frame.
		if (lines.isEmpty()) return;
		
		if (doBlending) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		for (LineOfText lot : lines) {
			// Bound for each line, since a GrayLOT's fader drew with its own program after the last.
			textureProgram.useProgram();
			// 2 components per attribute, stride of 4 floats (16 bytes)
			vertexArray.setVertexAttribPointer(0, textureProgram.getPositionAttributeLocation(), 
					2, 16);
			// Texture coordinates start 2 floats into each 4-float vertex, after x and y.
			vertexArray.setVertexAttribPointer(2, textureProgram.getTextureCoordinatesAttributeLocation(), 
					2, 16);
	        // Pending text and matrices are committed before text is read below.
	        lot.GLT_acceptUpdates();
	        
			// text stays null until an update has been accepted.
			if (lot.text == null ||lot.text.equals(" ")) continue;
			for (int i : lot.getDrawOrder()) {
				ImagePosMatrix mtx = lot.charMtxs[i];
				// The matrix is locked while it is recomputed and uploaded.
				synchronized (mtx) {
					if (mtx.isDirty()) {
						mtx.computeMatrix();
					}
					textureProgram.setUniforms(mtx.matrix, texture);
				}
				// Val will hold the location into the texture alphabet
				// to draw.
				int val = (int) lot.text.charAt(i) - 32;
				if (val < 0 || val > 94)
					val = 94;
				// Every glyph takes 6 vertices in either vertex data set, so glyph val starts at
				// vertex 6 * val.
				GLES20.glDrawArrays(drawType, 6 * val, 6);
			}
			// Called once per drawn line, after all its characters and with blending still in its
			// frame state.
			lot.GLT_onDrawn(unused);
		}
		
		if (doBlending) {
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}
}
