// Stand-in for Google Play Games (the old GoogleApiClient leaderboards API): the game server can't
// be had here. Declared only, so that old code compiles; Games.Leaderboards is not served.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Leaderboards {
    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score);

    PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span,
            int collection, int maxResults, boolean forceReload);

    PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int collection);

    interface LeaderboardMetadataResult extends Result {
        LeaderboardBuffer getLeaderboards();
    }

    interface SubmitScoreResult extends Result {}

    interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }
}
