package com.jalledor.golfgamealpha.host;

import com.jalledor.golfgamealpha.MainActivity;

import org.junit.After;
import org.junit.runner.RunWith;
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

	@After
	public void tearDownGame() {
		if (controller != null) {
			controller.pause().stop().destroy();
			GameHost.pump(100);
		}
		ShadowGLSurfaceViewHost.reset();
	}
}
