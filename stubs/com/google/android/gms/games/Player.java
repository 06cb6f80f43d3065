// Stand-in for Google Play Games (the player profile): the game server can't be had here. The
// player is the signed-in account's display name.
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();
}
