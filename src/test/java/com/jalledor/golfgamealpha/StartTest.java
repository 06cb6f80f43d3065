/*
 * Checks the game's start-up through the GameTestBase host. startGame with a display name signs
 * in, and with null it declines sign-in. Both paths must finish initialisation in browse mode with
 * one map marker per course. Which menu buttons are visible depends on sign-in: stats and
 * tournament with an account, only sign-in without one.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends GameTestBase {
	/**
	 * Reads the named LayeredRenderer field off the activity by reflection, so renaming a field
	 * breaks these tests at run time rather than at compile time.
	 */
	private boolean visible(String button) {
		return ReflectionHelpers.<LayeredRenderer>getField(activity, button).isVisible();
	}

	@Test
	public void signedInStartReachesBrowseModeWithAMarkerPerCourse() {
		startGame("Alice");
		assertTrue(GameHost.initDone(activity));
		assertEquals(MainActivity.GAME_STATE_BROWSING, GameHost.gameState(activity));
		assertEquals("Alice", activity.getGoogleAccount().getDisplayName());
		List<String> titles = new ArrayList<>();
		for (Marker m : activity.getMap().getMarkers()) {
			titles.add(m.getTitle());
		}
		assertEquals(List.of("Pine Hollow", "Seaside Links"), titles);
		// The course selector's adapter holds one entry more than the two course markers.
		assertEquals(3, activity.getCourseSelector().getAdapter().getCount());
		assertTrue(visible("statsButton") && visible("tourneyButton"));
		assertFalse(visible("signInButton"));
	}

	@Test
	public void declinedSignInStartsOfflineWithTheSignInButton() {
		startGame(null);
		assertTrue(GameHost.initDone(activity));
		assertEquals(null, activity.getGoogleAccount());
		assertEquals(2, activity.getMap().getMarkers().size());
		assertTrue(visible("signInButton"));
		assertFalse(visible("statsButton") || visible("tourneyButton"));
	}
}
