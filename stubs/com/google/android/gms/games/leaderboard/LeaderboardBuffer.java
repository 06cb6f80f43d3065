// Stand-in for Google Play Games (leaderboard metadata of the old GoogleApiClient API): the game
// server can't be had here. Declared only: that API is not served.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardBuffer {
    Leaderboard get(int i);

    void release();
}
