/*
 * Completion listeners for Play Games leaderboard requests pass each result to the tourney thread
 * under its score code, using -1 when no score is available. Each then asks an optional
 * ScoreChainer for the next request. TourneyScoresGetter creates one listener per request and sets
 * itself as the chain context, so each listener finishing is what drives the next fetch.
 */
package com.jalledor.golfgamealpha.information;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalledor.golfgamealpha.Tools;

/**
 * Holds the thread that receives scores and the chainer; subclasses differ only in the result type
 * they unpack.
 */
public abstract class TourneyThreadCallback<TResult> implements OnCompleteListener<TResult> {

    public TourneyThreadCallback(DailyTournament.TourneyThread ctxt) {

        this.ctxt = ctxt;
        this.chainCtxt = null;

    }

    /**
     * Without a chain context, the listener only reports its score and stops.
     */
    public void setChainContext(ScoreChainer chainCtxt) {

        this.chainCtxt = chainCtxt;

    }

    /**
     * Handles top-score requests by reading the first entry of the returned buffer.
     */
    public static class OnTopScore extends TourneyThreadCallback<AnnotatedData<LeaderboardsClient.LeaderboardScores>> {

        protected String scoreCode;

        public OnTopScore(DailyTournament.TourneyThread ctxt, String scoreCode) {
            super(ctxt);
            this.scoreCode = scoreCode;
        }

        @Override
        public void onComplete(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> lbTask) {

            int score = -1;

            boolean bSuccess = lbTask.isSuccessful();
            if (bSuccess) {

                LeaderboardsClient.LeaderboardScores scores = lbTask.getResult().get();
                LeaderboardScoreBuffer scoreBuffer = scores.getScores();

                int count = scoreBuffer.getCount();
                if (count > 0) {

                    LeaderboardScore topScore = scoreBuffer.get(0);
                    score = (int) topScore.getRawScore();

                    Tools.logW("received top score " + score + " for " + this.scoreCode);

                } else {

                    Tools.logW("leaderboard score buffer was empty for " + this.scoreCode);

                }

                // The buffer is released after the raw score is copied out, whether or not it had
                // entries.
                scoreBuffer.release();

                // Reported even when the buffer was empty, with -1.
                this.ctxt.setScore(this.scoreCode, score, true);

            } else {

                Tools.logW("LeaderboardScore task failed!!!\n" + lbTask.getException().toString());
                this.ctxt.setScore(this.scoreCode, -1, true);

            }

            // chain
            if (this.chainCtxt != null) {

                // Runs after success and failure alike, so a failed request does not stop the
                // remaining queue.
                this.chainCtxt.getNextScore();

            }

        }

    }

    /**
     * Handles requests for the signed-in player's own score, which also carries their rank.
     */
    public static class OnPlayerScore extends TourneyThreadCallback<AnnotatedData<LeaderboardScore>> {

        protected String scoreCode;

        public OnPlayerScore(DailyTournament.TourneyThread ctxt, String scoreCode) {
            super(ctxt);
            this.scoreCode = scoreCode;
        }

        @Override
        public void onComplete(Task<AnnotatedData<LeaderboardScore>> lbTask) {

            int score = -1;

            boolean bSuccess = lbTask.isSuccessful();
            if (bSuccess) {

                AnnotatedData<LeaderboardScore> scoreData = lbTask.getResult();
                LeaderboardScore playerScore = scoreData.get();
                // A successful task with no score means the player has no entry on that board; the
                // score stays -1 and no rank is set.
                if (playerScore == null) {

                    Tools.logW("lbTask successful but score is null for " + this.scoreCode);

                } else {

                    score = (int) playerScore.getRawScore();
                    long playerRank = playerScore.getRank();

                    Tools.logW("received player score " + score + " for " + this.scoreCode + " (rank " + playerRank + ")");

                    // The rank is passed to the thread before the score.
                    this.ctxt.setUserRank(this.scoreCode, playerRank);

                }

                this.ctxt.setScore(this.scoreCode, score, true);

            } else {

                Tools.logW("LeaderboardScore task failed!!!\n" + lbTask.getException().toString());
                this.ctxt.setScore(this.scoreCode, -1, true);

            }

            // chain
            if (this.chainCtxt != null) {

                this.chainCtxt.getNextScore();

            }

        }

    }

    /**
     * Implemented by TourneyScoresGetter and called once per finished request to start the next
     * one.
     */
    public interface ScoreChainer {

        void getNextScore();

    }

    protected DailyTournament.TourneyThread ctxt;
    protected ScoreChainer chainCtxt;

}
