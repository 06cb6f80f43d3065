package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jalledor.golfgamealpha.CameraManager;
import com.jalledor.golfgamealpha.GraphicLayer;
import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.environment.WindGenerator;
import com.jalledor.golfgamealpha.utility.DispRange;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

/**
 * This class draws the interface used to communicate wind information
 * back to the user... arrow, and wind speed text
 * 
 */
public class WindGraphics 			implements WindGenerator.OnNewSampleListener, 
											CameraManager.CamHeadingChangeListener
{
	public static final float PANEL_WIDTH_INCHES = 0.37f,
							IMAGE_WIDTH_INCHES = 0.322f,
							IMAGE_WIDTH_AS_PCT_PANEL = 0.87f,
							PANEL_BUFFER_WIDTH_INCHES = 0.024f;
							
	public static final float ARROW_BUFFER_WIDTH_RATIO = 0.125f,
							ARROW_TO_LOGO_WIDTH_RATIO = 0.75f;
	
	/**
	 * This is the minimum gap between the redraw requests that onNewSample posts for the panel.
	 */
	public static final int TARGET_CANVAS_REFRESH_RATE_MILLIS = 400;
	
	public static final DispRange PANEL_WIDTH_RNG = new DispRange().setPctRange(0.100f, 0.185f),
								PANEL_BUFFER_WIDTH_RNG = new DispRange().setPctRange(0.008f, 0.012f);
								
	/**
	 * This is the sample string the font is sized to fit, so readings of a similar width fit in
	 * the panel.
	 */
	public static final String DIAGNOSTIC_TEXT = "88.8 mph";

	private RectF canvasBounds;
	
	// For erasing the canvasBounds area
	private Eraser wgEraser;
	
	// Most recent wind sample received by onNewSample
	private WindGenerator.WindSample lastWindSample;
	
	// Last wind direction seen while the wind was actually moving. Used
	// so that the arrow keeps pointing somewhere when the wind is calm.
	private double lastPositiveWindDirRads;
	
	private ImageRenderer windArrow, windLogo;
	
	private GraphicLayer canvasCtxt;
	private Paint canvasPaint;
	private Context ctxt;
	private TransparentGLSurfaceView parentGLView;
	private int screenWidth, screenHeight;
	
	// When the canvas content was last drawn
	private long lastCanvasDrawAt;
	private float contextHdgDegsEON;
	
	// Height of the panel; negative until the arrow has been laid out
	private float panelHeight;
	
	// Used so we can leave a little bit of whitespace around the text
	private float speedTextHeight;
	
	private double curMPH;
	
	// Whether the logo's size and alignment have been set up. The wind
	// arrow layout code checks this so it can size the logo itself if needed.
	private boolean logoCreated;
	
	
	public WindGraphics(Context ctxt, TransparentGLSurfaceView parentGLView, int screenWidth, int screenHeight)
	{
		this.ctxt = ctxt;
		this.parentGLView = parentGLView;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		// Not known until a wind update arrives
		lastWindSample = null;
		
		canvasCtxt = null;
		canvasBounds = null;
		wgEraser = null;
		
		lastCanvasDrawAt = 0;
		lastPositiveWindDirRads = 0.0;
		contextHdgDegsEON = 0.0f;
		curMPH = 0.0;
		
		// A negative panelHeight means the arrow is not laid out yet. onNewSample and
		// drawCanvasContent leave the canvas alone until it is set.
		panelHeight = -1f;
		speedTextHeight = -1f;
		
		canvasPaint = null;
	
		windLogo = new ImageRenderer(ctxt, R.drawable.wind_logo_square, screenWidth, screenHeight);
		windLogo.debugTag = "wind logo";
		windArrow = new ImageRenderer(ctxt, R.drawable.wind_arrow_square, screenWidth, screenHeight);
		windArrow.debugTag = "wind arrow";
		
		// Draw on top of everything else
		windLogo.setZVal(99999);
		windArrow.setZVal(99999);
		
		float[] tmpRotationPivotXY = new float[] {
				0f,				0f,				.5f,			.5f,
				1f,		-1f,	.25f,			1f,	
				-1f,	-1f,	.75f,			1f,			
				-1f,	1f,		.75f,			0f,		
				1f,		1f,		.25f,			0f,		
				1f,		-1f,	.25f,			1f};
		
		// Set once the logo has been laid out
		logoCreated = false;
		
		
		// Prep width and alignment of the logo
		windLogo.doOnceSurfaceCreated(new ImageRenderer.OnSurfCreatedCB()
		{
			
			@Override
			public void onSurfCreated()
			{
				DisplayProfile dp = DisplayProfile.get();
				// The arrow callback and drawCanvasContent repeat this sizing, so all three must
				// stay in step or the logo, arrow and panel drift apart.
				float constrainedPanelWidth = dp.constrainedWidthInches(PANEL_WIDTH_INCHES, PANEL_WIDTH_RNG);
				float constrainedPanelBuferWidth = dp.constrainedWidthInches(PANEL_BUFFER_WIDTH_INCHES, PANEL_BUFFER_WIDTH_RNG);
				// Unclamped, 0.37 * 0.87 = 0.3219 inches, which matches IMAGE_WIDTH_INCHES.
				float imageWidth = constrainedPanelWidth * IMAGE_WIDTH_AS_PCT_PANEL;
				windLogo.setWidthPreserveRatio(dp.inchWidth2GL(imageWidth));
				
				// Here, the faded-out margin past the edge of the logo is implied
				float centeringMarginBuf = (constrainedPanelWidth - imageWidth) / 2;
				// The same inch offset is used on both axes, each converted with its own axis.
				// Unclamped, 0.024 + (0.37 - 0.3219) / 2 is about 0.048 inches.
				windLogo.alignLeft(dp.inchWidth2GL(constrainedPanelBuferWidth + centeringMarginBuf), true);
				windLogo.alignTop(dp.inchHeight2GL(constrainedPanelBuferWidth + centeringMarginBuf), false);
				
				logoCreated = true;
			}
		});
		
		
		// Lay out the arrow below the logo once the surface is created
		windArrow.doOnceSurfaceCreated(new ImageRenderer.OnSurfCreatedCB()
		{
			@Override
			public void onSurfCreated()
			{
				DisplayProfile dp = DisplayProfile.get();
				float constrainedPanelWidth = dp.constrainedWidthInches(PANEL_WIDTH_INCHES, PANEL_WIDTH_RNG);
				float constrainedPanelBufferWidth = dp.constrainedWidthInches(PANEL_BUFFER_WIDTH_INCHES, PANEL_BUFFER_WIDTH_RNG);
				
				float	imgWidth = constrainedPanelWidth * IMAGE_WIDTH_AS_PCT_PANEL,
						bufBelowImg = (constrainedPanelWidth - imgWidth) / 2,
						arrowWidth = imgWidth * ARROW_TO_LOGO_WIDTH_RATIO;
				
				// Unclamped, the arrow is 0.3219 * 0.75, about 0.241 inches wide, with (0.37 -
				// 0.241) / 2, about 0.064 inches, on each side.
				windArrow.setWidthPreserveRatio(dp.inchWidth2GL(arrowWidth));
				
				// Here, the faded-out margin past the edge of the logo is implied
				float centeringMarginBuf = (constrainedPanelWidth - arrowWidth) / 2;
				windArrow.alignLeft(dp.inchWidth2GL(constrainedPanelBufferWidth + centeringMarginBuf), true);
				
				// The logo's height is needed below, so size it here if it hasn't been yet
				if( !logoCreated )
					windLogo.setWidthPreserveRatio(dp.inchWidth2GL(imgWidth));
				
				// The gap above the arrow is 1.5 times the logo's margin: (0.024 + 0.024) * 1.5 is
				// about 0.072 inches.
				float arrowTopBufInches = (constrainedPanelBufferWidth + bufBelowImg) * 1.5f;
				
				// Aligns the top of the arrow below the logo
				float arrowTopInches = dp.glHeight2Inches(windLogo.getHeight()) + arrowTopBufInches;
				// After this callback panelHeight is non-negative, which lets the canvas panel
				// start drawing.
				windArrow.alignTop(dp.inchHeight2GL(arrowTopInches), false);
				
				// The panel reaches down to the bottom of the arrow
				panelHeight = dp.inchHeight2GL(arrowTopInches + dp.glHeight2Inches(windArrow.getHeight()));
			}
		});
	}
	
	
	public void setCanvasCtxt(GraphicLayer ctxt)
	{
		canvasCtxt = ctxt;
	}
	
	
	/**
	 * Showing is queued to the GL thread, but hiding takes effect at once on the calling thread.
	 */
	public void setVisible(boolean visible)
	{
		if( visible )
		{
			parentGLView.postAddDelegateRenderer(windLogo);
			parentGLView.postAddDelegateRenderer(windArrow);
		}
		else
		{
			parentGLView.removeDelegate(windLogo);
			parentGLView.removeDelegate(windArrow);
		}
	}
	
	
	@Override
	public void onNewSample(WindGenerator.WindSample ws)
	{
		lastWindSample = ws;
		curMPH = Tools.mps2mph(lastWindSample.windMPS.magnitude());
		
		// When the wind goes calm, keep pointing the arrow in the
		// last direction the wind was moving.
		if( curMPH >= 0.05 )
			lastPositiveWindDirRads = lastWindSample.getDirRadsEON();
		// 57.2957... is degrees per radian. For example, wind at 90 degrees with the camera at 30
		// degrees turns the arrow 60 degrees counter-clockwise.
		float degsLocalEON = (float)(lastPositiveWindDirRads * 57.29577951308232) - contextHdgDegsEON;
		windArrow.setRotationDegsCCW(degsLocalEON);
		
		// The 1-pixel margin covers the float bounds being truncated to ints. Requests are
		// throttled against lastCanvasDrawAt, which drawCanvasContent sets.
		if( canvasCtxt != null
			// These tell us whether the canvas area has been set up yet
		&& canvasBounds != null
		&& panelHeight >= 0 )
		{
			// Limit how often redraw requests are posted
			if( FluxCapacitor.currentTimeMillis() - lastCanvasDrawAt >= TARGET_CANVAS_REFRESH_RATE_MILLIS )
				canvasCtxt.postInvalidate((int)canvasBounds.left - 1, (int)canvasBounds.top - 1,
										(int)canvasBounds.right + 1, (int)canvasBounds.bottom + 1);
		}
	}
	

	/**
	 * This draws nothing until a canvas is set and the arrow is laid out. The first call fixes the
	 * bounds, font size and eraser, and later calls reuse them.
	 */
	public void drawCanvasContent(Canvas canvas)
	{
		if( canvasCtxt == null )
			return;
		if( panelHeight < 0f )
		{
			return;
		}

		boolean openingDay = (canvasPaint == null);
		
		if( openingDay )
		{
			canvasPaint = new Paint();
			canvasPaint.setStyle(Paint.Style.FILL);
		}
		
		DisplayProfile dp = DisplayProfile.get();
		float constrainedPanelWidth = dp.constrainedWidthInches(PANEL_WIDTH_INCHES, PANEL_WIDTH_RNG);
		float constrainedPanelBufferWidth = dp.constrainedWidthInches(PANEL_BUFFER_WIDTH_INCHES, PANEL_BUFFER_WIDTH_RNG);
		// The buffer is an inch width converted as a height, so the vertical margin matches the
		// horizontal one on screen.
		float constrainedPanelBufferHeight = dp.inchHeight2GL(constrainedPanelBufferWidth);
		
		int leftPx, rightPx;
		float topPix, botPix;
		
		// First draw: size the text and work out the panel bounds
		if( canvasBounds == null )
		{
			// Pixels = dpi * inches. For example, 0.024 inches at 320 dpi is about 8 px.
			leftPx = Math.round(dp.getDpiX() * constrainedPanelBufferWidth);
			rightPx = Math.round(dp.getDpiX() * (constrainedPanelWidth + constrainedPanelBufferWidth));
			
			// Fit the text to 95% of the panel width
			Tools.setTargetTextSize(canvasPaint, DIAGNOSTIC_TEXT, 0.95f * (float)(rightPx - leftPx));
			float textHeight = Tools.getTextHeight(canvasPaint, DIAGNOSTIC_TEXT);
			speedTextHeight = canvasCtxt.yPctPix(textHeight) * 2;
			Tools.logD("wind speed txt ht = " + speedTextHeight);
			// panelHeight grows by the text band only once, because canvasBounds is set below and
			// this branch is skipped afterwards.
			panelHeight += speedTextHeight + constrainedPanelBufferHeight;
			
			int topPixInt = Math.round(dp.getDpiY() * constrainedPanelBufferWidth);
			int bottomPixInt = Math.round(dp.getDpiY() * dp.glHeight2Inches(panelHeight));
			canvasBounds = new RectF(leftPx, topPixInt, rightPx, bottomPixInt);
			
			// Erases the GL graphics behind the panel area
			wgEraser = Eraser.getRect(ctxt, leftPx, topPixInt, rightPx, bottomPixInt, false);
			wgEraser.getMatrix().computeMatrix();
	
			Tools.logD("wind-blocker size=" + wgEraser.getWidth() + "x" + wgEraser.getHeight());
			Tools.logD("wind-blocker eraser matrix: " + wgEraser.getMatrix().toString());

			// Add the eraser and re-sort the delegates
			parentGLView.postAddDelegateRenderer(wgEraser, true);
		}
		else
		{
			leftPx = (int)canvasBounds.left;
			topPix = canvasBounds.top;
			rightPx = (int)canvasBounds.right;
			botPix = canvasBounds.bottom;
		}
		
		// Draw a rounded rect with info box color
		canvasPaint.setColor(GraphicLayer.INFO_BOX_COLOR);
		// The corner radius is a tenth of the width using integer division, so 95 px gives 9.
		canvas.drawRoundRect(canvasBounds, (rightPx - leftPx) / 10, (rightPx - leftPx) / 10, canvasPaint);
			
		canvasPaint.setColor(Color.BLACK);
		
		// Round to one decimal place
		double actualDisp = curMPH + 0.05;
		// Adding 0.05 and truncating rounds to one decimal. 3.96 becomes 4.01 and shows 4.0, while
		// 3.94 becomes 3.99 and shows 3.9.
		int wldPart = (int)actualDisp;
		int fractPart = (int)((actualDisp - (double)wldPart) * 10);
		
		canvas.drawText(wldPart + "." + fractPart + " mph",
						// 2.5% margin on the left
						leftPx + ((rightPx - leftPx) * 0.025f),
						canvasCtxt.yPixPct((panelHeight - constrainedPanelBufferHeight) * 0.5),
						canvasPaint);
		
		// Lets onNewSample decide when enough time has passed to
		// postInvalidate again
		lastCanvasDrawAt = FluxCapacitor.currentTimeMillis();
	}
	
	
	/**
	 * Interface - CamHeadingChangeListener
	 */
	@Override
	public void onHeadingChangeStart()
	{
	}


	/**
	 * This uses the same rotation formula as onNewSample, so the two must change together.
	 */
	@Override
	public void onNewCamHeading(float newRawHdgDegsEON)
	{
		Tools.logD("WG received new hdg " + newRawHdgDegsEON);
		contextHdgDegsEON = newRawHdgDegsEON;
		windArrow.setRotationDegsCCW((float)(lastPositiveWindDirRads * 57.29577951308232) - contextHdgDegsEON);
	}
}
