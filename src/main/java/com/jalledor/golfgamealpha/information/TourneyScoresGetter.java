/*
 * Fetches a list of Play Games leaderboard scores one after another, each request starting only
 * when the previous callback calls getNextScore. getScoresAsync copies the codes into a queue and
 * stores the tourney thread, account and activity for the run; TourneyThreadCallback reports each
 * score to the thread and chains back here. When the queue drains, the thread is told through
 * onScoresUpdated, the cooldown clock restarts and the stored references are dropped. Calls made
 * during the cooldown are refused.
 */
package com.jalledor.golfgamealpha.information;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.Task;
import com.jalledor.golfgamealpha.Tools;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TourneyScoresGetter implements TourneyThreadCallback.ScoreChainer {

    /**
     * 450000 ms is 7.5 minutes between completed update runs.
     */
    public static final long UPDATE_COOLDOWN_MILLIS = 450000L;

    public TourneyScoresGetter() {

        // Zero makes the first isCoolingDown check false, since the current time is far past it.
        this.lastUpdateAtMillis = 0;
        this.ctxt = null;
        this.mAccount = null;

    }

    public boolean isCoolingDown() {

        long timeNow = System.currentTimeMillis();
        long delta = timeNow - this.lastUpdateAtMillis;
        return (delta < UPDATE_COOLDOWN_MILLIS);

    }

    /**
     * Returns false without doing anything while cooling down; otherwise it starts the chain and
     * returns true. The codes list is copied, so later changes by the caller do not affect the
     * run.
     */
    public boolean getScoresAsync(DailyTournament.TourneyThread ctxt, GoogleSignInAccount account, WeakReference<Activity> activityCtxt, List<String> codes) {

        if (isCoolingDown()) {
            return false;
        }

        this.ctxt = ctxt;
        this.mAccount = account;
        this.activityCtxt = activityCtxt;
        this.scoreCodes = new LinkedList<String>(codes);
        this.getNextScore();

        return true;

    }

    /**
     * Pops one code and issues its request; the chain ends when the queue is empty.
     */
    public void getNextScore() {

        if (this.scoreCodes.isEmpty()) {

            this.ctxt.onScoresUpdated();
            this.lastUpdateAtMillis = System.currentTimeMillis();

            this.mAccount = null;
            this.ctxt = null;
            this.activityCtxt = null;
            return;

        }

        String code = this.scoreCodes.poll();

        // parse the score code
        String leaderboard;
        boolean bGetPlayerScore;
        // The first letter selects the request (U: this player's score, T: the top score, E: the
        // top score of an entrant counter board); the second picks today's or yesterday's board.
        if (code.equals("UT")) {

            bGetPlayerScore = true;
            leaderboard = DailyTournament.getTodaysLeaderboard();

        } else if (code.equals("UY")) {

            bGetPlayerScore = true;
            leaderboard = DailyTournament.getYesterdaysLeaderboard();

        } else if (code.equals("TT")) {

            bGetPlayerScore = false;
            leaderboard = DailyTournament.getTodaysLeaderboard();

        } else if (code.equals("TY")) {

            bGetPlayerScore = false;
            leaderboard = DailyTournament.getYesterdaysLeaderboard();

        } else if (code.equals("ET")) {

            bGetPlayerScore = false;
            leaderboard = DailyTournament.getTodaysEntrantCounter();


        } else if (code.equals("EY")) {

            bGetPlayerScore = false;
            leaderboard = DailyTournament.getYesterdaysEntrantCounter();

        } else {

            // Unknown codes are skipped, and the next one is tried at once.
            Tools.logW("Unrecognized score code '" + code + "'!!!");
            this.getNextScore();
            return;

        }

        // The weak reference lets the activity be collected. If it is gone, the run ends early
        // without setting lastUpdateAtMillis, so no cooldown starts.
        Activity activity = this.activityCtxt.get();
        if (activity == null) {

            Tools.logW("Activity no longer available, stopping score requests");
            this.scoreCodes.clear();
            this.ctxt.onScoresUpdated();

            this.mAccount = null;
            this.ctxt = null;
            this.activityCtxt = null;
            return;

        }

        LeaderboardsClient lbClient = Games.getLeaderboardsClient(activity, this.mAccount);
        TourneyThreadCallback tCb;
        if (bGetPlayerScore) {

            // time span 1, collection 0
            Task<AnnotatedData<LeaderboardScore>> lbTask = lbClient.loadCurrentPlayerLeaderboardScore(
                leaderboard, 1, 0);
            tCb = new TourneyThreadCallback.OnPlayerScore(this.ctxt, code);
            tCb.setChainContext(this);
            lbTask.addOnCompleteListener(tCb);

        } else {

            // Only the top entry is needed; the final true forces a reload instead of using cached
            // data.
            int maxResults = 1;
            // time span 1, collection 0
            Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> lbTask = lbClient.loadTopScores(
                leaderboard, 1, 0,
                maxResults, true);
            tCb = new TourneyThreadCallback.OnTopScore(this.ctxt, code);
            tCb.setChainContext(this);
            lbTask.addOnCompleteListener(tCb);

        }

    }

    protected long lastUpdateAtMillis;
    protected DailyTournament.TourneyThread ctxt;
    protected GoogleSignInAccount mAccount;
    protected WeakReference<Activity> activityCtxt;
    private Queue<String> scoreCodes;

}
