package com.jalledor.golfgamealpha.opengl;

import android.opengl.GLSurfaceView;

//for a renderer whose image is positioned by an underlying ImagePosMatrix
public interface MatrixBackedRenderer extends GLSurfaceView.Renderer
{
	/**
	 * ImageRenderer keeps the given object itself, so later changes to it move the image.
	 */
	void setMatrix(ImagePosMatrix newMatrix);
	ImagePosMatrix getMatrix(); 
}
