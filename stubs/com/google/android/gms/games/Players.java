// Stand-in for Google Play Games (the old GoogleApiClient players API): the game server can't be
// had here. Declared only, so that old code compiles; Games.Players is not served.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    Player getCurrentPlayer(GoogleApiClient client);
}
