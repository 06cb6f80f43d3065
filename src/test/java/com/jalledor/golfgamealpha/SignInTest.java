/*
 * Exercises MainActivity's sign-in and save loading across several starts of the activity. It
 * covers silent sign-in on resume, the cap of two automatic sign-in screens, the minimum-version
 * update prompt with its per-version denial count, loading from the cloud snapshot or the
 * on-device mirror, snapshot conflicts settled by XP, and writing both saves on pause and on
 * sign-out. Each test alternates startGame with leave, and leave pumps between pause and stop so
 * that save work posted by onPause can run.
 */
package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.firebase.auth.FirebaseAuth;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;
import com.jalledor.golfgamealpha.utility.GameSave;
import com.jalledor.golfgamealpha.utility.Gameplay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SignInTest extends GameTestBase {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private boolean visible(String button) {
		// Reads the named button's renderer field from the activity and reports whether it is
		// visible.
		return ReflectionHelpers.<LayeredRenderer>getField(activity, button).isVisible();
	}

	private int deviceInt(String key) {
		return activity.getDeviceInt(key, 0);
	}

	/** A save's XML with the given earned XP. */
	private static byte[] saveWithXP(int xp) {
		// Edits the default save's XML text, replacing its zero xp_ttl value with the given XP.
		return new GameSave().to_xml().replace("<xp_ttl>0<", "<xp_ttl>" + xp + "<").getBytes(StandardCharsets.UTF_8);
	}

	/** Leaves the game as the device would (time to run posted work between pause and stop). */
	private void leave() {
		controller.pause();
		GameHost.pump(300);
		controller.stop().destroy();
		GameHost.pump(100);
		// Clearing the controller lets the next start build a fresh activity.
		controller = null;
	}

	/** Starts the game and idles only until an update prompt shows (the load waits on it). */
	private AlertDialog startToUpdatePrompt(String name) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Either the sign-in request or the update prompt may come first; sign-in is answered only
		// if it was requested.
		GameHost.pumpUntil(() -> GameHost.signInRequested(activity) || prompt() != null, 20000);
		if (GameHost.signInRequested(activity)) {
			GameHost.answerSignIn(activity, name);
		}
		GameHost.pumpUntil(() -> prompt() != null || GameHost.initDone(activity), 20000);
		return prompt();
	}

	private static AlertDialog prompt() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown or it was dismissed, so callers can tell that
		// no prompt appeared.
		return d != null && d.isShowing() ? d : null;
	}

	private void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Waits until initialisation ends or the activity is finishing, since choosing Update
		// finishes it.
		GameHost.pumpUntil(() -> GameHost.initDone(activity) || activity.isFinishing(), 20000);
	}

	@Test
	public void silentSignInOnResume() {
		startGame("Bea");
		leave();
		// Clearing Firebase's current user makes the next start sign in silently.
		ReflectionHelpers.setField(FirebaseAuth.getInstance(), "currentUser", null);
		startGame(null);
		assertEquals("Bea", activity.getGoogleAccount().getDisplayName());
		assertTrue(visible("statsButton") && visible("tourneyButton"));
		assertFalse(visible("signInButton"));
		// The uid is the name-based UUID of the stub auth code for Bea.
		assertEquals(UUID.nameUUIDFromBytes("stub-auth-code:Bea".getBytes(StandardCharsets.UTF_8)).toString(),
				FirebaseAuth.getInstance().getCurrentUser().getUid());
	}

	@Test
	public void loudSignInTwiceThenOfflineThenTheSignInButton() {
		startGame(null);
		assertNull(activity.getGoogleAccount());
		assertTrue(save().isFreePlayMode());
		assertTrue(visible("signInButton"));
		leave();
		startGame(null);
		// Each start answered with no account counts one automatic attempt, up to 2.
		assertEquals(2, deviceInt("nAutoSignInAttempts"));
		leave();
		startGame(null); // no third screen: the count stays at 2
		assertEquals(2, deviceInt("nAutoSignInAttempts"));
		assertTrue(GameHost.initDone(activity) && visible("signInButton"));

		int w = MainActivity.displayWidth;
		for (int i = 0; i < 3 && !GameHost.signInRequested(activity); i++) {
			// Taps at 9% of the display width on both axes, at most three times, until a sign-in
			// request is made.
			tap(w * 0.09f, w * 0.09f); // the first tap may only close the browse help
		}
		assertTrue(GameHost.signInRequested(activity));
		GameHost.answerSignIn(activity, "Cal");
		GameHost.pumpUntil(() -> "Cal".equals(ReflectionHelpers.<Gameplay>getField(activity, "gameplay").getGamertag()), 20000);
		assertEquals("Cal", activity.getGoogleAccount().getDisplayName());
		assertTrue(visible("statsButton") && !visible("signInButton"));
		// A successful sign-in resets the automatic attempt count to 0.
		assertEquals(0, deviceInt("nAutoSignInAttempts"));
	}

	@Test
	public void versionAbove31PromptsAndUpdateOpensTheStore() {
		// The version leaderboard's name sets the minimum version to 32.
		LeaderboardsClient.setLeaderboardName(ctx, "YOUR_VERSION_LEADERBOARD_ID", "Min v32");
		AlertDialog d = startToUpdatePrompt("Dee");
		assertNotNull(d);
		click(d, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		// Update opens the store page for this package and finishes the activity.
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateDenialsAreCountedPerVersionAndTwoSkipThePrompt() {
		LeaderboardsClient.setLeaderboardName(ctx, "YOUR_VERSION_LEADERBOARD_ID", "Min v32");
		for (int denial = 1; denial <= 2; denial++) {
			click(startToUpdatePrompt("Eli"), AlertDialog.BUTTON_NEGATIVE);
			// Each Not now at the same minimum version adds one denial.
			assertEquals(denial, deviceInt("updateDenials"));
			assertTrue(GameHost.initDone(activity) && save().isFreePlayMode() && visible("signInButton"));
			leave();
		}
		// After two denials the prompt is skipped, and the game runs offline with a default save.
		assertNull(startToUpdatePrompt(null)); // skipped: offline with a default save
		assertTrue(GameHost.initDone(activity) && save().isFreePlayMode());
		leave();
		LeaderboardsClient.setLeaderboardName(ctx, "YOUR_VERSION_LEADERBOARD_ID", "Min v33");
		assertNotNull(startToUpdatePrompt(null)); // a higher version asks again
		// A higher minimum version resets the denial count to 0.
		assertEquals(0, deviceInt("updateDenials"));
	}

	@Test
	public void cloudLoadReadsTheSnapshot() {
		SnapshotsClient.storeSnapshot(ctx, "Fay", "gameSave", saveWithXP(120));
		startGame("Fay");
		assertEquals(120, save().getEarnedXP());
		// The loaded snapshot is kept for later writes.
		assertNotNull(ReflectionHelpers.<Gameplay>getField(activity, "gameplay").getSnapshot());
	}

	@Test
	public void cloudLoadFallsBackToTheMirrorAndKeepsAMirrorWithMoreXP() {
		// With no snapshot yet, the mirror's 90 XP is loaded; later a mirror with 120 XP wins over
		// the snapshot's 90.
		GameSave.saveToInternalStorage(ctx, "Gus", new String(saveWithXP(90), StandardCharsets.UTF_8));
		startGame("Gus"); // no snapshot yet
		assertEquals(90, save().getEarnedXP());
		leave(); // the snapshot now holds 90
		GameSave.saveToInternalStorage(ctx, "Gus", new String(saveWithXP(120), StandardCharsets.UTF_8));
		startGame(null);
		assertEquals(120, save().getEarnedXP());
	}

	@Test
	public void conflictKeepsTheSnapshotWithMoreXPEitherWay() {
		// A conflict between 40 and 70 XP resolves to 70; with the order swapped, 95 beats 30, and
		// no conflict is left pending.
		SnapshotsClient.stageConflict(ctx, "Hal", "gameSave", saveWithXP(40), saveWithXP(70));
		startGame("Hal");
		assertEquals(70, save().getEarnedXP());
		assertFalse(SnapshotsClient.isConflictPending(ctx, "Hal", "gameSave"));
		leave();
		SnapshotsClient.stageConflict(ctx, "Hal", "gameSave", saveWithXP(95), saveWithXP(30));
		startGame(null);
		assertEquals(95, save().getEarnedXP());
	}

	@Test
	public void cloudSaveOnPauseIsLoadedBackOnTheNextStart() {
		startGame("Ivy"); // no snapshot yet: onPause opens one
		// Setting XP directly shows that leave writes it to the snapshot, whose description reads
		// "77 total XP".
		ReflectionHelpers.setField(save(), "earnedXP", 77);
		leave();
		assertEquals("77 total XP", SnapshotsClient.storedDescription(ctx, "Ivy", "gameSave"));
		// Deleting the mirror forces the next load to come from the snapshot.
		ctx.deleteFile(GameSave.gamerTagToSaveFlnm("Ivy"));
		startGame(null); // silent sign-in
		assertEquals(77, save().getEarnedXP());
		ReflectionHelpers.setField(save(), "earnedXP", 88);
		leave(); // writes to the snapshot it loaded
		assertEquals("88 total XP", SnapshotsClient.storedDescription(ctx, "Ivy", "gameSave"));
	}

	@Test
	public void signOutWritesBothSavesAndGoesOffline() {
		SnapshotsClient.storeSnapshot(ctx, "Jo", "gameSave", saveWithXP(10));
		startGame("Jo");
		ReflectionHelpers.setField(save(), "earnedXP", 66);
		// Sign-out writes 66 XP to both the snapshot and the mirror, then leaves no account signed
		// in.
		activity.doUserSignOut();
		GameHost.pump(200);
		assertEquals("66 total XP", SnapshotsClient.storedDescription(ctx, "Jo", "gameSave"));
		GameSave mirror = new GameSave();
		assertTrue(mirror.loadFromInternalStorage(ctx, "Jo"));
		assertEquals(66, mirror.getEarnedXP());
		assertNull(activity.getGoogleAccount());
		assertTrue(visible("signInButton") && !visible("statsButton"));
	}
}
