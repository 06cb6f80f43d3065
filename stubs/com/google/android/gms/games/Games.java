// Stand-in for Google Play Games (its entry point): the game server can't be had here. The clients
// it hands out answer from files under the app's files folder. The old GoogleApiClient APIs
// (Games.Players, Games.Snapshots, Games.Leaderboards) are declared only: any call on them throws.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.snapshot.Snapshots;

import java.lang.reflect.Proxy;

public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    public static final Players Players = unserved(Players.class);
    public static final Snapshots Snapshots = unserved(Snapshots.class);
    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards =
            unserved(com.google.android.gms.games.leaderboard.Leaderboards.class);

    private Games() {}

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity, account);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(activity, account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, account);
    }

    private static <T> T unserved(Class<T> api) {
        return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (proxy, method, args) -> {
            throw new UnsupportedOperationException("Games." + api.getSimpleName()
                    + " (GoogleApiClient API) is not served by the Play Games stand-in");
        }));
    }
}
