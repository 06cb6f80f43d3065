// Stand-in for Google Play Games (the players client): the game server can't be had here. The
// current player is the signed-in account's display name.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final String player;

    PlayersClient(GoogleSignInAccount account) {
        this.player = ServerStore.playerOf(account);
    }

    public Task<Player> getCurrentPlayer() {
        if (player == null) return ServerStore.signInRequired();
        final String name = player;
        return Tasks.forResult(new Player() {
            @Override public String getDisplayName() { return name; }
            @Override public String toString() { return "Player[" + name + "]"; }
        });
    }
}
