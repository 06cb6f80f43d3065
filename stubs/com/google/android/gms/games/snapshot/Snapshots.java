// Stand-in for Google Play Games (the old GoogleApiClient snapshots API): the game server can't be
// had here. Declared only, so that old code compiles; Games.Snapshots is not served.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Snapshots {
    PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound);

    PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change);

    void discardAndClose(GoogleApiClient client, Snapshot snapshot);

    PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot);

    interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    interface CommitSnapshotResult extends Result {}
}
