/*
 * Shows a loading screen animated by three full-screen images. Each GLLoadScreenComponent calls
 * update on its shared GLLoadScreen before it draws, so the counter advances once per component
 * draw, not once per frame. Every NUM_FRAMES_TO_DOT_CHANGE updates the state steps through 0 to 3
 * and swaps visibility: image 1, then 2, then 3. State 3 changes nothing, so image 3 stays up for
 * two steps.
 */
package com.jalledor.golfgamealpha.opengl;

import android.content.Context;

import com.jalledor.golfgamealpha.R;

import javax.microedition.khronos.opengles.GL10;

public class GLLoadScreen {
	
	public static class GLLoadScreenComponent extends ImageRenderer {

		private GLLoadScreen ref4drawUpdates;
		
		public GLLoadScreenComponent(Context context, int imgRsrc, float zVal, GLLoadScreen ref4drawUpdates) {
			super(context, imgRsrc, 0, 0);
			this.ref4drawUpdates = ref4drawUpdates;
			setWidth(2.0f); // in our OpenGL coordinate system, the full screen width is 2.0
			setHeight(2.0f);
			setLocation(0.0f,  0.0f);
			setDrawClass(2);
			setZVal(zVal);
		}
		
		@Override
		public void onDrawFrame(GL10 gl) {
			if (ref4drawUpdates != null) ref4drawUpdates.update(); 
			super.onDrawFrame(gl);
		}
	}

	private GLLoadScreenComponent screen1;
	private GLLoadScreenComponent screen2;
	private GLLoadScreenComponent screen3;
	private int dotState;
	private int nFramesSinceChange;
	public static int NUM_FRAMES_TO_DOT_CHANGE = 17;
	
	public GLLoadScreen(Context context) {
		// The first image starts visible at z 0; the other two sit at z 1 and start hidden.
		screen1 = new GLLoadScreenComponent(context, R.drawable.loading_1, 0f, this);
		screen2 = new GLLoadScreenComponent(context, R.drawable.loading_2, 1f, this);
		screen3 = new GLLoadScreenComponent(context, R.drawable.loading_3, 1f, this);
		
		screen2.setVisible(false);
		screen3.setVisible(false);
		nFramesSinceChange = 0;
		dotState = 0;
	}
	
	public void addToSurface(TransparentGLSurfaceView glView) {
		glView.postAddDelegateRenderer(screen1);
		glView.postAddDelegateRenderer(screen2);
		glView.postAddDelegateRenderer(screen3);
	}
	
	public void update() {
		
		/*
		 * Update animation.
		 */
		nFramesSinceChange = (nFramesSinceChange + 1) % NUM_FRAMES_TO_DOT_CHANGE;
		if (nFramesSinceChange != 0) return;
		dotState = (dotState + 1) % 4;
		if (dotState == 0) {
			screen3.setVisible(false);
			screen1.setVisible(true);
		} else if (dotState == 1) {
			screen1.setVisible(false);
			screen2.setVisible(true);
		} else if (dotState == 2) {
			screen2.setVisible(false);
			screen3.setVisible(true);
		}
		
	}
	
}
