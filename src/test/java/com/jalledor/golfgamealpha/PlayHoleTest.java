package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.environment.ConstantWind;
import com.jalledor.golfgamealpha.environment.RandomWalkWind;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.obstructions.Tree2;
import com.jalledor.golfgamealpha.opengl.DissolvingNotification;
import com.jalledor.golfgamealpha.opengl.GLLieArt;
import com.jalledor.golfgamealpha.opengl.GLShotPrevSegment;
import com.jalledor.golfgamealpha.opengl.GLUserSwing;
import com.jalledor.golfgamealpha.opengl.TransparentGLRenderer;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;
import com.jalledor.golfgamealpha.utility.GameSave;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

/** Plays holes as a user does: launch from browse mode, aim, change club, swing, hole out. */
public class PlayHoleTest extends GameTestBase {
	private GraphicLayer layer;
	private GolfRound round;

	/** Starts the game and launches course: a second tap on its marker, or (infoWindow) a tap on its info window. */
	private void launch(String player, String course, boolean infoWindow) {
		// the spinner reports a selection as a device does: on layout, and only when it changed
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		startGame(player);
		Marker m = marker(course);
		activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
		GameHost.pump(300);
		if (infoWindow) {
			activity.getMap().getOnInfoWindowClickListener().onInfoWindowClick(m);
		} else {
			activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
		}
		// on the days the course is the daily tournament's, a signed-in player is asked which round to play
		GameHost.pump(300);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (prompt != null && prompt.isShowing()) {
			prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		}
		layer = ReflectionHelpers.getField(activity, "graphicLayer");
		assertTrue(GameHost.pumpUntil(() -> layer.getRound() != null && layer.getUI_Mode() != null, 30000));
		round = layer.getRound();
		GameHost.pump(300);
		closeHelp();
	}

	/** The in-game help slides show at the first round; a tap outside a slide closes them. */
	private void closeHelp() {
		if (layer.isInUI_subMode()) {
			touch(5, 5);
			GameHost.pump(200);
		}
	}

	private void event(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		layer.dispatchTouchEvent(e);
		e.recycle();
	}

	private void touch(float x, float y) {
		event(MotionEvent.ACTION_DOWN, x, y);
		event(MotionEvent.ACTION_UP, x, y);
	}

	private void drag(float x0, float y0, float x1, float y1) {
		event(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 5; i++) {
			event(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
			GameHost.pump(50);
		}
		event(MotionEvent.ACTION_UP, x1, y1);
		GameHost.pump(300);
	}

	private static double meterRads(GLUserSwing s) {
		return ReflectionHelpers.callInstanceMethod(s, "getMeterPosRads", ClassParameter.from(long.class,
				FluxCapacitor.currentTimeNanos() - ReflectionHelpers.<Long>getField(s, "refTimeNanos")));
	}

	/** A touch on the ball starts the swing; returns the meter once it runs. */
	private GLUserSwing startSwing() {
		closeHelp();
		Point ball = round.getBallPt();
		GLUserSwing s = layer.swingImpl;
		long before = ReflectionHelpers.<Long>getField(s, "refTimeNanos");
		touch(ball.x, ball.y);
		// the meter runs once the GL thread has started its animation
		assertTrue(GameHost.pumpUntil(() -> ReflectionHelpers.<Long>getField(s, "refTimeNanos") != before, 10000));
		return s;
	}

	/** The whole swing: on the ball, power when the meter reaches power, accuracy in the middle of the sweet spot. */
	private void swing(double power) {
		GLUserSwing s = startSwing();
		Point ball = round.getBallPt();
		assertTrue(GameHost.pumpUntil(() -> meterRads(s) >= power * Math.PI, 10000));
		touch(ball.x, ball.y);
		long end = System.currentTimeMillis() + 10000;
		while (meterRads(s) > -0.3 && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		touch(ball.x, ball.y);
	}

	/** Swings at the aimed strength and pumps frames until the ball is at rest and the next shot set up. */
	private void shot() {
		int shot = round.getShotNumber(), hole = round.getHole().getNumber();
		swing(round.getShotTarget().getStrength());
		assertTrue(GameHost.pumpUntil(() -> (round.getShotNumber() != shot || round.getHole().getNumber() != hole)
				&& layer.getGraphicState() == GraphicLayer.STATE_PRE_SWING, 60000));
	}

	/** Two fingers on a line across the view's middle, spread by span0 pixels, moved to span1, then lifted. */
	private void pinch(float span0, float span1) {
		long down = SystemClock.uptimeMillis();
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(down, MotionEvent.ACTION_DOWN, 1, span0);
		fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, span0);
		for (int i = 1; i <= 10; i++) {
			fingers(down, MotionEvent.ACTION_MOVE, 2, span0 + (span1 - span0) * i / 10);
		}
		fingers(down, MotionEvent.ACTION_POINTER_UP | second, 2, span1);
		fingers(down, MotionEvent.ACTION_UP, 1, span1);
		GameHost.pump(300);
	}

	private void fingers(long down, int action, int count, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = layer.getWidth() / 2f + (i == 0 ? -span : span) / 2;
			coords[i].y = layer.getHeight() / 2f;
		}
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		layer.dispatchTouchEvent(e);
		e.recycle();
	}

	private void doubleTap() {
		touch(300, 800);
		GameHost.pump(100);
		touch(300, 800);
		GameHost.pump(300);
	}

	/** Drags the target onto spot, as a finger moving it there does. */
	private void aimAt(LatLng spot) {
		Point t = round.getTargPt(), p = activity.getMap().getProjection().toScreenLocation(spot);
		assertTrue(layer.pointInView(p));
		drag(t.x, t.y, p.x, p.y);
	}

	private static LatLng between(LatLng a, LatLng b, double f) {
		return new LatLng(a.latitude + (b.latitude - a.latitude) * f, a.longitude + (b.longitude - a.longitude) * f);
	}

	private List<String> hudText() {
		List<String> texts = new ArrayList<>();
		Canvas c = new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		};
		layer.draw(c);
		return texts;
	}

	@After
	public void spinnerSelectionAsBefore() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void launchSetsUpHoleOneWithTargetClubHudAndCamera() {
		launch("Alice", "Pine Hollow", false);
		Hole h = round.getHole();
		assertEquals(1, h.getNumber());
		assertEquals(h.getTee(), round.getBallAt());
		assertEquals(GolfRegion.teebox, round.getLie());
		assertEquals("DRV", round.getPlayer().getCurrentClub().getName());
		assertNotNull(round.getCurrentTarget());
		assertEquals(GraphicLayer.STATE_PRE_SWING, layer.getGraphicState());
		assertTrue(hudText().containsAll(List.of("Hole #1", "Par " + h.getPar(), "Shot #1", "E")));
		assertNotNull(round.getCameraManager().getFocalPlaneProfile());
		assertTrue(layer.pointInView(round.getBallPt()) && layer.pointInView(round.getTargPt()));
		// a lost GL context is made anew: the shot preview's dashes build their program in the new one
		TransparentGLRenderer gl = round.getGLLayer().getRenderer();
		GLShotPrevSegment dash = ReflectionHelpers.<GLShotPrevSegment[]>getField(gl.getShotPreview(), "arc")[0];
		assertTrue(GameHost.pumpUntil(dash::isInDelegateList, 5000));
		int program = ReflectionHelpers.getField(dash, "mProgram");
		round.getGLLayer().queueEvent(() -> gl.onSurfaceCreated(null, new EGLConfig() { }));
		assertTrue(GameHost.pumpUntil(() -> program != ReflectionHelpers.<Integer>getField(dash, "mProgram"), 5000));
	}

	@Test
	public void draggingTheTargetReaimsAndDoubleTapResetsIt() {
		launch("Alice", "Pine Hollow", false);
		LatLng aimed = round.getCurrentTarget();
		Point t = round.getTargPt();
		drag(t.x, t.y, t.x, t.y + 300);
		assertNotEquals(aimed, round.getCurrentTarget());
		assertTrue(round.getShotTarget().getStrength() < 0.95);
		doubleTap();
		assertEquals(aimed, round.getCurrentTarget());
		assertEquals(1.0, round.getShotTarget().getStrength(), 1e-9);
	}

	@Test
	public void golfBagOpensTheClubSpinnerAndAPickChangesClubAndReaims() {
		launch("Alice", "Pine Hollow", false);
		Point t = round.getTargPt();
		drag(t.x, t.y, t.x, t.y + 300);
		RectF bag = layer.getGolfBagButton().getBounds();
		touch(bag.centerX(), bag.centerY());
		assertTrue(activity.getClubSelector().isPopupShowing());
		int sevenIron = round.getClubNames().indexOf("7I");
		activity.getClubSelector().setSelection(sevenIron);
		GameHost.pump(300);
		assertEquals("7I", round.getPlayer().getCurrentClub().getName());
		assertEquals(1.0, round.getShotTarget().getStrength(), 1e-9);
	}

	@Test
	public void swingFliesRollsRestsAndSetsUpTheNextShot() {
		launch("Alice", "Pine Hollow", false);
		// the swing-cancel button cancels a started swing
		startSwing();
		assertEquals(GraphicLayer.STATE_SWINGING, layer.getGraphicState());
		RectF cancel = ReflectionHelpers.getField(layer.getSwingCancelButton(), "bounds");
		touch(cancel.centerX(), cancel.centerY());
		GameHost.pump(200);
		assertEquals(GraphicLayer.STATE_PRE_SWING, layer.getGraphicState());
		assertEquals(1, round.getShotNumber());

		LatLng tee = round.getBallAt();
		swing(round.getShotTarget().getStrength());
		assertTrue(GameHost.pumpUntil(() -> layer.getGraphicState() == GraphicLayer.STATE_CAMERA_MOVING, 20000));
		// a finger held during the flight speeds it up
		event(MotionEvent.ACTION_DOWN, 300, 300);
		assertEquals(SwappableOnTouchListener.BallFlightUI.FAST_FORWARD_SPEED, FluxCapacitor.getInst().getTimeSpeedOnInstance(), 0);
		event(MotionEvent.ACTION_UP, 300, 300);
		assertEquals(1.0, FluxCapacitor.getInst().getTimeSpeedOnInstance(), 0);
		assertTrue(GameHost.pumpUntil(() -> round.getShotNumber() == 2 && layer.getGraphicState() == GraphicLayer.STATE_PRE_SWING, 60000));
		assertTrue(Tools.distanceTo(tee, round.getBallAt()) > 150);
		assertEquals(round.getHole().getLie(round.getBallAt(), true), round.getLie());
		assertNotEquals("DRV", round.getPlayer().getCurrentClub().getName());
		assertTrue(hudText().contains("Shot #2"));
	}

	@Test
	public void firstStrokeHoleOutRecordsAnAce() {
		launch("Alice", "Pine Hollow", false);
		// what the end of a holed flight runs on the UI thread
		round.recordShot(round.getHole().getCup(), true);
		assertEquals(1, round.getScorecard().getHoleScore(0));
		assertEquals(2, round.getHole().getNumber());
		assertTrue(round.getGameSave().getRoundStatus().xpBreakdown.containsKey(GameSave.XPNAME_ACE));
	}

	@Test
	public void holeLiesAndDropsReadFromTheCourse() {
		launch("Alice", "Pine Hollow", false);
		Course course = round.getCourse();
		Hole h = course.getHole(1);
		assertEquals(GolfRegion.teebox, h.getLie(h.getTee(), true));
		assertEquals(GolfRegion.green, h.getLie(h.getCup(), true));
		LatLng far = new LatLng(h.getTee().latitude + 1, h.getTee().longitude);
		assertFalse(h.getLie(far, true).getRestable());
		assertEquals(Hole.PLAYABILITY.UNPLAYABLE, h.getPlayability(far, true));
		assertNotNull(course.getHole(7).getDrop());
		assertEquals(null, h.getDrop());
	}

	@Test
	public void pinchingInAsksForExtraZoomOutAndSpreadingBringsItBack() {
		launch("Alice", "Pine Hollow", false);
		float zoom = activity.getMap().getCameraPosition().zoom;
		pinch(1200, 700);
		float extra = round.getCameraManager().getExtraZoom();
		assertTrue(extra < -0.05f);
		assertEquals(zoom + extra, activity.getMap().getCameraPosition().zoom, 1e-4);
		// a spread wider than the pinch stops at no extra zoom
		pinch(560, 1200);
		assertEquals(0f, round.getCameraManager().getExtraZoom(), 0);
		assertEquals(zoom, activity.getMap().getCameraPosition().zoom, 1e-4);
	}

	@Test
	public void draggingOnTheLieArtMovesTheStrikePointAndThePreviewFollows() {
		launch("Alice", "Pine Hollow", false);
		hudText(); // drawing the view shows the lie art, as every frame does on a device
		GLLieArt art = ReflectionHelpers.getField(ReflectionHelpers.getField(layer, "lieArtManagerGL"), "curArt");
		ShotPreview sp = round.getShotPreview();
		Point land = new Point(sp.getSetupLandPt());
		touch(art.hspToXPix(0, false), art.vspToYPix(0, false));
		assertEquals(GraphicLayer.STATE_EDIT_STRIKEPOINT, layer.getGraphicState());
		GameHost.pump(500); // edit mode ignores touches for its first 400 ms
		float x = art.hspToXPix(0, true), y = art.vspToYPix(0, true);
		drag(x, y, x + 150, y - 150);
		assertTrue(GameHost.pumpUntil(() -> sp.getHorzStrikePt() > 0 && !land.equals(sp.getSetupLandPt()), 5000));
		assertTrue(sp.getVertStrikePt() < 0);
		assertTrue(layer.getGLStrikePt().getX() > 0);
		touch(300, 300);
		assertEquals(GraphicLayer.STATE_PRE_SWING, layer.getGraphicState());
		assertTrue(activity.getClubSelector().isActivated()); // the club can be changed again
	}

	@Test
	public void aClubPickAfterAResetThatKeptTheClubReaims() {
		launch("Alice", "Pine Hollow", false);
		Point t = round.getTargPt();
		drag(t.x, t.y, t.x, t.y + 300);
		doubleTap();
		assertEquals("DRV", round.getPlayer().getCurrentClub().getName());
		drag(t.x, t.y, t.x, t.y + 300);
		assertTrue(round.getShotTarget().getStrength() < 0.95);
		activity.getClubSelector().setSelection(round.getClubNames().indexOf("7I"));
		GameHost.pump(300);
		assertEquals("7I", round.getPlayer().getCurrentClub().getName());
		assertEquals(1.0, round.getShotTarget().getStrength(), 1e-9);
	}

	@Test
	public void aTreeInTheWayIsMarkedByThePreviewAndStopsTheFlight() {
		launch("Alice", "Pine Hollow", false);
		Tree2 tree = (Tree2) round.getHole().getObstructions().getAll().get(0);
		LatLng cup = round.getHole().getCup(), at = tree.getCenterPt();
		// as a flight ends in the rough 50 yd behind a tree on the line to the cup; then aimed 50 yd past it
		round.recordShot(between(at, cup, -50 / Tools.distanceTo(at, cup)), false);
		GameHost.pump(300);
		aimAt(between(round.getBallAt(), at, 2));
		assertTrue(GameHost.pumpUntil(() -> tree.isHighlighted() && round.getShotPreview().getCollisionHUDInfo() != null, 5000));
		shot();
		// the flight is cut short at the tree and goes on from there
		assertEquals(tree, round.getBallFlight().getTimedCollisions().get(0).coll.ctxt);
		assertTrue(played(R.raw.hit_tree_branches) || played(R.raw.hit_tree_trunk));
	}

	@Test
	public void aBallInTheWaterIsDroppedWithAPenaltyStrokeAndTheNotice() {
		launch("Alice", "Pine Hollow", false);
		while (round.getHole().getNumber() < 7) {
			round.recordShot(round.getHole().getCup(), true); // as a holed flight ends
			GameHost.pump(300);
		}
		Hole h = round.getHole();
		// Pine Hollow 7 is a par 3 over a pond that ends short of the drop
		aimAt(between(h.getTee(), h.getDrop(), 0.72));
		shot();
		assertEquals(h.getDrop(), round.getBallAt());
		assertEquals(3, round.getShotNumber());
		assertTrue(ReflectionHelpers.<Integer>getField(DissolvingNotification.OB_Notification.getInst(), "visibleSubIdx") >= 0);
	}

	@Test
	public void aBallOutOfBoundsOnAHoleWithoutADropIsDroppedWhereItLeftPlayWithAPenaltyStroke() {
		launch("Alice", "Seaside Links", false);
		while (round.getHole().getNumber() < 8) {
			round.recordShot(round.getHole().getCup(), true); // as a holed flight ends
			GameHost.pump(300);
		}
		Hole h = round.getHole();
		assertEquals(null, h.getDrop());
		// Seaside Links 8 is a 175 yd par 3 whose bounds end 40 yd past the cup: a driver flies over them
		activity.getClubSelector().setSelection(round.getClubNames().indexOf("DRV"));
		GameHost.pump(300);
		assertEquals(GolfRegion.ob, h.getLie(round.getCurrentTarget(), true));
		shot();
		LatLng drop = round.getBallAt();
		// dropped at the last spot of the shot still in bounds, past the cup (not the tee, which is farther from it)
		assertEquals(Hole.PLAYABILITY.PLAYABLE, h.getPlayability(drop, true));
		assertTrue(Tools.distanceTo(h.getTee(), drop) > Tools.distanceTo(h.getTee(), h.getCup()));
		assertEquals(GolfRegion.ob, h.getLie(Tools.getEnd(drop, Tools.headingToRads(h.getTee(), drop), 10), true));
		assertEquals(3, round.getShotNumber());
		assertTrue(ReflectionHelpers.<Integer>getField(DissolvingNotification.OB_Notification.getInst(), "visibleSubIdx") >= 0);
	}

	@Test
	public void aPitchAtThePinHitsTheFlagstickWhoseSoundEarnsItsXp() {
		launch("Alice", "Pine Hollow", false);
		LatLng cup = round.getHole().getCup(), tee = round.getHole().getTee();
		// as a flight ends 40 yd short of the cup on the line from the tee, on a calm day
		round.recordShot(between(cup, tee, 40 / Tools.distanceTo(cup, tee)), false);
		assertTrue(GameHost.pumpUntil(() -> round.getEnvironment().getWind() instanceof RandomWalkWind, 15000));
		round.getEnvironment().setWind(new ConstantWind(0, 0));
		assertEquals(0, Tools.distanceTo(cup, round.getCurrentTarget()), 0.01);
		// a straight swing at the aimed power, as the meter reports a perfect one
		layer.setGraphicState(GraphicLayer.STATE_CAMERA_MOVING);
		round.takeShotGL(WindAndSoundTest.swing(round.getShotTarget().getStrength()));
		assertTrue(GameHost.pumpUntil(() -> round.getShotNumber() == 3 && layer.getGraphicState() == GraphicLayer.STATE_PRE_SWING, 60000));
		// knocked down next to the cup, not in it
		assertEquals(1, round.getHole().getNumber());
		assertTrue(Tools.distanceTo(round.getBallAt(), cup) < 3);
		assertTrue(played(R.raw.hit_flagstick));
		assertTrue(round.getGameSave().getRoundStatus().xpBreakdown.containsKey("Hit the pin"));
	}

	private void playHoleOne() {
		for (int n = 0; n < 16 && round.getHole().getNumber() == 1; n++) {
			shot();
			if (round.isPutting()) {
				assertEquals(GolfRegion.green, round.getLie());
			}
		}
		assertEquals(2, round.getHole().getNumber());
		assertTrue(played(R.raw.ball_in_cup));
		assertTrue(round.getScorecard().getHoleScore(0) >= 2);
		assertEquals(1, round.getShotNumber());
		assertEquals(round.getHole().getTee(), round.getBallAt());
	}

	@Test
	public void pineHollowHoleOneIsPlayedToTheCup() {
		launch("Alice", "Pine Hollow", false);
		playHoleOne();
	}

	@Test
	public void seasideLinksHoleOneIsPlayedToTheCupOffline() {
		launch(null, "Seaside Links", true);
		playHoleOne();
	}
}
