/*
 * Shows a golf bag image button at fixed pixel bounds with a centred eraser rectangle on top. The
 * name of the club selected in a Spinner is drawn into that rectangle on a canvas. Touches are
 * hit-tested against the bounds, and openClubSelector opens the spinner. Text sizing is computed
 * once per club name and then cached.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.Tools;

import java.util.HashMap;
import java.util.Map;

public class GolfBagButton extends ImageRenderer {
	private RectF bounds;
	private RectF clubNameEraserBounds;
	private Eraser clubNameEraser;
	private Spinner clubSelector;
	private Map<String, TextConfig> textCache;
	
	/**
	 * Logs and returns null if DisplayProfile has not been set up; otherwise converts the inch
	 * rectangle to pixels and builds an unstretched button.
	 */
	public static GolfBagButton fromInchBounds(Context context, int w, int h, float left, float top, float right, float bottom) {
		DisplayProfile dispProf = DisplayProfile.get();
		if (dispProf == null) {
			Tools.logE("DisplayProfile not initialized!!!");
			return null;
		}
		Rect bounds = dispProf.computePixelBounds(left, top, right, bottom);
		return new GolfBagButton(context, w, h, bounds.left, bounds.top, bounds.right, bounds.bottom, false);
	}
	
	public GolfBagButton(Context context, int w, int h, int left, int top, int right, int bottom, boolean stretch) {
		super(context, R.drawable.golf_bag_with_background, w, h);
		
		matrix.placeInBounds(left, top, right, bottom, stretch);
		setZVal(99999);
		bounds = new RectF((float) left, (float) top, (float) right, (float) bottom);
		// The name area is 85% of the button width and half as tall, centred: bounds 0,0 to
		// 200,100 give 15,7.5 to 185,92.5.
		float width = bounds.width() * 0.85f;
		float midX = (right + left) / 2.0f;
		float midY = (bottom + top) / 2.0f;
		float half_width = width / 2.0f;
		float half_height = half_width / 2.0f;
		clubNameEraserBounds = new RectF(midX - half_width, midY - half_height, midX + half_width, midY + half_height);
		clubNameEraser = Eraser.getRect(context, clubNameEraserBounds, false);
		// One above the button's z value of 99999.
		clubNameEraser.setZVal(100000.0f);
		clubSelector = null;
		textCache = new HashMap<String, TextConfig>();
	}
	
	public void setClubSelector(Spinner clubSelector) {
		this.clubSelector = clubSelector;
	}
	
	public Eraser getClubNameEraser() {
		return clubNameEraser;
	}
	
	public RectF getBounds() {
		return bounds;
	}
	
	/**
	 * Keeps the eraser's visibility in step with the button.
	 */
	public void setVisible(boolean visible) {
		clubNameEraser.setVisible(visible);
		super.setVisible(visible);
	}
	
	/**
	 * False when no spinner is set or performClick throws.
	 */
	public boolean openClubSelector() {
		if (clubSelector == null)
			return false;
		try {
			clubSelector.performClick();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Points on the edges count as inside.
	 */
	public boolean isInside(MotionEvent e) {
		if (e.getX() < bounds.left || e.getY() < bounds.top)
			return false;
		if (e.getY() > bounds.bottom || e.getX() > bounds.right)
			return false;
		return true;
	}
	
	static public class TextConfig {
		public Paint p;
		public float yDrift;
		
		public TextConfig(Paint p, float yDrift) {
			this.p = p;
			this.yDrift = yDrift;
		}
	}
	
	/**
	 * clubSelector must be set first, because its selected item is read directly. The same Paint
	 * fills the area white and then draws the name in black. The name is centred horizontally,
	 * with its baseline shifted from the vertical middle by the cached yDrift.
	 */
	public void drawCanvasContent(Canvas canvas) {
		String heading = (String) clubSelector.getSelectedItem();
		TextConfig cfg;
		// Text size is fitted once per club name to 95% of the area's width and 93% of its height,
		// then reused.
		if (textCache.containsKey(heading)) {
			cfg = textCache.get(heading);
		} else {
			cfg = new TextConfig(new Paint(), 0);
			Paint pt = cfg.p;
			pt.setTextAlign(Paint.Align.CENTER);
			float drift = Tools.setTargetTextSizeByDims(pt, heading, clubNameEraserBounds.width() * 0.95f, clubNameEraserBounds.height() * 0.93f); 
			cfg.yDrift = drift;
			textCache.put(heading, cfg);
		}
		cfg.p.setColor(Color.WHITE);
		canvas.drawRect(clubNameEraserBounds, cfg.p);
		cfg.p.setColor(Color.BLACK);
		canvas.drawText(heading,
			(int) ((clubNameEraserBounds.left + clubNameEraserBounds.right) / 2.0f),
			(int) (((clubNameEraserBounds.top + clubNameEraserBounds.bottom) / 2.0f) + cfg.yDrift),
			cfg.p);
	}
}
