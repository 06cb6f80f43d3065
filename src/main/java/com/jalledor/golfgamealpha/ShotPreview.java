/*
 * Shows an animated preview of a planned shot. It builds a hypothetical ball flight from the
 * current strike points, projects it onto the screen through a FocalPlaneProfile, and draws it as
 * moving dots or dashes. requestUpdate runs update on a pool thread and folds requests that arrive
 * during a computation into one pending request, which replayPendingOrFinish runs once the current
 * one ends. The task's own doInBackground is a frame loop that advances millisAdvanced and posts
 * invalidates; it pauses while hibernating or editing until wake or setIsEditing(false) notifies
 * it. The drawing and redrawPending flags post a new invalidate only after the previous draw has
 * ended, folding requests made in between into one redraw.
 */
package com.jalledor.golfgamealpha;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.obstructions.CollisionManager;
import com.jalledor.golfgamealpha.obstructions.Obstruction;
import com.jalledor.golfgamealpha.obstructions.ObstructionManager;
import com.jalledor.golfgamealpha.utility.CustomExceptions;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Runs as an AsyncTask whose background work is the animation loop. It is also a layered-graphics
 * draw listener, so it can fix the animation phase at the start of each layered frame.
 */
public class ShotPreview extends AsyncTask<Void, Void, Void> implements LayeredGraphicsManager.LayeredGraphicsDrawListener {
	private View context;
	private GolfRound roundCtxt;
	/**
	 * Shortest frame interval in milliseconds; the loop sleeps off the rest, which gives roughly
	 * 30 frames per second.
	 */
	public static final int MIN_ANIM_STEP_MILLIS = 33;
	
	public static final double STRIKE_PT_FREEDOM = 0.7;
	/**
	 * Strike points are clamped to the range from -0.35 to 0.35, half of 0.7 on each side of zero.
	 */
	public static final double MIN_STRIKE_PT = -0.5 * STRIKE_PT_FREEDOM;
	public static final double MAX_STRIKE_PT = 0.5 * STRIKE_PT_FREEDOM;
	private double vertStrikePt;
	private double horzStrikePt;
	private double setupHdgRads;
	private double foreswingPct;
	private GolfRegion.RegionType lie;
	private Physics.BallFlightCurve bfcVis;
	/**
	 * Hit radius around the arc, in pixels: 0.3 inch times the display DPI, so 96 pixels at 320
	 * dpi.
	 */
	private float selectionRangePixels;
	public static final float SELECTION_RANGE_INCHES = 0.3f;
	/**
	 * refMillis is when the animation clock started; millisAdvanced is the time elapsed since then
	 * as of the last frame, and it sets the animation phase.
	 */
	private long refMillis;
	private long millisAdvanced;
	private List<FocalPlaneProfile.ProjectedData> projFlight;
	private RectF projFlightBounds;
	/**
	 * Playback speed factor: one curve step of tStep seconds lasts tStep*1000/0.15 ms on screen,
	 * so a step of 0.05 s takes about 333 ms.
	 */
	public static final double VIS_SPEED_MULT = 0.15;
	
	private boolean isEditing;
	public static final double TAIL_WIDTH_YDS = 0.5;
	public static final double ARROW_HEAD_PIX_LEN = 50.0;
	public static final double ARROW_HEAD_WIDTH_YDS = 4.0;
	public static final double ARROW_HEAD_WIDTH_SCALE = 5.0;
	private Paint nonEditingPaint;
	private Paint editingPaint;
	
	/**
	 * Phase and time sampled once per layered frame, so every VisPiece drawn in that frame uses
	 * the same phase.
	 */
	private double layeredGraphicPctOff;
	private long layeredGraphicTimeSample;
	
	/**
	 * Landing point in screen pixels relative to the view centre; callers add half the display
	 * size to get absolute pixels.
	 */
	private Point setupLandPt;
	
	private float[] arrowSegment = new float[8];
	private CollisionManager collisionManager = null;
	private ObstructionManager obstructionManager = null;
	/**
	 * Obstruction currently highlighted as the one the previewed flight runs into; null when there
	 * is none.
	 */
	private Obstruction collidingWith = null;
	private ObstructionManager.VisibilityMask visMask = null;
	private String collisionLabel;
	
	public static class CollisionHUDInfo {
		public Point collisionLocation;
		public String label;
		public CollisionHUDInfo(String label, Point collisionLocation) {
			this.label = label;
			this.collisionLocation = collisionLocation;
		}
	}
	
	public static interface UpdateListener {
		public void onVisUpdate(double landY);
	}
	/**
	 * Synchronized list, because listeners can be added from other threads while update iterates
	 * on a pool thread.
	 */
	private List<UpdateListener> updateListeners;
	
	/**
	 * computingProjection and updatePending are guarded by updateLock. drawing and redrawPending
	 * pair each invalidate with the draw callback that clears it.
	 */
	private boolean computingProjection;
	private boolean updatePending;
	private boolean drawing;
	private boolean redrawPending;
	
	private boolean hibernating;
	private Object hibernationLock;
	
	private boolean killFlag;
	
	private Object editLock;
	
	/**
	 * Starts the animation thread at the end of construction. An AsyncTask executes only once, so
	 * each instance animates exactly one lifetime.
	 */
	public ShotPreview(View context, GolfRound roundCtxt, GolfRegion.RegionType lie, double foreswingPct, double vertStrikePt, double horzStrikePt, double setupHdg) {
		this.context = context;
		this.roundCtxt = roundCtxt;
		this.vertStrikePt = vertStrikePt;
		this.horzStrikePt = horzStrikePt;
		this.setupHdgRads = setupHdg;
		this.foreswingPct = foreswingPct;
		this.lie = lie;
		
		// Converts the selection radius from inches to pixels once, using the current display
		// density.
		selectionRangePixels = SELECTION_RANGE_INCHES * MainActivity.displayDPI;
		
		nonEditingPaint = new Paint();
		nonEditingPaint.setColor(Color.argb(100, 0, 180, 255));
		nonEditingPaint.setStyle(Paint.Style.FILL);
		editingPaint = new Paint();
		editingPaint.setColor(Color.argb(255, 0, 180, 255));
		editingPaint.setStyle(Paint.Style.FILL);
		
		collisionLabel = null;
		
		// Wrapped so that the add and remove calls from other threads stay consistent with the
		// iteration in update.
		updateListeners = Collections.synchronizedList(new ArrayList<UpdateListener>());
		
		computingProjection = false;
		updatePending = false;
		drawing = false;
		redrawPending = false;
		
		hibernating = false;
		hibernationLock = new Object();
		
		killFlag = false;
		
		editLock = new Object();
		
		// Clears editing before the loop starts, so the first pass does not block on editLock.
		setIsEditing(false);
		
		startAnimation();
	}
	
	/**
	 * Starts with centred strike points and a zero setup heading.
	 */
	public ShotPreview(View context, GolfRound roundCtxt, GolfRegion.RegionType lie, double foreswingPct) {
		this(context, roundCtxt, lie, foreswingPct, 0.0, 0.0, 0.0);
	}
	
	/*
	 * duplicate the existing object, keeping the current strike points and heading
	 */
	public ShotPreview getFresh() {
		// A new instance is needed because the AsyncTask behind this one cannot be executed again.
		// The copy starts its own animation thread.
		Tools.logD("making a fresh ShotPreview with vsp=" + vertStrikePt + ", hsp=" + horzStrikePt + ", hdg=" + setupHdgRads);
		return new ShotPreview(context, roundCtxt, lie, foreswingPct, vertStrikePt, horzStrikePt, setupHdgRads);
	}
	
	/**
	 * With no collision manager, update skips the obstruction check and highlighting.
	 */
	public void setCollisionManager(CollisionManager colman) {
		collisionManager = colman;
	}
	public void setObstructionManager(ObstructionManager obman) {
		obstructionManager = obman;
	}
	
	public void addUpdateListener(UpdateListener ul) {
		updateListeners.add(ul);
	}
	public void removeUpdateListener(UpdateListener ul) {
		updateListeners.remove(ul);
	}
	
	/**
	 * Resets the animation clock and launches doInBackground on the shared thread pool. Calling it
	 * again on the same instance fails, because an AsyncTask executes once.
	 */
	public void startAnimation() {
		refMillis = FluxCapacitor.currentTimeMillis();
		millisAdvanced = 0;
		Tools.logD("about to execute ShotPreview...");
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Leaving edit mode wakes a loop blocked on editLock. Entering edit mode is only seen when the
	 * loop next checks the flag.
	 */
	public void setIsEditing(boolean isEditing) {
		this.isEditing = isEditing;
		if (!isEditing) {
			synchronized(editLock) {
				editLock.notifyAll();
			}
		}
	}
	
	/**
	 * Does not notify anyone: the loop blocks on hibernationLock at its next check. The collision
	 * highlight is hidden while paused.
	 */
	public void hibernate() {
		hibernating = true;
		if (collidingWith != null) {
			collidingWith.setHighlighted(false);
		}
	}
	/**
	 * Clears the flag before notifying, so a loop that has not yet reached wait() sees the flag as
	 * false inside the lock and skips waiting.
	 */
	public void wake() {
		hibernating = false;
		if (collidingWith != null) {
			collidingWith.setHighlighted(true);
		}
		synchronized(hibernationLock) {
			hibernationLock.notifyAll();
		}
	}
	public boolean isHibernating() {
		return hibernating;
	}
	
	/**
	 * Sets the flag and then releases both waits, so the loop leaves any blocked state and sees
	 * killFlag on its next outer check.
	 */
	public void kill() {
		killFlag = true;
		setIsEditing(false);
		if (collidingWith != null) {
			// Skips unhighlighting when the obstruction's glImpl is already gone, since
			// setHighlighted could not act on it.
			if (collidingWith.getGLimpl() == null) {
				Tools.logW("ShotPreview is holding onto an obstruction whose glImpl was released!");
			} else {
				try {
					collidingWith.setHighlighted(false);
				} catch (NullPointerException npe) {
					// never good
				}
			}
			collidingWith = null;
		}
		wake();
	}
	public boolean isKilled() {
		return killFlag;
	}
	
	public void setBallFlightCurve(Physics.BallFlightCurve bfc) {
		bfcVis = bfc;
	}
	public Physics.BallFlightCurve getBallFlightCurve() {
		return bfcVis;
	}
	
	public long getLayeredGraphicTimeSample() {
		return layeredGraphicTimeSample;
	}
	public double getLayeredGraphicPctOff() {
		return layeredGraphicPctOff;
	}
	public double getSetupHdgRads() {
		return setupHdgRads;
	}
	public Point getSetupLandPt() {
		return setupLandPt;
	}
	public List<FocalPlaneProfile.ProjectedData> getProjFlight() {
		return projFlight;
	}
	
	public double getVertStrikePt() {
		return vertStrikePt;
	}
	
	public double getHorzStrikePt() {
		return horzStrikePt;
	}
	
	public void setVertStrikePt(double vsp) {
		// Clamps to the allowed range; for example 0.5 becomes 0.35 and -1.0 becomes -0.35.
		if (vsp < MIN_STRIKE_PT) {
			vertStrikePt = MIN_STRIKE_PT;
		} else if (vsp > MAX_STRIKE_PT) {
			vertStrikePt = MAX_STRIKE_PT;
		} else {
			vertStrikePt = vsp;
		}
	}
	
	public void setHorzStrikePt(double hsp) {
		// Same clamping as for the vertical strike point.
		if (hsp < MIN_STRIKE_PT) {
			horzStrikePt = MIN_STRIKE_PT;
		} else if (hsp > MAX_STRIKE_PT) {
			horzStrikePt = MAX_STRIKE_PT;
		} else {
			horzStrikePt = hsp;
		}
	}
	
	/**
	 * Builds a non-interactive swing from this preview's foreswing and strike points with no
	 * heading offset. update passes it to the player to get the preview flight curve.
	 */
	public UserSwing getHypotheticalSwing() {
		return new UserSwing() {
			public boolean viableSwing() {return false;}
			public float getFeedbackHeading() {return 0.0f;}
			public double getForeswingPct() {return foreswingPct;}
			public double getVerticalStrikePt() {return vertStrikePt;}
			public double getHorizontalStrikePt() {return horzStrikePt;}
			public double getHeadingOffsetRads() {return 0.0;}
			public boolean isCommitted() {return false;}
			public boolean update(MotionEvent me) {return false;}
			public void drawMeter(Canvas c) {;}
		};
	}
	
	/**
	 * Keeps the user's foreswing and feedback heading but substitutes this preview's strike points
	 * and its setup heading as the heading offset.
	 */
	public UserSwing produceSwingFromUser(final UserSwing us) {
		return new UserSwing() {
			public boolean viableSwing() {return false;}
			public float getFeedbackHeading() {return us.getFeedbackHeading() + 0.0f;}
			public double getForeswingPct() {return us.getForeswingPct();}
			public double getVerticalStrikePt() {return vertStrikePt;}
			public double getHorizontalStrikePt() {return horzStrikePt;}
			public double getHeadingOffsetRads() {return setupHdgRads;}
			public boolean isCommitted() {return false;}
			public boolean update(MotionEvent me) {return false;}
			public void drawMeter(Canvas c) {;}
		};
	}
	
	/**
	 * Needs a non-empty projFlight. It pads the min/max box by selectionRangePixels on every side;
	 * points spanning x 10..200 with 96-pixel padding give left -86 and right 296.
	 */
	public void computeArcBoundBox() {
		int minX = projFlight.get(0).pt.x;
		int maxX = minX;
		int minY = projFlight.get(0).pt.y;
		int maxY = minY;
		for (FocalPlaneProfile.ProjectedData pd : projFlight) {
			if (pd.pt.x < minX) {
				minX = pd.pt.x;
			}
			if (pd.pt.x > maxX) {
				maxX = pd.pt.x;
			}
			if (pd.pt.y < minY) {
				minY = pd.pt.y;
			}
			if (pd.pt.y > maxY) {
				maxY = pd.pt.y;
			}
		}
		
		projFlightBounds = new RectF(minX - selectionRangePixels, minY - selectionRangePixels, maxX + selectionRangePixels, maxY + selectionRangePixels);
	}
	
	/**
	 * withinDist is in inches. Touch coordinates are shifted by half the display size into the
	 * centre-relative space of projFlight. After a padded box test, it scans outward from the
	 * quarter point in both directions and then forward to the end. With 20 points it checks the
	 * pairs (5,6), (4,7) ... (1,10) and then 11 to 19.
	 */
	public boolean isEventCloseToArc(MotionEvent me, double withinDist) {
		boolean anyClose = false;
		if (projFlightBounds == null) {
		} else if (projFlight == null) {
		} else {
			// Tap tolerance in pixels, which pads the box test on top of the padding already in
			// projFlightBounds.
			float withinDistPixels = (float) withinDist * MainActivity.displayDPI;
			float halfWidth = MainActivity.displayWidth / 2.0f;
			float halfHeight = MainActivity.displayHeight / 2.0f;
			
			// quickly discard the event if it's from a tap waaaay off the arc
			if (me.getX() - halfWidth + withinDistPixels < projFlightBounds.left) {
			} else if (me.getX() - halfWidth - withinDistPixels > projFlightBounds.right) {
			} else if (me.getY() - halfHeight + withinDistPixels < projFlightBounds.top) {
			} else if (me.getY() - halfHeight - withinDistPixels > projFlightBounds.bottom) {
			} else {
				// todo binary searchify
				int startIdx = projFlight.size() / 4;
				int endIdx = startIdx + 1;
				while (startIdx > 0) {
					float xOff = me.getX() - halfWidth - projFlight.get(startIdx).pt.x;
					float yOff = me.getY() - halfHeight - projFlight.get(startIdx).pt.y;
					float dist = (float) Math.sqrt(xOff * xOff + yOff * yOff);
					if (dist <= withinDistPixels) {
						anyClose = true;
						break;
					}
					xOff = me.getX() - halfWidth - projFlight.get(endIdx).pt.x;
					yOff = me.getY() - halfHeight - projFlight.get(endIdx).pt.y;
					dist = (float) Math.sqrt(xOff * xOff + yOff * yOff);
					if (dist <= withinDistPixels) {
						anyClose = true;
						break;
					}
					--startIdx;
					++endIdx;
				}
				
				while ((!anyClose) && endIdx < projFlight.size()) {
					float xOff = me.getX() - halfWidth - projFlight.get(endIdx).pt.x;
					float yOff = me.getY() - halfHeight - projFlight.get(endIdx).pt.y;
					float dist = (float) Math.sqrt(xOff * xOff + yOff * yOff);
					if (dist <= withinDistPixels) {
						anyClose = true;
						break;
					}
					++endIdx;
				}
			}
		}
		
		return anyClose;
	}
	
	/**
	 * Recomputes the hit box and passes the same projected list to the GL renderer's shot preview,
	 * together with the hole's tree obscuration manager.
	 */
	public void setProjFlight(List<FocalPlaneProfile.ProjectedData> projFlight) {
		this.projFlight = projFlight;
		computeArcBoundBox();
		roundCtxt.getGLLayer().getRenderer().getShotPreview().postUpdate(ShotPreview.this.projFlight, roundCtxt.getHole().getTreeObscurationManager());
	}
	
	/**
	 * Runs the update on the caller's thread with the current strike points and without moving the
	 * shot target.
	 */
	public void synchronousInit(Player player, FocalPlaneProfile fpp) {
		update(player,horzStrikePt,vertStrikePt,fpp,false);
	}
	
	/**
	 * Clamps the strike points first, because getHypotheticalSwing reads the fields and not these
	 * arguments.
	 */
	private void update(Player player, double strikeLocX, double strikeLocY, FocalPlaneProfile fpp, final boolean fixShotTarg) {
		// 1. get a hypothetical ball flight curve
		// 2. project the land point onto the focal plane profile, store in setupLandPt
		// 3. initiate a callback to say "I'm done, are there any updates?"
		//    if updates exist, call back recursively with those
		
		setHorzStrikePt(strikeLocX);
		setVertStrikePt(strikeLocY);
		
		// On NaN results it still calls replayPendingOrFinish, so computingProjection is cleared
		// or the queued request runs.
		try {
			bfcVis = player.getFlightCurve(getHypotheticalSwing(), lie, true);	
		} catch (CustomExceptions.NanValues nv) {
			Tools.logD("preview flight curve calculations produced NaNs!!!");
			replayPendingOrFinish();
			return;
		}
		
		// The heading change found while working out the landing becomes the setup heading. The
		// curve is then replaced by its rotated copy, and the last data point of that copy is
		// taken as the landing position.
		bfcVis.workOutLanding(0);
		setupHdgRads = bfcVis.getHdgDelta();
		
		bfcVis = bfcVis.rotateToCenterLanding(true);
		Physics.Vector lpv = bfcVis.data.get(bfcVis.data.size() - 1).pos;
		final double landY = lpv.y;
		
		// setupLandPt is projected before the collision step, so it comes from the uncut curve's
		// landing point.
		setupLandPt = fpp.meterSpaceProjectWithYPP(lpv.x, lpv.y, lpv.z).pt;
		
		if (collisionManager != null) {
			// Truth table for the update flag: from none, update only if a collision appears; from
			// A to B, update only if A is not equal to B; from A to none, always update.
			Obstruction newCollidingWith = collisionManager.shortenToCollision(bfcVis, roundCtxt.getCurHdgRad(), false, new Physics.Vector(0.0, 0.0, 0.0));
			boolean update;
			if (collidingWith == null) {
				update = newCollidingWith != null;
			} else if (newCollidingWith != null) {
				update = !collidingWith.equals(newCollidingWith);
			} else {
				update = true;
			}
			
			if (update) {
				if (collidingWith != null) {
					collidingWith.setHighlighted(false);
				}
				collidingWith = newCollidingWith;
				if (collidingWith != null) {
					collidingWith.setHighlighted(true);
					collisionLabel = collidingWith.cachedCollision.label;
				} else {
					collisionLabel = null;
				}
			}
		}

		// Projects the curve as it stands after shortenToCollision, so the drawn arc and the HUD
		// point match the collision.
		setProjFlight(fpp.projectWithYPP(bfcVis));
		
		// On the UI thread, converts the centre-relative landing point to absolute screen pixels.
		// It maps those to a LatLng with the map projection and moves the current shot target
		// there, if there is one.
		if (fixShotTarg) {
			roundCtxt.getGraphicLayer().getCtxt().runOnUiThread(new Runnable() {
				public void run() {
					Point pt = new Point(getSetupLandPt());
					pt.x += MainActivity.displayWidth / 2;
					pt.y += MainActivity.displayHeight / 2;
					LatLng ll = roundCtxt.getMap().getProjection().fromScreenLocation(pt);
					ShotTarget checkTarg = roundCtxt.getShotTarget();
					if (checkTarg != null) {
						Tools.logD("[ST fix] applying fix...");
						checkTarg.modifyTarg(ll);
					}
				}
			});
		}
		
		// Manual locking is needed because iterating a synchronized list is not atomic.
		synchronized(updateListeners) {
			Iterator<UpdateListener> it = updateListeners.iterator();
			while (it.hasNext()) {
				it.next().onVisUpdate(landY);
			}		
		}
		
		// If a draw is still in flight, it only marks a redraw; the draw callback then posts it.
		if (drawing) {
			redrawPending = true;
		} else {
			drawing = true;
			context.postInvalidate();
		}
		
		replayPendingOrFinish();
	}
	
	/**
	 * Holds only the most recent request made during a computation, guarded by updateLock; older
	 * queued requests are overwritten.
	 */
	private double pendingHSP;
	private double pendingVSP;
	private Player pendingPlayer;
	private FocalPlaneProfile pendingFPP;
	private boolean pendingFixShotTarg;
	private final Object updateLock = new Object();
	
	/**
	 * Copies the pending request under the lock but runs it outside, so new requests can queue
	 * meanwhile. computingProjection stays true through the replay, and chained replays run on the
	 * same thread.
	 */
	private void replayPendingOrFinish() {
		Player p;
		double h, v;
		FocalPlaneProfile f;
		boolean fix;
		synchronized (updateLock) {
			if (!updatePending) {
				computingProjection = false;
				return;
			}
			updatePending = false;
			p = pendingPlayer;
			h = pendingHSP;
			v = pendingVSP;
			f = pendingFPP;
			fix = pendingFixShotTarg;
		}
		if (p != null) {
			update(p, h, v, f, fix);
		}
	}
	
	
	public void requestUpdate(Player player, double strikeLocX, double strikeLocY, FocalPlaneProfile fpp) {
		Tools.logD("requesting SP update");
		requestUpdate(player, strikeLocX, strikeLocY, fpp, false);
	}
	
	/**
	 * While a computation runs, the request overwrites the pending slot: three requests during one
	 * computation leave only the third to run. Otherwise it marks computing and starts update on
	 * the thread pool.
	 */
	public void requestUpdate(final Player player, final double strikeLocX, final double strikeLocY, final FocalPlaneProfile fpp, final boolean fixShotTarg) {
		synchronized (updateLock) {
			if (computingProjection) {
				pendingHSP = strikeLocX;
				pendingVSP = strikeLocY;
				pendingPlayer = player;
				pendingFPP = fpp;
				updatePending = true;
				pendingFixShotTarg = fixShotTarg;
			} else {
				// do things in a thread for better responsiveness
				computingProjection = true;
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ShotPreview.this.update(player, strikeLocX, strikeLocY, fpp, fixShotTarg);
						return null;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
			}
		}
	}
	
	/**
	 * Builds one VisPiece per segment, from the last segment down to the first; 5 projected points
	 * give pieces 4, 3, 2 and 1. Piece i spans points i-1 to i, which is why index 0 is excluded.
	 */
	public LayeredGraphicsManager.LayeredGraphicTrack getLayeredGraphicTrack() {
		// for every vispiece, get an LG version
		LayeredGraphicsManager.LayeredGraphicTrack lgt = new LayeredGraphicsManager.LayeredGraphicTrack();
		if (projFlight == null) {
			return lgt;
		}
		for (int i = projFlight.size() - 1; i > 0; --i) {
			lgt.add(this.getVisPiece(i));
		}
		return lgt;
	}
	
	/**
	 * Draws a dash half a segment long that starts at the phase fraction along the segment. With
	 * phase 0.7, the first line covers 0.7 to 1.0 and the wrapped part covers 0.0 to 0.2.
	 */
	public void drawPiece(FocalPlaneProfile.ProjectedData startOffsetpd, FocalPlaneProfile.ProjectedData endOffsetpd, Canvas c) {
		Paint usePaint;
		if (isEditing) {
			usePaint = editingPaint;
		} else {
			usePaint = nonEditingPaint;
		}
		
		// Uses the phase sampled in onLayeredGraphicsStartDraw rather than the live clock, so all
		// pieces drawn in one frame move together.
		double lastPtPct = getLayeredGraphicPctOff();
		
		// Projected points are relative to the centre, so the canvas half-size is added back.
		int w2 = c.getWidth() / 2;
		int h2 = c.getHeight() / 2;
		
		float sx, sy, ex, ey;
		double kneeOffset = 0.5;

		usePaint.setStrokeWidth(4);
		sx = (float) (startOffsetpd.pt.x * (1 - lastPtPct) + endOffsetpd.pt.x * lastPtPct + w2);
		sy = (float) (startOffsetpd.pt.y * (1 - lastPtPct) + endOffsetpd.pt.y * lastPtPct + h2);
		
		if (kneeOffset + lastPtPct < 1.0) {
			ex = (float) (startOffsetpd.pt.x * (1-(kneeOffset + lastPtPct)) + endOffsetpd.pt.x * (kneeOffset+lastPtPct) + w2);
			ey = (float) (startOffsetpd.pt.y * (1-(kneeOffset + lastPtPct)) + endOffsetpd.pt.y * (kneeOffset+lastPtPct) + h2);
		} else {
			ex = (float) (endOffsetpd.pt.x + w2);
			ey = (float) (endOffsetpd.pt.y + h2);
		}
		
		c.drawLine(sx, sy, ex, ey, usePaint);

		// the part of the dash that wrapped past the end restarts from the segment's start
		if (kneeOffset + lastPtPct - 1.0 > 0.0) {
			c.drawLine(
				startOffsetpd.pt.x + w2, 
				startOffsetpd.pt.y + h2, 
				(float) (startOffsetpd.pt.x * (1 - (kneeOffset + lastPtPct - 1.0)) + endOffsetpd.pt.x * (kneeOffset + lastPtPct - 1.0) + w2), 
				(float) (startOffsetpd.pt.y * (1 - (kneeOffset + lastPtPct - 1.0)) + endOffsetpd.pt.y * (kneeOffset + lastPtPct - 1.0) + h2), 
				usePaint);
		}
	}
	
	public void draw(Canvas c, FocalPlaneProfile fpp) {
		Paint paint = new Paint();
		if (isEditing) {
			paint.setColor(Color.argb(255, 0, 180, 255));
		} else {
			paint.setColor(Color.argb(100, 0, 180, 255));
		}
		paint.setStyle(Paint.Style.FILL);
		
		// Phase within one step: with a duration of 400 ms and millisAdvanced of 1000, the
		// remainder is 200 and pctOff is 0.5. Each dot is then placed halfway between consecutive
		// points.
		long duration = (long) (bfcVis.tStep * 1000.0 * (1.0 / VIS_SPEED_MULT));
		double pctOff = (double) (millisAdvanced % duration) / (double) duration;
		
		FocalPlaneProfile.ProjectedData lastPt = projFlight.get(0);
		int w2 = c.getWidth() / 2;
		int h2 = c.getHeight() / 2;
		
		for (int i = 1; i < projFlight.size(); ++i) {
			FocalPlaneProfile.ProjectedData pt = projFlight.get(i);
			int x = (int) (lastPt.pt.x * (1 - pctOff) + pt.pt.x * pctOff) + w2;
			int y = (int) (lastPt.pt.y * (1 - pctOff) + pt.pt.y * pctOff) + h2;
			double yppY = (lastPt.ypp * (1 - pctOff) + pt.ypp * pctOff);
			// Dot radius is TAIL_WIDTH_YDS divided by the interpolated ypp value at that spot on
			// the arc.
			float radius = (float) (TAIL_WIDTH_YDS / yppY);
			c.drawCircle(x, y, radius, paint);
			lastPt = pt;
		}
		
		// Ends this draw's turn; if an update asked for a redraw meanwhile, it claims drawing
		// again and posts one more invalidate.
		drawing = false;
		if (redrawPending) {
			redrawPending = false;
			drawing = true;
			context.postInvalidate();
		} else {
			redrawPending = false;
		}
	}
	
	/**
	 * Draws the arc as a polyline whose stroke width is 0.5 divided by each point's ypp, stopping
	 * one point before the end. It then draws two arrowhead lines from the last drawn point.
	 */
	public void drawOld(Canvas c, FocalPlaneProfile fpp) {
		Paint paint = new Paint();
		paint.setColor(Color.argb(100, 0, 180, 255));
		paint.setStyle(Paint.Style.FILL);
		
		FocalPlaneProfile.ProjectedData lastPt = projFlight.get(0);
		double lastYPP = lastPt.ypp;
		int w2 = context.getWidth() / 2;
		int h2 = context.getHeight() / 2;
		
		for (int i = 1; i < projFlight.size() - 1; ++i) {
			FocalPlaneProfile.ProjectedData pt = projFlight.get(i);
			paint.setStrokeWidth((float) (TAIL_WIDTH_YDS / pt.ypp));
			c.drawLine(lastPt.pt.x + w2, lastPt.pt.y + h2, pt.pt.x + w2, pt.pt.y + h2, paint);
			lastPt = pt;
		}
		
		Physics.CurveDataPoint last = bfcVis.data.get(bfcVis.data.size() - 1);
		Physics.Vector perpToDir = last.vel.normalizeGet();
		
		// The shaft length converts lastPt.ypp times 50 from yards to meters. The two tips are
		// that distance either side in x of a point stepped back from the landing against the
		// final velocity.
		double shaftLength = Tools.yards2meters(lastPt.ypp * ARROW_HEAD_PIX_LEN);

		Physics.Vector vBackFromCenter = perpToDir.negate().scalarMult(shaftLength);
		
		Physics.Vector shaftCenter = last.pos.add(vBackFromCenter);
		FocalPlaneProfile.ProjectedData shaftTip1 = fpp.meterSpaceProjectWithYPP(shaftCenter.x - shaftLength, shaftCenter.y, shaftCenter.z);
		FocalPlaneProfile.ProjectedData shaftTip2 = fpp.meterSpaceProjectWithYPP(shaftCenter.x + shaftLength, shaftCenter.y, shaftCenter.z);
		
		c.drawLine(lastPt.pt.x + w2, lastPt.pt.y + h2, shaftTip1.pt.x + w2, shaftTip1.pt.y + h2, paint);
		c.drawLine(lastPt.pt.x + w2, lastPt.pt.y + h2, shaftTip2.pt.x + w2, shaftTip2.pt.y + h2, paint);
		
		drawing = false;
		if (redrawPending) {
			redrawPending = false;
			drawing = true;
			context.postInvalidate();
		} else {
			redrawPending = false;
		}
	}

	/**
	 * Frame loop. Each pass waits out hibernation and editing, posts a draw if none is
	 * outstanding, sleeps to keep steps at least 33 ms apart, then advances millisAdvanced.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		// limits frame rate to around 30 FPS (precision may be an issue?)
		Tools.logD("ShotPreview thread starts...");
		while (!killFlag) {
			// Loops because one state can begin while waiting on the other. Each flag is checked
			// again inside its lock, so a notify sent after the flag was cleared is not waited
			// for.
			while (hibernating || isEditing) {
				if (hibernating) {
					synchronized (hibernationLock) {
						try {
							if (hibernating) {
								hibernationLock.wait();
							}
						} catch (InterruptedException ie) {
							Tools.logD("couldn't wait on hibernationLock?");
						}
					}
				}
				if (isEditing) {
					synchronized (editLock) {
						try {
							if (isEditing) {
								editLock.wait();
							}
						} catch (InterruptedException ie) {
							Tools.logD("couldn't wait on editLock?");
						}
					}
				}
			}
			// restart here so that the break in the animation isn't too jarring
			if (!drawing && bfcVis != null) {
				drawing = true;
				context.postInvalidate();
			}
			// Time since the last advance: with refMillis 0, millisAdvanced 1000 and now 1010,
			// this is 10, so the loop sleeps 23 ms.
			long sinceLastUpdate = System.currentTimeMillis() - refMillis - millisAdvanced;
			if (sinceLastUpdate < MIN_ANIM_STEP_MILLIS) {
				long delay = MIN_ANIM_STEP_MILLIS - sinceLastUpdate;
				try {
					Thread.sleep(delay);
				} catch (InterruptedException ie) {
					Tools.logD("Couldn't sleep on the animation thread!?");
					return null;
				}
			}
			// Measured from refMillis, so time spent paused is counted and the animation resumes
			// at the phase matching elapsed time.
			millisAdvanced = System.currentTimeMillis() - refMillis;
		}
		return null;
	}

	public boolean inSelectionRange(Point pt) {
		// because we want to rule out as many options as efficiently as possible
		// first let's get the bounding box:
		
		Tools.logD("point: " + pt + ", bb: " + projFlightBounds.left + " " + projFlightBounds.top + " " + projFlightBounds.right + " " + projFlightBounds.bottom);
		// pt must be in the same centre-relative pixels as projFlight, and projFlightBounds must
		// already be computed.
		if (!projFlightBounds.contains(pt.x, pt.y)) {
			return false;
		}
		
		// the user is in the bounding box. time to look stupid by doing another n*m{d,m} comparison and see what happens
		
		double minDist = Double.MAX_VALUE;
		// idx keeps the nearest sampled point, so the two segments touching it can be tested when
		// no single point is near enough.
		int idx = -1;
		for (int i = 0; i < this.projFlight.size(); ++ i) {
			double dist = Tools.euclideanDist(projFlight.get(i).pt.x, projFlight.get(i).pt.y, pt.x, pt.y);
			if (dist <= this.selectionRangePixels) {
				return true;
			}
			if (dist < minDist) {
				minDist = dist;
				idx = i;
			}
		}
		
		// because the points get very sparse further down range (and so the arc looks spikier)
		// i'm going to look at the most promising 2 subsegments and see if it's any better than closest override
		
		// is this line faster than a non-euclidean one?
		if (idx > 0) {
			double lineDist = Tools.pointDistToLine(projFlight.get(idx - 1).pt.x, projFlight.get(idx - 1).pt.y, projFlight.get(idx).pt.x, projFlight.get(idx).pt.y, pt.x, pt.y);
			if (lineDist <= this.selectionRangePixels) {
				return true;
			}
		}
		
		// is this line faster than a non-euclidean one?
		if (idx < this.projFlight.size() - 1) {
			double lineDist = Tools.pointDistToLine(projFlight.get(idx).pt.x, projFlight.get(idx).pt.y, projFlight.get(idx + 1).pt.x, projFlight.get(idx + 1).pt.y, pt.x, pt.y);
			if (lineDist <= this.selectionRangePixels) {
				return true;
			}
		}
		
		return false;
	}
	
	public VisPiece getVisPiece(int i) {
		// i must be at least 1, because the piece reads points i-1 and i.
		return new VisPiece(this, i);
	}
	
	public void onLayeredGraphicsStartDraw() {
		// get a test position
		layeredGraphicTimeSample = millisAdvanced;
		long duration = (long) (bfcVis.tStep * 1000.0 * (1.0 / VIS_SPEED_MULT));
		layeredGraphicPctOff = (double) (layeredGraphicTimeSample % duration) / (double) duration;
	}
	public void onLayeredGraphicsEndDraw() {
		// Same redraw handoff as at the end of draw, run after all layered pieces have been drawn.
		drawing = false;
		if (redrawPending) {
			redrawPending = false;
			drawing = true;
			context.postInvalidate();
		}
	}
	
	/**
	 * Returns null when there is no collision or no projection. Otherwise it pairs the label with
	 * the last projected point, the end of the flight as shortened by the collision.
	 */
	public CollisionHUDInfo getCollisionHUDInfo() {
		if (collisionLabel == null) {
			return null;
		} else {
			if (projFlight == null) {
				return null;
			} else if (projFlight.isEmpty()) {
				return null;
			} else {
				// sync... not implementing this
				return new CollisionHUDInfo(collisionLabel, projFlight.get(projFlight.size() - 1).pt);
			}
		}
	}
	
	/**
	 * One segment of the arc for layered drawing. It captures its two projected points and the
	 * curve's y positions in yards at construction, so later updates do not change it.
	 */
	public static class VisPiece implements LayeredGraphicsManager.LayeredGraphic {
		private ShotPreview ctxt;
		private int pieceIdx;
		private FocalPlaneProfile.ProjectedData lastPt;
		private FocalPlaneProfile.ProjectedData curPt;
		private double outPos0;
		private double outPos1;
		
		public VisPiece(ShotPreview ctxt, int pieceIdx) {
			this.ctxt = ctxt;
			this.pieceIdx = pieceIdx;
			// Assumes the flight curve and projFlight have matching indices, since both are
			// indexed by pieceIdx.
			outPos0 = Tools.meters2yards(ctxt.getBallFlightCurve().data.get(pieceIdx - 1).pos.y);
			outPos1 = Tools.meters2yards(ctxt.getBallFlightCurve().data.get(pieceIdx).pos.y);
			lastPt = ctxt.getProjFlight().get(pieceIdx - 1);
			curPt = ctxt.getProjFlight().get(pieceIdx);
		}
		
		public double getOutwardPos() {
			// Interpolates the outward y position with the shared frame phase, matching where this
			// piece's dash is drawn.
			double pctOff = ctxt.getLayeredGraphicPctOff();
			return outPos0 * (1 - pctOff) + outPos1 * pctOff;
		}

		public void drawLG(Canvas c) {		
			ctxt.drawPiece(lastPt, curPt, c);
		}
	}
}
