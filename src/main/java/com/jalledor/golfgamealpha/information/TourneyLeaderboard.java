/*
 * Keeps a daily golf tournament's shared results in Cloud Firestore. Each day uses two documents:
 * one holds a score histogram, which later becomes computed payouts, and the other holds the
 * entrant count and current leader. Odd and even days alternate between documents, so a document
 * whose tourney_day differs from this object's day is stale and is rebuilt by newDay on the next
 * posted score. Each public request stores its arguments in fields, reloads the document from the
 * server, and resumes in onDataUpdated with a callback code. Winnings are computed on the first
 * request after a day and written back, so later requests reuse the same results map.
 */
package com.jalledor.golfgamealpha.information;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.PiecewiseFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TourneyLeaderboard {

    /**
     * One distinct score on the leaderboard; nTied is how many entrants posted it, and pay is
     * filled in per entrant by computeEarnings.
     */
    public static class Rank {

        public int score;
        public int nTied;
        public int pay;

        public Rank(int _s, int _n) {
            this.score = _s;
            this.nTied = _n;
        }

    }

    /**
     * Scores at or above this value share one bucket, stored as "other" in the histogram and under
     * this number in results.
     */
    public final static int MAX_SCORE = 175;
    /**
     * Every entrant's pay starts from this amount; only ANTE minus this, per entrant, is spread by
     * shares.
     */
    public final static int MIN_PAYOUT = 50;
    public final static int ANTE = 125;
    /**
     * Multiplies the first-place share, and also the full ante when there is a single entrant (125
     * × 1.25 rounds to 156).
     */
    public final static double WINNER_BONUS_MULT = 1.25;

    /**
     * Histogram and results documents for odd and even tournament days.
     */
    public final static String ODD_DOC_ID = "gAbqq7y4pQgQMCLr6No3";
    public final static String EVEN_DOC_ID = "xSqd7vkMK61r80vV08h5";
    /**
     * Entrants documents, chosen by the same day parity as the histogram documents.
     */
    public final static String ODD_ENTRANTS_DOC_ID = "odd_day_entrants";
    public final static String EVEN_ENTRANTS_DOC_ID = "even_day_entrants";

    /**
     * Codes passed through _setRawData so that onDataUpdated knows which pending request the
     * loaded document answers.
     */
    public final static String CB_POST_SCORE = "cbps";
    public final static String CB_GET_WINNINGS = "cbgw";

    protected int tourneyDay;
    /**
     * Local copy of the histogram and results document; it is null while a server read is in
     * flight.
     */
    protected Map<String, Object> rawData;
    /**
     * Local copy of the entrants document, rebuilt by newDay or replaced by a server read.
     */
    protected Map<String, Object> entrantsRawData;
    protected FirebaseFirestore db;

    /**
     * Arguments of the pending postScore call, held until the document read completes; a later
     * call before then replaces them.
     */
    private OnScoreSubmitListener _submitListener;
    private int _postedScore;
    private String _postedGamertag;

    /**
     * Arguments of the pending requestWinnings call, read back in onDataUpdated.
     */
    private ResultListener _resultListener;
    private int _scoreRequest;

    /**
     * Total entrant count from the most recent parseRanks call; it is shared by all instances, and
     * computeEarnings reads it right after parsing.
     */
    private static int _numEntrants;

    public TourneyLeaderboard(int tourneyDay) {

        this.tourneyDay = tourneyDay;
        db = FirebaseFirestore.getInstance();
        rawData = null;

    }

    public int getTourneyDay() { return this.tourneyDay; }

    /**
     * Alternating by parity keeps yesterday's document readable while today's fills; days 7 and 9
     * use the same document.
     */
    public DocumentReference getDocRef() {

        String docName;
        if (this.tourneyDay % 2 == 0) {
            docName = EVEN_DOC_ID;
        } else {
            docName = ODD_DOC_ID;
        }
        return db.collection("tourney_data").document(docName);

    }

    public DocumentReference getEntrantsRef() {

        String docName;
        if (this.tourneyDay % 2 == 0) {
            docName = EVEN_ENTRANTS_DOC_ID;
        } else {
            docName = ODD_ENTRANTS_DOC_ID;
        }
        return db.collection("tourney_data").document(docName);

    }

    /**
     * Turns the histogram (score string to count) into Ranks sorted by ascending score, so the
     * lowest golf score comes first. Empty buckets are skipped, "other" becomes MAX_SCORE, and any
     * other non-numeric key makes parseInt throw. Example: {"72":2, "70":1, "80":0} gives
     * [(70,1),(72,2)] and sets _numEntrants to 3.
     */
    public static List<Rank> parseRanks(Map<String, Object> hist) {

        List<Rank> ranks = new ArrayList<Rank>();
        _numEntrants = 0;
        for (String key : hist.keySet()) {
            int val = ((Number)hist.get(key)).intValue();
            if (val < 1) { continue; }
            _numEntrants += val;
            int score;
            if (key.equals("other")) { score = MAX_SCORE; }
            else { score = Integer.parseInt(key); }
            ranks.add(new Rank(score, val));
        }

        // sort by score
        Collections.sort(ranks, new Comparator<Rank>() {

            public int compare(Rank a, Rank b) {
                // Sorts ascending, so the lowest score gets rank 1.
                return a.score - b.score;
            }

        });

        return ranks;

    }

    /**
     * Builds the results map, keyed by score string, with rank, tie flag and pay for each score.
     * Rank advances by the size of each tie group: [(70,1),(72,2),(75,1)] gives 70 rank 1, 72 rank
     * 2 tied, and 75 rank 4. The input must already be sorted, as parseRanks leaves it.
     */
    public static Map<String, Object> packRanks(List<Rank> rankList) {

        Map<String, Object> packedRanks = new HashMap<String, Object>();

        int ii = 1;
        for (Rank r : rankList) {

            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("rank", ii);
            entry.put("tie", (r.nTied > 1));
            entry.put("pay", r.pay);
            ii += r.nTied;
            packedRanks.put("" + r.score, entry);

        }

        return packedRanks;

    }

    /**
     * Looks up one score's results entry, clamping high scores into the MAX_SCORE bucket. Returns
     * null when nothing is loaded, results are not computed yet, or nobody posted that score.
     */
    public Map<String, Object> getRankData(int score) {

        // check if we have 'results'
        if (rawData == null) { return null; }
        if (!rawData.containsKey("results")) { return null; }

        // check if we have the score
        Map<String, Object> resultsMap = (Map<String, Object>) rawData.get("results");
        String key = "" + Math.min(score, MAX_SCORE);
        if (!resultsMap.containsKey(key)) { return null; }

        // return score data
        return (Map<String, Object>) resultsMap.get(key);


    }

    /**
     * Splits the day's pot: each entrant gets MIN_PAYOUT plus a part of (ANTE − MIN_PAYOUT) ×
     * entrants, weighted by the tourney share curve at their finishing position. Tied entrants
     * pool the shares of the positions they occupy and split them evenly. Replaces the histogram
     * with results and marks the document computed; rawData must already be loaded.
     */
    public void computeEarnings() {

        // get histogram of scores
        Map<String, Object> hist = getChildDoc(rawData, "histogram", false);
        List<Rank> ranks = null;
        int nEntrants = 0;
        if (hist != null) {
            ranks = parseRanks(hist);
            nEntrants = _numEntrants;
        }

        // catch zero entrants
        if (nEntrants < 1) {
            _put("results", new HashMap<String, Object>());
            _put("computed", true);
            _put("entrants", 0);
            return;
        }

        // get tourney share curve
        PiecewiseFunction tsf = PiecewiseFunction.getTourneySharesFunc();

        // populate share array and get total shares
        double[] shares = new double[nEntrants];
        double totalShares = 0.0;
        // Position ii samples the curve at ii/nEntrants; with 4 entrants that is 0.25, 0.5, 0.75
        // and 1.0. The curve's shape comes from PiecewiseFunction and is not set here.
        for (int ii = 1; ii <= nEntrants; ii++) {

            double f = ((double)ii) / nEntrants;
            double s = tsf.solve(f);

            shares[ii - 1] = s;
            totalShares += s;

        }

        // Pot left after the guaranteed minimums: 4 entrants give 4 × 75 = 300.
        double totalPayout = nEntrants * (double) (ANTE - MIN_PAYOUT);

        // A single entrant has no one to share with, so the share formula is bypassed.
        if (nEntrants == 1) {

            // special case - winner gets paid back in full
            ranks.get(0).pay = (int) Math.round(ANTE * WINNER_BONUS_MULT);

        } else {

            // Scales raw shares so that they sum to totalPayout; the winner multiplier is applied
            // later, on top of this scaling.
            double sharePayMult = totalPayout / totalShares;

            // calculate standard payouts
            int shareIndex = 0;
            // Walks ranks in score order while shareIndex moves through positions, so a group of
            // nTied entrants uses the next nTied shares. The nTied values sum to nEntrants, so the
            // index stays inside shares.
            for (Rank r : ranks) {

                double groupn = 0.0;
                for (int ii = 0; ii < r.nTied; ii++) {

                    double s = shares[shareIndex];
                    // Only position 0 gets the bonus, so when several entrants tie for first, the
                    // boosted share is averaged across them.
                    if (shareIndex == 0) { s *= WINNER_BONUS_MULT; }
                    groupn += s;

                    shareIndex++;

                }

                // Example: two tied entrants with shares 0.4 and 0.2 and a multiplier of 250 each
                // get (0.6 × 250) / 2 = 75 before the minimum is added.
                groupn = groupn * sharePayMult / r.nTied;

                // always remember to make each instance pay out extra
                groupn += MIN_PAYOUT;
                r.pay = (int) Math.round(groupn);

            }

        }

        // The histogram is dropped before results are stored, so the document written back holds
        // payouts instead of raw counts.
        rawData.remove("histogram");
        _put("results", packRanks(ranks));
        _put("computed", true);
        _put("entrants", nEntrants);

    }

    /* ----- INTERFACE ----- */

    public void postScore(int score, String gamertag, OnScoreSubmitListener listener) {

        // Stores the arguments, then reloads the day's document; the actual write happens in
        // onDataUpdated once the read finishes.
        _submitListener = listener;
        _postedScore = score;
        _postedGamertag = gamertag;
        _setRawData(CB_POST_SCORE);

    }

    public void postScore(int score, String gamertag) {

        this.postScore(score, gamertag, null);

    }

    /**
     * Meant for a finished day's leaderboard. The listener gets -1 values if the stored day does
     * not match this object's day or the read fails.
     */
    public void requestWinnings(int score, ResultListener listener) {

        _resultListener = listener;
        _scoreRequest = score;
        _setRawData(CB_GET_WINNINGS);

    }

    public void requestEntrants(EntrantsListener listener) {

        _setEntrantsData(listener);

    }

    public interface ResultListener {

        /**
         * rank and pay are -1 when no result exists; entrants is -1 when the document could not be
         * used.
         */
        void onResult(int rank, boolean tie, int entrants, int pay);

    }

    public interface OnScoreSubmitListener {

        void onScoreSubmit();

    }

    public interface EntrantsListener {

        /**
         * entrants is 0 when the stored day differs and -1 when the document is missing or the
         * read failed; topScore is -1 when there is no leader.
         */
        void onEntrantsResult(int assocTourneyDay, int entrants, int topScore, String topGamertag, int topTied);

    }

    /* ----- END INTERFACE ----- */

    public static Map<String, Object> getChildDoc(Map<String, Object> parent, String childkey, boolean bInit) {

        // Returns the nested map under childkey. An empty map is created and inserted only when
        // bInit is set; otherwise a missing key gives null. The value is assumed to be a map.
        Map<String, Object> child = null;
        if (!parent.containsKey(childkey)) {

            if (bInit) {

                child = new HashMap<String, Object>();
                parent.put(childkey, child);

            }

        } else {

            child = (Map<String, Object>) parent.get(childkey);

        }
        return child;

    }

    /**
     * Writes a value at a slash-separated path such as "histogram/72", creating intermediate maps
     * as needed; rawData must not be null.
     */
    protected void _put(String key, Object val) {

        // 'parse' the key first
        String[] keys = key.split("/");
        Map<String, Object> curr = this.rawData;

        // get the child doc we need to be working in
        for (int ii = 0; ii < keys.length - 1; ii++) {

            curr = getChildDoc(curr, keys[ii], true);

        }

        // and set the value
        curr.put(keys[keys.length - 1], val);

    }

    /**
     * Reads a slash-separated path without creating anything, logging and returning null at the
     * first missing level or field.
     */
    protected Object _get(String key) {

        // 'parse' the key first
        String[] keys = key.split("/");
        Map<String, Object> curr = this.rawData;

        // get the child doc we need to be working in
        for (int ii = 0; ii < keys.length - 1; ii++) {

            curr = getChildDoc(curr, keys[ii], false);
            if (curr == null) {

                Tools.logW("[TL] '" + keys[ii] + "' produced null child");
                return null;

            }

        }

        // get the value for the last key
        String lastKey = keys[keys.length - 1];
        if (curr.containsKey(lastKey)) {

            return curr.get(lastKey);

        } else {

            Tools.logW("could not find field '" + lastKey + "'");
            return null;

        }

    }

    /**
     * Resets both local documents to an empty day for this object's tourneyDay; neither is written
     * to the server here.
     */
    public void newDay() {

        rawData = new HashMap<String, Object>();
        rawData.put("even_day", (this.tourneyDay % 2 == 0));
        rawData.put("tourney_day", this.tourneyDay);
        rawData.put("computed", false);

        // build histogram
        Map<String, Object> hist = new HashMap<String, Object>();
        // Creates one zero bucket for each score from 18 up to MAX_SCORE − 1; higher scores land
        // in "other", and scores below 18 have no bucket.
        for (int ii = 18; ii < MAX_SCORE; ii++) {

            hist.put("" + ii, 0);

        }
        hist.put("other", 0);
        rawData.put("histogram", hist);

        // ALSO put together entrants data
        entrantsRawData = new HashMap<String, Object>();
        entrantsRawData.put("tourney_day", this.tourneyDay);
        entrantsRawData.put("entrants", 0);
        // -1 and null mean there is no leader yet.
        entrantsRawData.put("leading_score", -1);
        entrantsRawData.put("leader", null);
        entrantsRawData.put("top_tied", 0);

    }

    /**
     * Histogram path used for posting: 72 gives "histogram/72", and 175 or more gives
     * "histogram/other".
     */
    public static String getTodayScorePath(int score) {

        String scorepath = score < MAX_SCORE ? ("" + score) : "other";
        return "histogram/" + scorepath;

    }

    /**
     * Results path used for reading: 72 gives "results/72", and anything above 175 gives
     * "results/175", matching how parseRanks stores the "other" bucket.
     */
    public static String getYesterdayScorePath(int score) {

        String scorepath = "" + Math.min(score, MAX_SCORE);
        return "results/" + scorepath;

    }

    /**
     * Continues a request once rawData holds the server copy; callbackType picks which stored
     * arguments are used.
     */
    protected void onDataUpdated(String callbackType) {

        // check which tourney day the remote data belongs to
        int tdVal = ((Number) rawData.get("tourney_day")).intValue();
        if (tdVal > this.tourneyDay) {
            Tools.logW("Remote day is in the future!?!?!?!?");
        }
        // A mismatch means the shared document still holds an earlier same-parity day, or was
        // missing (tourney_day -1).
        boolean bToday = (tdVal == this.tourneyDay);

        if (callbackType.equals(CB_POST_SCORE)) {

            // data retrieved after attempting to post score
            if (!bToday) {

                // data is old, blow it away
                this.newDay();

                // post current score
                String path = getTodayScorePath(this._postedScore);
                this._put(path, 1);

                // update server and local doc
                DocumentReference tssRef = getDocRef();
                // set replaces the whole remote document, dropping the old day's histogram and
                // results.
                tssRef.set(rawData);

                // update entrants doc for today
                this.entrantsRawData.put("entrants", 1);
                this.entrantsRawData.put("leading_score", this._postedScore);
                this.entrantsRawData.put("leader", this._postedGamertag);
                this.entrantsRawData.put("top_tied", 1);
                DocumentReference entRef = getEntrantsRef();
                entRef.set(this.entrantsRawData);

            } else {

                // otherwise, just post score
                String path = getTodayScorePath(this._postedScore);

                // increment
                int newVal = ((Number)this._get(path)).intValue() + 1;
                // The local copy is bumped by hand, while the server gets an atomic increment so
                // that posts from other devices add up remotely.
                this._put(path, newVal);

                // fix field path { histogram/18 => histogram.18 }
                path = path.replaceAll("/", ".");

                // update server
                DocumentReference tssRef = getDocRef();
                tssRef.update(path, FieldValue.increment(1));

                // update entrants stuffs
                // have to get current entrants data from server first
                this.entrantsRawData = new HashMap<String, Object>();
                // Reads the current entrants document first, because the leader and tie count
                // depend on it; EntrantsIncrementer writes the update when that read completes.
                this.requestEntrants(new EntrantsIncrementer(
                    this._postedScore, this._postedGamertag,
                    getEntrantsRef(), this.entrantsRawData
                ));

            }

            // dispatch callback
            if (this._submitListener != null) {

                // Runs as soon as the writes are issued, without waiting for them to reach the
                // server.
                this._submitListener.onScoreSubmit();

            }

        } else if (callbackType.equals(CB_GET_WINNINGS)) {

            // data retrieved after requesting winnings for a given score

            if (!bToday) {

                Tools.logW("yesterday's LB is not up-to-date and yet we're asking for winnings!?!?!?");
                // Stale data means this day's scores are not in the document, so the listener gets
                // -1 for everything.
                this._resultListener.onResult(-1, false, -1, -1);
                return;

            }

            // we have to first check if the leaderboard has been calculated
            if (!(boolean) (Boolean) rawData.get("computed")) {

                // The first request after the day computes payouts and writes them back, so later
                // requests read the stored results.
                this.computeEarnings();
                DocumentReference tssRef = getDocRef();
                tssRef.set(rawData);

            }

            // extract data
            int entrants = ((Number) this._get("entrants")).intValue();
            // Null when nobody posted that score; the listener then gets the entrant count, with
            // -1 for rank and pay.
            Map<String, Object> retData = (Map<String, Object>) this._get(getYesterdayScorePath(this._scoreRequest));
            if (retData == null) { this._resultListener.onResult(-1, false, entrants, -1); return; }

            int rank = ((Number) retData.get("rank")).intValue();
            boolean tied = (Boolean) retData.get("tie");
            int pay = ((Number) retData.get("pay")).intValue();

            // dispatch callback (return winnings data)
            this._resultListener.onResult(rank, tied, entrants, pay);

        } else {

            Tools.logW("Unknown CB code '" + callbackType + "'!");

        }

    }

    /**
     * Fetches the entrants document from the server rather than the local cache and reports it
     * only through listener.
     */
    protected void _setEntrantsData(final EntrantsListener listener) {

        // get fresh data from server
        this.entrantsRawData = null;
        DocumentReference docRef = this.getEntrantsRef();
        docRef.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                if (task.isSuccessful()) {

                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {

                        entrantsRawData = document.getData();

                        // verify tourney day
                        int tdVal = ((Number) entrantsRawData.get("tourney_day")).intValue();
                        // A document left from an earlier day counts as zero entrants for today.
                        if (tdVal != tourneyDay) {

                            // if day doesn't match, act as if data was null
                            // it'll fix itself when a score is posted
                            entrantsRawData = null;
                            listener.onEntrantsResult(tourneyDay, 0, -1, null, 0);
                            return;

                        }

                        // dispatch data
                        int entrants     = ((Number) entrantsRawData.get("entrants"     )).intValue();
                        int topScore     = ((Number) entrantsRawData.get("leading_score" )).intValue();
                        String topGT     = (String)  entrantsRawData.get("leader"        );
                        int topTied      = ((Number) entrantsRawData.get("top_tied"     )).intValue();
                        listener.onEntrantsResult(tourneyDay, entrants, topScore, topGT, topTied);
                        return;

                    }
                }

                // no data on server or request failed
                listener.onEntrantsResult(tourneyDay, -1, -1, null, 0);

            }
        });

    }

    /**
     * Clears rawData and fetches the histogram and results document from the server; on success,
     * onDataUpdated resumes the request named by callbackType. A failed read notifies only a
     * pending winnings request; a pending score post gets no callback.
     */
    protected void _setRawData(final String callbackType) {

        this.rawData = null;

        DocumentReference docRef = this.getDocRef();
        docRef.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {

                        // assign the document's fields to the internal object
                        rawData = document.getData();

                        // get method is finished, perform callback
                        onDataUpdated(callbackType);

                    } else {

                        Tools.logW("No such document");

                        // a missing document is handled as an old day's data
                        rawData = new HashMap<String, Object>();
                        rawData.put("tourney_day", -1);
                        onDataUpdated(callbackType);

                    }
                } else {

                    Tools.logW("get failed with ", task.getException());
                    if (callbackType.equals(CB_GET_WINNINGS)) { _resultListener.onResult(-1, false, -1, -1); }

                }

            }
        });

    }


    /**
     * Finishes a score post once the entrants document has been read: it writes the new count,
     * leader and tie count to the server and mirrors them into localDoc.
     */
    public static class EntrantsIncrementer implements EntrantsListener {

        private int postedScore;
        private String postedGamertag;
        private DocumentReference entrantsDoc;
        private Map<String, Object> localDoc;

        public EntrantsIncrementer(int score, String gt, DocumentReference doc, Map<String, Object> ld) {

            this.postedScore = score;
            this.postedGamertag = gt;
            this.entrantsDoc = doc;
            this.localDoc = ld;

        }

        @Override
        public void onEntrantsResult(int assocTD, int entrants, int topScore, String topGT, int topTied) {

            // Lower is better in golf, so a strictly lower score, or no leader yet (topScore -1),
            // takes the lead with no ties. With a leader at 70: posting 68 takes over, posting 70
            // raises top_tied by one, and posting 72 changes only the count.
            boolean bNewRec = (topScore <= 0 || postedScore < topScore);

            HashMap<String, Object> map = new HashMap<String, Object>();
            // When the read gave a count, it is written as count + 1; when the read failed (-1),
            // an atomic server increment is used instead.
            map.put("entrants", entrants >= 0 ? (Object) (entrants + 1) : FieldValue.increment(1));
            if (bNewRec) {

                map.put("leading_score", postedScore);
                map.put("leader", postedGamertag);
                map.put("top_tied", 1);

            } else if (topScore == postedScore) {

                map.put("top_tied", topTied + 1);

            }

            // update changes only the listed fields, so tourney_day is left as stored.
            entrantsDoc.update(map);

            // do same for local doc as well
            localDoc.put("entrants", entrants + 1);
            if (bNewRec) {

                localDoc.put("leading_score", postedScore);
                localDoc.put("leader", postedGamertag);
                localDoc.put("top_tied", 1);

            } else if (topScore == postedScore) {

                localDoc.put("top_tied", topTied + 1);

            }

        }

    }

    /**
     * Manual test driver that posts scores to today's leaderboard, requests winnings or entrants,
     * and logs each callback; it blocks the calling thread with fixed sleeps between steps.
     */
    public static class Debugger implements ResultListener, OnScoreSubmitListener,
        EntrantsListener {

        private TourneyLeaderboard today;
        private TourneyLeaderboard yesterday;

        public Debugger () {

            // Today is the count of completed tourney days; yesterday is one less, so the two use
            // opposite documents.
            int tdidx = DailyTournament._getCompletedTourneyDaysSinceVersionStart(DailyTournament.getTimePST());
            this.today = new TourneyLeaderboard(tdidx);
            this.yesterday = new TourneyLeaderboard(tdidx - 1);

        }

        public void test() {

            this.today.postScore(72, "test_golfer");

            // hard coded delay for now :|
            try { Thread.sleep(3000); } catch(Exception e) { }

            this.yesterday.requestWinnings(72, this);

        }

        public void testEntrants() {

            this.today.requestEntrants(this);

            // hard coded delay for now :|
            try { Thread.sleep(3000); } catch(Exception e) { }

            this.today.postScore(72, "test_golfer");

            // hard coded delay for now :|
            try { Thread.sleep(3000); } catch(Exception e) { }

            this.today.requestEntrants(this);

        }

        public TourneyLeaderboard getToday() { return this.today; }

        private int[] _randomScores;
        private int _randomScoreIndex;
        /**
         * Draws 150 scores around 72 with a standard deviation of 4 and posts them one at a time,
         * each post's callback triggering the next.
         */
        public void postRandomScores() {

            int nScores = 150;

            Random rnd = new Random();
            _randomScores = new int[nScores];
            _randomScoreIndex = 0;

            for (int ii = 0; ii < nScores; ii++) {

                double preLim = 72 + (4 * rnd.nextGaussian());
                int score = (int) Math.round(preLim);
                _randomScores[ii] = score;

            }

            this.onScoreSubmit();

        }

        /**
         * Steps through _randomScores: each completion posts the next score after a 3-second
         * sleep, until the array is used up.
         */
        @Override
        public void onScoreSubmit() {

            if (_randomScoreIndex >= _randomScores.length) {

                Tools.logW("Done posting scores!");
                return;

            }

            int score = _randomScores[_randomScoreIndex];

            // hard coded delay for now
            try { Thread.sleep(3000); } catch(Exception e) { }
            this.today.postScore(score, "gamer_" + _randomScoreIndex, this);

            _randomScoreIndex++;

        }

        @Override
        public void onResult(int rank, boolean tie, int entrants, int pay) {

            Tools.logW("[winnings cb] " + (tie ? "T" : "") + rank + "/" + entrants + " " + pay);

        }

        @Override
        public void onEntrantsResult(int assocTourneyDay, int entrants, int topScore, String topGamertag, int topTied) {

            Tools.logW("[entrants cb] entrants = " + entrants + ", leading score = " + topScore + ", leader = " + topGamertag + ", nTied = " + topTied);

        }

    }

}
