// Stand-in for Google Play Games (metadata written with a snapshot commit): the game server can't
// be had here. Only the description is kept.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange(null);

    private final String description;

    private SnapshotMetadataChange(String description) {
        this.description = description;
    }

    /** Null leaves the stored description as it was. */
    public String getDescription() {
        return description;
    }

    public static final class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
