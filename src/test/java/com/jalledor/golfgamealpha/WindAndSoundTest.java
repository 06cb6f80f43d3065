package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.media.SoundPool;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.environment.SoundManager;
import com.jalledor.golfgamealpha.environment.WindGenerator;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class WindAndSoundTest extends GameTestBase {
	private GolfRound launch(String course) {
		Marker m = null;
		for (Marker k : activity.getMap().getMarkers()) if (k.getTitle().equals(course)) m = k;
		activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
		GameHost.pump(1000);
		activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
		assertTrue(GameHost.pumpUntil(() -> activity.golfRound != null && activity.golfRound.isRoundActive(), 20000));
		GraphicLayer layer = activity.golfRound.getGraphicLayer();
		GameHost.pumpUntil(() -> layer.getUI_Mode() != null, 10000);
		GameHost.pump(300);
		if (layer.isInUI_subMode()) { // a tap outside the help slide closes it
			long t = android.os.SystemClock.uptimeMillis();
			layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		GameHost.pump(300);
		return activity.golfRound;
	}

	static UserSwing swing(double pct) {
		return new UserSwing() {
			public boolean update(MotionEvent ev) { return false; }
			public boolean viableSwing() { return true; }
			public boolean isCommitted() { return true; }
			public void drawMeter(Canvas canvas) { }
			public double getForeswingPct() { return pct; }
			public double getHorizontalStrikePt() { return 0; }
			public double getVerticalStrikePt() { return 0; }
			public float getFeedbackHeading() { return 0; }
			public double getHeadingOffsetRads() { return 0; }
		};
	}

	@Test
	public void explore() {
		startGame(null);
		GolfRound r = launch("Pine Hollow");
		System.out.println("wind0 " + r.getEnvironment().getWind() + " tee " + r.getReferencePt());
		GameHost.pump(3000);
		System.out.println("wind1 " + r.getEnvironment().getWind());
		WindGenerator.WindSample s = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "wg"), "lastWindSample");
		System.out.println("wg sample " + s);
		System.out.println("cam hdg " + CameraManager.HeadingNotifier.getLastHeading() + " shot hdg " + r.getShotTarget().getHeading() + " club " + r.getPlayer().getCurrentClub().getName() + " lie " + r.getLie());
		SoundPool sp = ReflectionHelpers.getField(SoundManager.getInst(), "soundPool");
		ShadowSoundPool ssp = shadowOf(sp);
		r.takeShotGL(swing(1.0));
		System.out.println("flight " + r.getBallFlight().getLastDataPoint());
		GameHost.pump(500);
		Object anim = ReflectionHelpers.getField(r, "glBallAnim");
		Object rend = activity.getGLLayer().getRenderer();
		System.out.println("DBG active " + ReflectionHelpers.getField(rend, "active") + " cls " + ReflectionHelpers.getField(rend, "currentDrawClass") + " has " + ((List) ReflectionHelpers.getField(rend, "delegates")).contains(anim)
			+ " vis " + ((com.jalledor.golfgamealpha.opengl.LayeredRenderer) anim).isVisible() + " dc " + ((com.jalledor.golfgamealpha.opengl.LayeredRenderer) anim).getDrawClass() + " state " + ReflectionHelpers.getField(anim, "ballState") + " path " + ReflectionHelpers.getField(anim, "ballPath"));
		List<String> order = new ArrayList<>();
		GameHost.pumpUntil(() -> {
			for (String n : new String[] {"driver", "wood", "iron", "hit_green", "hit_rough", "hit_sand", "hit_water", "ob_sound", "putt", "hit_tree_branches", "hit_tree_trunk", "hit_flagstick", "ball_in_cup"}) {
				int id = activity.getResources().getIdentifier(n, "raw", activity.getPackageName());
				if (ssp.wasResourcePlayed(id) && !order.contains(n)) order.add(n);
			}
			return r.getShotNumber() == 2;
		}, 30000);
		System.out.println("order " + order + " shot " + r.getShotNumber() + " lie " + r.getLie());
	}
}
