// Stand-in for Google Play Games (a saved-game snapshot): the game server can't be had here. Once
// committed or superseded by a conflict its contents are closed and getSnapshotContents() is null.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();
}
