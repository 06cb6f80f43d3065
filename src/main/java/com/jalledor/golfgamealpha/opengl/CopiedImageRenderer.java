/*
 * Draws a shared ImageRenderer template at a position of its own. The copy keeps its own
 * ImagePosMatrix, starting from the template's matrix at construction. Each frame it installs that
 * matrix on the template and then lets the template draw, so many copies can reuse one template.
 * Its surface callbacks do nothing; only the template is drawn.
 */
package com.jalledor.golfgamealpha.opengl;

import com.jalledor.golfgamealpha.Tools;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CopiedImageRenderer extends LayeredRenderer
							     implements MatrixBackedRenderer {
	
	public CopiedImageRenderer(ImageRenderer rend) {
		ref = rend;
		// we don't control where the template is located!
		matrix = new ImagePosMatrix(rend.getMatrix());
	}
	
	protected ImageRenderer ref;
	
	public ImageRenderer getTemplate() {
		return ref;
	}

	private ImagePosMatrix matrix;
	public void setMatrix(ImagePosMatrix m) {
		matrix = m;
	}
	
	public ImagePosMatrix getMatrix() {
		return matrix;
	}
	
	/**
	 * When the template isn't ready, this logs a warning and leaves the matrix unchanged.
	 */
	public void setWidthPreserveRatio(float inchWidth) {
		if (!ref.isReady()) {
			Tools.logW("shouldn't try to set image width before onSurfaceCreated!!! [copy of "+ref+"]");
			return;
		}
		matrix.setWidthPreserveRatio(inchWidth);
	}
	
	public void setHeightPreserveRatio(float inchHeight) {
		if (!ref.isReady()) {
			Tools.logW("shouldn't try to set image height before onSurfaceCreated!!! [copy of "+ref+"]");
			return;
		}
		matrix.setHeightPreserveRatio(inchHeight);
	}

	public void setLocation(float ptX, float ptY) {
		matrix.setLocation(ptX, ptY);
	}
	
	public void alignTop(float edgeVal,boolean isCenterY) {
		matrix.alignTop(edgeVal,isCenterY);
	}
	
	public void alignLeft(float edgeVal,boolean isCenterX) {
		matrix.alignLeft(edgeVal,isCenterX);
	}

	public void setRotationDegsCCW(float degs) {
		matrix.setRotationDegsCCW(degs);
	}
	
	@Override
	public void onIndexChange(int newLayerIndex) {
		// no op
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// no op
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// no op

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// The template keeps this copy's matrix after drawing, so anything else drawing the
		// template must set its own matrix first.
		ref.setMatrix(matrix);
		ref.onDrawFrame(gl);

	}

}
