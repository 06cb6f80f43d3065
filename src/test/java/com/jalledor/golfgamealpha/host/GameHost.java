package com.jalledor.golfgamealpha.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Tools;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Host glue shared by the launcher and the tests: starts MainActivity as the device would, answers
 * the sign-in screen as the user would, and idles the main looper while the GL thread runs.
 */
public final class GameHost {
	private GameHost() {
	}

	/** Creates, starts, resumes and shows MainActivity, answering the sign-in screen with name (null declines). */
	public static ActivityController<MainActivity> start(String playerName) {
		Tools.logLevel = Integer.getInteger("golf.log", 0);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		pumpUntil(() -> initDone(a) || signInRequested(a), 20000);
		if (!initDone(a)) {
			answerSignIn(a, playerName);
		}
		pumpUntil(() -> initDone(a), 30000);
		pump(300);
		return c;
	}

	public static boolean signInRequested(Activity a) {
		ShadowActivity.IntentForResult next = shadowOf(a).peekNextStartedActivityForResult();
		return next != null && next.requestCode == MainActivity.RC_SIGN_IN;
	}

	/** Answers the sign-in screen that the game opened: signs in as name, or declines when name is null. */
	public static void answerSignIn(Activity a, String name) {
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		Intent data = name == null ? null : new Intent().putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name);
		shadowOf(a).receiveResult(next.intent, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	public static boolean initDone(MainActivity a) {
		return ReflectionHelpers.<Boolean>getField(a, "_initCallbacksDone");
	}

	public static int gameState(MainActivity a) {
		return ReflectionHelpers.<Integer>getField(a, "gameState");
	}

	/** Runs the main looper (advancing its clock) while background threads and the GL thread work. */
	public static boolean pumpUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (done.getAsBoolean()) {
				return true;
			}
			sleep(16);
		}
		return done.getAsBoolean();
	}

	public static void pump(long ms) {
		pumpUntil(() -> false, ms);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
