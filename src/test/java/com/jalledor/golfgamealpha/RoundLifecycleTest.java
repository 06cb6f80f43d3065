/*
 * Drives MainActivity through whole rounds under Robolectric on top of GameTestBase. It covers
 * launching a course from a double tap on its map marker, resuming or discarding a saved round,
 * leaving with back, holing out on the last hole, and resuming from the on-device save after a
 * restart. It then checks the GameSave rules these flows rest on: the XML round trip, the rule for
 * updating the local mirror, and XP per hole result. Every UI action is followed by GameHost.pump
 * or pumpUntil, so posted work runs before the next assertion.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.host.ShadowGLSurfaceViewHost;
import com.jalledor.golfgamealpha.information.DailyTournament;
import com.jalledor.golfgamealpha.information.ScorecardView;
import com.jalledor.golfgamealpha.utility.GameSave;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class RoundLifecycleTest extends GameTestBase {
	/** A course that is not today's tournament venue, so a double tap launches it at once. */
	private String course() {
		// Of the two course markers the tests use, returns whichever is not the tournament venue.
		return activity.isTourneyMarker(marker("Pine Hollow")) ? "Seaside Links" : "Pine Hollow";
	}

	private boolean playing() {
		// round() can be null before a round is built, so it is checked before isRoundActive.
		return GameHost.gameState(activity) == MainActivity.GAME_STATE_PLAYING && round() != null && round().isRoundActive();
	}

	/** Taps a course's marker twice, as the user does to launch its round. */
	private void tapTwice(String title) {
		activity.getMap().getOnMarkerClickListener().onMarkerClick(marker(title));
		// The second tap only launches once selectedMarker holds this marker, so the helper waits
		// up to 20 seconds for the first tap to register.
		assertTrue(GameHost.pumpUntil(() -> marker(title) == ReflectionHelpers.getField(activity, "selectedMarker"), 20000));
		activity.getMap().getOnMarkerClickListener().onMarkerClick(marker(title));
		GameHost.pump(100);
	}

	private AlertDialog dialog() {
		// This is the latest dialog shown, which may be an earlier one if the last action opened
		// none.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(int button) {
		dialog().getButton(button).performClick();
		GameHost.pump(100);
	}

	/** Waits for the round and closes the in-game help a new player is shown at its start. */
	private void awaitRound() {
		assertTrue(GameHost.pumpUntil(this::playing, 20000));
		GameHost.pump(200);
		// The help shows as the layer's UI sub-mode, and one back press closes it.
		if (layer().isInUI_subMode())
			back();
	}

	private void back() {
		activity.onBackPressed();
		GameHost.pump(200);
	}

	/** A spot a third of the way from the tee to the cup. */
	private LatLng fairway() {
		LatLng tee = round().getHole().getTee(), cup = round().getHole().getCup();
		// Interpolates latitude and longitude separately; for example, a tee latitude of 10 and a
		// cup latitude of 13 give 11.
		return new LatLng(tee.latitude + (cup.latitude - tee.latitude) / 3, tee.longitude + (cup.longitude - tee.longitude) / 3);
	}

	private Bitmap icon(String title) {
		return marker(title).getIcon().getBitmap();
	}

	private List<LatLng> cups() {
		List<LatLng> cups = new ArrayList<>();
		for (int h = 1; h <= round().getCourse().length(); h++)
			cups.add(round().getCourse().getHole(h).getCup());
		return cups;
	}

	/** Stores the player's cloud save, as an earlier session on another device would have. */
	private static void storeCloudSave(GameSave gs) {
		// The save is stored as XML bytes under player "Alice" and snapshot name "gameSave", which
		// startGame("Alice") then loads.
		SnapshotsClient.storeSnapshot(RuntimeEnvironment.getApplication(), "Alice", "gameSave", gs.to_xml().getBytes());
	}

	private static String html(AlertDialog d) {
		ScorecardView v = find(d.getWindow().getDecorView());
		// The scorecard's last loaded data is Base64, so it is decoded to check the HTML rows as
		// text.
		return new String(Base64.decode(shadowOf(v).getLastLoadData().data, Base64.DEFAULT));
	}

	/**
	 * Searches the view tree depth first and returns the first ScorecardView it finds, or null if
	 * there is none.
	 */
	private static ScorecardView find(View v) {
		if (v instanceof ScorecardView)
			return (ScorecardView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ScorecardView f = find(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void holingOutOnTheLastHoleShowsTheScorecardAndReturnsToBrowseMode() {
		GameSave gs = new GameSave();
		// Seventeen holes scored 4 with laying 0 make the resumed round start on hole 18.
		gs.setStatus(new GameSave.RoundStatus("Pine Hollow", Collections.nCopies(17, 4), 0, new LatLng(0, 0)));
		storeCloudSave(gs);
		startGame("Alice");
		// Before the course is finished both markers share one icon; after it is finished, Pine
		// Hollow's icon changes.
		assertTrue(icon("Pine Hollow").sameAs(icon("Seaside Links")));
		tapTwice("Pine Hollow");
		click(AlertDialog.BUTTON_NEUTRAL); // Resume round
		awaitRound();
		assertEquals(18, round().getHole().getNumber());
		round().recordShot(round().getHole().getCup(), true); // as the ball animation's end does for a holed ball

		AlertDialog card = dialog();
		assertEquals("Scorecard", shadowOf(card).getTitle().toString());
		String html = html(card);
		// The columns are hole, par, score and running to-par; after seventeen 4s the round stands
		// at +1, and holing out on the par-5 18th in one takes it to -3.
		assertTrue(html, html.contains("<tr><td>17</td><td>4</td><td>4</td><td style='color: #a70000;'>+1</td></tr>"));
		assertTrue(html, html.contains("<tr><td>18</td><td>5</td><td style='color: #090;'>1</td><td style='color: #090;'>-3</td></tr>"));
		assertTrue(html, html.contains("<td>Round Complete</td>") && html.contains("<td>1st round at Pine Hollow</td>"));
		assertEquals("Spend XP", card.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals(MainActivity.GAME_STATE_BROWSING, GameHost.gameState(activity));
		assertNull(save().getRoundStatus());
		// The recorded total is 17 × 4 + 1 = 69.
		assertEquals(List.of(69), save().getRoundHistory().get("Pine Hollow"));
		assertTrue(save().getEarnedXP() >= 230);
		assertTrue(AchievementsClient.isUnlocked(activity, "Alice", "course_achv_pine_hollow"));
		assertFalse(icon("Pine Hollow").sameAs(icon("Seaside Links")));
	}

	@Test
	public void tappingTheScoreBoxMidRoundShowsTheScorecardWithoutSpendXp() {
		startGame("Alice");
		tapTwice(course());
		awaitRound();
		// Reads the score box's bounds reflectively and touches its centre, which opens the
		// scorecard mid-round.
		RectF box = ReflectionHelpers.getField(ReflectionHelpers.getField(layer(), "eraserScore"), "bounds");
		long t = SystemClock.uptimeMillis();
		layer().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0));
		GameHost.pump(100);
		AlertDialog card = dialog();
		assertTrue(card.isShowing());
		// An unplayed first hole shows its par with empty score and to-par cells.
		assertTrue(html(card).contains("<tr><td>1</td><td>" + round().getHole().getPar() + "</td><td></td><td></td></tr>"));
		assertEquals("Best Rounds", card.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Mid-round the neutral Spend XP button is not shown.
		assertFalse(card.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
		assertTrue(playing());
	}

	@Test
	public void backClosesHelpThenLeavesTheRoundUnlessAShotIsInFlight() {
		startGame("Alice");
		String course = course();
		tapTwice(course);
		assertTrue(GameHost.pumpUntil(this::playing, 20000));
		assertTrue(layer().isInUI_subMode()); // the in-game help a new player gets
		back();
		assertFalse(layer().isInUI_subMode());
		assertTrue(playing());
		round().recordShot(fairway(), false);
		// After one shot the saved status is expected to record the shot count minus one as
		// laying.
		int laying = round().getShotNumber() - 1;
		round().setQuitBlocked(true); // as a committed swing does
		// While quitting is blocked, back keeps the round going.
		back();
		assertTrue(playing());
		round().setQuitBlocked(false);
		back();
		assertEquals(MainActivity.GAME_STATE_BROWSING, GameHost.gameState(activity));
		// Leaving the round resets the course selector to its first entry.
		assertEquals(0, activity.getCourseSelector().getSelectedItemPosition());
		assertEquals(course, save().getRoundStatus().courseName);
		assertEquals(laying, save().getRoundStatus().laying);
	}

	@Test
	public void savedRoundResumesWhereItWasOrIsDitchedForAFreshOne() {
		startGame("Alice");
		String course = course();
		tapTwice(course);
		awaitRound();
		round().recordShot(fairway(), false);
		LatLng ball = round().getBallAt();
		int shot = round().getShotNumber();
		// The seed and the cup positions are captured to show that resuming rebuilds the same
		// round.
		long seed = round().getStatus(false).randoSeed;
		List<LatLng> cups = cups();
		back();
		tapTwice(course);
		// Cancel returns to browse mode and keeps the saved round.
		click(AlertDialog.BUTTON_NEGATIVE); // Cancel
		assertEquals(MainActivity.GAME_STATE_BROWSING, GameHost.gameState(activity));
		// Clicking the info window offers the same resume dialog as a double tap.
		activity.getMap().getOnInfoWindowClickListener().onInfoWindowClick(marker(course));
		click(AlertDialog.BUTTON_NEUTRAL); // Resume round
		awaitRound();
		assertEquals(1, round().getHole().getNumber());
		assertEquals(shot, round().getShotNumber());
		assertEquals(ball, round().getBallAt());
		assertEquals(seed, round().getStatus(false).randoSeed);
		assertEquals(cups, cups());
		back();
		tapTwice(course);
		// Starting a new round discards the saved one, so the ball goes back to the tee at shot 1.
		click(AlertDialog.BUTTON_POSITIVE); // Start new round
		awaitRound();
		assertEquals(1, round().getShotNumber());
		assertEquals(round().getHole().getTee(), round().getBallAt());
		round().recordShot(fairway(), false);
		cups = cups();
		back();
		tapTwice(course);
		click(AlertDialog.BUTTON_NEUTRAL);
		awaitRound();
		assertEquals("the resumed fresh round is rebuilt from its own seed", cups, cups());
	}

	@Test
	@Config(shadows = TournamentTest.ShadowTrueTime.class, instrumentedPackages = "com.instacart.library.truetime")
	public void ditchingATournamentRoundWithdrawsFromTheTournament() {
		TournamentTest.setPacificTime(2025, Calendar.JANUARY, 14, 10, 0, 0); // a Tuesday: Saturdays have no tournament
		GameSave gs = new GameSave();
		// The saved round is a tournament round at Pine Hollow; starting Seaside Links instead
		// must withdraw from the tournament and post.
		gs.getTourneyInfo().playingTourneyRound = true;
		gs.setStatus(new GameSave.RoundStatus("Pine Hollow", List.of(5), 0, new LatLng(0, 0)));
		storeCloudSave(gs);
		startGame("Alice");
		tapTwice("Seaside Links");
		click(AlertDialog.BUTTON_POSITIVE); // Start round at Seaside Links
		awaitRound();
		GameSave.TourneyInfo ti = save().getTourneyInfo();
		assertTrue(ti.withdrew && ti.posted && !ti.playingTourneyRound);
		assertEquals("Seaside Links", round().getCourse().getName());
		assertEquals(1, round().getShotNumber());
	}

	@Test
	public void aRoundLeftWithBackResumesFromTheLocalSaveAfterARestart() {
		GameSave gs = new GameSave();
		// Winnings and a Seaside Links round in the cloud save let the restart check that XP and
		// history come back from the on-device save.
		gs.collectWinnings("2026-01-01", 500);
		gs.getRoundHistory().put("Seaside Links", new ArrayList<>(List.of(80)));
		storeCloudSave(gs);
		startGame("Alice");
		String course = course();
		tapTwice(course);
		awaitRound();
		round().recordShot(fairway(), false);
		LatLng ball = round().getBallAt();
		int shot = round().getShotNumber(), xp = save().getEarnedXP();
		back();
		controller.pause().stop().destroy(); // onPause writes the on-device mirror
		GameHost.pump(100);
		// Resets the shared GL surface host before the second activity starts.
		ShadowGLSurfaceViewHost.reset();
		// the cloud has nothing this time
		assertTrue(new File(activity.getFilesDir(), "play-games-server/snapshots/Alice/gameSave.data").delete());
		startGame("Alice");
		// XP and round history must match what the first session had, even with no cloud save.
		assertEquals(xp, save().getEarnedXP());
		assertEquals(List.of(80), save().getRoundHistory().get("Seaside Links"));
		tapTwice(course);
		click(AlertDialog.BUTTON_NEUTRAL);
		awaitRound();
		assertEquals(shot, round().getShotNumber());
		assertEquals(ball, round().getBallAt());
	}

	// ----- the rules these rest on -----

	@Test
	public void aSaveReadsBackAsItWasWritten() {
		GameSave gs = new GameSave();
		// A status with three scores, laying 2 and a ball position, plus a hole score, repeated XP
		// awards, winnings, a rank and history, exercises most fields of the XML.
		gs.setStatus(new GameSave.RoundStatus("Pine Hollow", List.of(4, 3, 6), 2, new LatLng(44.2211, -89.6702)));
		gs.recordHoleScore(4, 3);
		gs.xpReward("Holeout", 5);
		gs.xpReward("Holeout", 5);
		gs.collectWinnings("2026-03-02", 40);
		gs.getStrengthAttr().advanceRank();
		gs.getRoundHistory().put("Pine Hollow", new ArrayList<>(List.of(72, 80)));
		gs.getRoundHistory().put("Seaside Links", new ArrayList<>(List.of(90)));
		String xml = gs.to_xml();
		GameSave back = new GameSave();
		back.readXmlData(xml);
		// Timestamps are removed before comparing because they are written at save time.
		assertEquals(xml.replaceAll("<timestamp>.*</timestamp>", ""), back.to_xml().replaceAll("<timestamp>.*</timestamp>", ""));
		assertEquals(gs.getRoundStatus().randoSeed, back.getRoundStatus().randoSeed);
		// Two Holeout awards are read back as a count of 2.
		assertEquals(2, back.getRoundStatus().xpBreakdown.get("Holeout").timesAwarded);
	}

	@Test
	public void theOnDeviceMirrorIsNotOverwrittenByASaveWithLessProgress() {
		GameSave inRound = new GameSave(), further = new GameSave();
		// inRound has fewer holes scored but a higher laying; the mirror keeps further, so
		// progress goes by holes scored, not shots laid.
		inRound.setStatus(new GameSave.RoundStatus("Pine Hollow", List.of(4, 4), 9, new LatLng(0, 0)));
		further.setStatus(new GameSave.RoundStatus("Pine Hollow", List.of(4, 4, 4), 1, new LatLng(0, 0)));
		assertTrue(GameSave.updateLocalSave(further, RuntimeEnvironment.getApplication(), "Bob"));
		assertFalse(GameSave.updateLocalSave(inRound, RuntimeEnvironment.getApplication(), "Bob"));
		GameSave local = new GameSave();
		assertTrue(local.loadFromInternalStorage(RuntimeEnvironment.getApplication(), "Bob"));
		assertEquals(3, local.getRoundStatus().scores.size());
	}

	@Test
	public void holeScoresEarnXpByResultAndNothingInFreePlay() {
		// On a double-XP Saturday every award doubles.
		int x = DailyTournament.isItHashtagDoubleXpSaturday() ? 2 : 1;
		GameSave gs = new GameSave();
		gs.setStatus(new GameSave.RoundStatus("Pine Hollow", List.of(), 0, new LatLng(0, 0)));
		// A hole in one on a par 3 earns both Hole in one (50) and Eagle (15); with the albatross,
		// birdie and par the total is 50 + 15 + 50 + 5 + 2 = 122, and a triple bogey earns
		// nothing.
		assertEquals(List.of("Hole in one +" + 50 * x + " XP", "Eagle +" + 15 * x + " XP"), gs.recordHoleScore(3, 1));
		assertEquals(List.of("Albatross +" + 50 * x + " XP"), gs.recordHoleScore(5, 2));
		assertEquals(List.of("Birdie +" + 5 * x + " XP"), gs.recordHoleScore(4, 3));
		assertEquals(List.of("Par +" + 2 * x + " XP"), gs.recordHoleScore(4, 4));
		assertEquals(List.of(), gs.recordHoleScore(4, 7));
		assertEquals(122 * x, gs.getEarnedXP());
		// A save built with two attribute values is in free play, which earns no XP for any
		// result.
		GameSave free = new GameSave(30, 30);
		free.setStatus(new GameSave.RoundStatus("Pine Hollow", List.of(), 0, new LatLng(0, 0)));
		assertEquals(List.of(), free.recordHoleScore(3, 1));
		assertEquals(0, free.getEarnedXP());
	}
}
