// Stand-in for Google Play Games (saved games / snapshots): the game server can't be had here.
// A player's snapshot lives in <files>/play-games-server/snapshots/<player>/<name>.data (the bytes),
// <name>.properties (description, modified time, pending conflict id) and, while a conflict is
// pending, <name>.conflict (the conflicting bytes). Conflicts arise only when a snapshot is opened
// while an earlier open of it holds unsaved changes (written, neither committed nor resolved), or
// when a test stages one with stageConflict. A pending conflict is answered to every open until
// resolveConflict settles it.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class SnapshotsClient {
    /** The latest open of each snapshot (by data file path) that has not been committed. */
    private static final Map<String, Open> OPEN = new HashMap<>();

    private final File root;
    private final String player;

    SnapshotsClient(Context context, GoogleSignInAccount account) {
        this.root = ServerStore.root(context);
        this.player = ServerStore.playerOf(account);
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() { return conflict != null; }

        public T getData() { return data; }

        public SnapshotConflict getConflict() { return conflict; }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot, conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() { return conflictId; }

        /** The server's stored version. */
        public Snapshot getSnapshot() { return snapshot; }

        /** The other version: the unsaved content of the overlapping open, or the staged one. */
        public Snapshot getConflictingSnapshot() { return conflictingSnapshot; }
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        if (player == null) return ServerStore.signInRequired();
        synchronized (ServerStore.LOCK) {
            try {
                Slot slot = new Slot(root, player, name);
                Properties meta = ServerStore.readProps(slot.meta);
                byte[] stored = ServerStore.readBytes(slot.data);
                String conflictId = meta.getProperty("conflictId");
                Open earlier = OPEN.get(slot.key);
                if (conflictId == null && earlier != null && earlier.open
                        && !Arrays.equals(earlier.bytes, stored == null ? new byte[0] : stored)) {
                    conflictId = stage(slot, meta, earlier.bytes);
                    earlier.close();
                }
                if (conflictId != null) {
                    byte[] other = ServerStore.readBytes(slot.conflict);
                    return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(conflictId,
                            new Open(slot, stored), new Open(slot, other))));
                }
                if (stored == null && !createIfNotFound) {
                    return ServerStore.fail(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, "snapshot not found: " + name);
                }
                return Tasks.forResult(new DataOrConflict<>(opened(slot, stored), null));
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Writes the snapshot's contents (and the change's description) and closes it. */
    public Task<Void> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        if (!(snapshot instanceof Open) || !((Open) snapshot).open) {
            return Tasks.forException(new IllegalStateException("snapshot is already closed"));
        }
        Open o = (Open) snapshot;
        synchronized (ServerStore.LOCK) {
            try {
                ServerStore.writeBytes(o.slot.data, o.bytes);
                Properties meta = ServerStore.readProps(o.slot.meta);
                if (change != null && change.getDescription() != null) meta.setProperty("description", change.getDescription());
                meta.setProperty("modified", Long.toString(System.currentTimeMillis()));
                ServerStore.writeProps(o.slot.meta, meta);
                o.close();
                return Tasks.forResult(null);
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Keeps the given version, ends the conflict and answers a fresh open of the snapshot. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        if (!(snapshot instanceof Open) || !((Open) snapshot).open) {
            return Tasks.forException(new IllegalStateException("snapshot is closed"));
        }
        Open o = (Open) snapshot;
        synchronized (ServerStore.LOCK) {
            try {
                Properties meta = ServerStore.readProps(o.slot.meta);
                if (conflictId == null || !conflictId.equals(meta.getProperty("conflictId"))) {
                    return ServerStore.fail(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, "no such conflict: " + conflictId);
                }
                ServerStore.writeBytes(o.slot.data, o.bytes);
                meta.remove("conflictId");
                meta.setProperty("modified", Long.toString(System.currentTimeMillis()));
                ServerStore.writeProps(o.slot.meta, meta);
                o.slot.conflict.delete();
                o.close();
                return Tasks.forResult(new DataOrConflict<>(opened(o.slot, o.bytes), null));
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Test hook: stores serverSide as the player's snapshot and stages a conflict with conflicting. */
    public static void stageConflict(Context context, String player, String name, byte[] serverSide, byte[] conflicting) {
        synchronized (ServerStore.LOCK) {
            try {
                Slot slot = new Slot(ServerStore.root(context), player, name);
                ServerStore.writeBytes(slot.data, serverSide);
                stage(slot, ServerStore.readProps(slot.meta), conflicting);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Test hook: stores data as the player's snapshot, as a commit from elsewhere would. */
    public static void storeSnapshot(Context context, String player, String name, byte[] data) {
        synchronized (ServerStore.LOCK) {
            try {
                ServerStore.writeBytes(new Slot(ServerStore.root(context), player, name).data, data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Test hook: the description last committed with the player's snapshot, or null. */
    public static String storedDescription(Context context, String player, String name) {
        return metaOf(context, player, name).getProperty("description");
    }

    /** Test hook: whether a conflict is pending on the player's snapshot. */
    public static boolean isConflictPending(Context context, String player, String name) {
        return metaOf(context, player, name).getProperty("conflictId") != null;
    }

    private static Properties metaOf(Context context, String player, String name) {
        synchronized (ServerStore.LOCK) {
            try {
                return ServerStore.readProps(new Slot(ServerStore.root(context), player, name).meta);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String stage(Slot slot, Properties meta, byte[] conflicting) throws IOException {
        String id = "conflict-" + UUID.randomUUID();
        ServerStore.writeBytes(slot.conflict, conflicting);
        meta.setProperty("conflictId", id);
        ServerStore.writeProps(slot.meta, meta);
        return id;
    }

    private static Open opened(Slot slot, byte[] bytes) {
        Open o = new Open(slot, bytes);
        OPEN.put(slot.key, o);
        return o;
    }

    /** Where one player's snapshot of one name is kept. */
    private static final class Slot {
        final File data, meta, conflict;
        final String key;

        Slot(File root, String player, String name) {
            File dir = new File(new File(root, "snapshots"), ServerStore.fileName(player));
            String base = ServerStore.fileName(name);
            data = new File(dir, base + ".data");
            meta = new File(dir, base + ".properties");
            conflict = new File(dir, base + ".conflict");
            key = data.getAbsolutePath();
        }
    }

    /** An open snapshot; it is its own contents until closed. */
    private static final class Open implements Snapshot, SnapshotContents {
        final Slot slot;
        byte[] bytes;
        boolean open = true;

        Open(Slot slot, byte[] bytes) {
            this.slot = slot;
            this.bytes = bytes == null ? new byte[0] : bytes.clone();
        }

        void close() {
            open = false;
            OPEN.remove(slot.key, this);
        }

        @Override public SnapshotContents getSnapshotContents() { return open ? this : null; }

        @Override public byte[] readFully() throws IOException {
            if (!open) throw new IOException("snapshot contents are closed");
            return bytes.clone();
        }

        @Override public boolean writeBytes(byte[] content) {
            if (!open) return false;
            bytes = content.clone();
            return true;
        }
    }
}
