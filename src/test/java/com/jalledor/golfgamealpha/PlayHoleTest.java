package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.Marker;
import com.jalledor.golfgamealpha.host.GameHost;
import com.jalledor.golfgamealpha.host.GameTestBase;
import com.jalledor.golfgamealpha.opengl.GLUserSwing;
import com.jalledor.golfgamealpha.utility.FluxCapacitor;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PlayHoleTest extends GameTestBase {
	private GraphicLayer layer;
	private GolfRound round;

	private GolfRound launch(String course) {
		startGame("Alice");
		Marker m = null;
		for (Marker k : activity.getMap().getMarkers()) {
			if (k.getTitle().equals(course)) m = k;
		}
		activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
		GameHost.pump(300);
		activity.getMap().getOnMarkerClickListener().onMarkerClick(m);
		GameHost.pumpUntil(() -> ReflectionHelpers.getField(activity, "golfRound") != null, 20000);
		layer = ReflectionHelpers.getField(activity, "graphicLayer");
		round = layer.getRound();
		GameHost.pumpUntil(() -> layer.getUI_Mode() != null, 10000);
		GameHost.pump(300);
		if (layer.isInUI_subMode()) {
			touch(5, 5); // a tap outside the help slide closes it
		}
		GameHost.pump(300);
		return round;
	}

	private void event(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		layer.dispatchTouchEvent(e);
		e.recycle();
	}

	private void touch(float x, float y) {
		event(MotionEvent.ACTION_DOWN, x, y);
		event(MotionEvent.ACTION_UP, x, y);
	}

	private double meterRads(GLUserSwing s) {
		return ReflectionHelpers.callInstanceMethod(s, "getMeterPosRads",
				ClassParameter.from(long.class, FluxCapacitor.currentTimeNanos() - ReflectionHelpers.<Long>getField(s, "refTimeNanos")));
	}

	/** Swings as the user does: a touch on the ball, a touch at the power wanted, a touch in the sweet spot. */
	private void swing(double power) {
		Point ball = round.getBallPt();
		touch(ball.x, ball.y);
		GLUserSwing s = ReflectionHelpers.getField(layer, "swingImpl");
		GameHost.pumpUntil(() -> ReflectionHelpers.<Long>getField(s, "refTimeNanos") > 0 && meterRads(s) >= power * Math.PI, 10000);
		touch(ball.x, ball.y);
		long end = System.currentTimeMillis() + 10000;
		while (meterRads(s) > -0.3 && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		touch(ball.x, ball.y);
	}

	@Test
	public void launch() {
		launch("Pine Hollow");
		System.out.println("HOLE " + round.getHole().getNumber() + " shot " + round.getShotNumber() + " lie " + round.getLie() + " ball " + round.getBallAt() + " pt " + round.getBallPt() + " club " + round.getPlayer().getCurrentClub().getName());
		swing(0.9);
		GameHost.pumpUntil(() -> round.getShotNumber() == 2, 30000);
		System.out.println("HOLE " + round.getHole().getNumber() + " shot " + round.getShotNumber() + " lie " + round.getLie() + " ball " + round.getBallAt() + " club " + round.getPlayer().getCurrentClub().getName());
	}
}
