package com.jalledor.golfgamealpha.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import javax.microedition.khronos.egl.EGLConfig;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host glue, not a stand-in: the device's GL thread. Under Robolectric a GLSurfaceView never gets a
 * surface, so this shadow drives the view's renderer as the device would: onSurfaceCreated and
 * onSurfaceChanged (the view's size) once the view is laid out, then onDrawFrame about 60 times a
 * second, running queueEvent runnables in between. GLES20 draws nothing here; a frame that throws is
 * reported once and the frames go on.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewHost extends ShadowSurfaceView {
	private static final List<ShadowGLSurfaceViewHost> live = new CopyOnWriteArrayList<>();
	private static final Set<String> reported = ConcurrentHashMap.newKeySet();

	@RealObject
	private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
	private volatile boolean running, paused;
	private Thread thread;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer r) {
		renderer = r;
		running = true;
		thread = new Thread(this::loop, "GLThread (host)");
		thread.setDaemon(true);
		live.add(this);
		thread.start();
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		events.add(r);
	}

	@Implementation
	protected void onPause() {
		paused = true;
	}

	@Implementation
	protected void onResume() {
		paused = false;
	}

	@Implementation
	protected void requestRender() {
	}

	@Implementation
	protected void setRenderMode(int mode) {
	}

	@Implementation
	protected void onDetachedFromWindow() {
		running = false;
	}

	/** Blocks until every event queued so far has run and one more frame has been drawn. */
	public static void awaitFrames() {
		for (ShadowGLSurfaceViewHost h : live) {
			long deadline = System.currentTimeMillis() + 2000;
			final boolean[] done = {false};
			h.events.add(() -> done[0] = true);
			while (h.running && !done[0] && System.currentTimeMillis() < deadline) {
				sleep(2);
			}
			sleep(20);
		}
	}

	private void loop() {
		boolean created = false;
		while (running) {
			Runnable r;
			while ((r = events.poll()) != null) {
				guard(r);
			}
			if (!created && view.getWidth() > 0) {
				created = true;
				guard(() -> renderer.onSurfaceCreated(null, new EGLConfig() { }));
				guard(() -> renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight()));
			}
			if (created && !paused) {
				guard(() -> renderer.onDrawFrame(null));
			}
			sleep(16);
		}
	}

	private static void guard(Runnable r) {
		try {
			r.run();
		} catch (Throwable t) {
			if (reported.add(String.valueOf(t))) {
				System.err.println("[GL thread] " + t);
				t.printStackTrace();
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Resetter
	public static void reset() {
		for (ShadowGLSurfaceViewHost h : live) {
			h.running = false;
		}
		live.clear();
	}
}
