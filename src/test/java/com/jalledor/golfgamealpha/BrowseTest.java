/*
 * Drives the course browse screen end to end. Each test starts a game through the base class and
 * closes the first-run help with a tap. It then selects a course either by tapping its map marker
 * or by picking a row in the dialog that the GL course button opens. Selection is checked through
 * the map's polygons and camera, the marker info windows and snippets, the spinner position and
 * the GL button's label. Deselection, by back press or row 0, must bring back the camera saved
 * before the first selection. Private fields are read by reflection, and GameHost.pumpUntil polls,
 * with a timeout in milliseconds, because previews and labels arrive late.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.utility.CourseInfo;
import com.jalledor.golfgamealpha.utility.GameSave;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowseTest extends GameTestBase {
	/**
	 * Marker titles, which are also the keys of the activity's courses map; in the spinner they
	 * sit at rows 1 and 2, after the "Select Course" row 0.
	 */
	private static final String PINE = "Pine Hollow", SEASIDE = "Seaside Links";

	private void tapMarker(String title) {
		// Calls the map's marker click listener directly, so the test does not depend on where the
		// marker lands on screen.
		activity.getMap().getOnMarkerClickListener().onMarkerClick(marker(title));
	}

	private CourseInfo course(String name) {
		return ReflectionHelpers.<Map<String, CourseInfo>>getField(activity, "courses").get(name);
	}

	/** True once the map holds the course's fairways, greens, teeboxes and water, and nothing else. */
	private boolean previewed(String name) {
		List<Polygon> polygons = activity.getMap().getPolygons();
		Set<Float> layers = new HashSet<>();
		for (Polygon p : polygons) {
			for (LatLng point : p.getPoints()) {
				// Any point outside this course's bounds means the map still holds another
				// course's shapes, so the check fails at once.
				if (!course(name).bounds.contains(point)) {
					return false;
				}
			}
			layers.add(p.getZIndex());
		}
		// An empty map gives an empty set and so false; a missing layer or any extra z-index also
		// fails.
		return layers.equals(Set.of(1f, 2f, 3f, 4f)); // teebox, fairway, green, water
	}

	private void awaitPreview(String name) {
		assertTrue(name + " previewed", GameHost.pumpUntil(() -> previewed(name), 20000));
	}

	/** The GL course button's label, as its text atlas draws it once the GL thread takes it up. */
	private void assertButtonShows(String text) {
		Object label = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "glCourseSelector"), "labelLOT");
		// The poll's result is ignored on purpose: the assertEquals below reports the label that
		// was actually drawn.
		GameHost.pumpUntil(() -> text.equals(ReflectionHelpers.getField(label, "text")), 20000);
		assertEquals(text, ReflectionHelpers.getField(label, "text"));
	}

	private GraphicLayer graphicLayer() {
		return ReflectionHelpers.getField(activity, "graphicLayer");
	}

	private void touch(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time form one tap; the 100 ms pump then lets its
		// handlers run.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
			graphicLayer().dispatchTouchEvent(e);
			e.recycle();
		}
		GameHost.pump(100);
	}

	/** The first start shows the browse help; a tap outside the dialog closes it, as a user would. */
	private void dismissHelp() {
		// (2, 2) sits in the top-left corner, outside the dialog; once the help closes, the
		// layer's UI mode must be the browse touch listener.
		touch(2, 2);
		Object browse = ReflectionHelpers.getField(activity, "touchListenerForBrowse");
		assertEquals(browse, graphicLayer().getUI_Mode());
	}

	/** Taps the GL course button and picks a row in the spinner dialog it opens. */
	private void chooseRow(int row) {
		RectF r = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "glCourseSelector"), "bounds");
		// The reset clears the dialog from any earlier call, so the wait below cannot be met by a
		// stale dialog.
		ShadowAlertDialog.reset();
		touch(r.centerX(), r.centerY());
		assertTrue(GameHost.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
		// Row 0 is "Select Course"; rows 1 and 2 are the courses.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
		GameHost.pump(200);
	}

	private boolean near(CameraPosition a, CameraPosition b) {
		// Tolerances of 1e-3 in zoom and 1e-6 degrees in target, about 0.1 m of latitude.
		return Math.abs(a.zoom - b.zoom) < 1e-3 && Math.abs(a.target.latitude - b.target.latitude) < 1e-6
				&& Math.abs(a.target.longitude - b.target.longitude) < 1e-6;
	}

	private void assertDeselected(CameraPosition start) {
		assertTrue(GameHost.pumpUntil(() -> activity.getMap().getPolygons().isEmpty(), 10000));
		assertTrue(near(start, activity.getMap().getCameraPosition()));
		assertFalse(marker(PINE).isInfoWindowShown() || marker(SEASIDE).isInfoWindowShown());
		assertEquals(0, activity.getCourseSelector().getSelectedItemPosition());
		assertButtonShows("Select Course");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void tappingAMarkerSelectsAndPreviewsItsCourseWithTheRecord() {
		startGame("Alice");
		dismissHelp();
		// The record is posted before the tap so that the snippet can show it.
		LeaderboardsClient.submitScoreAs(activity, "Bob", "course_lb_seaside_links", 68);
		tapMarker(SEASIDE);
		awaitPreview(SEASIDE);
		assertEquals(2, activity.getCourseSelector().getSelectedItemPosition());
		assertButtonShows(SEASIDE);
		CameraPosition cam = activity.getMap().getCameraPosition();
		// zoom > 12 shows the camera zoomed in on the course and did not just pan to it.
		assertTrue(course(SEASIDE).bounds.contains(cam.target) && cam.zoom > 12);
		assertTrue(marker(SEASIDE).isInfoWindowShown());
		// The snippet changes to the record text only after a delay, so the test waits for its
		// "Course" prefix before comparing the whole string.
		assertTrue(GameHost.pumpUntil(() -> marker(SEASIDE).getSnippet().startsWith("Course"), 20000));
		assertEquals("Course Record: 68\nHeld By: Bob\n\nTap here to play!", marker(SEASIDE).getSnippet());
	}

	@Test
	public void tappingTheOtherMarkerMovesTheSelectionAndKeepsTheFirstSavedView() {
		startGame("Alice");
		dismissHelp();
		// Taken before any selection: after two selections, one back press must return here and
		// not to Pine Hollow's view.
		CameraPosition start = activity.getMap().getCameraPosition();
		tapMarker(PINE);
		awaitPreview(PINE);
		tapMarker(SEASIDE);
		awaitPreview(SEASIDE);
		assertButtonShows(SEASIDE);
		assertTrue(marker(SEASIDE).isInfoWindowShown());
		assertFalse(marker(PINE).isInfoWindowShown());
		assertEquals("Tap here to play!", marker(PINE).getSnippet());
		activity.onBackPressed();
		assertDeselected(start);
	}

	@Test
	public void glCourseButtonChoosesACourseAndSelectCourseDeselectsIt() {
		startGame(null);
		dismissHelp();
		// With no player the game runs offline, so this record must not reach the snippet checked
		// below.
		LeaderboardsClient.submitScoreAs(activity, "Bob", "course_lb_pine_hollow", 70);
		CameraPosition start = activity.getMap().getCameraPosition();
		chooseRow(1);
		awaitPreview(PINE);
		assertButtonShows(PINE);
		assertTrue(marker(PINE).isInfoWindowShown());
		assertEquals("Tap here to play!", marker(PINE).getSnippet()); // offline: no course record
		chooseRow(0);
		assertDeselected(start);
	}

	@Test
	public void backDeselectsTheCourseThenFinishes() {
		startGame("Alice");
		dismissHelp();
		CameraPosition start = activity.getMap().getCameraPosition();
		tapMarker(PINE);
		awaitPreview(PINE);
		activity.onBackPressed();
		assertDeselected(start);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	private void moveCamera(LatLng target, float zoom) {
		activity.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, zoom, 0, 0)));
	}

	@Test
	public void theSavedViewIsCappedAtZoom7AndOnceZoomedOutPastItNeitherBackNorSelectCourseDeselects() {
		startGame(null);
		dismissHelp();
		LatLng spot = new LatLng(44, -89);
		moveCamera(spot, 10);
		tapMarker(PINE);
		awaitPreview(PINE);
		activity.onBackPressed();
		// The view before selection was at zoom 10, but deselection returns to zoom 7 at the same
		// spot, so the saved zoom is capped at 7.
		assertDeselected(new CameraPosition(spot, 7, 0, 0));
		tapMarker(SEASIDE);
		awaitPreview(SEASIDE);
		moveCamera(spot, 5); // the user pinches out past the saved view
		chooseRow(0);
		assertButtonShows("Select Course");
		// The Seaside polygons stay, so row 0 changed only the label.
		assertTrue(previewed(SEASIDE));
		activity.onBackPressed();
		// Back now finishes at once instead of deselecting.
		assertTrue(activity.isFinishing());
	}

	private String icon(String title) {
		// In legacy mode the shadow bitmap's description names the drawable it was decoded from.
		return Shadows.shadowOf(marker(title).getIcon().getBitmap()).getDescription();
	}

	/** Legacy graphics, whose bitmaps name the drawable they were decoded from, on every platform. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void aPlayedCourseShowsThePlayedIcon() {
		GameSave save = new GameSave();
		// One round of 84 at Pine Hollow, stored as Alice's snapshot before the game starts, so
		// her loaded history marks that course as played.
		save.getRoundHistory().put(PINE, new ArrayList<>(List.of(84)));
		SnapshotsClient.storeSnapshot(RuntimeEnvironment.getApplication(), "Alice", "gameSave", save.to_xml().getBytes());
		startGame("Alice");
		assertTrue(icon(PINE).contains("map_marker_blue_lt_blue"));
		assertTrue(icon(SEASIDE).contains("map_marker_yellow_orange"));
	}
}
