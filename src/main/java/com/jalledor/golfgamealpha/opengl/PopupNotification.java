package com.jalledor.golfgamealpha.opengl;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.NonMonoLineOfText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/*
 * A renderable GL object for a popup notification: a filleted background box
 * drawn as a single triangle fan, with its lines of text kept aligned to it.
 */

public class PopupNotification extends LayeredRenderer {
	public static enum Justify { 
		LEFT,  CENTER, RIGHT 
	}
	
	public static int BACKGROUND_COLOR = Color.argb(140, 0, 0, 0);

	protected static float CHAR_WIDTH_INCHES = 0.05f;  
	protected static DispRange CHAR_WIDTH_RNG = new DispRange().setPctRange(0.01570f, 0.03600f); 
	protected static float HORZ_BUFFER_INCHES = 0.30f;  
	protected static DispRange HORZ_BUFFER_RNG = new DispRange().setPctRange(0.09000f, 0.14500f);
	protected static float VERT_BUFFER_INCHES = 0.15f;  
	protected static DispRange VERT_BUFFER_RNG = new DispRange().setPctRange(0.02500f, 0.04600f);

	protected static float MAX_TEXT_WIDTH_AS_SCREEN_PCT = 0.27f;  // measured against screen width
	// number of spokes used to round off each corner
	protected static int CORNER_SPOKES = 6;  
	
	String vertexShaderSource = 
		    "attribute vec4 a_Position;" +
		    "attribute vec4 a_Color;" +
		    // The color to be passed from the vertex into the fragment shader.
		    "varying vec4 v_Color;" +
		    "void main() {" +
		    // Pass the color through to the fragment shader.
		    // It will be interpolated across the triangle.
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

	protected Justify txtJust;
	protected List<TextAtlas.LineOfText> lots = null;
	List<PointF> lotOffsets = null;  // offsets from center of background
	//this FloatBuffer holds all per-vertex data: x, y, r, g, b, a
	private FloatBuffer allData;

    private int vertexShader;
    private int fragmentShader;
    private int mProgram;

    private int aPositionLocation;
    private int aColorLocation;
    private boolean inited;
	float backgrLeftGL, backgrRightGL, backgrTopGL, backgrBottomGL;
	protected int nVerts;
	            

	/**
	 * Builds the text lines and the rounded background for the given lines, which must hold at
	 * least one entry because lots.get(0) is read below. The box starts off-screen to the right
	 * until its owner aligns it.
	 */
	public PopupNotification( List<String> lines ) {
		super();
		DisplayProfile dp = DisplayProfile.get();
		setZVal(100000f);
		setDrawClass(0);
		
		float txtHeightPx = dp.constrainedWidthInches(CHAR_WIDTH_INCHES, CHAR_WIDTH_RNG);

		// height stacked so far, building from the bottom line up
		int yStart = 0;

		int textWidthPx = 0;
		// right edge of the text area, just inside the screen edge
		int nomTextAreaRightEdgePx = Math.round(dp.getPixelWidth() * 0.99f);
		int nomTextCenterHeightPx = Math.round(dp.getPixelHeight()/2f);
		int vertBufferPx = Math.round(dp.constrainedHeightInches(VERT_BUFFER_INCHES, VERT_BUFFER_RNG)*dp.getDpiY());

		float charWidthRatio = txtHeightPx / dp.getInchWidthF();
		//create our LOT list here
		lots = new ArrayList<TextAtlas.LineOfText>();
		
		//we will create lines from the bottom and 'stack' our way up, so reverse the list
		for( int x=lines.size()-1; x>=0; --x) {
			String line = lines.get(x);
			TextAtlas.LineOfText lot = new NonMonoLineOfText(NonMonoLineOfText.ROBOTO_CUTS, 86,
					line,txtHeightPx/dp.getInchWidthF(), dp.getPixelWidth(), dp.getPixelHeight());
			lot.setAnchorPt(1f, 0.5f);
			//our anchor point is at the center of the right edge of the line
			lot.update(line, charWidthRatio, nomTextAreaRightEdgePx, 
					nomTextCenterHeightPx - yStart - vertBufferPx/2);
			yStart += lot.getBbox().height();
			textWidthPx = Math.max(textWidthPx,  lot.getBbox().width());
			// Inserting at the front restores top-to-bottom order, so lots.get(0) is the top line
			// and the last entry is the bottom one.
			lots.add(0, lot);
		}

		//check for overwide text and shrink the characters if necessary
		float textWidthAsScreenPct = (float)textWidthPx/dp.getPixelWidth();
		if( textWidthAsScreenPct > MAX_TEXT_WIDTH_AS_SCREEN_PCT) {
			// For example, text spanning 0.36 of the screen gives 0.27 / 0.36 = 0.75, which
			// shrinks every line's characters by a quarter.
			float adjRatio = MAX_TEXT_WIDTH_AS_SCREEN_PCT / textWidthAsScreenPct;
			charWidthRatio = charWidthRatio * adjRatio;
			textWidthPx = 0;
			for( TextAtlas.LineOfText lot: lots) {
				lot.setCharWidth(charWidthRatio);
				textWidthPx = Math.max(textWidthPx,  lot.getBbox().width());
			}
		}
		
		inited = false;

		int leftEdgePix = nomTextAreaRightEdgePx - textWidthPx;
		// The top and bottom of the whole text block come from the first (top) line and the last
		// (bottom) line.
		int topEdgePix = lots.get(0).getBbox().top;
		int bottomEdgePix = lots.get(lots.size()-1).getBbox().bottom;
		
		float leftEdgeGL = dp.xPixel2GL(leftEdgePix);
		float rightEdgeGL = dp.xPixel2GL(nomTextAreaRightEdgePx);
		float topEdgeGL = dp.yPixel2GL(topEdgePix);
		float bottomEdgeGL = dp.yPixel2GL(bottomEdgePix);
		
		backgrTopGL = topEdgeGL;
		backgrBottomGL = bottomEdgeGL;

		// center, two top corners, four arcs plus their end points and the bottom edge
		nVerts = CORNER_SPOKES*4 + 10;

		// a single line needs no straight side segments between its arcs
		if( lots.size() == 1) nVerts -= 2;
		// Each vertex takes six floats (x, y, r, g, b, a) of four bytes each. With 6 spokes that
		// is 34 vertices, or 32 for one line, so 816 or 768 bytes. Native order lets GL read the
		// direct buffer as floats.
		allData = ByteBuffer.allocateDirect(nVerts * 6 * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		// initialise all color information
		int ci = PopupNotification.BACKGROUND_COLOR;
		// Color is written once for every vertex. Later, setAlphaPct changes only the alpha slot
		// and glShiftBackgr touches only x and y.
		for( int vert=0; vert<nVerts; ++vert) {
			allData.put(vert*6+2, (float)Color.red(ci)/256f);
			allData.put(vert*6+3, (float)Color.green(ci)/256f);
			allData.put(vert*6+4, (float)Color.blue(ci)/256f);
			allData.put(vert*6+5, (float)Color.alpha(ci)/256f);
		}
		// leader vertex - the center of the fan
		allData.put(0, (leftEdgeGL+rightEdgeGL)/2f);
		allData.put(1, (topEdgeGL+bottomEdgeGL)/2f);
		//top right vertex
		allData.put(6, rightEdgeGL);
		allData.put(7, topEdgeGL);
		//top left vertex
		allData.put(12, leftEdgeGL);
		allData.put(13, topEdgeGL);
		//now let's add our arcs
		float arcRadiusInches = lots.get(0).getBboxF().height()/2f/dp.getDpiY();
		float ctrX;
		//arc center lies one radius below the top edge
		float ctrY = topEdgeGL - dp.inchHeight2GL(arcRadiusInches);

		// Each quarter turn is split into CORNER_SPOKES+1 steps and only the inner spokes are
		// emitted, because the arc end points are added separately. With 6 spokes each step is
		// pi/14, about 12.9 degrees.
		float radPerSpoke = (float)(Math.PI/2)/(CORNER_SPOKES+1);
		float thetaRad;
		thetaRad = 0;
		// Vertices 0 to 2 already hold the center and the two top corners.
		int vert = 3;
		// This arc runs from the top (theta near 0) to the left (theta near pi/2) around the left
		// text edge, so the box extends one radius past the text.
		for( int spoke=0; spoke<CORNER_SPOKES; ++spoke) {
			thetaRad += radPerSpoke;
			//this is the negative of the normal geom offset, since x decreases as we incr theta
			ctrX = dp.inchWidth2GL(0-(float)Math.sin(thetaRad)*arcRadiusInches);
			float yPos = dp.inchHeight2GL((float)Math.cos(thetaRad)*arcRadiusInches);
			allData.put(vert*6+0, leftEdgeGL + ctrX);
			allData.put(vert*6+1, ctrY + yPos);
			++vert;
		}
		// add arc point for left
		allData.put(vert*6+0, leftEdgeGL - dp.inchWidth2GL(arcRadiusInches));
		allData.put(vert*6+1, ctrY);
		// The outer left extent is one radius beyond the text, and glAlignLeft measures against
		// it.
		backgrLeftGL = leftEdgeGL - dp.inchWidth2GL(arcRadiusInches);
		++vert;

		// Only a multi-line box moves the bottom arcs down. With one line ctrY stays at the shared
		// center.
		if( lots.size() > 1) {
			ctrY = bottomEdgeGL + dp.inchHeight2GL(arcRadiusInches);
			// add a point to run the left side down to the bottom arc
			allData.put(vert*6 + 0, leftEdgeGL - dp.inchWidth2GL(arcRadiusInches));
			allData.put(vert*6 + 1, ctrY);
			++vert;
		}
		
		// The angles keep going around the loop: left to bottom here, then bottom to right and
		// right back to top, so the fan keeps one winding order.
		thetaRad = (float)(Math.PI/2f);
		for( int spoke=0; spoke<CORNER_SPOKES; ++spoke) {
			thetaRad += radPerSpoke;
			ctrX = dp.inchWidth2GL(0-(float)Math.sin(thetaRad)*arcRadiusInches);
			float yPos = dp.inchHeight2GL((float)Math.cos(thetaRad)*arcRadiusInches);
			allData.put(vert*6+0, ctrX + leftEdgeGL);
			allData.put(vert*6+1, yPos + ctrY);
			++vert;
		}
		// entire bottom of rect, left to right, one triangle
		allData.put(vert*6+0, leftEdgeGL);
		allData.put(vert*6+1, bottomEdgeGL);
		++vert;
		allData.put(vert*6+0, rightEdgeGL);
		allData.put(vert*6+1, bottomEdgeGL);
		++vert;

		thetaRad = (float)Math.PI;
		for( int spoke=0; spoke<CORNER_SPOKES; ++spoke) {
			thetaRad += radPerSpoke;
			ctrX = dp.inchWidth2GL(0-(float)Math.sin(thetaRad)*arcRadiusInches);
			float yPos = dp.inchHeight2GL((float)Math.cos(thetaRad)*arcRadiusInches);
			allData.put(vert*6+0, ctrX + rightEdgeGL);
			allData.put(vert*6+1, yPos + ctrY);
			++vert;
		}
		// add arc point for right
		allData.put(vert*6+0,  rightEdgeGL + dp.inchWidth2GL(arcRadiusInches));
		allData.put(vert*6+1,  ctrY);
		backgrRightGL = rightEdgeGL + dp.inchWidth2GL(arcRadiusInches);
		++vert;

		if( lots.size() > 1) {
			// This moves the arc center back up for the top-right corner. The single-line case
			// never moved it.
			ctrY = topEdgeGL - dp.inchHeight2GL(arcRadiusInches);
			allData.put(vert*6+0,  rightEdgeGL + dp.inchWidth2GL(arcRadiusInches));
			allData.put(vert*6+1,  ctrY);
			++vert;
		}
		
		thetaRad = (float)(3*Math.PI/2f);
		for( int spoke=0; spoke<CORNER_SPOKES; ++spoke) {
			thetaRad += radPerSpoke;
			ctrX = dp.inchWidth2GL(0-(float)Math.sin(thetaRad)*arcRadiusInches);
			float yPos = dp.inchHeight2GL((float)Math.cos(thetaRad)*arcRadiusInches);
			allData.put(vert*6+0, ctrX + rightEdgeGL);
			allData.put(vert*6+1, yPos + ctrY);
			++vert;
		}
		// close the fan at the top right vertex
		allData.put(vert*6+0, rightEdgeGL);
		allData.put(vert*6+1, topEdgeGL);
		
		//center positions of lines
		setJustification(Justify.CENTER);
		
		// offsets let the text follow the background wherever it is moved
		lotOffsets = new ArrayList<PointF>();
		//we measure natural offsets from geom center 	
		float bCtrX = (backgrLeftGL + backgrRightGL)/2f;
		float bCtrY = (backgrTopGL + backgrBottomGL)/2f;
		// This center equals fan vertex 0, since the arcs widen the box by the same radius on both
		// sides, and glShiftBackgr rebuilds text positions from allData.get(0). Offsets are taken
		// after justification so they include its shift.
		for( TextAtlas.LineOfText lot: lots ) {
			RectF r = lot.getBboxF();
			// This is the pixel position of the line's anchor. With anchorX 1 and anchorY 0.5 it
			// is the middle of the line's right edge.
			float xPx = r.left*(1f-lot.anchorX)+r.right*lot.anchorX;
			float yPx = r.top*(1f-lot.anchorY)+r.bottom*lot.anchorY;
			float xOffGL = dp.xPixel2GL(Math.round(xPx));
			float yOffGL = dp.yPixel2GL(Math.round(yPx));
			lotOffsets.add( new PointF( xOffGL - bCtrX, yOffGL - bCtrY));
		}
		
		// GL x runs from -1 to 1, so a left edge at 1.2 keeps the whole box off-screen until it is
		// aligned.
		float extRight = 1.2f; //slightly beyond right edge of screen
		glAlignLeft(extRight);
	}
	
	public List<TextAtlas.LineOfText> getLOTs() {return lots; }

	/**
	 * Shifts lines only horizontally, within the union of their boxes. For example, a union of 100
	 * to 300 px and a line at 150 to 230 px gives a CENTER shift of 200 - 190 = 10, a LEFT shift
	 * of -50 and a RIGHT shift of 70.
	 */
	public void setJustification(Justify justify_) {
		txtJust = justify_;
		int leftEdge_  = -1, rightEdge_ = -1;
		for( int x=0; x<lots.size(); ++x) {
			TextAtlas.LineOfText lot = lots.get(x);
			if( x == 0 ) {
				leftEdge_ = lot.getBbox().left;
				rightEdge_ = lot.getBbox().right;
			} else {
				leftEdge_ = Math.min(lot.getBbox().left, leftEdge_);
				rightEdge_ = Math.max(lot.getBbox().right, rightEdge_);
			}
		}
		for( TextAtlas.LineOfText aLine: lots) {
			int left = aLine.getBbox().left;
			int right = aLine.getBbox().right;
			aLine.shift(
				(txtJust == Justify.CENTER) ? (leftEdge_+rightEdge_)/2 - (left+right)/2 :
				(txtJust == Justify.LEFT) ? leftEdge_-left : rightEdge_-right, 0);
		}	
	}
	
	public void glAlignLeft( float leftEdge) {
		glShiftBackgr(leftEdge - backgrLeftGL, 0f);
	}
	
	public void glAlignRight( float rightEdge) {
		glShiftBackgr(rightEdge - backgrRightGL, 0f);
	}
	
	public void glAlignBottom( float bottomEdge) {
		glShiftBackgr(0f, bottomEdge - backgrBottomGL);
	}
	
	/**
	 * Moves every vertex position (colors untouched) and the recorded extents, then places each
	 * line at vertex 0 plus its stored offset so text and background stay together.
	 */
	protected void glShiftBackgr( float dx, float dy)
	{
		int allPos = 0;
		for( int vert=0; vert<nVerts; ++vert) {
			float x = allData.get(allPos);
			float y = allData.get(allPos+1);
			allData.put(allPos, x+dx);
			allData.put(allPos+1, y+dy);
			
			allPos += 6;
		}
		backgrBottomGL += dy;
		backgrTopGL += dy;
		backgrLeftGL += dx;
		backgrRightGL += dx;
		
		//now move the text to match the backgr
		DisplayProfile dp = DisplayProfile.get();
		for( int x=0; x < lots.size(); ++x) {
			TextAtlas.LineOfText lot = lots.get(x);
			//get the offset from background center, so we can factor in the new background center
			PointF lotOffGL = lotOffsets.get(x);
			// This maps GL x from -1..1 to a 0..1 fraction of the width, and flips y because pixel
			// rows grow downward. For example, GL (0, 0.5) on a 1080x1920 screen gives pixel (540,
			// 480).
			float centerX = (allData.get(0) + lotOffGL.x + 1f)/2f;
			int centerXPx = Math.round(dp.getPixelWidth() * centerX);
			float centerY = 1f - (allData.get(1) + lotOffGL.y + 1f)/2f;
			int centerYPx = Math.round(dp.getPixelHeight() * centerY);
			lot.setLocation(centerXPx, centerYPx);
		}
	}

	/**
	 * Scales the background alpha by alphaBasis_ (0..1) and writes only the alpha slot. For
	 * example, 140/256 is about 0.547, so a basis of 0.5 gives about 0.273.
	 */
	public void setAlphaPct( float alphaBasis_) {
		float alphaPct = (float)Color.alpha(PopupNotification.BACKGROUND_COLOR) / 256f;
		float a = alphaPct * alphaBasis_;
		int testPos = 5;
		for( int vert=0; vert<nVerts; ++vert) {
			allData.put(testPos, a);
			testPos += 6;
		}
	}

	/**
	 * Only compiles and links the program. Its arguments are never read, which is why
	 * PopupNotifier can call it with nulls.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		vertexShader = TransparentGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
		fragmentShader = TransparentGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, vertexShader);
		GLES20.glAttachShader(mProgram, fragmentShader);
		GLES20.glLinkProgram(mProgram);
		inited = true;
	}

	public boolean isInited() { return this.inited; }
	
	@Override
	public void onSurfaceChanged(GL10 unused, int width_, int height_) {
		
	}

	@Override
	public void onDrawFrame(GL10 unused) {
        GLES20.glUseProgram(mProgram);
        aPositionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
        aColorLocation = GLES20.glGetAttribLocation(mProgram, "a_Color");
		// A Buffer passed to glVertexAttribPointer is read from its current position, so position
		// 0 feeds x,y and position 2 feeds the colors. The 24-byte stride steps over one whole
		// vertex.
		allData.position(0);
		GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false,
			24, allData);
		GLES20.glEnableVertexAttribArray(aPositionLocation);
		
		allData.position(2);
		GLES20.glVertexAttribPointer(aColorLocation, 4, GLES20.GL_FLOAT, false,
			24, allData);
		GLES20.glEnableVertexAttribArray(aColorLocation);
		
		// the background is translucent, so blend it
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,  GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, nVerts);

		// Blending is switched off again so it does not stay on for renderers drawn after this
		// one.
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	public void onIndexChange(int newIndex_) {
		
	}
	
}
