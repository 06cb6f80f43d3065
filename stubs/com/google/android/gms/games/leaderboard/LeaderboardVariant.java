// Stand-in for Google Play Games (a leaderboard's time span / collection pair): the game server
// can't be had here.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int TIME_SPAN_DAILY = 0;
    int TIME_SPAN_WEEKLY = 1;
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;

    int getTimeSpan();

    int getCollection();

    long getNumScores();
}
