/*
 * Robolectric tests that drive the game through GameTestBase's helpers and check the help slides,
 * the credits, the player profile, achievements, the scorecard's buttons and the review prompt.
 * Private state is read and tapped through ReflectionHelpers: a GL button's centre, and the help
 * chain's current slide and index. Dialogs are checked through the latest AlertDialog and its
 * title, and clicks on them are followed by a pump so their posted work runs. Each test that plays
 * a round first cancels the browse help shown at start, and then the in-game help shown at the
 * first round. The tests read don't-show choices back as the first byte of files in the app's
 * files directory.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.host.ShadowGLSurfaceViewHost;
import com.jalledor.golfgamealpha.information.PlayerAttributesView;
import com.jalledor.golfgamealpha.information.ReviewAlert;
import com.jalledor.golfgamealpha.information.ScorecardAlert;
import com.jalledor.golfgamealpha.opengl.GLHelpDialogChain;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;
import com.jalledor.golfgamealpha.utility.Achievements;
import com.jalledor.golfgamealpha.utility.GameSave;
import com.jalledor.golfgamealpha.utility.PlayerAttr;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Help slides, credits, the player profile, achievements, the scorecard's buttons and the review prompt. */
public class HelpAndProfileTest extends GameTestBase {
	/** Taps the middle (centerX, centerY) of a GL button. */
	private void tapButton(Object button) {
		// The button's centerX and centerY fields are read as Integer and unboxed into tap's
		// screen coordinates.
		tap(ReflectionHelpers.<Integer>getField(button, "centerX"), ReflectionHelpers.<Integer>getField(button, "centerY"));
	}

	/** Taps an area of the slide the chain shows: btnNext, btnPrev, btnCancel or dontShowCB. */
	private void tapSlide(GLHelpDialogChain chain, String area) {
		// The area names a RectF field of the chain's current slide, so a slide must be showing;
		// when curDialog is null the inner getField result is null and the outer read fails.
		RectF r = ReflectionHelpers.getField(ReflectionHelpers.getField(chain, "curDialog"), area);
		tap(r.centerX(), r.centerY());
	}

	/** The index of the slide shown, or -1 when the chain shows none. */
	private int slide(GLHelpDialogChain chain) {
		// idx is read only while curDialog is non-null, so a closed chain always reports -1
		// whatever idx holds.
		return ReflectionHelpers.getField(chain, "curDialog") == null ? -1 : ReflectionHelpers.<Integer>getField(chain, "idx");
	}

	private boolean helpShowing() {
		// Help counts as showing only while the layer's swappable touch mode is HelpDialogUI.
		return layer().getUI_Mode() instanceof SwappableOnTouchListener.HelpDialogUI;
	}

	private AlertDialog dialog(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The check fails, with the title as its message, when there is no dialog, when the latest
		// one is hidden, or when it has another title. An older dialog with that title behind a
		// newer one does not count. String.valueOf turns a null title into the text "null" rather
		// than throwing.
		assertTrue(title, d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())));
		return d;
	}

	private void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// The 300 ms pump lets the click's posted work run before the caller checks it, such as a
		// dismissal, the next dialog or a started activity.
		GameHost.pump(300);
	}

	private byte stored(String file) throws Exception {
		// Only the first byte is read, and a missing or empty file throws. In these tests 0
		// follows a slide marked not to show again or an auto-prompt already shown, and 1 follows
		// a chain cancelled without its tick.
		return Files.readAllBytes(new File(activity.getFilesDir(), file).toPath())[0];
	}

	/** The page's own object behind the profile dialog's WebView, as its script reaches it. */
	private PlayerAttributesView profilePage(AlertDialog d) {
		// find searches the dialog's whole view tree, because the profile's WebView sits somewhere
		// below the decor view.
		View v = find(d.getWindow().getDecorView());
		// The object registered under "Android" is the one the page script calls. The test calls
		// its methods directly, as the script would, and gets back the same status strings.
		return (PlayerAttributesView) shadowOf((android.webkit.WebView) v).getJavascriptInterface("Android");
	}

	/**
	 * Searches depth first and returns the first match in child order, or null when the tree holds
	 * none.
	 */
	private static View find(View v) {
		if (v instanceof PlayerAttributesView) {
			return v;
		}
		// The instanceof test in the loop condition ends the loop at once for a leaf view, so only
		// a ViewGroup's children are searched.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i));
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Clicks the course's marker twice, as a player does, taking a practice round if today's tournament is there. */
	private void playRound(String course) {
		Marker m = marker(course);
		// The first click on a marker only selects it; the second click on the same marker starts
		// the course.
		activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
		GameHost.pump(300);
		activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
		GameHost.pump(300);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// On a day when the course hosts the tournament, a dialog whose title contains
		// "tournament" appears, and its neutral button takes the practice round.
		if (d != null && d.isShowing() && String.valueOf(shadowOf(d).getTitle()).contains("tournament")) {
			click(d, AlertDialog.BUTTON_NEUTRAL);
		}
		// Waits up to 30 s for the playing state and an active round, since the round is set up
		// asynchronously after the click.
		assertTrue(GameHost.pumpUntil(() -> GameHost.gameState(activity) == MainActivity.GAME_STATE_PLAYING
				&& round() != null && round().isRoundActive(), 30000));
		GameHost.pump(500);
		ShadowGLSurfaceViewHost.awaitFrames();
	}

	/** Plays the hole in strokes: each stroke but the last comes to rest on the tee, the last in the cup. */
	private void playHole(int strokes) {
		GolfRound r = round();
		for (int s = 1; s < strokes; s++) {
			// Each recordShot with false puts the ball back on the tee. For strokes = 4, three
			// shots land on the tee and the fourth is holed; for 1 the loop does nothing, which is
			// an ace.
			r.recordShot(r.getHole().getTee(), false);
		}
		r.recordShot(r.getHole().getCup(), true);
	}

	/** Plays a whole round, every hole in par + toPar[hole] strokes, at least one (holes past the array as the last). */
	private void playCard(int... toPar) {
		for (int h = 0; h < 18; h++) {
			// Index h is clamped to the last entry of toPar, so playCard(0) plays every hole at
			// par. Math.max keeps at least one stroke: on a par 5 with -3 the hole takes 2
			// strokes, and a par 3 with -2 takes 1.
			playHole(Math.max(1, round().getHole().getPar() + toPar[Math.min(h, toPar.length - 1)]));
		}
		GameHost.pump(500);
	}

	@Test
	public void browseHelpAtFirstStartLeadsToCreditsAndItsTickSkipsItNextStart() throws Exception {
		startGame("Alice");
		GLHelpDialogChain chain = layer().getBrowseModeHelp();
		assertTrue(helpShowing());
		// The browse help opens by itself at a first start. Next, next, prev then leaves slide 1.
		assertEquals(0, slide(chain));
		tapSlide(chain, "btnNext");
		tapSlide(chain, "btnNext");
		tapSlide(chain, "btnPrev");
		assertEquals(1, slide(chain));
		tapSlide(chain, "dontShowCB");
		assertTrue(chain.getDontShow());
		tapSlide(chain, "btnNext");
		tapSlide(chain, "btnNext");
		// Slide 3 is the last one: the next tap closes the chain, returns to browse mode and
		// brings up the credits.
		assertEquals(3, slide(chain));
		tapSlide(chain, "btnNext");
		assertEquals(-1, slide(chain));
		assertTrue(layer().getUI_Mode() instanceof SwappableOnTouchListener.BrowseModeUI);
		AlertDialog credits = dialog("Credits");
		click(credits, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(credits.isShowing());
		// The tick is saved as 0, yet the browse help button below still opens the slides.
		assertEquals(0, stored("browse_help_sbd.bin"));
		tapButton(ReflectionHelpers.getField(activity, "browseHelpButton"));
		assertTrue(helpShowing());
		tapSlide(chain, "btnCancel");
		assertFalse(helpShowing());

		// The activity is torn down and the GL host reset before starting again, so the second
		// startGame reads the saved tick and shows no slides.
		controller.pause().stop().destroy();
		GameHost.pump(100);
		ShadowGLSurfaceViewHost.reset();
		startGame("Alice");
		assertTrue(layer().getUI_Mode() instanceof SwappableOnTouchListener.BrowseModeUI);
		assertEquals(-1, slide(layer().getBrowseModeHelp()));
	}

	@Test
	public void inGameHelpAtFirstRoundFromItsButtonAndEachAutoPromptOnce() throws Exception {
		startGame("Alice");
		tapSlide(layer().getBrowseModeHelp(), "btnCancel");
		playRound("Pine Hollow");
		GLHelpDialogChain chain = layer().getInGameHelp();
		assertTrue(helpShowing());
		assertEquals(0, slide(chain));
		// The in-game chain has slides 0 to 13, and next moves exactly one slide each time.
		for (int i = 1; i <= 13; i++) {
			tapSlide(chain, "btnNext");
			assertEquals(i, slide(chain));
		}
		tapSlide(chain, "btnCancel");
		assertFalse(helpShowing());

		// hole 1: a tree between the ball and the green brings up the shot-shape slide, once
		LatLng tree = new LatLng(44.217540, -89.675081), cup = round().getHole().getCup();
		// The ball is placed 5% and then 10% of the tree-to-cup distance beyond the tree, on the
		// line away from the cup. Both lies collide with the tree, but only the first brings up
		// slide 6.
		for (double behind : new double[] {0.05, 0.1}) {
			round().recordShot(new LatLng(tree.latitude + behind * (tree.latitude - cup.latitude),
					tree.longitude + behind * (tree.longitude - cup.longitude)), false);
			GameHost.pump(300);
			assertEquals("Tree", round().getShotPreview().getCollisionHUDInfo().label);
			assertEquals(behind == 0.05, helpShowing());
			if (helpShowing()) {
				assertEquals(6, slide(chain));
				tapSlide(chain, "btnCancel");
			}
		}
		// on the green: the putting slide, once
		for (double off : new double[] {0.00004, 0.00003}) {
			round().recordShot(new LatLng(cup.latitude + off, cup.longitude), false);
			GameHost.pump(300);
			assertTrue(round().isPutting());
			assertEquals(off == 0.00004, helpShowing());
			if (helpShowing()) {
				assertEquals(12, slide(chain));
				tapSlide(chain, "btnCancel");
			}
		}
		assertEquals(0, stored("AP_SHOT_SHAPE.bin"));
		assertEquals(0, stored("AP_PUTTING.bin"));

		// the help button; its own don't-show file
		tapButton(ReflectionHelpers.getField(layer(), "helpButton"));
		assertTrue(helpShowing());
		tapSlide(chain, "dontShowCB");
		tapSlide(chain, "btnCancel");
		assertFalse(helpShowing());
		assertEquals(0, stored("in_game_help_sbd.bin"));
		// The browse chain was cancelled without its tick, so its file holds 1 while the in-game
		// file holds 0.
		assertEquals(1, stored("browse_help_sbd.bin"));
	}

	@Test
	public void statsButtonProfileSpendsXpAndTheNextRoundPlaysTheNewRanks() {
		startGame("Alice");
		tapSlide(layer().getBrowseModeHelp(), "btnCancel");
		// 40 earned XP are all free, and the profile page states this along with a first-rank cost
		// of 7 XP.
		save().collectWinnings("2024-01-06", 40);
		tapButton(ReflectionHelpers.getField(activity, "statsButton"));
		AlertDialog profile = dialog("Player Profile");
		String html = shadowOf((android.webkit.WebView) find(profile.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Available XP: 40") && html.contains("Total XP earned: 40"));
		assertTrue(html.contains("Power: 0") && html.contains("Lvl. 1 will cost 7 XP") && html.contains("Alice"));
		PlayerAttributesView page = profilePage(profile);
		page.incrementStrength();
		page.incrementAccuracy();
		page.incrementAccuracy();
		// Strength +1 costs 7, accuracy +1 costs 7, accuracy +1 again costs 8, and the decrement
		// refunds those 8: 40 - 7 - 7 = 26, with each attribute at rank 1.
		String status = page.decrementAccuracy();
		assertTrue(status, status.contains("\"freeXP\":26") && status.contains("\"strength\": {\"rank\":1"));
		assertEquals(1, save().getAccuracyAttr().getRank());
		assertTrue(played(R.raw.button_click));
		click(profile, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(profile.isShowing());

		tapButton(ReflectionHelpers.getField(activity, "statsButton"));
		profile = dialog("Player Profile");
		// The positive button of the profile opens the game service's achievements screen.
		click(profile, AlertDialog.BUTTON_POSITIVE);
		Intent achievements = shadowOf(activity).getNextStartedActivity();
		assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, achievements.getAction());

		playRound("Pine Hollow");
		// The next round's player takes its modifiers from the ranks just bought.
		assertEquals(0.902, ReflectionHelpers.<Double>getField(round().getPlayer(), "strengthMod"), 1e-9);
		assertEquals(0.804, ReflectionHelpers.<Double>getField(round().getPlayer(), "accuracyMod"), 1e-9);
	}

	@Test
	public void achievementsUnlockOnTheGameServerAsTheyAreEarned() {
		startGame("Alice");
		tapSlide(layer().getBrowseModeHelp(), "btnCancel");
		playRound("Pine Hollow");
		tapSlide(layer().getInGameHelp(), "btnCancel");
		// pars 4 5 4 3 4 | 4 3 | 5 | 4 ...: five birdies, two eagles (the second an ace), an albatross, pars
		playCard(-1, -1, -1, -1, -1, -2, -2, -3, 0);
		Set<String> expected = new TreeSet<>(List.of(Achievements.BIRDIE, Achievements.BIRDIE_STREAK, Achievements.EAGLE,
				Achievements.EAGLE_STREAK, Achievements.ACE, Achievements.ALBATROSS, Achievements.CLEAN_SCORECARD,
				"course_achv_pine_hollow"));
		// The card earns birdies, eagles, an ace and an albatross, and no hole is over par.
		// unlockedIds returns what the game service client recorded for this player.
		assertEquals(expected, AchievementsClient.unlockedIds(activity, "Alice"));
	}

	@Test
	public void scorecardBestRoundsOpensTheLeaderboardAndSpendXpTheProfile() {
		startGame("Alice");
		tapSlide(layer().getBrowseModeHelp(), "btnCancel");
		playRound("Pine Hollow");
		tapSlide(layer().getInGameHelp(), "btnCancel");
		playCard(0);
		AlertDialog card = dialog("Scorecard");
		// The scorecard's positive button is labelled Best Rounds and opens the leaderboard whose
		// id belongs to the course.
		assertEquals("Best Rounds", card.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(card, AlertDialog.BUTTON_POSITIVE);
		Intent board = shadowOf(activity).getNextStartedActivity();
		assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.getAction());
		assertEquals("course_lb_pine_hollow", board.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));

		// Opening the scorecard directly with true as the last argument gives it a neutral button
		// that opens the profile.
		ScorecardAlert.doScorecardAlert(new WeakReference<>(activity), activity, () -> { }, round().getScorecard(),
				save(), round().getCourse().getLeaderboardID(), true);
		card = dialog("Scorecard");
		click(card, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog profile = dialog("Player Profile");
		int free = save().getFreeXP();
		assertTrue(free >= GameSave.XP_ROUND_COMPLETE_1ST_TIME);
		profilePage(profile).incrementStrength();
		// One strength rank from rank 0 costs 7 XP.
		assertEquals(free - 7, save().getFreeXP());
		// Signing out from the page closes the profile, clears the account and shows the GL
		// sign-in button again.
		profilePage(profile).userSignOut();
		GameHost.pump(500);
		assertFalse(profile.isShowing());
		assertNull(activity.getGoogleAccount());
		assertTrue(ReflectionHelpers.<LayeredRenderer>getField(activity, "signInButton").isVisible());
	}

	@Test
	public void reviewPromptAfterABetterThanAverageRoundAndItsThreeAnswers() {
		startGame("Alice");
		tapSlide(layer().getBrowseModeHelp(), "btnCancel");
		playRound("Pine Hollow");
		tapSlide(layer().getInGameHelp(), "btnCancel");
		playCard(-2);
		click(dialog("Scorecard"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		playRound("Pine Hollow");
		tapSlide(layer().getInGameHelp(), "btnCancel");
		// A second round, better than the first, leads from the scorecard to the review prompt.
		playCard(-3);
		click(dialog("Scorecard"), AlertDialog.BUTTON_NEGATIVE);
		click(dialog("Rate this app"), AlertDialog.BUTTON_NEUTRAL);
		Context c = activity;
		// Not now starts a 7-step cooldown, during which the prompt is not offered.
		assertEquals(7, c.getSharedPreferences("appreview", Context.MODE_PRIVATE).getInt("review_cooldown", 0));
		assertFalse(ReviewAlert.isGoodTimeToAsk(c, save(), 18));

		ReviewAlert.doReviewAlert(activity, activity);
		click(dialog("Rate this app"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + activity.getPackageName(),
				shadowOf(activity).getNextStartedActivity().getData().toString());
		// The positive answer opens the store page and sets the never-ask flag.
		assertTrue(c.getSharedPreferences("appreview", Context.MODE_PRIVATE).getBoolean("review_dontask", false));
		// The preferences are cleared so that the negative answer is tested from a fresh state.
		c.getSharedPreferences("appreview", Context.MODE_PRIVATE).edit().clear().commit();
		shadowOf(activity).clearNextStartedActivities();
		ReviewAlert.doReviewAlert(activity, activity);
		click(dialog("Rate this app"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ReviewAlert.isGoodTimeToAsk(c, save(), 18));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void playerAttrCostsBalanceAndStopAtTheLimits() {
		PlayerAttr a = new PlayerAttr.NotionalFunctionBasedAttr("strength", 0);
		assertFalse(a.canDecreaseRank());
		assertEquals(0, a.decreaseRank());
		// Rank 1 costs 7, so 6 XP is not enough.
		assertFalse(a.canAdvanceRank(6));
		assertTrue(a.canAdvanceRank(7));
		assertEquals(7, a.advanceRank());
		assertEquals(8, a.advanceRank());
		// advanceRank returns the cost paid (7 and then 8), and decreaseRank refunds the cost of
		// the rank it removes (8).
		assertEquals(8, a.decreaseRank());
		assertEquals(1, a.getRank());
		// With 7 free XP, can_inc is 0 because the next rank costs 8.
		assertTrue(a.getJsonInfo(7).contains("\"rank\":1, \"can_inc\":0, \"can_dec\":1, \"to_next\":8"));
		PlayerAttr top = new PlayerAttr.NotionalFunctionBasedAttr("accuracy", PlayerAttr.DEFAULT_MAX_RANK);
		assertFalse(top.canAdvanceRank(Integer.MAX_VALUE));
		assertEquals(0, top.advanceRank());
		// At the maximum rank, advancing costs nothing and changes nothing, and to_next is -1.
		assertTrue(top.getJsonInfo(1000).contains("\"can_inc\":0, \"can_dec\":1, \"to_next\":-1"));
	}

	@Test
	public void reviewIsAskedOnlyAfterTwoRoundsBelow75AndTheAverageOutsideTheCooldown() {
		Context c = RuntimeEnvironment.getApplication();
		GameSave gs = new GameSave();
		gs.getRoundHistory().put("Pine Hollow", new ArrayList<>(List.of(100)));
		// A single round in the history is never enough to ask.
		assertFalse("one round", ReviewAlert.isGoodTimeToAsk(c, gs, 70));
		gs.getRoundHistory().put("Seaside Links", new ArrayList<>(List.of(90)));
		assertFalse("75 or more", ReviewAlert.isGoodTimeToAsk(c, gs, 75));
		// With two rounds of 100 and 90, a 75 is refused and a 74 is accepted.
		assertTrue(ReviewAlert.isGoodTimeToAsk(c, gs, 74));
		gs.getRoundHistory().get("Seaside Links").addAll(List.of(40, 40));
		assertFalse("not below the average 70", ReviewAlert.isGoodTimeToAsk(c, gs, 70));
		ReviewAlert.reactToNotNow(c);
		// After not now, the next six calls are refused and the seventh asks again.
		for (int call = 1; call <= 6; call++) {
			assertFalse("cooldown call " + call, ReviewAlert.isGoodTimeToAsk(c, gs, 60));
		}
		assertTrue(ReviewAlert.isGoodTimeToAsk(c, gs, 60));
		ReviewAlert.reactToNoOrYes(c);
		// After a yes or no answer, the app stops asking.
		assertFalse(ReviewAlert.isGoodTimeToAsk(c, gs, 60));
	}
}
