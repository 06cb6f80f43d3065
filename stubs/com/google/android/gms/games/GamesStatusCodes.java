// Stand-in for Google Play Games (its status codes): the game server can't be had here. Only the
// codes the game checks and the ones this stand-in fails with.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    /** open(name, false) of a snapshot the server does not hold. */
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    /** resolveConflict with a conflict id that is not (or no longer) pending. */
    public static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

    private GamesStatusCodes() {}
}
