/*
 * Runs the game once as a standalone program rather than a test suite. main sets the system
 * properties the runner classes read, then picks a runner with or without native graphics, and
 * exits with JUnit's result. Both runners call show. show starts MainActivity through GameHost
 * with the name held in golf.player, prints what the screen holds, and saves a screenshot only in
 * native mode. The name goes through a system property because the test method runs inside
 * JUnitCore and cannot receive main's arguments.
 */
package com.jalledor.golfgamealpha.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.opengl.LayeredRenderer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.openweathermap.WeatherServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start on its host (not a test): MainActivity under Robolectric, the sign-in screen
 * answered as the user would (sign in as the named player, or --decline), then what the screen
 * holds is printed and a screenshot saved to target/screen.png.
 */
public class Launcher {
	public static void main(String[] args) throws Exception {
		// Run and RunWithoutScreenshot do not extend GameTestBase, so owm.host is set here for
		// them, before any activity starts.
		System.setProperty("owm.host", WeatherServer.start());
		String name = "Player One";
		// Each argument replaces the name, so the last one wins: no arguments keep "Player One",
		// "Ann --decline" declines, and "--decline Ann" signs in as Ann.
		for (String a : args) {
			name = a.equals("--decline") ? null : a;
		}
		// When declining, golf.player is not set here, so show hands null to GameHost.start, which
		// answers the sign-in screen with a cancel.
		if (name != null) {
			System.setProperty("golf.player", name);
		}
		// Robolectric's native graphics (for the screenshot) ships for some platforms only, e.g. not Linux on Arm.
		String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
		// Any OS other than Linux is taken to have native graphics; on Linux it depends on the
		// native library being on the class path.
		boolean nativeGraphics = !System.getProperty("os.name").startsWith("Linux")
				|| Launcher.class.getResource("/native/linux/" + arch + "/librobolectric-nativeruntime.so") != null;
		// The chosen class runs under JUnitCore as a single test, and its result decides the exit
		// status: 1 when any failure occurred, after every failure's trace goes to stderr.
		Result r = new JUnitCore().run(nativeGraphics ? Run.class : RunWithoutScreenshot.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Both runners use the same shadow and screen qualifiers as GameTestBase, so the launcher sees
	 * the screen the tests see; the two differ only in graphics mode.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = ShadowGLSurfaceViewHost.class, qualifiers = "w411dp-h731dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			show(true);
		}
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = ShadowGLSurfaceViewHost.class, qualifiers = "w411dp-h731dp-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public static class RunWithoutScreenshot {
		@Test
		public void run() throws Exception {
			show(false);
		}
	}

	static void show(boolean screenshot) throws Exception {
		MainActivity a = GameHost.start(System.getProperty("golf.player")).get();
		// Prints BROWSING for that state and the raw number for any other.
		System.out.println("game state: " + (GameHost.gameState(a) == MainActivity.GAME_STATE_BROWSING
				? "BROWSING" : GameHost.gameState(a)) + ", init done: " + GameHost.initDone(a));
		System.out.println("signed in: " + (a.getGoogleAccount() == null ? "no (offline)"
				: "as " + a.getGoogleAccount().getDisplayName()));
		for (Marker m : a.getMap().getMarkers()) {
			System.out.println("map marker: " + m.getTitle() + " at " + m.getPosition());
		}
		Spinner s = a.getCourseSelector();
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			System.out.println("course spinner row " + i + ": " + s.getAdapter().getItem(i));
		}
		// The fields are read by name through reflection, and a field that is still null prints as
		// hidden.
		for (String b : new String[] {"signInButton", "statsButton", "tourneyButton", "glCourseSelector", "browseHelpButton"}) {
			LayeredRenderer r = ReflectionHelpers.getField(a, b);
			System.out.println("GL button " + b + ": " + (r != null && r.isVisible() ? "visible" : "hidden"));
		}
		if (!screenshot) {
			System.out.println("screenshot: none (Robolectric has no native graphics runtime for this machine)");
			return;
		}
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out width and height, which the setup in
		// GameHost.start has already produced.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screen.png");
		// mkdirs creates target when it is missing; its result is not checked, so a failure shows
		// up when the stream opens.
		out.getParentFile().mkdirs();
		try (FileOutputStream fo = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		System.out.println("screenshot: " + out.getPath());
	}
}
