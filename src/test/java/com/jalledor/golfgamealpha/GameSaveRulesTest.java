package com.jalledor.golfgamealpha;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.utility.GameSave;
import com.jalledor.golfgamealpha.utility.GameSave.RoundStatus;
import com.jalledor.golfgamealpha.utility.GameSave.TourneyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The save-merge rule GameSave.whoHasMoreProgress, one case per tie-breaker branch. */
@RunWith(RobolectricTestRunner.class)
public class GameSaveRulesTest {
	/** A signed-in save with the given XP, no round in progress and no tournament day. */
	private static GameSave save(int earnedXP, int freeXP) {
		GameSave s = new GameSave();
		s.collectWinnings("2024-06-01", earnedXP);
		s.setFreeXP(freeXP);
		ReflectionHelpers.setField(s, "tourneyInfo", null);
		return s;
	}

	private static GameSave inRound(int holesScored, int laying) {
		GameSave s = save(100, 10);
		List<Integer> scores = Collections.nCopies(holesScored, 4);
		s.setStatus(new RoundStatus("Pine Hollow", scores, laying, new LatLng(44.22, -89.67)));
		return s;
	}

	/** Tournament state of 3 June 2024, read minutesLater after noon (saves load at different times). */
	private static GameSave inTourney(int day, int minutesLater, boolean playing, boolean withdrew, boolean posted) {
		GameSave s = save(100, 10);
		Calendar c = TourneyInfo.getDayAtNoon(2024, Calendar.JUNE, day);
		c.add(Calendar.MINUTE, minutesLater);
		ReflectionHelpers.setField(s, "tourneyInfo", new TourneyInfo(c, posted, playing, withdrew));
		return s;
	}

	@Test
	public void nullFreePlayAndXpDecideFirst() {
		GameSave a = save(100, 10), b = save(100, 10);
		assertNull(GameSave.whoHasMoreProgress(null, null));
		assertSame(b, GameSave.whoHasMoreProgress(null, b));
		assertSame(a, GameSave.whoHasMoreProgress(a, null));

		GameSave freePlay = new GameSave(80, 80);
		assertSame(a, GameSave.whoHasMoreProgress(freePlay, a));
		assertSame(a, GameSave.whoHasMoreProgress(a, freePlay));

		GameSave moreEarned = save(101, 50);
		assertSame(moreEarned, GameSave.whoHasMoreProgress(moreEarned, a));
		assertSame(moreEarned, GameSave.whoHasMoreProgress(a, moreEarned));

		// same earned XP: the save that has spent more of it on attributes has progressed further
		GameSave spent = save(100, 4);
		assertSame(spent, GameSave.whoHasMoreProgress(spent, a));
		assertSame(spent, GameSave.whoHasMoreProgress(a, spent));

		// a full tie goes to the first argument
		assertSame(a, GameSave.whoHasMoreProgress(a, b));
		assertSame(b, GameSave.whoHasMoreProgress(b, a));
	}

	@Test
	public void roundInProgressThenTournamentDayAndPhaseDecideTies() {
		GameSave idle = save(100, 10);
		GameSave fiveHolesLaying3 = inRound(5, 3), fourHolesLaying9 = inRound(4, 9);
		assertSame(fourHolesLaying9, GameSave.whoHasMoreProgress(fourHolesLaying9, idle));
		assertSame(fourHolesLaying9, GameSave.whoHasMoreProgress(idle, fourHolesLaying9));
		assertSame(fiveHolesLaying3, GameSave.whoHasMoreProgress(fourHolesLaying9, fiveHolesLaying3));
		assertSame(fiveHolesLaying3, GameSave.whoHasMoreProgress(fiveHolesLaying3, fourHolesLaying9));

		GameSave playing = inTourney(3, 0, true, false, false);
		assertSame(playing, GameSave.whoHasMoreProgress(playing, idle));
		assertSame(playing, GameSave.whoHasMoreProgress(idle, playing));

		// a later day wins whatever the phase
		GameSave nextDay = inTourney(4, 0, false, false, false);
		assertSame(nextDay, GameSave.whoHasMoreProgress(playing, nextDay));
		assertSame(nextDay, GameSave.whoHasMoreProgress(nextDay, playing));

		// the same day, read at another time: phase decides (posted > withdrew > playing > not playing)
		GameSave notPlaying = inTourney(3, 7, false, false, false);
		GameSave withdrew = inTourney(3, 5, true, true, false);
		GameSave posted = inTourney(3, 0, false, true, true);
		assertSame(playing, GameSave.whoHasMoreProgress(notPlaying, playing));
		assertSame(withdrew, GameSave.whoHasMoreProgress(playing, withdrew));
		assertSame(posted, GameSave.whoHasMoreProgress(withdrew, posted));
		assertSame(posted, GameSave.whoHasMoreProgress(posted, notPlaying));
	}
}
