/*
 * Drives the daily tournament end to end under Robolectric, with TrueTime's network clock shadowed
 * so each test can set a Pacific date and time. Tests seed rival scores through the Play Games
 * leaderboard and the Firestore-backed TourneyLeaderboard, then start the game. Once the tourney
 * thread has resolved the day's scores, they read the tournament form's text lines and buttons by
 * reflection. The @Before reset clears Firestore and TrueTime between tests. The helpers read the
 * activity's thread, graphic layer and markers, so they work only after startGame.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.firebase.firestore.FirebaseFirestore;
import com.instacart.library.truetime.TrueTime;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.information.DailyTournament;
import com.jalledor.golfgamealpha.information.TourneyLeaderboard;
import com.jalledor.golfgamealpha.opengl.GLTourneyForm;
import com.jalledor.golfgamealpha.opengl.TextAtlas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.opengl.ImageRenderer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The daily tournament, on a network time the test sets (TrueTime's clock, shadowed). */
@Config(shadows = TournamentTest.ShadowTrueTime.class, instrumentedPackages = "com.instacart.library.truetime")
public class TournamentTest extends GameTestBase {

	/** TrueTime's network time: the device clock moved by a shift the test sets. */
	@Implements(TrueTime.class)
	public static class ShadowTrueTime {
		/**
		 * Offset in milliseconds added to the device clock. It is volatile so a write from the
		 * test thread is seen by any other thread that calls now().
		 */
		static volatile long shift;

		@Implementation
		protected static Date now() {
			// The shifted time moves forward with the device clock, so network time keeps running
			// after the test sets it.
			return new Date(System.currentTimeMillis() + shift);
		}
	}

	/** Sets the network time to the given Pacific date and time, and marks TrueTime initialised. */
	static void setPacificTime(int year, int month, int day, int hour, int minute, int second) {
		// clear() drops every field, milliseconds included, so the set time falls exactly on the
		// given second; month is zero-based, as the Calendar constants are.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
		c.clear();
		c.set(year, month, day, hour, minute, second);
		// The shift is measured against the device clock at this moment. For example, a target
		// 1000 ms ahead of now gives a shift of 1000, and now() then returns the target and moves
		// on from there.
		ShadowTrueTime.shift = c.getTimeInMillis() - System.currentTimeMillis();
		TrueTime.build().initialize();
	}

	@Before
	public void freshServers() {
		// Both stores are process-wide, so without these resets one test's posted scores or
		// initialised clock would carry into the next.
		FirebaseFirestore.reset();
		TrueTime.reset();
	}

	private DailyTournament.TourneyThread thread() {
		return activity.getTourneyThread();
	}

	private boolean resolved() {
		// scoresResolved is private to the thread and is read by reflection. The null check covers
		// the time before the activity has created its tourney thread.
		return thread() != null && ReflectionHelpers.<Boolean>getField(thread(), "scoresResolved");
	}

	private int tourneyDay() {
		// Uses the game's own day count, so the test posts to the same day the game reads.
		return DailyTournament.getCompletedTourneyDaysSinceVersionStart();
	}

	/** A rival's round on today's tournament, posted to Play Games and Firestore as the game posts one. */
	private void rivalPosts(String rival, int score) {
		// Posts to both the Play Games leaderboard for today and the day's TourneyLeaderboard. It
		// then pumps for 200 ms so both posts settle before the caller starts the game.
		LeaderboardsClient.submitScoreAs(RuntimeEnvironment.getApplication(), rival,
				DailyTournament.getTodaysLeaderboard(), score);
		new TourneyLeaderboard(tourneyDay()).postScore(score, rival);
		GameHost.pump(200);
	}

	private void touch(float x, float y) {
		// A down and an up at the same point, sent straight to the graphic layer. The up reuses
		// the down's time so the pair forms one tap, and the 100 ms pump lets the layer act on it.
		MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, x, y, 0);
		graphicLayer().dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(down.getDownTime(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		graphicLayer().dispatchTouchEvent(up);
		GameHost.pump(100);
	}

	private GraphicLayer graphicLayer() {
		return ReflectionHelpers.getField(activity, "graphicLayer");
	}

	private GLTourneyForm form() {
		// The form exists only while the UI mode is TourneyDialogUI. Otherwise this returns null,
		// which openForm asserts against and formShows treats as not shown.
		Object ui = graphicLayer().getUI_Mode();
		return ui instanceof SwappableOnTouchListener.TourneyDialogUI ? ReflectionHelpers.getField(ui, "tourneyForm") : null;
	}

	private void openForm() {
		// a new player first taps through the browse help
		for (int i = 0; i < 10 && graphicLayer().getUI_Mode() instanceof SwappableOnTouchListener.HelpDialogUI; i++) {
			touch(5, graphicLayer().getHeight() - 5);
		}
		Object button = ReflectionHelpers.getField(activity, "tourneyButton");
		// Taps the tournament button at the centre it stores, read by reflection.
		touch(ReflectionHelpers.<Integer>getField(button, "centerX"), ReflectionHelpers.<Integer>getField(button, "centerY"));
		assertTrue(form() != null);
	}

	/** The lines the form shows now. */
	private List<String> formLines() {
		List<String> lines = new ArrayList<>();
		// Reads pendingText from every field of type LineOfText declared on the form.
		// getDeclaredFields has no fixed order, so callers test which lines are present, never
		// their position.
		for (Field f : GLTourneyForm.class.getDeclaredFields()) {
			if (f.getType() != TextAtlas.LineOfText.class) continue;
			String text = ReflectionHelpers.getField(ReflectionHelpers.getField(form(), f.getName()), "pendingText");
			// Null and blank lines are dropped, so a cleared line never matches.
			if (text != null && !text.trim().isEmpty()) lines.add(text);
		}
		return lines;
	}

	private boolean formShows(String... lines) {
		// Each argument must equal a whole line. For example, "Tournament ends in: " matches the
		// label alone, because the countdown is a separate line (see the 13:5x:xx check below).
		return form() != null && formLines().containsAll(List.of(lines));
	}

	/** Touches the middle of one of the form's buttons, if the form shows it. */
	private boolean touchFormButton(String button) {
		ImageRenderer b = ReflectionHelpers.getField(form(), button);
		// Returns false without touching when the button is hidden, which lets a test assert that
		// a button has gone.
		if (!form().isComponentVisible(b)) return false;
		// Taps the centre of the bounds the button's matrix last placed it at.
		Rect r = b.getMatrix().getLastBoundsPlacement();
		touch(r.centerX(), r.centerY());
		return true;
	}

	private Marker selectedMarker() {
		return ReflectionHelpers.getField(activity, "selectedMarker");
	}

	/** The enter button selects the venue; the venue's marker, tapped again, asks which round. */
	private AlertDialog enterFromTheForm() {
		openForm();
		// Waiting for the countdown label makes sure the form has its data before enter is
		// pressed.
		assertTrue(GameHost.pumpUntil(() -> formShows("Tournament ends in: "), 10000));
		assertTrue(touchFormButton("enterTourneyBtn"));
		// The venue comes from the thread's resolved tournament, so resolved() must already be
		// true.
		String venue = thread().getDailyTournament().course.name;
		// Pressing enter selects the venue's marker. The wait compares the selected marker's title
		// with the venue and allows up to 10 s.
		assertTrue(GameHost.pumpUntil(() -> selectedMarker() != null && venue.equals(selectedMarker().getTitle()), 10000));
		assertTrue(graphicLayer().getUI_Mode() instanceof SwappableOnTouchListener.BrowseModeUI);
		// Calls the map's click listener directly instead of dispatching a touch on the map.
		activity.getMap().getOnMarkerClickListener().onMarkerClick(marker(venue));
		GameHost.pump(200);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Enters today's tournament and plays it out in strokesPerHole each, ending the round as the game does. */
	private void playTournamentRound(int strokesPerHole) {
		// The positive button chooses the tournament round, which sets playingTourneyRound.
		enterFromTheForm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Allows up to 30 s for the course to load and the round object to exist.
		assertTrue(GameHost.pumpUntil(() -> GameHost.gameState(activity) == MainActivity.GAME_STATE_PLAYING && round() != null, 30000));
		GameHost.pump(500);
		Scorecard card = round().getScorecard();
		// Writes each hole's score directly instead of playing shots. With 4 strokes per hole the
		// total is the 72 the later tests expect, so the card holds 18 holes.
		for (int i = 0; i < card.length(); i++) card.setScore(i, strokesPerHole);
		// endRound is the game's own finishing path, and it posts the tournament score.
		round().endRound();
		GameHost.pump(500);
	}

	@Test
	public void todaysVenueAndScoresResolveAtStart() {
		setPacificTime(2025, Calendar.JANUARY, 14, 10, 0, 0); // a Tuesday, tourney day 2533
		rivalPosts("Bob", 70);
		startGame("Alice");
		// Resolution needs the shadowed clock to be initialised and the seeded post in place, and
		// may take up to 20 s.
		assertTrue(GameHost.pumpUntil(this::resolved, 20000));
		DailyTournament today = thread().getDailyTournament();
		// On this day the venue rotation lands on the second course and the Tuesday leaderboard.
		// The single rival post makes that rival the leader with one entrant.
		assertEquals("Seaside Links", today.course.name);
		assertEquals(DailyTournament.LEADERBOARD_TUESDAY, today.leaderboardID);
		assertEquals(1, thread().getTodayEntrants());
		assertEquals(70, thread().getTopScoreToday());
		assertEquals("Bob", thread().getTodayLeader());
		// Nothing was posted on the previous day, so yesterday's score reads as unplayed.
		assertEquals(DailyTournament.TourneyThread.USER_SCORE_UNPLAYED, thread().getUserScoreYesterday());
	}

	@Test
	public void tourneyButtonOpensTheFormAndATouchOutsideClosesIt() {
		setPacificTime(2025, Calendar.JANUARY, 15, 10, 0, 0); // a Wednesday
		rivalPosts("Bob", 70);
		startGame("Alice");
		assertTrue(GameHost.pumpUntil(this::resolved, 20000));
		openForm();
		assertTrue(GameHost.pumpUntil(() -> formShows("Venue: Pine Hollow", "Leader: Bob (70)", "Entrants: 1",
				"Tournament ends in: "), 10000));
		// The countdown runs to Pacific midnight. From 10:00:00, plus the few seconds spent
		// pumping, it shows 13:5x:xx, that is 14 hours less the time elapsed.
		assertTrue(formLines().stream().anyMatch(line -> line.matches("13:5\\d:\\d\\d"))); // to midnight from about 10:00
		assertTrue(form().isComponentVisible(ReflectionHelpers.getField(form(), "enterTourneyBtn")));
		// A tap outside the form, near the bottom-left corner, returns to browse mode.
		touch(5, graphicLayer().getHeight() - 5);
		assertTrue(graphicLayer().getUI_Mode() instanceof SwappableOnTouchListener.BrowseModeUI);
	}

	@Test
	public void tournamentRoundFromTheEnterButtonPlaysTheTournamentPin() {
		setPacificTime(2025, Calendar.JANUARY, 14, 10, 0, 0);
		startGame("Alice");
		assertTrue(GameHost.pumpUntil(this::resolved, 20000));
		AlertDialog ask = enterFromTheForm();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHost.pump(100);
		// The flag is set as soon as the button is clicked, before the course has loaded.
		assertTrue(save().getTourneyInfo().playingTourneyRound);
		assertTrue(GameHost.pumpUntil(() -> GameHost.gameState(activity) == MainActivity.GAME_STATE_PLAYING && round() != null, 30000));
		LatLng cup = round().getCourse().getHole(1).getCup();
		// The cup is compared to within 1e-6 degrees, about 0.1 m of latitude, so any other cup
		// placement fails.
		assertEquals(38.703901, cup.latitude, 1e-6); // Seaside Links hole 1, the cup described "T"
		assertEquals(-75.241141, cup.longitude, 1e-6);
	}

	@Test
	public void endOfTheTournamentRoundPostsTheScoreOnce() {
		setPacificTime(2025, Calendar.JANUARY, 14, 10, 0, 0);
		rivalPosts("Bob", 70);
		startGame("Alice");
		assertTrue(GameHost.pumpUntil(this::resolved, 20000));
		playTournamentRound(4);
		assertTrue(save().getTourneyInfo().posted);
		// 18 holes at 4 strokes each give 72.
		assertEquals(72, save().getTourneyInfo().score);
		// Reads the ODD_DOC_ID document of tourney_data straight from Firestore.
		Map<String, Object> doc = FirebaseFirestore.getInstance().collection("tourney_data")
				.document(TourneyLeaderboard.ODD_DOC_ID).get().getResult().getData();
		// A count of exactly 1 under key "72" shows the score was posted only once.
		assertEquals(1, ((Map<?, ?>) doc.get("histogram")).get("72"));
		GameHost.pumpUntil(() -> GameHost.gameState(activity) == MainActivity.GAME_STATE_BROWSING, 10000);
		openForm();
		// The entrant count rises from one to two once the player's own score is in.
		assertTrue(GameHost.pumpUntil(() -> formShows("Your Score: 72", "Entrants: 2"), 10000));
		// Once the player has posted, they can no longer enter today.
		assertFalse(activity.tourneyEligible());
	}

	@Test
	public void nextDayShowsYesterdaysResultsAndCollectPaysOnce() {
		setPacificTime(2025, Calendar.JANUARY, 14, 10, 0, 0);
		rivalPosts("Bob", 74);
		startGame("Alice");
		assertTrue(GameHost.pumpUntil(this::resolved, 20000));
		playTournamentRound(4);
		GameHost.pumpUntil(() -> GameHost.gameState(activity) == MainActivity.GAME_STATE_BROWSING, 10000);
		// Stopping the activity, moving the clock forward a day and restarting makes the game
		// resolve scores again for the new day.
		controller.pause().stop();
		GameHost.pump(300);
		setPacificTime(2025, Calendar.JANUARY, 15, 10, 0, 0);
		controller.start().resume();
		assertTrue(GameHost.pumpUntil(this::resolved, 20000));
		// Winnings arrive after resolution, so a second wait is needed.
		assertTrue(GameHost.pumpUntil(() -> thread().getUserEarningsFromYesterday() > 0, 10000));
		// XP is read before the form opens, so the collect step can be checked as an exact
		// increase.
		int xp = save().getFreeXP();
		openForm();
		int pay = thread().getUserEarningsFromYesterday();
		// The player's 72 beats the rival's 74, so the player wins outright and ranks 1, and the
		// form shows the payout the thread computed.
		assertTrue(GameHost.pumpUntil(() -> formShows("Entrants: 2", "Winner: Alice (72)", "You ranked: 1 (72)",
				"Your Winnings: " + pay + " XP"), 10000));
		assertTrue(touchFormButton("collectXpBtn"));
		assertEquals(xp + pay, save().getFreeXP());
		assertTrue(GameHost.pumpUntil(() -> formShows("You collected your winnings"), 10000));
		// After one collect the button is hidden and XP stays the same, so the winnings pay only
		// once.
		assertFalse(touchFormButton("collectXpBtn"));
		assertEquals(xp + pay, save().getFreeXP());
	}

	@Test
	public void midnightIntoSaturdayTurnsTheOpenFormToDoubleXp() {
		setPacificTime(2025, Calendar.JANUARY, 16, 10, 0, 0); // Thursday: Alice and Bob play
		// The day number is taken while the clock still reads Thursday, so both posts go to that
		// day.
		int thursday = tourneyDay();
		for (String player : new String[] {"Alice", "Bob"}) {
			// Two equal scores of 72 make a tie for first.
			LeaderboardsClient.submitScoreAs(RuntimeEnvironment.getApplication(), player, DailyTournament.LEADERBOARD_THURSDAY, 72);
			new TourneyLeaderboard(thursday).postScore(72, player);
			GameHost.pump(100);
		}
		// On Friday, "yesterday" is Thursday, so the results shown are the Thursday tie. The clock
		// is set seconds before midnight so the Saturday switch happens while the test waits.
		setPacificTime(2025, Calendar.JANUARY, 17, 23, 59, 50); // Friday, just before midnight
		startGame("Alice");
		controller.pause().stop();
		setPacificTime(2025, Calendar.JANUARY, 17, 23, 59, 52);
		controller.start().resume();
		// the thread gets Alice's winnings and every request it counted answers before midnight
		assertTrue(GameHost.pumpUntil(() -> thread().getUserEarningsFromYesterday() > 0
				&& ReflectionHelpers.<Integer>getField(thread(), "activeLBRequests") == 0, 6000));
		openForm();
		// A tie shows as "T1", and the winner line gives the number tied instead of a name.
		assertTrue(GameHost.pumpUntil(() -> formShows("Winner: 2 tied at 72", "You ranked: T1 (72)"), 10000));
		// The 20 s wait crosses midnight on the shifted clock, and the already open form changes
		// to the Saturday text without being reopened.
		assertTrue(GameHost.pumpUntil(() -> formShows("But, it's #DoubleXpSaturday!", "Next tournament starts: "), 20000));
		// Saturday has no tournament, so the thread holds none and the player is not eligible.
		assertNull(thread().getDailyTournament());
		assertFalse(activity.tourneyEligible());
	}

	@Test
	public void dayNumbersSkipSaturdayAndPickTheVenue() {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
		// Each row is year, zero-based month, day, and the expected count of completed tournament
		// days at noon Pacific. The first row counts 0. Consecutive rows with the same count span
		// a Saturday, which never adds to the count.
		int[][] dateToNumber = {{2016, 11, 12, 0}, {2016, 11, 16, 4}, {2016, 11, 17, 5}, {2016, 11, 18, 5}, {2016, 11, 19, 6},
				{2025, 0, 14, 2533}, {2025, 6, 15, 2689}};
		for (int[] d : dateToNumber) {
			// Noon keeps each date far from midnight, so neither the day boundary nor a
			// daylight-saving shift can change the count.
			day.set(d[0], d[1], d[2], 12, 0, 0);
			assertEquals(d[3], DailyTournament._getCompletedTourneyDaysSinceVersionStart(day));
		}
		// Pacific midnight already counts the new day, in winter and in daylight saving time
		day.set(2025, 0, 15, 0, 0, 0);
		// Milliseconds left over from getInstance are cleared, so the instant is exactly midnight,
		// the boundary itself.
		day.set(Calendar.MILLISECOND, 0);
		assertEquals(2534, DailyTournament._getCompletedTourneyDaysSinceVersionStart(day));
		// Half past midnight in summer shows that the boundary follows Pacific local time,
		// daylight saving included, and not a fixed offset.
		day.set(2025, 6, 16, 0, 30, 0);
		assertEquals(2690, DailyTournament._getCompletedTourneyDaysSinceVersionStart(day));
		// Only the date changes; the time stays at 00:30 from the previous set.
		day.set(2025, 0, 18); // Saturday: no leaderboard, no entrant counter
		assertNull(DailyTournament.getLeaderboardForDay(day));
		assertNull(DailyTournament.getEntrantCounterForDay(day));
	}

	@Test
	public void winningsAreComputedOnceFromTheDaysHistogram() {
		// Every TourneyLeaderboard made for day 7 reads and writes that same day's data.
		TourneyLeaderboard day = new TourneyLeaderboard(7);
		int[] scores = {70, 72, 72, 80};
		for (int score : scores) {
			day.postScore(score, "p" + score);
			GameHost.pump(50);
		}
		int[] pay = new int[4];
		for (int i = 0; i < 4; i++) {
			final int at = i;
			new TourneyLeaderboard(7).requestWinnings(scores[i], (rank, tie, entrants, p) -> {
				assertEquals(4, entrants);
				// Scores 70, 72, 72, 80 among 4 entrants: 70 ranks 1, both 72s rank 2 and tie, and
				// 80 ranks 4 because three players are above it.
				assertEquals(at == 0 ? 1 : at == 3 ? 4 : 2, rank);
				assertEquals(at == 1 || at == 2, tie);
				pay[at] = p;
			});
			GameHost.pump(50);
		}
		// Pay falls with rank, tied players get the same amount, and last place still gets at
		// least MIN_PAYOUT.
		assertTrue(pay[0] > pay[1] && pay[1] == pay[2] && pay[2] > pay[3] && pay[3] >= TourneyLeaderboard.MIN_PAYOUT);
		Map<String, Object> doc = FirebaseFirestore.getInstance().collection("tourney_data")
				.document(TourneyLeaderboard.ODD_DOC_ID).get().getResult().getData();
		// After the requests, the document is flagged computed and no longer holds a histogram.
		assertEquals(true, doc.get("computed"));
		assertNull(doc.get("histogram"));
	}

	@Test
	public void aScoreOffTheHistogramsTopIsRankedAndPaid() {
		TourneyLeaderboard day = new TourneyLeaderboard(7);
		day.postScore(70, "p70");
		GameHost.pump(50);
		day.postScore(180, "p180");
		GameHost.pump(50);
		int[] rank = {0};
		// A score of 180 lies above the histogram's top, yet it still ranks 2 of 2, behind 70, and
		// is paid at least MIN_PAYOUT.
		new TourneyLeaderboard(7).requestWinnings(180, (r, tie, entrants, pay) -> {
			rank[0] = r;
			assertTrue(pay >= TourneyLeaderboard.MIN_PAYOUT);
		});
		GameHost.pump(50);
		assertEquals(2, rank[0]);
	}

	@Test
	public void cancelAndPracticeRoundsKeepThePlayerEligible() {
		setPacificTime(2025, Calendar.JANUARY, 14, 10, 0, 0);
		startGame("Alice");
		assertTrue(GameHost.pumpUntil(this::resolved, 20000));
		// The negative button cancels the round choice and leaves the player in browse mode, still
		// eligible.
		enterFromTheForm().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		GameHost.pump(500);
		assertEquals(MainActivity.GAME_STATE_BROWSING, GameHost.gameState(activity));
		assertTrue(activity.tourneyEligible());
		activity.getMap().getOnMarkerClickListener().onMarkerClick(marker("Seaside Links"));
		GameHost.pump(200);
		// The neutral button starts a normal round on the same course. Neither that round nor the
		// cancel uses up today's entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(GameHost.pumpUntil(() -> GameHost.gameState(activity) == MainActivity.GAME_STATE_PLAYING && round() != null, 30000));
		assertFalse(save().getTourneyInfo().playingTourneyRound); // a normal round, any cup
		assertTrue(activity.tourneyEligible());
	}
}
