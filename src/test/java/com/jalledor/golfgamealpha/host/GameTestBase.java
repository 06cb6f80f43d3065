package com.jalledor.golfgamealpha.host;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.GolfRound;
import com.jalledor.golfgamealpha.GraphicLayer;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.utility.GameSave;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.openweathermap.WeatherServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Tests that start the program as the launcher does; the activity is torn down after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceViewHost.class, qualifiers = "w411dp-h731dp-xxhdpi")
public abstract class GameTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	/** Starts the game, signing in as playerName (null declines the sign-in screen). */
	protected MainActivity startGame(String playerName) {
		controller = GameHost.start(playerName);
		activity = controller.get();
		return activity;
	}

	protected GraphicLayer layer() {
		return ReflectionHelpers.getField(activity, "graphicLayer");
	}

	protected GameSave save() {
		return ReflectionHelpers.getField(activity, "gameSave");
	}

	protected GolfRound round() {
		return ReflectionHelpers.getField(activity, "golfRound");
	}

	protected Marker marker(String title) {
		for (Marker m : activity.getMap().getMarkers()) {
			if (m.getTitle().equals(title)) {
				return m;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** A finger pressed and lifted on the graphic layer at (x, y), then the frames that follow. */
	protected void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		layer().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		layer().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		GameHost.pump(100);
		ShadowGLSurfaceViewHost.awaitFrames();
	}

	/** Whether the game's sound pool has played the sound (an R.raw id). */
	protected static boolean played(int sound) {
		return shadowOf(ReflectionHelpers.<SoundPool>getField(SoundManager.getInst(), "soundPool")).wasResourcePlayed(sound);
	}

	/** Points LiveWeather at the weather stand-in, so no test reaches the real service. */
	@BeforeClass
	public static void pointWeatherAtStandIn() throws Exception {
		if (System.getProperty("owm.host") == null) {
			System.setProperty("owm.host", WeatherServer.start());
		}
	}

	@After
	public void tearDownGame() {
		if (controller != null) {
			controller.pause().stop().destroy();
			GameHost.pump(100);
		}
		ShadowGLSurfaceViewHost.reset();
	}
}
