/*
 * Shows a message centered on screen that fades by stepping through a series of images, with at
 * most one component visible at a time. The order of use is: a subclass builds the components,
 * calls init and places the shared matrix. Then addToSurface registers the components and start
 * sets the clock. Every draw of a component calls update, which picks the image from elapsed time
 * and hides all of them once the fade ends. OB_Notification is the single instance, with 20
 * images.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;

import com.jalledor.golfgamealpha.R;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import javax.microedition.khronos.opengles.GL10;

public class DissolvingNotification {
	
	/**
	 * Hands every component to the surface view, including the ones that are hidden.
	 */
	public void addToSurface(TransparentGLSurfaceView glSurf) {
		for (int i = 0; i < components.length; i++)
			glSurf.postAddDelegateRenderer(components[i]);
		
	}
	
	protected DissolvingNotificationSub[] components;
	protected int heightPix;
	protected int widthPix;
	protected int startX;
	protected int startY;
	protected int visibleSubIdx;
	protected ImagePosMatrix mtx;
	protected float shiftPerSecondX;
	protected float shiftPerSecondY;
	protected double alphaDissolvePerSecond;
	protected long animationRefMillis;
	
	/**
	 * Hides the current image, then gives the new one the shared matrix so that each image appears
	 * in the same place; an index of -1 leaves everything hidden.
	 */
	public void setVisibleByIndex(int idx) {
		if (visibleSubIdx >= 0)
			components[visibleSubIdx].setVisible(false);
		
		visibleSubIdx = idx;
		if (visibleSubIdx < 0)
			return;
		
		components[visibleSubIdx].setMatrix(mtx);
		components[visibleSubIdx].setVisible(true);
	}
		
	/**
	 * Needs components filled first, because the shared position starts as a copy of
	 * components[0]'s matrix.
	 */
	protected void init() {
		for (int i = 0; i < components.length; i++) {
			components[i].setVisible(false);
		}
		
		mtx = new ImagePosMatrix(components[0].getMatrix());
		visibleSubIdx = -1;
	}
	
	/**
	 * Stores the rates, shows image 0, and sets the time reference that update measures from.
	 */
	public void start(float directedSpeedAlongXInPixPerSecond,
			   float directedSpeedAlongYInPixPerSecond,
			   double alphaDissolveRatePerSecond) {
		shiftPerSecondX = directedSpeedAlongXInPixPerSecond;
		shiftPerSecondY = directedSpeedAlongYInPixPerSecond;
		alphaDissolvePerSecond = alphaDissolveRatePerSecond;
		
		setVisibleByIndex(0);
		
		animationRefMillis = FluxCapacitor.currentTimeMillis();
		
		
	}
	
	public void update() {
		// do time-dependent tasks...
		long timeCurMillis = FluxCapacitor.currentTimeMillis();
		
		double timeElapsedSec = (timeCurMillis - animationRefMillis) / 1000.0;
		
		
		// Treats alpha as a value from 255 falling at the given rate per second. At 255 per
		// second, after 0.5 s the factor is 0.5, and at 1 s it reaches 0, which hides everything.
		double taskFinishedFactor = (255.0 - alphaDissolvePerSecond * timeElapsedSec) / 255.0;
		if (taskFinishedFactor <= 0) {
			setVisibleByIndex(-1);
			return;
		}
		
		// The fraction of the fade completed picks the image: a factor of 0.5 with 20 components
		// gives index 10.
		int progressThroughSequence = (int)((1 - taskFinishedFactor) * components.length);
		int imageToShowIdx = Math.min(progressThroughSequence, components.length - 1);
		// The image is switched only when the index changes, so the matrix isn't reassigned on
		// every frame.
		if (imageToShowIdx != visibleSubIdx) {
			setVisibleByIndex(imageToShowIdx);
		}
		
	}
	
	/**
	 * Each image starts with a fixed width and location; setVisibleByIndex later replaces its
	 * matrix with the shared one.
	 */
	public static class DissolvingNotificationSub extends ImageRenderer {
		protected DissolvingNotification dnContext;
		public DissolvingNotificationSub(Context context, int resId, float zVal,
						   DissolvingNotification dNRef, int screenWidth, int screenHeight) {
			super(context, resId, screenWidth, screenHeight, VERTEX_DATA_NON_MIRRORED);
			dnContext = dNRef;
			setWidthPreserveRatio(1);
			setLocation(-10,-10);
			setDrawClass(0);
			setZVal(zVal);
		}
		@Override
		public void onDrawFrame(GL10 gl) {
			// Drawing any component advances the shared animation; with no context, it only draws.
			if (dnContext != null)
				dnContext.update();
			
			super.onDrawFrame(gl);
		}

	}
	
	public static class OB_Notification extends DissolvingNotification {
		
		/**
		 * Width-to-height ratio used below to derive the message height from its width.
		 */
		public static final double W2H_RATIO = 8.0795;
		
		protected static OB_Notification sInst;
		/**
		 * Created on the first call; later calls ignore their arguments and return the same
		 * instance.
		 */
		public static OB_Notification getInst(Context con, int screenWidth, int screenHeight) {
			if (sInst == null)
				sInst = new OB_Notification(con, screenWidth, screenHeight);
			
			return sInst;
		}
		public static OB_Notification getInst() { return sInst; }
		
		protected OB_Notification(Context con, int screenWidth, int screenHeight) {
			super();
			// Index 0 is shown first and index 19 last as update's progress advances.
			components = new DissolvingNotificationSub[20];
			
			components[0] = new DissolvingNotificationSub(con, R.drawable.ob_message, 99999, this, screenWidth, screenHeight);
			components[1] = new DissolvingNotificationSub(con, R.drawable.ob_message_95, 99999, this, screenWidth, screenHeight);
			components[2] = new DissolvingNotificationSub(con, R.drawable.ob_message_90, 99999, this, screenWidth, screenHeight);
			components[3] = new DissolvingNotificationSub(con, R.drawable.ob_message_85, 99999, this, screenWidth, screenHeight);
			components[4] = new DissolvingNotificationSub(con, R.drawable.ob_message_80, 99999, this, screenWidth, screenHeight);
			components[5] = new DissolvingNotificationSub(con, R.drawable.ob_message_75, 99999, this, screenWidth, screenHeight);
			components[6] = new DissolvingNotificationSub(con, R.drawable.ob_message_70, 99999, this, screenWidth, screenHeight);
			components[7] = new DissolvingNotificationSub(con, R.drawable.ob_message_65, 99999, this, screenWidth, screenHeight);
			components[8] = new DissolvingNotificationSub(con, R.drawable.ob_message_60, 99999, this, screenWidth, screenHeight);
			components[9] = new DissolvingNotificationSub(con, R.drawable.ob_message_55, 99999, this, screenWidth, screenHeight);
			components[10] = new DissolvingNotificationSub(con, R.drawable.ob_message_50, 99999, this, screenWidth, screenHeight);
            components[11] = new DissolvingNotificationSub(con, R.drawable.ob_message_45, 99999, this, screenWidth, screenHeight);
            components[12] = new DissolvingNotificationSub(con, R.drawable.ob_message_40, 99999, this, screenWidth, screenHeight);
            components[13] = new DissolvingNotificationSub(con, R.drawable.ob_message_35, 99999, this, screenWidth, screenHeight);
            components[14] = new DissolvingNotificationSub(con, R.drawable.ob_message_30, 99999, this, screenWidth, screenHeight);
            components[15] = new DissolvingNotificationSub(con, R.drawable.ob_message_25, 99999, this, screenWidth, screenHeight);
            components[16] = new DissolvingNotificationSub(con, R.drawable.ob_message_20, 99999, this, screenWidth, screenHeight);
            components[17] = new DissolvingNotificationSub(con, R.drawable.ob_message_15, 99999, this, screenWidth, screenHeight);
            components[18] = new DissolvingNotificationSub(con, R.drawable.ob_message_10, 99999, this, screenWidth, screenHeight);
            components[19] = new DissolvingNotificationSub(con, R.drawable.ob_message_5, 99999, this, screenWidth, screenHeight);
			
            // Must follow filling the array, since init reads components[0].
            init();
            
            // On a 1080x1920 screen, the center is (540, 960), the width is 720, and the height is
            // (int)(720/8.0795 + 0.5) = 89, giving bounds from (180, 916) to (900, 1004).
            startX = screenWidth / 2;
            startY = screenHeight / 2;
            widthPix = (int)(screenWidth / 1.5);
            heightPix = (int)(widthPix / W2H_RATIO + 0.5);
            
            int xSt = startX - widthPix/2;
            int ySt = startY - heightPix/2;
            int xFin = startX + widthPix/2;
            int yFin = startY + heightPix/2;
            
            mtx.placeInBounds(xSt, ySt, xFin, yFin, false);
			
		}
		
	}
}
