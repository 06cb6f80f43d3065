/*
 * Tests the wind and ball sounds. Whole-game tests launch a course offline, read the wind
 * generator, wind graphics and sound pool by reflection, and compare them with the WeatherServer
 * answer for the round's reference point. Standalone tests build an Environment, Player flight
 * curves, LiveWeather and a BallSoundTrack directly, using a swing made in code. The weather host
 * property, the flagstick XP flag and the SoundManager are global, so the tests that change them
 * restore them in finally blocks.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.environment.BallSoundSpawner;
import com.jalledor.golfgamealpha.environment.ConstantWind;
import com.jalledor.golfgamealpha.environment.Environment;
import com.jalledor.golfgamealpha.environment.LiveWeather;
import com.jalledor.golfgamealpha.environment.RandomWalkWind;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.environment.WindGenerator.WindSample;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.obstructions.Flagstick;
import com.jalledor.golfgamealpha.obstructions.Obstruction;
import com.jalledor.golfgamealpha.opengl.WindGraphics;
import com.jalledor.golfgamealpha.utility.XPStateModel;

import org.junit.Test;
import org.openweathermap.WeatherServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class WindAndSoundTest extends GameTestBase {
	/**
	 * Sounds a ball's landings may make. A drive's first sound is "driver", and every later one
	 * must come from this list.
	 */
	private static final List<String> TERRAIN_SOUNDS = List.of("hit_green", "hit_rough", "hit_sand", "hit_water", "ob_sound", "putt");
	/**
	 * Set by launch; tests that never call launch leave it null.
	 */
	private GolfRound round;

	/** Starts offline and launches the course from browse mode (its marker tapped twice), closing the help slide with a tap outside it. */
	private void launch(String course) {
		startGame(null);
		for (Marker m : activity.getMap().getMarkers()) {
			if (m.getTitle().equals(course)) {
				activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
				// The 1000 ms pump between clicks lets the first click's selection settle before
				// the second click starts the round.
				GameHost.pump(1000);
				activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
			}
		}
		assertTrue(GameHost.pumpUntil(() -> activity.golfRound != null && activity.golfRound.isRoundActive(), 20000));
		round = activity.golfRound;
		GraphicLayer layer = round.getGraphicLayer();
		GameHost.pumpUntil(() -> layer.getUI_Mode() != null, 10000);
		GameHost.pump(300);
		// Help shows only in a sub-mode; a launch without help skips the tap.
		if (layer.isInUI_subMode()) {
			long t = SystemClock.uptimeMillis();
			layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		GameHost.pump(300);
		// Waits up to 15 s for the live weather to replace the starting wind with a
		// RandomWalkWind.
		assertTrue(GameHost.pumpUntil(() -> round.getEnvironment().getWind() instanceof RandomWalkWind, 15000));
	}

	/** A centred, straight swing at pct power, as the swing meter reports one. */
	static UserSwing swing(double pct) {
		// Every method returns a constant and update returns false, so touch input never changes
		// the swing; the flight depends on pct alone.
		return new UserSwing() {
			public boolean update(MotionEvent ev) { return false; }
			public boolean viableSwing() { return true; }
			public boolean isCommitted() { return true; }
			public void drawMeter(Canvas canvas) { }
			public double getForeswingPct() { return pct; }
			public double getHorizontalStrikePt() { return 0; }
			public double getVerticalStrikePt() { return 0; }
			public float getFeedbackHeading() { return 0; }
			public double getHeadingOffsetRads() { return 0; }
		};
	}

	/** The direction the stand-in's wind travels at the round's first tee, radians east of north (its deg is where it comes from). */
	private double standInDirRads() {
		LatLng tee = round.getReferencePt();
		// Adding 180 degrees turns where the wind comes from into where it travels to. For
		// example, a deg of 270 gives 90, a wind travelling due east.
		return Math.toRadians(WeatherServer.deg(tee.latitude, tee.longitude) + 180);
	}

	private static double angleBetween(double a, double b) {
		// Smallest angle between two headings, from 0 to pi. For example, 0.1 and 2pi - 0.1 give
		// |difference| 6.083, and min(6.083, 0.2) is 0.2.
		double d = Math.abs(a - b) % (2 * Math.PI);
		return Math.min(d, 2 * Math.PI - d);
	}

	private static ShadowSoundPool soundPool() {
		// Reaches SoundManager's pool by reflection so Robolectric's shadow can report what it
		// played; SoundManager must already be initialised.
		return shadowOf(ReflectionHelpers.<SoundPool>getField(SoundManager.getInst(), "soundPool"));
	}

	private static boolean played(ShadowSoundPool pool, String sound) {
		// Looks up the raw resource id for the name in the app package and asks whether the pool
		// has played that id at any point so far.
		return pool.wasResourcePlayed(RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(sound, "raw", RuntimeEnvironment.getApplication().getPackageName()));
	}

	private static void listen(ShadowSoundPool pool, List<String> heard) {
		for (String s : List.of("driver", "hit_green", "hit_rough", "hit_sand", "hit_water", "ob_sound", "putt")) {
			// Adds each newly heard sound only once. Sounds first played between two calls are
			// added in this list's order, not the order they played in.
			if (played(pool, s) && !heard.contains(s)) heard.add(s);
		}
	}

	@Test
	public void windShownFollowsTheCoursesWeatherAndAFullShotFliesThroughIt() throws Exception {
		launch("Pine Hollow");
		WindGraphics wg = ReflectionHelpers.getField(activity, "wg");
		WindSample first = ReflectionHelpers.getField(wg, "lastWindSample");
		// Waits for a sample newer than the one seen at launch, so the check uses wind the
		// graphics have refreshed.
		assertTrue(GameHost.pumpUntil(() -> ReflectionHelpers.<WindSample>getField(wg, "lastWindSample").timeSinceRefMillis
				> first.timeSinceRefMillis, 20000));
		WindSample shown = ReflectionHelpers.getField(wg, "lastWindSample");
		LatLng tee = round.getReferencePt();
		// The shown speed may wander, but it stays at most three times the speed the weather
		// reported.
		assertTrue(shown.getSpeedMPS() <= 3 * WeatherServer.speed(tee.latitude, tee.longitude));
		// The direction stays within the walk's maximum deviation of the direction the reported
		// wind travels.
		assertTrue(angleBetween(standInDirRads(), shown.getDirRadsEON()) <= RandomWalkWind.MAX_DEV_DIR_RADS + 1e-9);

		UserSwing drive = swing(1.0);
		Hole hole = round.getHole();
		// The same swing, lie, position and heading with a zero wind vector, to compare against
		// the real shot.
		BallFlight calm = BallFlightFactory.fromPhysics(round.getBallAt(), (float) round.getCurHdgRad(),
				round.getPlayer().getFlightCurve(drive, round.getLie(), false, null),
				hole.getElevationProfile(), hole.getObstructions(), new Physics.Vector(0, 0, 0));
		round.takeShotGL(drive);
		BallFlight.DataPoint still = calm.getLastDataPoint(), windy = round.getBallFlight().getLastDataPoint();
		// Landing points more than 1 unit apart show that the wind changed the flight.
		assertTrue(Math.hypot(still.dX - windy.dX, still.dY - windy.dY) > 1);
	}

	@Test
	public void liveWeatherSetsTheWindAroundTheWeatherServicesAnswerForTheCourse() {
		launch("Seaside Links");
		// The walk's reference sample must equal the weather answer to within 1e-9, in both speed
		// and travel direction.
		WindSample ref = ReflectionHelpers.getField(round.getEnvironment().getWind(), "ref");
		LatLng tee = round.getReferencePt();
		assertEquals(WeatherServer.speed(tee.latitude, tee.longitude), ref.getSpeedMPS(), 1e-9);
		assertEquals(0, angleBetween(standInDirRads(), ref.getDirRadsEON()), 1e-9);
	}

	@Test
	public void aDrivePlaysTheDriverThenTheBallsLandings() {
		launch("Pine Hollow");
		ShadowSoundPool pool = soundPool();
		List<String> heard = new ArrayList<>();
		round.takeShotGL(swing(1.0));
		listen(pool, heard);
		// Straight after the swing, only the club sound has played.
		assertEquals(List.of("driver"), heard);
		assertTrue(GameHost.pumpUntil(() -> {
			listen(pool, heard);
			// Keeps listening until the ball is at rest and the round moves on to shot 2.
			return round.getShotNumber() == 2;
		}, 30000));
		listen(pool, heard);
		// There is at least one landing sound, and every sound after the first is a terrain or
		// out-of-bounds sound.
		assertTrue(heard.size() >= 2 && TERRAIN_SOUNDS.containsAll(heard.subList(1, heard.size())));
	}

	private static double carry(float cameraHdgDegs, double windTowardDegs, double[] landingX) throws Exception {
		// A fresh Environment for each call, so no wind carries over from one call to the next.
		Environment env = new Environment(null);
		// A NaN direction means calm: speed 0 and heading 0.
		boolean calm = Double.isNaN(windTowardDegs);
		env.setWind(new ConstantWind(calm ? 0 : 5, calm ? 0 : Math.toRadians(windTowardDegs)));
		Physics.BallFlightCurve c = new Player().getFlightCurve(swing(1.0), GolfRegion.teebox, true,
				env.getFutureWind(30, cameraHdgDegs));
		c.workOutLanding(0);
		// The x of the last data point is the landing position that the crosswind check compares.
		landingX[0] = c.data.get(c.data.size() - 1).pos.x;
		return c.carry;
	}

	@Test
	public void theSameSwingCarriesFurtherDownwindAndDriftsWithACrossWind() throws Exception {
		double[] x = new double[1], calmX = new double[1];
		// With the camera at 75 degrees, wind toward 75 is a tailwind and wind toward 255, 180
		// degrees round, is a headwind.
		double down = carry(75f, 75, x), calm = carry(75f, Double.NaN, calmX), into = carry(75f, 255, x);
		assertTrue(down > calm + 1 && calm > into + 1);
		carry(75f, 165, x); // blowing to the right of the shot
		// 165 is 90 degrees clockwise of the 75-degree shot, and the ball must land more than 1
		// unit further along x than with no wind.
		assertTrue(x[0] > calmX[0] + 1);
	}

	@Test
	public void windWalksAroundItsReferenceAndFallsBackToARandomOneWithoutAnAnswer() throws Exception {
		// The reference is speed 4, direction 3.0 rad. Over 5000 steps the walk must never pass 12
		// m/s, three times 4, nor stray beyond MAX_DEV_DIR_RADS from 3.0.
		RandomWalkWind walk = new RandomWalkWind(new WindSample(4, 3.0, 0));
		for (int i = 0; i < 5000; i++) {
			WindSample s = walk.next();
			assertTrue(s.getSpeedMPS() <= 12 + 1e-9);
			assertTrue(angleBetween(3.0, s.getDirRadsEON()) <= RandomWalkWind.MAX_DEV_DIR_RADS + 1e-9);
		}

		String host = System.getProperty("owm.host");
		int closedPort;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the weather request cannot connect.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		System.setProperty("owm.host", "127.0.0.1:" + closedPort);
		try {
			Environment env = new Environment(null);
			env.setWind(new ConstantWind(0, 0));
			// answer starts non-null so the wait can detect a null delivery, which this test
			// treats as the failed request.
			LiveWeather.Data[] answer = {new LiveWeather.Data(null)};
			LiveWeather weather = new LiveWeather(new LatLng(44.2, -89.7), 2000);
			weather.addReceiver(env);
			weather.addReceiver(d -> answer[0] = d);
			weather.retrieveWeather();
			assertTrue(GameHost.pumpUntil(() -> answer[0] == null, 10000));
			// The Environment, also a receiver, falls back from its constant wind to a random
			// walk.
			assertTrue(env.getWind() instanceof RandomWalkWind);
		} finally {
			System.setProperty("owm.host", host);
		}
	}

	@Test
	public void ballSoundsPlayInTimeOrderAndTheFlagstickAwardsItsXpWhenItsSoundPlays() {
		SoundManager.init(RuntimeEnvironment.getApplication());
		// lastShotHit is global on XPStateModel, so it is cleared before the test and again in
		// finally.
		ReflectionHelpers.setField(XPStateModel.modelHitFlagstick, "lastShotHit", false);
		try {
			ShadowSoundPool pool = soundPool();
			BallSoundSpawner sounds = new BallSoundSpawner.NominalBSS();
			BallSoundSpawner.BallSoundTrack track = new BallSoundSpawner.BallSoundTrack();
			// A flagstick hit is queued at 1.0 and a green landing at 2.0; notifyCurTime plays
			// each sound once the time given reaches it.
			track.add(1.0, sounds.getObstructionImpact(new Obstruction.Collision(new Flagstick(new LatLng(0, 0)), 1.0, new Physics.Vector(0, 0, 0))));
			track.add(2.0, sounds.getTerrainImpact(GolfRegion.green, new Physics.Vector(0, 5, -5), new Physics.Vector(0, 0, 1)));
			// At 0.9 nothing is due yet, so neither the sound nor the XP flag has fired.
			track.notifyCurTime(0.9);
			assertFalse(played(pool, "hit_flagstick") || ReflectionHelpers.<Boolean>getField(XPStateModel.modelHitFlagstick, "lastShotHit"));
			// At 1.5 only the flagstick is due. Its XP flag is set when its sound plays, not when
			// it is queued.
			track.notifyCurTime(1.5);
			assertTrue(played(pool, "hit_flagstick") && ReflectionHelpers.<Boolean>getField(XPStateModel.modelHitFlagstick, "lastShotHit"));
			assertFalse(played(pool, "hit_green"));
			// A time equal to a sound's time plays it, so the check is inclusive.
			track.notifyCurTime(2.0);
			assertTrue(played(pool, "hit_green"));
		} finally {
			ReflectionHelpers.setField(XPStateModel.modelHitFlagstick, "lastShotHit", false);
			// Releases the manager initialised at the start of this test.
			SoundManager.release();
		}
	}
}
