// Stand-in for Google Play Games (one player's score on a leaderboard): the game server can't be
// had here.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();

    /** 1 is the best; tied scores share a rank. */
    long getRank();

    String getScoreHolderDisplayName();
}
