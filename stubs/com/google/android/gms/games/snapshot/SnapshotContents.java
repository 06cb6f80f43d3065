// Stand-in for Google Play Games (the bytes of an open snapshot): the game server can't be had
// here.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;

    boolean writeBytes(byte[] content);
}
