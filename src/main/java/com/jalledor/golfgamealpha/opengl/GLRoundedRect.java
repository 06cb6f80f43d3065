package com.jalledor.golfgamealpha.opengl;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.jalledor.golfgamealpha.Tools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Rounded rectangle drawn as one triangle fan: a center vertex, cornerSpokes arc points per
 * corner, and a closing point.
 */
public class GLRoundedRect extends BoilerplateGraphic {

	public GLRoundedRect(double width2Height, float cornerRadiusAsWidthPct, int cornerSpokes, int fillColor) {
		super(cornerSpokes * 4);
		
		w2h = width2Height;
		width = 1.0f;
		height = 1.0f;
		
		// Center point, every spoke and a closing point, 6 floats of 4 bytes each.
		allData = ByteBuffer.allocateDirect((cornerSpokes * 4 + 2) * 6 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		update(cornerRadiusAsWidthPct, cornerSpokes, width, height, fillColor);
	}

	public void update(float cornerRadiusAsWidthPct, int cornerSpokes, float width, float height, int color) {
		update(cornerRadiusAsWidthPct, cornerSpokes, width, height, color, 0.0f, 0.0f);
	}
	
	public void update(float cornerRadiusAsWidthPct, int cornerSpokes, float width, float height, int color,
				float ctrX, float ctrY) {
		this.width = width;
		this.height = height;
		this.color = color;
		this.cornerRadiusAsWidthPct = cornerRadiusAsWidthPct;
		this.cornerSpokes = cornerSpokes;
		this.ctrX = ctrX;
		this.ctrY = ctrY;
		
		
		/* Set the center-point. */
		allData.put(0	, ctrX);
		allData.put(1	, ctrY);
		// Dividing by 256 maps 255 to about 0.996, not 1.0.
		allData.put(2	, Color.red(color) / 256.0f);
		allData.put(3	, Color.green(color) / 256.0f);
		allData.put(4	, Color.blue(color) / 256.0f);
		allData.put(5	, Color.alpha(color) / 256.0f);
		
		// Spread a quarter turn over the spokes of each corner, so both the first & last spoke get drawn.
		double dTheta = Math.PI / ((cornerSpokes - 1) * 2.0);
				
		/* Scale to the radius, NOT THE WIDTH. */
		double w = (double)cornerRadiusAsWidthPct * 2.0;
		double h = w * w2h;
		
		/* Just step around the four arcs, drawing a triangle to each, starting from i = 6. */
		double theta = 0.0;
		// width and height are half-extents: the rect spans ctrX ± width and ctrY ± height.
		float left = ctrX - this.width;
		float right = left + this.width * 2.0f;
		float bottom = ctrY - this.height;
		float top = bottom + this.height * 2.0f;
		
		int iCurByte = 0;
		int i;
		// Corners go top-left, bottom-left, bottom-right, top-right, counterclockwise, with theta
		// continuing across all of them.
		for(i = 0; i < 4; ++i) {
			
			/* Compute (roughly) the center point of this corner. */
			double centerX, centerY;
			
			/* Left corners plot right, right plots left. */
			centerX = i < 2 ? left + w : right - w;
			/* Top corners plot down, bottom corners plot up. */
			centerY = i == 0 || i == 3 ? top - h : bottom + h;

			Tools.logD("arc-center = (" + centerX + "," + centerY + ")");
			/* Plot this corner. */
			for(int j = 0; j < cornerSpokes; ++j, theta += dTheta) {
				double plotX, plotY;
				plotX = centerX - Math.sin(theta) * w;
				plotY = centerY + Math.cos(theta) * w * w2h;
				
				Tools.logD("(" + plotX + "," + plotY + ")");
				// Offsets count floats, 6 per vertex; the +1 skips the center vertex.
				iCurByte = 6 * (j + i * cornerSpokes + 1);
				allData.put(iCurByte,  (float)plotX);
				allData.put(iCurByte+1,(float)plotY);
				
				/* Set the color. */
				allData.put(iCurByte+2,	Color.red(color) / 256.0f);
				allData.put(iCurByte+3,	Color.green(color) / 256.0f);
				allData.put(iCurByte+4,	Color.blue(color) / 256.0f);
				allData.put(iCurByte+5,	Color.alpha(color) / 256.0f);
			}
			
			/* The next corner starts at the angle this one ended on. */
			theta -= dTheta;
		}
		
		/* Close the fan by repeating the first arc point. */
		iCurByte = 6 * (i * cornerSpokes + 1);
		double plotX = allData.get(6);
		double plotY = allData.get(7);
		allData.put(iCurByte,  (float)plotX);
		allData.put(iCurByte+1,(float)plotY);
		allData.put(iCurByte+2,	Color.red(color) / 256.0f);
		allData.put(iCurByte+3,	Color.green(color) / 256.0f);
		allData.put(iCurByte+4,	Color.blue(color) / 256.0f);
		allData.put(iCurByte+5,	Color.alpha(color) / 256.0f);



	}
	
	/**
	 * Keeps the current radius, spokes and color. GL -1..1 is mapped into 0..1, so right - left is
	 * the GL half-width and right + left - 1 is the GL center. For example, GL x from -0.5 to 0.5
	 * gives width 0.5 and center 0.
	 */
	public void update(Rect fitThis) {
		/* Convert the screen rect to GL coordinates. */
		PointF leftTop = Tools.screenCoords2GL(new Point(fitThis.left, fitThis.top));
		PointF rightBtm = Tools.screenCoords2GL(new Point(fitThis.right, fitThis.bottom));
		float left = 0.5f + leftTop.x / 2.0f;
		float right = 0.5f + rightBtm.x / 2.0f;
		float top = 0.5f + leftTop.y / 2.0f;
		float bottom = 0.5f + rightBtm.y / 2.0f;
		Tools.logD("parsed fitThis to " + left + "," + top + "," + right + "," + bottom);
		update(cornerRadiusAsWidthPct, cornerSpokes, right - left,
				top - bottom, color, 
				right + left - 1.0f, bottom + top - 1.0f);
	}
	
	@Override
	protected void draw(GL10 gl) {
		// The vertex count must match the layout written by update: center, 4 * cornerSpokes arc
		// points, and the closing point.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, nVerts + 2);
	}

	// Store these so we can update the radius or anything else.
	private double w2h;
	private int cornerSpokes;
	private float cornerRadiusAsWidthPct;
	private int color;
	private float width;
	private float height;
	private float ctrX, ctrY;

	@Override
	protected void reactToNewShift() {
	}
}
