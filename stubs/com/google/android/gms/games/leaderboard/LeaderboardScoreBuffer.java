// Stand-in for Google Play Games (a page of leaderboard scores): the game server can't be had
// here. A plain list, best score first.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {
    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(List<? extends LeaderboardScore> scores) {
        this.scores = new ArrayList<>(scores);
    }

    public LeaderboardScore get(int i) {
        return scores.get(i);
    }

    public int getCount() {
        return scores.size();
    }

    public void release() {
        // nothing to free
    }

    @Override
    public Iterator<LeaderboardScore> iterator() {
        return scores.iterator();
    }
}
