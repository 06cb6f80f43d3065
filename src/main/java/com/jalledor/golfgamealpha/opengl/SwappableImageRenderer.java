/*
 * Holds a list of matrix-backed renderers and draws only the one at the selected index. Surface
 * lifecycle calls and placement changes go to every renderer, so any of them can be swapped in
 * without extra setup.
 */
package com.jalledor.golfgamealpha.opengl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SwappableImageRenderer extends LayeredRenderer{
	private List<MatrixBackedRenderer> renderers = new ArrayList<MatrixBackedRenderer>();
	private int selectedIndex = -1;
	private boolean surfCreated = false;

	public SwappableImageRenderer() {
		super();
	}

	/**
	 * A renderer added after the surface exists gets onSurfaceCreated with null arguments right
	 * away, because the lifecycle pass over the list has already run.
	 */
	public void add(MatrixBackedRenderer renderer) {
		if (surfCreated) {
			renderer.onSurfaceCreated(null, null);
		}

		renderers.add(renderer);
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Any out-of-range index, including the initial -1, makes the list lookup throw. The exception
	 * is swallowed and null is returned, so nothing is drawn.
	 */
	public MatrixBackedRenderer getSelected() {
		MatrixBackedRenderer mbr = null;

		try {
			mbr = renderers.get(selectedIndex);
		}
		catch (Exception e) {
		}

		return mbr;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		MatrixBackedRenderer selected = getSelected();
        if (selected != null) {
        	selected.onDrawFrame(gl);
        }
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Iterator<MatrixBackedRenderer> iter = renderers.iterator();
		while (iter.hasNext()) {
			iter.next().onSurfaceChanged(gl, width, height);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Iterator<MatrixBackedRenderer> iter = renderers.iterator();
		while (iter.hasNext()) {
			iter.next().onSurfaceCreated(gl, config);
		}
		surfCreated = true;
	}

	/**
	 * Resizes all renderers, not only the selected one, so the layout still holds after a later
	 * index change. setLocation below does the same for position.
	 */
	public void setHeightPreserveRatio(float height) {
		Iterator<MatrixBackedRenderer> iter = renderers.iterator();

		while (iter.hasNext()) {
			iter.next().getMatrix().setHeightPreserveRatio(height);
		}
	}

	public void setLocation(float x, float y) {
		Iterator<MatrixBackedRenderer> iter = renderers.iterator();

		while (iter.hasNext()) {
			iter.next().getMatrix().setLocation(x, y);
		}
	}

	@Override
	public void onIndexChange(int newIndex) {
	}

}
