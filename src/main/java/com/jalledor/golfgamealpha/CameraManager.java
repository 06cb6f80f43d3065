/*
 * Positions a Google Map camera so a ball sits near the bottom of the screen and a target near the
 * top, facing along the ball-to-target heading. A lookup table, built by stepping the camera
 * through zoom levels at one point, maps a ball-to-target distance to a zoom and a ball-to-centre
 * distance. resolveSetup3 uses that table to place the camera centre, then hands the move to
 * moveCameraSetFPP. Each move through moveCameraSetFPP rebuilds the focal plane profile, and
 * onNewCamPos broadcasts the new bearing to heading listeners. An atomic moving flag blocks pan
 * requests during setup, and setNominalSetupLUT must run before resolveSetup3.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Point;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.opengl.DisplayProfile;
import com.jalledor.golfgamealpha.utility.DispRange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraManager
{
	public static final float REF_ZOOM = 19.5f, MAX_ZOOM = 21.0f;
	
	public static final float MIN_INCHES_BEHIND_BALL = 0.75f;
	public static final DispRange BEHIND_BALL_RNG = new DispRange().setPctRange(0.155f, 0.21f).setMinPix(145);
	public static final float MIN_INCHES_BEYOND_TARG = 0.4f;
	public static final DispRange BEYOND_TARG_RNG = new DispRange().setPctRange(0.087f, 0.140f);

	/**
	 * A negative value means not yet computed. The first getter call asks DisplayProfile for a
	 * height within BEHIND_BALL_RNG, and that value is then shared by every instance for the life
	 * of the process.
	 */
	protected static float _actualInchesBehind = -1f;
	public static float getInchesBehind() { return _actualInchesBehind < 0f ? (_actualInchesBehind = DisplayProfile.get().constrainedHeightInches(MIN_INCHES_BEHIND_BALL, BEHIND_BALL_RNG)) : _actualInchesBehind; }
	
	protected static float _actualInchesBeyond = -1f;
	public static float getInchesBeyond() { return _actualInchesBeyond < 0f ? (_actualInchesBeyond = DisplayProfile.get().constrainedHeightInches(MIN_INCHES_BEYOND_TARG, BEYOND_TARG_RNG)) : _actualInchesBeyond; }
	
	
	public static final float FIELD_OF_PAN = 90.0f;	//full arc in degrees around straight up-screen; a pan may deviate by half of it
	public static final float MIN_TILT = 45.0f;
	public static final float PAN_CLIP = 300;	//minimum upward drag in pixels for a pan
	/**
	 * Pixel tolerance that ResolveState.resolved applies to both the ball offset and the target
	 * offset.
	 */
	public static final float RESOLVE_ERROR_TOL = 3.0f;
	
	
	
	
	
	private GoogleMap map;
	private int screenWidth, screenHeight;
	private NominalSetupLUT nominalSetupLUT;
	/**
	 * True while a setup is running; processPanRequest refuses to act while it is set.
	 */
	private AtomicBoolean moving;
	/**
	 * User zoom offset added on top of the table zoom. resolveSetup3 either keeps it or clears it,
	 * and setExtraZoom applies only the change from its previous value.
	 */
	private float extraZoom;
	private ResolveState resState;
	private FocalPlaneProfile fpp;
	
	public static class FocalPoint
	{
		public LatLng xy;
		public double elevYds;
		
		/**
		 * Builds a new LatLng from the coordinates rather than keeping the caller's object.
		 */
		public FocalPoint(LatLng ll, double elev) { xy = new LatLng(ll.latitude, ll.longitude); elevYds = elev; }
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * size0 is taken as the screen height and size1 as the width. The ideal ball row is derived
	 * from the height.
	 */
	public CameraManager(GoogleMap _map, int size0, int size1)
	{
		map = _map;
		resState = new ResolveState();
		resState.setIdealBallPos(size0);
		resState.map = map;
		screenWidth = size1;
		screenHeight = size0;
	    moving = new AtomicBoolean(false);
	    extraZoom = 0.0f;
	    fpp = new FocalPlaneProfile(screenWidth, screenHeight, map, map.getCameraPosition());
	}
	
	/**
	 * Must run before resolveSetup3, which reads the table directly. Building the table moves the
	 * camera instantly once per sample, so the view ends at the last sampled zoom.
	 */
	public void setNominalSetupLUT(LatLng pixLoc)//any point on the map to sample the zoom levels at
	{
		Tools.logD("[setup LUT] resolving setup LUT for " + pixLoc);
		nominalSetupLUT = new NominalSetupLUT(map, screenHeight, screenWidth, 0.1f, pixLoc);
		Tools.logD(nominalSetupLUT.toString());
	}
	
	public boolean isMoving() { return moving.get(); }
	public void setMoving(boolean nm) { moving.set(nm); }
	
	
	
	
	
	
	
	
	
	
	
	
	private GoogleMap.CancelableCallback camMoveCB = new GoogleMap.CancelableCallback()
	{
		public void onCancel() { Tools.logD("A Camera-Move was CANCELLED!?!?!?!?"); setMoving(false); }
		public void onFinish() { setMoving(false); }
	};
	
	/**
	 * When the animated move started by resolveSetup finishes, resolveSetupRec carries on the
	 * resolve; a cancel only clears the moving flag.
	 */
	private GoogleMap.CancelableCallback resolveSetupCB = new GoogleMap.CancelableCallback()
	{
		public void onCancel() { Tools.logD("A Camera-Move was CANCELLED!?!?!?!?"); setMoving(false); }
		public void onFinish() { resolveSetupRec(); }
	};
	
	/**
	 * Zoom samples in order of decreasing zoom, so each span is wider than the one before. They
	 * let a required ball-to-target distance be turned into a zoom by interpolation.
	 */
	public static class NominalSetupLUT
	{
		public static class ZoomSample
		{
			public float zoom, ballToMid, midToTarg;
			
			public ZoomSample(float z_, float b_, float t_) { zoom = z_; ballToMid = b_; midToTarg = t_; }
			/**
			 * Linear blend of every field. For example, lo zoom 20.0, hi zoom 19.0 and fracHi 0.25
			 * give zoom 19.75.
			 */
			public ZoomSample(ZoomSample lo, ZoomSample hi, float fracHi)//interp by fracHi of the norm dist from lo to hi.  So fracHi=1 means 100% hi sample
			{
				float fracLo = 1.0f - fracHi;
				zoom = lo.zoom * fracLo + hi.zoom * fracHi;
				ballToMid = lo.ballToMid * fracLo + hi.ballToMid * fracHi;
				midToTarg = lo.midToTarg * fracLo + hi.midToTarg * fracHi;
			}
			
			public float span() { return ballToMid + midToTarg; }
			public String toString() { return zoom + ": " + ballToMid + "," + midToTarg; }
		}
		
		
		
		
		
		
		
		
		
		
		private int screenHeight;
		private ArrayList<ZoomSample> samples;
		public float MAX_DIST_COVERAGE = 500.0f;
		
		/**
		 * Starts at MAX_ZOOM and steps down by dZoom. The loop ends only at the first sample whose
		 * span reaches MAX_DIST_COVERAGE.
		 */
		public NominalSetupLUT(GoogleMap map, int _screenHeight, int screenWidth, float dZoom, LatLng at)
		{
			screenHeight = _screenHeight;
			samples = new ArrayList<ZoomSample> ();
			for (float curZoom = CameraManager.MAX_ZOOM;; curZoom -= dZoom)
			{
				// Bearing 0 with the tilt Tools.getMaxTilt gives for this zoom, matching the tilt
				// that later setups use for the same zoom.
				map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(at, curZoom, Tools.getMaxTilt(curZoom), 0.0f)));
				Projection proj = map.getProjection();
				float nominalBallInchesFromBottom = CameraManager.getInchesBehind();
				float nominalTargInchesFromBottom = CameraManager.getInchesBeyond();
				float nominalBallPxFromBottom = Tools.inchesToPixels(nominalBallInchesFromBottom);
				float nominalTargPxFromBottom = Tools.inchesToPixels(nominalTargInchesFromBottom);
				// Screen y grows downward. The ball row is getInchesBehind up from the bottom
				// edge, and the target row is getInchesBeyond down from the top edge, both on the
				// centre column.
				LatLng ball = proj.fromScreenLocation(new Point((int)(screenWidth / 2.0f), (int)(screenHeight - nominalBallPxFromBottom)));
				LatLng mid = proj.fromScreenLocation(new Point((int)(screenWidth / 2.0f), (int)(screenHeight / 2.0f)));
				LatLng targ = proj.fromScreenLocation(new Point((int)(screenWidth / 2.0f), (int)nominalTargPxFromBottom));
				float ballToMid = Tools.distanceTo(ball, mid);
				float midToTarg = Tools.distanceTo(mid, targ);
				ZoomSample mapzoom = new ZoomSample(curZoom, ballToMid, midToTarg);
				samples.add(mapzoom);
				if (mapzoom.span() >= MAX_DIST_COVERAGE) break;
			}
		}
		
		/**
		 * Returns the first sample if it already covers ddist. Otherwise it walks to the first
		 * sample whose span reaches ddist and blends it with the one before. Example: spans 100
		 * and 120 at zooms 20.0 and 19.9 with ddist 110 give pctAlong 0.5 and zoom 19.95. If no
		 * sample reaches ddist, i stays at the last index and pctAlong exceeds 1, so the result
		 * extrapolates beyond the last sample.
		 */
		public ZoomSample getIdealZoom(float ddist)
		{
			if (samples.get(0).span() >= ddist) return samples.get(0);
			int i = 0;
			while (samples.get(i).span() < ddist)
			{
				i++;
				if (i == samples.size()) {i--; break;}
			}
			float spanLo = samples.get(i-1).span(), spanHi = samples.get(i).span(), spanHit = ddist;
			float pctAlong = (spanHit - spanLo) / (spanHi - spanLo);
			return interp(i-1, i, pctAlong);
		}
		
		public ZoomSample interp(int lo, int hi, float fracHi) { return new ZoomSample(samples.get(lo), samples.get(hi), fracHi); }
		
		public String toString() { String out = ""; for (ZoomSample z : samples) out += z.toString() + "\n"; return out; }
	}
	
	
	
	
	
	
	
	
	
	/**
	 * The profile is built from the destination position before the camera moves. With no
	 * callback, the move is instant and onNewCamPos runs at once. With a callback, the camera is
	 * first set back to its current position and then animated; onNewCamPos runs on finish or
	 * cancel, before the caller's callback.
	 */
	public void moveCameraSetFPP(CameraPosition cp, final LatLng ball, final GoogleMap.CancelableCallback cb)
	{
		CameraPosition old = map.getCameraPosition();
		fpp = new FocalPlaneProfile(screenWidth, screenHeight, map, cp);
		if (cb == null)
		{
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
			onNewCamPos(cp, ball);
		}
		else
		{
			map.moveCamera(CameraUpdateFactory.newCameraPosition(old));
			final CameraPosition fcp = cp;
			CameraUpdate animToCp = CameraUpdateFactory.newCameraPosition(cp);
			map.animateCamera(animToCp, new GoogleMap.CancelableCallback()
			{
				@Override
				public void onCancel()
				{
					onNewCamPos(fcp, ball);
					cb.onCancel();
				}
				@Override
				public void onFinish()
				{
					onNewCamPos(fcp, ball);
					cb.onFinish();
				}
			});
		}
	}
	public void moveCameraSetFPP(CameraPosition cp, LatLng ball) { moveCameraSetFPP(cp, ball, null); }
	
	public FocalPlaneProfile getFocalPlaneProfile() { return fpp; }
	
	
	
	
	
	/**
	 * Looks up the zoom for the ball-to-target distance and centres the camera at the point
	 * ballToMid along the heading from the ball. This puts the ball on its nominal row with the
	 * target toward the top. Without a callback, moving is cleared as soon as the instant move
	 * returns; with one, it is cleared when the animation ends or is cancelled.
	 */
	public void resolveSetup3(LatLng ball, LatLng targ, boolean keepExtraDZoom, GoogleMap.CancelableCallback cb)
	{
		HeadingNotifier.notifyHeadingChangeStart();
		setMoving(true);
		float filledDist = Tools.distanceTo(ball, targ);
		float hdg = Tools.headingTo(ball, targ);
		// Tools.getEnd is given radians, while the camera bearing below stays in degrees.
		float hdgRads = hdg * (float)(Math.PI / 180.0);
		NominalSetupLUT.ZoomSample baseZoom = nominalSetupLUT.getIdealZoom(filledDist);
		LatLng mid = Tools.getEnd(ball, hdgRads, baseZoom.ballToMid);
		Tools.logD(ball + " ---[" + hdgRads + "]--> by " + baseZoom.ballToMid + " yields " + mid);
		float finalZoom = baseZoom.zoom;
		if (keepExtraDZoom) finalZoom += extraZoom;
		else extraZoom = 0.0f;
		final GoogleMap.CancelableCallback fcb = cb;
		moveCameraSetFPP(new CameraPosition(mid, finalZoom, Tools.getMaxTilt(finalZoom), hdg), ball, cb == null ? null : new GoogleMap.CancelableCallback()
		{
			@Override
			public void onCancel() { setMoving(false); fcb.onCancel(); }
			@Override
			public void onFinish() { setMoving(false); fcb.onFinish(); }
		});
		if (cb == null) setMoving(false);
	}
	
	public void resolveSetup3(LatLng ball, LatLng targ, boolean keepExtraDZoom) { resolveSetup3(ball, targ, keepExtraDZoom, null); }
	
	
	
	
	
	/**
	 * Applies only the change from the current extra zoom, so repeated calls do not stack.
	 * Example: map zoom 19.0, extra 0.5 and nm 1.0 give a new zoom of 19.5. Target and bearing are
	 * kept, and the tilt is recomputed for the new zoom.
	 */
	public void setExtraZoom(LatLng ball, float nm)
	{
		setMoving(true);
		CameraPosition old = map.getCameraPosition();
		float newZoom = old.zoom + (nm - extraZoom);
		moveCameraSetFPP(new CameraPosition(old.target, newZoom, Tools.getMaxTilt(newZoom), old.bearing), ball);
		extraZoom = nm;
		setMoving(false);
	}
	
	public float getExtraZoom() { return extraZoom; }
	
	
	
	
	
	
	
	
	/**
	 * Works from the fixed minimum inches rather than the display-constrained ones. It views from
	 * the ball at MAX_ZOOM and measures the ground distance between the nominal ball and target
	 * rows.
	 */
	public void resolveSetup2(LatLng ball, LatLng targ)
	{
		setMoving(true);
		float filledDist = Tools.distanceTo(ball, targ);
		float bh = Tools.headingTo(ball, targ);
		float nominalTargPy = Tools.inchesToPixels(CameraManager.MIN_INCHES_BEYOND_TARG);
		float nominalBallPy = Tools.inchesToPixels(CameraManager.MIN_INCHES_BEHIND_BALL);
		Point dbp = new Point((int)(screenWidth / 2.0f), (int)(screenHeight - nominalBallPy));
		Point dtp = new Point((int)(screenWidth / 2.0f), (int)nominalTargPy);
		Tools.logD("screen is " + screenWidth + "x" + screenHeight);
		Tools.logD("dbp: " + dbp.toString());
		Tools.logD("dtp: " + dtp.toString());
		CameraPosition posd = new CameraPosition(ball, CameraManager.MAX_ZOOM, Tools.getMaxTilt(CameraManager.MAX_ZOOM), bh);
		map.moveCamera(CameraUpdateFactory.newCameraPosition(posd));
		Projection proj = map.getProjection();
		float pdist = Tools.distanceTo(proj.fromScreenLocation(dbp), proj.fromScreenLocation(dtp));
		if (pdist < filledDist)
		{
			// Each zoom level halves the distance per pixel, so the zoom change is log2 of the
			// coverage ratio. Example: pdist 50 and filledDist 200 give dzoom −2, zooming out two
			// levels.
			float dzoom = (float)(Math.log(pdist / filledDist) / Math.log(2.0));
			Tools.logD("zooming by " + dzoom + "...");
			CameraPosition posd2 = new CameraPosition(ball, CameraManager.MAX_ZOOM + dzoom, Tools.getMaxTilt(CameraManager.MAX_ZOOM), bh);
			map.moveCamera(CameraUpdateFactory.newCameraPosition(posd2));
		}
		// The camera is centred on the ball, so this shifts the view vertically by the difference
		// between the ball's nominal pixel offset and half the screen height.
		float yoff = (nominalBallPy - (screenHeight / 2));
		Tools.logD("scrolling by " + yoff + "...");
		// The profile is taken from the ball-centred position, before the scroll.
		fpp = new FocalPlaneProfile(screenWidth, screenHeight, map, map.getCameraPosition());
		map.moveCamera(CameraUpdateFactory.scrollBy(0.0f, yoff));
		extraZoom = 0.0f;
		setMoving(false);
	}
	
	
	
	
	
	
	
	/**
	 * Working state of the iterative setup. dBall is the ball's screen row minus the ideal row,
	 * positive when the ball is lower; dTarg is the target's row minus its nominal row from the
	 * top.
	 */
	private class ResolveState
	{
		public GoogleMap map;
		public LatLng ball, targ;
		public float curZoom, curTilt, hdg, lastPanDist, idealBallPosY, dBall, dTarg;
		public int lastActionType;
		
		public ResolveState() { lastActionType = 0; lastPanDist = 30.0f; }
		
		public void setIdealBallPos(int screenHeight) { idealBallPosY = screenHeight - Tools.inchesToPixels(CameraManager.getInchesBehind()); }
		
		public void update()
		{
			Projection proj = map.getProjection();
			Point bp = proj.toScreenLocation(ball), tp = proj.toScreenLocation(targ);
			dBall = bp.y - idealBallPosY;
			float nominalTargPy = Tools.inchesToPixels(CameraManager.getInchesBeyond());
			dTarg = tp.y - nominalTargPy;
		}
		
		/**
		 * Resolved when the ball is within tolerance of its ideal row and the target sits no more
		 * than the tolerance above its nominal row.
		 */
		public boolean resolved() { return Math.abs(dBall) <= RESOLVE_ERROR_TOL && dTarg + RESOLVE_ERROR_TOL >= 0.0f; }
		
		/**
		 * Chooses an action code from the signs of the offsets. When dBall is zero, or dBall is
		 * positive and dTarg is zero, the previous code stays.
		 */
		public void iterate()
		{
			//ball below its ideal screen position
			if (dBall > 0)
			{
				if (dTarg < 0) lastActionType = 0;
				if (dTarg > 0) lastActionType = 1;
			}
			//ball above its ideal screen position
			if (dBall < 0) lastActionType = 2;
		}
	}
	
	/**
	 * Seeds ResolveState and starts a zero-duration animation to a camera 10% of the way from ball
	 * to target at MAX_ZOOM, facing the target. Its completion then goes through resolveSetupCB.
	 */
	public void resolveSetup(LatLng ball, LatLng targ)
	{
		Tools.distanceTo(ball, targ);
		float bh = Tools.headingTo(ball, targ);
		LatLng mid = Tools.interpCoords(ball, targ, 0.1);
		CameraPosition posd = new CameraPosition(mid, MAX_ZOOM, Tools.getMaxTilt(MAX_ZOOM), bh);
		extraZoom = 0.0f;
		setMoving(true);
		resState.ball = ball;
		resState.targ = targ;
		resState.curZoom = MAX_ZOOM;
		resState.curTilt = Tools.getMaxTilt(MAX_ZOOM);
		resState.hdg = bh;
		map.animateCamera(CameraUpdateFactory.newCameraPosition(posd), 0, resolveSetupCB);
	}
	
	/**
	 * Re-measures the offsets from the current projection. Moving is cleared only once the
	 * position is resolved.
	 */
	public void resolveSetupRec()
	{
		resState.update();
		if (resState.resolved())
		{
			setMoving(false);
		}
		else
		{
			resState.iterate();
			
		}		
	}
	
	
	
	
	
	
	/**
	 * Accepts a drag only when no setup is running, the finger has moved up by at least PAN_CLIP
	 * pixels, and the direction lies within half of FIELD_OF_PAN of straight up. dy is negated
	 * because screen y grows downward. Example: an equal up-right drag gives atan2 45°, angle −45
	 * and offset 45, which is accepted at the limit.
	 */
	public synchronized boolean processPanRequest(MotionEvent e, float downX, float downY)
	{
		if (isMoving()) return false;
		float minYOffsetDownFromBall = PAN_CLIP;
		float dy = -(e.getY() - downY);
		if (dy < minYOffsetDownFromBall) return false;
		float dx = (e.getX() - downX);
		float angleFromScreenDown = (float)(-Math.atan2(dy, dx) * (180.0 / Math.PI));
		float angleOffFromScreenDown = Math.abs(-90.0f - angleFromScreenDown);
		// Folds the difference into 0..180 so drags on either side of vertical compare alike.
		if (angleOffFromScreenDown > 180.0f) angleOffFromScreenDown = 360.0f - angleOffFromScreenDown;
		if (angleOffFromScreenDown > FIELD_OF_PAN / 2.0f) return false;
		
		Projection proj = map.getProjection();
		LatLng ballXY = proj.fromScreenLocation(new Point((int)e.getX(), (int)e.getY()));
		
		return true;
	}
	
	
	
	
	
	
	
	
	
	public static interface CamHeadingChangeListener
	{
		public void onHeadingChangeStart();
		public void onNewCamHeading(float nhdg);
	}
	
	/**
	 * Lazily created singleton, and every static entry point creates it on first use. After dtor,
	 * the next call starts again with no listeners and heading 0.
	 */
	public static class HeadingNotifier
	{
		private static HeadingNotifier inst;
		private float lastHdg;
		private List<CamHeadingChangeListener> listeners;
		
		private HeadingNotifier() { lastHdg = 0.0f; listeners = new ArrayList<CamHeadingChangeListener> (); }
		private static void init() { inst = new HeadingNotifier(); }
		public static void dtor() { inst = null; }
		
		public static float getLastHeading() { if (inst == null) init(); return inst.lastHdg; }
		
		private void notifyHeadingChangeStart_() { for (CamHeadingChangeListener listener : listeners) listener.onHeadingChangeStart(); }
		public static void notifyHeadingChangeStart() { if (inst == null) init(); inst.notifyHeadingChangeStart_(); }
		
		private void notifyNewHdg_(float hdg) { lastHdg = hdg; for (CamHeadingChangeListener listener : listeners) listener.onNewCamHeading(lastHdg); }
		public static void notifyNewHdg(float hdg) { if (inst == null) init(); inst.notifyNewHdg_(hdg); }
		
		/**
		 * When announceCurrent is true, a new listener is told the last heading immediately
		 * instead of waiting for the next move.
		 */
		private void addListener_(CamHeadingChangeListener listener, boolean announceCurrent) { listeners.add(listener); if (announceCurrent) listener.onNewCamHeading(lastHdg); }
		public static void addListener(CamHeadingChangeListener listener, boolean announceCurrent) { if (inst == null) init(); inst.addListener_(listener, announceCurrent); }
		public static void addListener(CamHeadingChangeListener listener) { addListener(listener, true); }
		
		private void removeListener_(CamHeadingChangeListener listener) { listeners.remove(listener); }
		public static void removeListener(CamHeadingChangeListener listener) { if (inst == null) { Tools.logE("something tried to remove a CamHeadingChangeListener before adding one!?"); init(); } inst.removeListener_(listener); }
	}
	
	/**
	 * Stores the ball's distance from the camera centre in the profile rebuilt by
	 * moveCameraSetFPP, so it has to run after that rebuild.
	 */
	public void onNewCamPos(CameraPosition cp, LatLng ball)
	{
		HeadingNotifier.notifyNewHdg(cp.bearing);
		double range = Tools.distanceTo(cp.target, ball);
		fpp.setBallPos(0, -range);
	}
}
