package com.jalledor.golfgamealpha.host;

import com.jalledor.golfgamealpha.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.openweathermap.WeatherServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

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
