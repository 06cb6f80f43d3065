// Stand-in for Google Play Games (a leaderboard's metadata): the game server can't be had here.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

public interface Leaderboard {
    String getDisplayName();

    ArrayList<LeaderboardVariant> getVariants();
}
