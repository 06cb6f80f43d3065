/*
 * Keeps a golfer's progress and moves it to and from an XML string. That progress covers XP
 * totals, two player attributes, per-hole result tallies, round totals by course, an in-progress
 * round and daily tournament state. recordHoleScore and recordRound update the counters and award
 * XP through xpReward, which writes into the current RoundStatus breakdown, so a status must be
 * set before any award. The same XML is stored both in a private local file named from an MD5 of
 * the gamertag and in a Play Games snapshot with that base name. load, pickCloudOrLocalSave and
 * updateLocalSave merge the two copies, and whoHasMoreProgress is the ordering rule that decides
 * which copy survives.
 */
package com.jalledor.golfgamealpha.utility;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.maps.model.LatLng;
import com.jalledor.golfgamealpha.Course;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Scorecard;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.XmlNode;
import com.jalledor.golfgamealpha.information.DailyTournament;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GameSave
{
    public final static String V0_SNAPSHOT_NAME = "gameSave";  // snapshot name used by version-0 saves
    public final static String V0_INTERNAL_SAVE_LOC = "internal_gamesave.xml";  // local save file used when no gamertag is available
    /**
     * Not final; newGame stamps it into each fresh save, while readXmlData takes the saved version
     * element instead, or 0 when that element is absent.
     */
    public static int CURRENT_VERSION = 1;

    /**
     * XP amounts per reward; recordHoleScore and recordRound pass these with the matching XPNAME_
     * label to xpReward, which may double them on a double-XP Saturday.
     */
    public final static int XP_ROUND_COMPLETE_1ST_TIME = 150;

    public final static int XP_ROUND_COMPLETE = 30;

    public final static int XP_FIR = 1;
    public final static int XP_GIR = 1;
    public final static int XP_GUR = 3;

    public final static int XP_LONGDRIVE = 1;

    public final static int XP_HIT_FLAGSTICK_30YDS = 3;
    public final static int XP_PUTT_30FT = 2;

    public final static int XP_CLOSE_APP_100YDS_2YDS = 2;

    public final static int XP_HOLEOUT_GT40YDS = 5;
    public final static int XP_HOLEOUT_LT40YDS = 2;

    public final static int XP_CLEAN_SCORECARD = 15;
    public final static int XP_ACE = 50;
    public final static int XP_ALBATROSS = 50;
    public final static int XP_EAGLE = 15;
    public final static int XP_BIRDIE = 5;
    public final static int XP_PAR = 2;

    /**
     * These labels are the keys of RoundStatus.xpBreakdown and the text of the returned reward
     * lines, so renaming one makes saved breakdowns keep the old key beside the new one.
     */
    public final static String XPNAME_ROUND_COMPLETE = "Round Complete";
    public final static String XPNAME_ACE = "Hole in one";
    public final static String XPNAME_ALBATROSS = "Albatross";
    public final static String XPNAME_EAGLE = "Eagle";
    public final static String XPNAME_BIRDIE = "Birdie";
    public final static String XPNAME_PAR = "Par";
    public final static String XPNAME_CLEAN_SCORECARD = "Clean Scorecard";

    /**
     * Breakdown key for the extra half of a doubled Saturday award; xpReward checks for this exact
     * label so that its recursive call does not double again.
     */
    public final static String XPNAME_DBL_XP_SATURDAY = "#DoubleXpSaturday";

    public String gamertag = null;

    private int version;  // save-format version
    private int earnedXP;
    public int getEarnedXP() { return earnedXP; }
    private int freeXP;
    public int getFreeXP() { return freeXP; }
    public void setFreeXP(int iXP) { freeXP = iXP; }

    /**
     * Set only by the constructors; to_xml does not write it and readXmlData leaves it as
     * constructed, so a loaded save keeps the mode of the object it was read into.
     */
    private boolean freePlayMode = false;

    /**
     * The round in progress, or null between rounds; xpReward dereferences it, so any XP award
     * made while it is null throws NullPointerException.
     */
    private RoundStatus status;
    public RoundStatus getRoundStatus() { return status; }

    /**
     * Null whenever TourneyInfo.getNew returned null, which happens on a double-XP Saturday.
     */
    private TourneyInfo tourneyInfo;
    public TourneyInfo getTourneyInfo() { return tourneyInfo; }

    // returns false if the stored tourney-info is already for today
    public boolean updateTourneyInfo() {
        // A fresh info for today replaces the stored one unless the stored one already covers the
        // same calendar day, which keeps its posted, playing and withdrew flags and returns false.
        // When getNew yields null, the stored info is dropped and true is returned, so callers
        // must handle a null tourneyInfo afterwards.
        TourneyInfo tempTourneyInfo = TourneyInfo.getNew();
        if (tempTourneyInfo == null) {
            tourneyInfo = null;
        } else if (tourneyInfo == null) {
            tourneyInfo = tempTourneyInfo;
        } else {
            if (tourneyInfo.isSameDay(tempTourneyInfo.dayOfTourney)) {
                return false;
            } else {
                tourneyInfo = tempTourneyInfo;
            }
        }
        return true;
    }

    private String lastWinningsCollection;  // last time user collected winnings
    public String getLastCollectionDay() { return lastWinningsCollection; }
    /**
     * Stores the caller's day string as given and credits xp to both totals, so collected winnings
     * raise lifetime XP and spendable XP alike.
     */
    public void collectWinnings(String sDayOfCollection, int xp) {
        lastWinningsCollection = sDayOfCollection;
        earnedXP += xp;
        freeXP += xp;
    }

    /**
     * readXmlData replaces these only for attrs named exactly "strength" or "accuracy"; to_xml and
     * getPlayerAttrJson dereference both, so neither may be null.
     */
    private PlayerAttr strength;
    public PlayerAttr getStrengthAttr() { return strength; }
    private PlayerAttr accuracy;
    public PlayerAttr getAccuracyAttr() { return accuracy; }

    public void setRoundLog(RoundLog rl) {
        roundLog = rl;
    }
    public RoundLog getRoundLog() { return roundLog; }

    /**
     * Not written by to_xml, so a round log does not survive a save and load.
     */
    RoundLog roundLog = null;

    /**
     * Tallies per hole result, bumped by recordHoleScore and written under stats; roundsPlayed and
     * overallScore are carried through load and save, and recordRound does not change them.
     */
    private int roundsPlayed;
    private int aces;
    private int dblEagles;
    private int eagles;
    private int birdies;
    private int pars;
    private int bogeys;
    private int dblBogeys;
    private int others;
    private int overallScore;

    public Map<String, List<Integer>> getRoundHistory() { return roundHistory; }
    /**
     * Maps course name to the total of each completed round there, in play order; recordRound
     * appends, and readXmlData rebuilds it from the rounds element.
     */
    private Map<String, List<Integer>> roundHistory;

    /**
     * Counts stored round totals across all courses, e.g. two at one course and three at another
     * give 5; this is independent of the roundsPlayed field.
     */
    public int getTotalRoundsPlayed() {
        int ttl = 0;
        for (List<Integer> roundScores : roundHistory.values()) {
            ttl += roundScores.size();
        }
        return ttl;
    }

    /**
     * Averages every stored round total over all courses, not per hole: totals 72 and 80 at one
     * course and 90 at another give 242 / 3, about 80.67. The cast to float comes before the
     * division so the fraction survives; with no rounds, count stays 0 and 0f / 0 yields NaN.
     */
    public float getAverageScore() {
        int ttl = 0;
        int count = 0;
        for (List<Integer> roundScores : roundHistory.values()) {
            for (Integer holeScore : roundScores) {
                ttl += holeScore;
                count++;
            }
        }
        return ((float)ttl / count);
    }

    /**
     * True as soon as recordRound has created the course's list, which happens before that round's
     * total is appended.
     */
    public boolean playedRound(String course) { return roundHistory.containsKey(course); }

    /**
     * Refreshed by each to_xml call and overwritten by readXmlData.
     */
    private String timestamp;

    /**
     * Called once per load, from the Play Games result callback, with false when no usable save
     * was read.
     */
    public interface OnLoadListener {
        abstract void onGameLoad(boolean bLoadSuccess);
    }

    /**
     * Called from inside doInBackground, so it runs on the AsyncTask worker thread rather than the
     * UI thread, before onPostExecute.
     */
    public interface OnSaveListener {
        abstract void onGameSave(boolean bSaveSuccess);
    }

    /**
     * Date, literal T, 24-hour time and numeric zone offset such as +0000; to_xml formats it in
     * UTC.
     */
    public static final String DATE_FRMT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * A regular save that earns XP, starting with both attributes at 0.
     */
    public GameSave() {
        freePlayMode = false;
        newGame();
    }

    /**
     * A free-play save: the given attributes apply, but xpReward awards nothing.
     */
    public GameSave(int iStrength, int iAccuracy) {
        freePlayMode = true;
        newGame(iStrength, iAccuracy);
    }

    /**
     * Resets XP, attributes, tallies, history and status, and fetches today's tourney info, which
     * may be null. freePlayMode, overallScore and timestamp are left as they were.
     */
    public void newGame(int iStrength, int iAccuracy) {
        earnedXP = 0;
        freeXP = 0;

        strength = new PlayerAttr.NotionalFunctionBasedAttr("strength", iStrength);
        accuracy = new PlayerAttr.NotionalFunctionBasedAttr("accuracy", iAccuracy);

        roundsPlayed = 0;
        aces = 0;
        dblEagles = 0;
        eagles = 0;
        birdies = 0;
        pars = 0;
        bogeys = 0;
        dblBogeys = 0;
        others = 0;

        roundHistory = new HashMap<String, List<Integer>>();

        status = null;

        tourneyInfo = TourneyInfo.getNew();

        lastWinningsCollection = null;

        version = CURRENT_VERSION;
    }

    public void newGame() { newGame(0,0); }

    public boolean isFreePlayMode() {
        return freePlayMode;
    }

    public void setStatus(RoundStatus status) {
        this.status = status;
        if (this.status != null) {
            Tools.logD("GameSave " + this + " now has status = " + this.status.to_xml());
        }
    }

    /**
     * Returns the reward lines earned on one hole, with one entry per award and none in free play.
     * A hole in one also counts toward its relative-to-par tally: an ace on a par 3 gives
     * diffToPar 1 - 3 = -2, so both the ace and the eagle rewards are added.
     */
    public List<String> recordHoleScore(int iHolePar, int iHoleScore) {
        List<String> rewards = new ArrayList<String>();
        String xpAchivmnt;

        if (iHoleScore == 1) {  // ace
            aces++;
            xpAchivmnt = xpReward(XPNAME_ACE, GameSave.XP_ACE);
            if (xpAchivmnt != null) { rewards.add(xpAchivmnt); }
        }


        // For example, a 6 on a par 4 gives +2 and counts as a double bogey; a 1 on a par 5 gives
        // -4, which matches no branch below, so only the ace counts.
        int diffToPar = iHoleScore - iHolePar;

        if (diffToPar == -3) {  // albatross
            dblEagles++;
            xpAchivmnt = xpReward(XPNAME_ALBATROSS, GameSave.XP_ALBATROSS);
            if (xpAchivmnt != null) { rewards.add(xpAchivmnt); }
        } else if (diffToPar == -2) {  // eagle
            eagles++;
            xpAchivmnt = xpReward(XPNAME_EAGLE, GameSave.XP_EAGLE);
            if (xpAchivmnt != null) { rewards.add(xpAchivmnt); }
        } else if (diffToPar == -1) {  // birdie
            birdies++;
            xpAchivmnt = xpReward(XPNAME_BIRDIE, GameSave.XP_BIRDIE);
            if (xpAchivmnt != null) { rewards.add(xpAchivmnt); }
        } else if (diffToPar == 0) {  // par
            pars++;
            xpAchivmnt = xpReward(XPNAME_PAR, GameSave.XP_PAR);
            if (xpAchivmnt != null) { rewards.add(xpAchivmnt); }
        } else if (diffToPar == 1) {  // bogey
            bogeys++;
        } else if (diffToPar == 2) {  // double bogey
            dblBogeys++;
        } else if (diffToPar > 2) {  // other
            others++;
        }

        return rewards;
    }

    /**
     * In free play this returns null and changes nothing. Otherwise it credits both XP totals and
     * adds to the breakdown entry for sType; a new entry always starts with one award, while later
     * ones raise the count only when bRegardAsAchievement is true.
     */
    public String xpReward(String sType, int iAmt, boolean bRegardAsAchievement) {
        if (freePlayMode) {
            return null;
        }
        Tools.logD("Awarding " + iAmt + " XP because " + sType);
        earnedXP += iAmt;
        freeXP += iAmt;
        if (!status.xpBreakdown.containsKey(sType)) {
            status.xpBreakdown.put(sType, new RoundStatus.XPAwardage(iAmt));
        } else {
            status.xpBreakdown.get(sType).add(iAmt, bRegardAsAchievement);
        }
        // On a double-XP Saturday, awards other than the first-round bonus are credited a second
        // time under XPNAME_DBL_XP_SATURDAY. Example: a birdie adds 5 to Birdie and 5 to
        // #DoubleXpSaturday, raises earnedXP by 10 and returns "Birdie +10 XP". The recursive call
        // is not doubled again because its label is excluded by the first test.
        if (!sType.equals(XPNAME_DBL_XP_SATURDAY) && DailyTournament.isItHashtagDoubleXpSaturday() && !sType.startsWith("1st round at")) {
            xpReward(XPNAME_DBL_XP_SATURDAY, iAmt, false);
            iAmt = 2 * iAmt;
        }

        String ret = sType + " +" + iAmt + " XP";

        return ret;
    }

    public String xpReward(String sType, int iAmt) { return xpReward(sType, iAmt, true); }

    /**
     * Does nothing without a round in progress. The total is the sum of status.scores; the
     * tournament score is posted if the round was played for today's tourney, XP is awarded, and
     * the total is appended to roundHistory before achievements are processed.
     */
    public void recordRound(Course course, Scorecard scrcrd, DailyTournament.TourneyThread tourneyThread, WeakReference<Activity> achievActivityRef, GoogleSignInAccount account) {
        if (status == null) { return; }

        int iTotalScore = 0;
        for (Integer holeScore : status.scores) {
            iTotalScore += holeScore;
        }

        // Refreshing first means an info left from an earlier day is replaced by a fresh one whose
        // playing flag is false, so a round begun on another day is not posted.
        updateTourneyInfo();
        if (tourneyInfo != null && tourneyThread != null) {
            if (tourneyInfo.playingTourneyRound) {
                Tools.logW("submitting score of " + iTotalScore + " for the tournament...");
                // achievActivityRef must hold a live MainActivity here; a cleared reference or
                // another Activity type throws.
                tourneyThread.postUserScore(iTotalScore, ((MainActivity)achievActivityRef.get()).getGameplay().getGamertag());

                // Marks the tourney as posted and no longer in play, which ranks it highest in
                // whoHasMoreProgress's tournament phase.
                tourneyInfo.posted = true;
                tourneyInfo.playingTourneyRound = false;
                tourneyInfo.score = iTotalScore;
            }
        }

        boolean bFirstRoundAtCourse = false;

        Tools.logD("posting a score of " + iTotalScore + " @ " + status.courseName);
        // The course list is created before awards so that the first-round bonus is decided on
        // this round alone, and the total is appended only afterwards.
        if (!roundHistory.containsKey(status.courseName)) {
            Tools.logD("this was user's 1st round @ " + status.courseName);
            List<Integer> scoreCardRow = new ArrayList<Integer>();
            roundHistory.put(status.courseName, scoreCardRow);
            bFirstRoundAtCourse = true;
        }

        // Clean-scorecard XP is given in addition to the round-complete XP below.
        if (scrcrd.isClean()) {
            xpReward(XPNAME_CLEAN_SCORECARD, GameSave.XP_CLEAN_SCORECARD);
        }

        // xp for... playing
        xpReward(XPNAME_ROUND_COMPLETE, GameSave.XP_ROUND_COMPLETE);

        if (bFirstRoundAtCourse) {
            // This label starts with "1st round at", so xpReward never doubles it on Saturdays.
            xpReward("1st round at " + status.courseName, GameSave.XP_ROUND_COMPLETE_1ST_TIME);
        }

        // now add the round score
        roundHistory.get(status.courseName).add(iTotalScore);

        // Receives the same total that was appended to the history.
        Achievements.processRoundComplete(achievActivityRef, account, course, scrcrd, iTotalScore);
    }

    /**
     * Parses a save string into this object. A NullPointerException from any missing required
     * element is caught and logged, and fields assigned before the failure keep their new values.
     * Fields absent from the XML keep their old values only for roundLog and freePlayMode.
     */
    public void readXmlData(String rec) {
        // When the string ends with a tourney element, everything from the first "<tourney>"
        // onward is dropped before parsing.
        if (rec.endsWith("</tourney>")) {
            rec = rec.substring(0, rec.indexOf("<tourney>"));
        }

        Tools.logW("raw save xml = " + rec);

        try {
            // get a factory
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            // get a new XmlPullParser object from the factory
            XmlPullParser xpp = factory.newPullParser();

            // set the input source
            xpp.setInput(new StringReader(rec));

            // build the node tree and return the root
            XmlNode saveNode = XmlNode.build(xpp);


            // Paths start at "root", the node XmlNode.build returns above the save element.
            XmlNode versionNode = saveNode.xpathSingle("root/save/version");
            if (versionNode != null) {
                version = Integer.parseInt(versionNode.text);
            } else {
                version = 0;
            }

            XmlNode timestampNode = saveNode.xpathSingle("root/save/timestamp");
            // Timestamp, player, xp, attrs, stats and rounds are required; if one is missing, the
            // dereference throws NullPointerException and the catch below ends the parse.
            timestamp = timestampNode.text;

            // ok, now pluck out the data...
            XmlNode playerNode = saveNode.xpathSingle("root/save/player");

            XmlNode xpNode = playerNode.xpathSingle("player/xp_ttl");
            earnedXP = Integer.parseInt(xpNode.text);

            XmlNode freeXPNode = playerNode.xpathSingle("player/xp_free");
            freeXP = Integer.parseInt(freeXPNode.text);

            XmlNode attrsNode = playerNode.xpathSingle("player/attrs");
            // Each attr is built by PlayerAttr.from_xml and assigned by its name; other names are
            // logged and ignored, so an absent attr keeps the previous value.
            for (XmlNode attrNode : attrsNode.xpath("attrs/attr")) {
                PlayerAttr attr = PlayerAttr.from_xml(attrNode);
                if (attr.getName().equals("strength")) {
                    strength = attr;
                } else if (attr.getName().equals("accuracy")) {
                    accuracy = attr;
                } else {
                    Tools.logD("Unknown player-attr '" + attr.getName() + "'!");
                }
            }

            // score stats
            XmlNode statsNode = playerNode.xpathSingle("player/stats");

            XmlNode statsTxt = statsNode.xpathSingle("stats/rounds_played");
            roundsPlayed = Integer.parseInt(statsTxt.text);

            statsTxt = statsNode.xpathSingle("stats/aces");
            aces = Integer.parseInt(statsTxt.text);

            statsTxt = statsNode.xpathSingle("stats/dbl_eagles");
            dblEagles = Integer.parseInt(statsTxt.text);

            statsTxt = statsNode.xpathSingle("stats/eagles");
            eagles = Integer.parseInt(statsTxt.text);

            statsTxt = statsNode.xpathSingle("stats/birdies");
            birdies = Integer.parseInt(statsTxt.text);

            statsTxt = statsNode.xpathSingle("stats/pars");
            pars = Integer.parseInt(statsTxt.text);

            statsTxt = statsNode.xpathSingle("stats/bogeys");
            bogeys = Integer.parseInt(statsTxt.text);

            statsTxt = statsNode.xpathSingle("stats/dbl_bogeys");
            dblBogeys = Integer.parseInt(statsTxt.text);

            statsTxt = statsNode.xpathSingle("stats/others");
            others = Integer.parseInt(statsTxt.text);

            // overall score
            statsTxt = statsNode.xpathSingle("stats/ovr_score");
            overallScore = Integer.parseInt(statsTxt.text);

            // A fresh map, so courses from the earlier state do not leak into the loaded save.
            roundHistory = new HashMap<String, List<Integer>>();

            XmlNode roundsNode = playerNode.xpathSingle("player/rounds");
            for (XmlNode roundInfoNode : roundsNode.xpath("rounds/course")) {
                List<Integer> scores = new ArrayList<Integer>();

                XmlNode roundRow = roundInfoNode.xpathSingle("course/scores");
                // Scores are comma separated, e.g. "72,80" becomes [72, 80]; an empty string would
                // make parseInt throw NumberFormatException, which these catches do not handle.
                String[] scoreList = roundRow.text.split(",");
                for (String s : scoreList) {
                    int iHolescore = Integer.parseInt(s);
                    scores.add(iHolescore);
                }
                String course = roundInfoNode.xpathSingle("course/name").text;
                roundHistory.put(course, scores);
            }

            XmlNode statusNode = saveNode.xpathSingle("root/save/status");
            // Status and tourney elements are optional; their from_xml methods return null when
            // the node is absent.
            status = RoundStatus.from_xml(statusNode);

            XmlNode tourneyNode = saveNode.xpathSingle("root/save/tourney");
            tourneyInfo = TourneyInfo.from_xml(tourneyNode);
            // A loaded tourney info for an earlier day is replaced by today's, as described at
            // updateTourneyInfo.
            updateTourneyInfo();

            // Cleared first so that a save without lastxpcollection does not inherit a value from
            // the earlier state.
            lastWinningsCollection = null;
            XmlNode wincollNode = saveNode.xpathSingle("root/save/lastxpcollection");
            if (wincollNode != null) {
                lastWinningsCollection = wincollNode.text;
            }
        } catch (XmlPullParserException e) {
            Tools.logW("XmlPullParserException: " + e.getMessage());
            for (StackTraceElement el : e.getStackTrace()){
                Tools.logW(el.toString());
            }
        }
        catch (IOException e) {
            Tools.logW("IOException: " + e.getMessage());
        }
        catch (NullPointerException e) {
            Tools.logW("NPE while trying to parse.\n" + e.getMessage() + "\n" + e.toString());
            for (StackTraceElement el : e.getStackTrace()){
                Tools.logW(el.toString());
            }
        }
    }

    public String to_xml() { return to_xml(false); }

    /**
     * Builds the save XML by concatenation; the element names match those read by readXmlData.
     * Values are inserted as plain text, and the timestamp field is updated as a side effect.
     */
    public String to_xml(boolean oneSecBack) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat(DATE_FRMT);
        df.setTimeZone(tz);
        Date now = new Date();
        timestamp = df.format(now);
        // When oneSecBack is true, the saved stamp comes from one second before the current time,
        // so it sorts just before a stamp taken now.
        if (oneSecBack) {
            // move the timestamp back by one second: ":42+0000" becomes ":41+0000", and ":00"
            // carries into the minute.
            timestamp = df.format(new Date(now.getTime() - 1000));
        }

        String str = "<save>";
        str += "<timestamp>" + timestamp + "</timestamp>";
        str += "<player>";
        str += "<xp_ttl>" + earnedXP + "</xp_ttl>";
        str += "<xp_free>" + freeXP + "</xp_free>";
        str += "<attrs>";

        str += strength.to_xml();
        str += accuracy.to_xml();

        str += "</attrs>";

        str += "<stats>";
        str += "<rounds_played>" + roundsPlayed + "</rounds_played>";
        str += "<aces>" + aces + "</aces>";
        str += "<dbl_eagles>" + dblEagles + "</dbl_eagles>";
        str += "<eagles>" + eagles + "</eagles>";
        str += "<birdies>" + birdies + "</birdies>";
        str += "<pars>" + pars + "</pars>";
        str += "<bogeys>" + bogeys + "</bogeys>";
        str += "<dbl_bogeys>" + dblBogeys + "</dbl_bogeys>";
        str += "<others>" + others + "</others>";
        str += "<ovr_score>" + overallScore + "</ovr_score>";
        str += "</stats>";

        str += "<rounds>";
        // HashMap order, so course order in the output is not stable between saves.
        for (String s : roundHistory.keySet()) {
            str += "<course><name>" + s + "</name><scores>" + GameSaveHelper.intListToStr(roundHistory.get(s)) + "</scores></course>";
        }
        str += "</rounds>";

        str += "</player>";

        // Status, tourney and lastxpcollection are written only when set, matching their optional
        // handling in readXmlData.
        if (status != null) {
            str += status.to_xml();
        }

        if (tourneyInfo != null) {
            str += tourneyInfo.to_xml();
        }

        if (lastWinningsCollection != null) {
            str += "<lastxpcollection>";
            str += lastWinningsCollection;
            str += "</lastxpcollection>";
        }

        str += "</save>";
        return str;
    }

    /**
     * Hand-built JSON; each attribute supplies its own fragment, given the spendable XP.
     */
    public String getPlayerAttrJson() {
        String jso = "{";
        jso += "\"earnedXP\":" + earnedXP;
        jso += ", \"freeXP\":" + freeXP;
        jso += ", \"strength\": " + strength.getJsonInfo(freeXP);
        jso += ", \"accuracy\":" + accuracy.getJsonInfo(freeXP);
        jso += "}";
        return jso;
    }

    /**
     * Overwrites the private file named from the gamertag with saveData in the platform default
     * charset. Errors are printed and swallowed, and the finally block closes the stream when it
     * was opened.
     */
    public static void saveToInternalStorage(Context ctx, String gamerTag, String saveData) {
        FileOutputStream outputStream = null;
        try {
            outputStream = ctx.openFileOutput(gamerTagToSaveFlnm(gamerTag), Context.MODE_PRIVATE);
            outputStream.write(saveData.getBytes());

            Tools.logW("Saved locally: " + saveData);
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Serializes the current state, which also refreshes the timestamp, and writes it to the local
     * file.
     */
    public void saveToInternalStorage(Context ctx, String gamerTag) {
        saveToInternalStorage(ctx, gamerTag, to_xml());
    }

    /**
     * Returns false only when no local file could be read; parse errors are swallowed in
     * readXmlData, so a readable but malformed file still returns true.
     */
    public boolean loadFromInternalStorage(Context ctx, String gamerTag) {
        String xml = GameSaveHelper.loadXmlFromInternalStorage(ctx, gamerTag);
        if (xml == null) { return false; }

        readXmlData(xml);
        return true;
    }

    /**
     * Loads the local save into a new object and returns whichever of the two copies
     * whoHasMoreProgress ranks higher; cloudSave is returned as is, even if null, when there is no
     * local copy.
     */
    public static GameSave pickCloudOrLocalSave(GameSave cloudSave, Context ctx, String gamerTag) {
        GameSave localSave = new GameSave();
        if (!localSave.loadFromInternalStorage(ctx, gamerTag)) {
            Tools.logW("error loading local-save. picking cloudSave " + (cloudSave != null ? cloudSave.to_xml() : null));
            return cloudSave;
        }

        GameSave wins = whoHasMoreProgress(cloudSave, localSave);
        // equals is not overridden here, so this is an identity test against the cloud object.
        if (wins.equals(cloudSave)) {
            Tools.logW("picking cloudsave " + cloudSave.to_xml());
        } else {
            Tools.logW("picking local-save " + localSave.to_xml());
        }
        return wins;
    }

    /**
     * Writes upsave locally when there is no readable local save, when upsave ranks at least as
     * high, or when the comparison throws; returns whether a write was attempted.
     */
    public static boolean updateLocalSave(GameSave upsave, Context ctx, String gamerTag) {
        GameSave oldlocal = new GameSave();
        boolean needToUpdateFile = false;
        try {
            if (!oldlocal.loadFromInternalStorage(ctx, gamerTag)) {
                needToUpdateFile = true;
            } else {
                GameSave winningSave = whoHasMoreProgress(upsave, oldlocal);
                if (winningSave.equals(upsave)) {
                    needToUpdateFile = true;
                }
            }
        } catch (Exception err) {
            needToUpdateFile = true;
        }

        if (!needToUpdateFile) {
            return false;
        }
        upsave.saveToInternalStorage(ctx, gamerTag);
        return true;
    }

    /**
     * Returns the copy with more progress, defaulting to the first argument. Tests run in fixed
     * order, and the first decisive one wins: nulls, free play, earned XP, free XP, round status,
     * then tournament phase. If both are null, null is returned.
     */
    public static GameSave whoHasMoreProgress(GameSave cloudSave, GameSave localSave) {
        if (cloudSave == null) {
            if (localSave == null)
                return cloudSave;
            return localSave;
        }

        if (localSave == null) {
            return cloudSave;
        }

        // A save that earns XP always outranks a free-play save.
        if (cloudSave.isFreePlayMode()) {
            if (!localSave.isFreePlayMode()) { return localSave; }
        } else {
            if (localSave.isFreePlayMode()) { return cloudSave; }
        }

        // actual-xp
        if (cloudSave.getEarnedXP() > localSave.getEarnedXP()) { return cloudSave; }
        // Higher lifetime XP wins.
        if (cloudSave.getEarnedXP() < localSave.getEarnedXP()) { return localSave; }

        // free-xp
        if (cloudSave.getFreeXP() < localSave.getFreeXP()) { return cloudSave; }
        // When lifetime XP ties, the copy with less spendable XP wins, i.e. the one where more has
        // been spent.
        if (cloudSave.getFreeXP() > localSave.getFreeXP()) { return localSave; }

        // round-status
        RoundStatus rsCloud = cloudSave.getRoundStatus();
        // A round in progress outranks none. Worth is holes scored times 100 plus the laying
        // value: 5 scores at laying 2 gives 502, beating 4 scores at laying 9, which gives 409.
        // The doubled plus is unary and has no effect.
        RoundStatus rsLocal = localSave.getRoundStatus();
        if (rsCloud != null) {
            if (rsLocal == null) { return cloudSave; }

            int saveWorthCloud = (rsCloud.scores.size() * 100) + + rsCloud.laying;
            int saveWorthLocal = (rsLocal.scores.size() * 100) + + rsLocal.laying;

            if (saveWorthCloud > saveWorthLocal) { return cloudSave; }
            if (saveWorthCloud < saveWorthLocal) { return localSave; }
        } else if (rsLocal != null) { return localSave; }

        // tourney-info
        TourneyInfo tiCloud = cloudSave.getTourneyInfo();
        // A tourney info outranks none, and a later calendar day wins. On the same day, phase is 0
        // idle, 1 playing, 2 withdrew, 3 posted; later flags override earlier ones, so posted and
        // withdrew gives 3.
        TourneyInfo tiLocal = localSave.getTourneyInfo();
        if (tiCloud != null) {
            if (tiLocal == null) { return cloudSave; }

            boolean sameDay = tiCloud.isSameDay(tiLocal.dayOfTourney);
            if (!sameDay && tiCloud.dayOfTourney.after(tiLocal.dayOfTourney)) { return cloudSave; }
            if (!sameDay && tiCloud.dayOfTourney.before(tiLocal.dayOfTourney)) { return localSave; }

            int phaseCloud = (tiCloud.playingTourneyRound? 1:0);
            if (tiCloud.withdrew) { phaseCloud = 2; }
            if (tiCloud.posted) { phaseCloud = 3; }

            int phaseLocal = (tiLocal.playingTourneyRound? 1:0);
            if (tiLocal.withdrew) { phaseLocal = 2; }
            if (tiLocal.posted) { phaseLocal = 3; }

            if (phaseCloud > phaseLocal) {
                return cloudSave;
            }

            if (phaseCloud < phaseLocal) {
                return localSave;
            }
        } else if (tiLocal != null) {
            return localSave;
        }

        // Every tie resolves to the first argument.
        return cloudSave;
    }

    /**
     * Serializes now on the calling thread, then writes the bytes to the snapshot on an AsyncTask.
     * When bDisconn is true, the client is disconnected only after the task finishes, whatever the
     * outcome.
     */
    public void save(GoogleApiClient aGoogleApiClient, boolean bDisconn, OnSaveListener saveListener) {
        String saveData = to_xml();
        Tools.logD("GameSave " + this + " save-data: " + saveData);

        final GoogleApiClient aGoogleApiClient_ = aGoogleApiClient;
        final byte[] byteData = saveData.getBytes();
        final boolean bDisconn_ = bDisconn;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Tools.logD("saving game...");
                Tools.logD("GAC " + aGoogleApiClient_ + " connected: " + aGoogleApiClient_.isConnected());

                // The snapshot name is the local file name without ".xml", so both copies share
                // the MD5-based name of the current player's display name.
                String currentPlayerFlnm = gamerTagToSaveFlnm(Games.Players.getCurrentPlayer(aGoogleApiClient_).getDisplayName());
                currentPlayerFlnm = currentPlayerFlnm.replace(".xml", "");

                Snapshots.OpenSnapshotResult open = null;
                try {
                    // The final true argument lets the open create the snapshot when none exists;
                    // await blocks, which is acceptable only because this runs off the UI thread.
                    open = Games.Snapshots.open(aGoogleApiClient_, currentPlayerFlnm, true).await();

                    if (!open.getStatus().isSuccess()) {
                        // Status code 4004 is treated as a conflict and the write goes ahead on
                        // the returned snapshot; any other failure reports false and stops.
                        if (open.getStatus().getStatusCode() == 4004) {
                            Tools.logW("A conflict was detected while attempting to save the game!\nThe current game will be saved anyway, hopefully that's OK...");
                        } else {
                            Tools.logW("Could not open Snapshot for update: " + open.getStatus().getStatusMessage());
                            if (saveListener != null) {
                                saveListener.onGameSave(false);
                            }
                            return false;
                        }
                    }

                    Snapshot snapshot = open.getSnapshot();
                    snapshot.getSnapshotContents().writeBytes(byteData);

                    // An empty metadata change commits only the contents.
                    Snapshots.CommitSnapshotResult commit = Games.Snapshots.commitAndClose(aGoogleApiClient_, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).await();
                    if (!commit.getStatus().isSuccess()) {
                        Tools.logW("Failed to commit Snapshot.");
                        if (saveListener != null) {
                            saveListener.onGameSave(false);
                        }
                        return false;
                    }

                    Tools.logD("game saved successfully");
                    if (saveListener != null) {
                        saveListener.onGameSave(true);
                    }
                    return true;
                } catch (Exception e) {
                    Tools.logD("Could not save the game: " + e.getMessage());
                    if (saveListener != null) {
                        saveListener.onGameSave(false);
                    }
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean bSuccess_) {
                // Runs on the UI thread; the listener has already been called from the worker
                // thread.
                if (bSuccess_) {
                    Tools.logD("save game success");
                } else {
                    Tools.logW("unable to save game!");
                }

                if (bDisconn_) {
                    aGoogleApiClient_.disconnect();
                }
            }
        }.execute();
    }

    /**
     * Opens the player's snapshot without creating it and handles the result asynchronously. The
     * listener is called exactly once, from this callback or from the version-0 fallback callback.
     * The cloud data is merged with the local file through GameSaveHelper.resolveConflict, and the
     * merged XML is read into this object.
     */
    public void load(Context ctx, GoogleApiClient aGoogleApiClient, final OnLoadListener loadListener) {
        final GoogleApiClient aGoogleApiClient_ = aGoogleApiClient;
        String currentPlayerFlnm = gamerTagToSaveFlnm(Games.Players.getCurrentPlayer(aGoogleApiClient_).getDisplayName());
        currentPlayerFlnm = currentPlayerFlnm.replace(".xml", "");

        PendingResult<Snapshots.OpenSnapshotResult> result = Games.Snapshots.open(aGoogleApiClient_, currentPlayerFlnm, false);
        Tools.logD("Loading Saved Game");

        final Context ctx_ = ctx;

        result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
                String saveData = null;

                // The local copy is read here, inside the callback, so it reflects the file at the
                // time the result arrives.
                String currentPlayerTag = Games.Players.getCurrentPlayer(aGoogleApiClient_).getDisplayName();
                String internalSv = GameSaveHelper.loadXmlFromInternalStorage(ctx_, currentPlayerTag);

                Tools.logD("internal save data: " + internalSv);

                boolean bSuccess = true;

                int iStatusCode = openSnapshotResult.getStatus().getStatusCode();
                // Only a failure with a status code other than 4002 takes this branch; 4002 falls
                // through to the success branch and reads the snapshot.
                if (!openSnapshotResult.getStatus().isSuccess()
                    && openSnapshotResult.getStatus().getStatusCode() != 4002) {
                    Tools.logW("Failed to load game-save");

                    if (iStatusCode == 4004) {
                        Tools.logW("game-save conflict!");

                        // On a conflict both cloud versions are read, and the helper picks one
                        // string. The local copy is then compared against that choice, and the
                        // result is what gets parsed.
                        Snapshot snapshot = openSnapshotResult.getSnapshot();
                        Snapshot conflictingSnapshot = openSnapshotResult.getConflictingSnapshot();

                        try {
                            byte[] bytes = snapshot.getSnapshotContents().readFully();
                            byte[] conflictBytes = conflictingSnapshot.getSnapshotContents().readFully();

                            String contents = new String(bytes);

                            String conflictContents = new String(conflictBytes);
                            Tools.logD("[resolveConflict] contents = " + contents);
                            Tools.logD("[resolveConflict] conflictContents = " + conflictContents);

                            String cloudData = GameSaveHelper.resolveConflict(contents, conflictContents);
                            saveData = cloudData;
                            if (internalSv != null) {
                                saveData = GameSaveHelper.resolveConflict(internalSv, saveData);
                            }

                            // The cloud conflict is resolved in favour of the snapshot whose
                            // contents the helper picked, even when the local copy won the second
                            // comparison.
                            if (cloudData.equals(conflictContents)) {
                                snapshot = conflictingSnapshot;
                            }

                            Games.Snapshots.resolveConflict(aGoogleApiClient_, openSnapshotResult.getConflictId(), snapshot);

                            readXmlData(saveData);
                            if (status != null) {
                                Tools.logD("freshly parsed RoundStatus had course " + status.courseName);
                            }

                        } catch (IOException e) {
                            Tools.logW("Exception reading conflicting snapshots: " + e.getMessage());
                            bSuccess = false;
                        }
                    } else {
                        // Other failures report false even when a local save is read successfully.
                        bSuccess = false;

                        if (internalSv != null) {
                            Tools.logW("internalSv = " + internalSv);
                            readXmlData(internalSv);
                        } else {
                            // no save for this player; fall back to the version-0 snapshot and local file
                            Tools.logW("looking for v0 save...");
                            // With no local save for this player, the version-0 snapshot name and
                            // local file are tried instead; the early return below hands the
                            // listener call to this nested callback.
                            PendingResult<Snapshots.OpenSnapshotResult> result = Games.Snapshots.open(aGoogleApiClient_, V0_SNAPSHOT_NAME, false);
                            result.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
                                public void onResult(Snapshots.OpenSnapshotResult openSnapshotResult) {
                                    Tools.logW("got OSR result");
                                    // The overload without a gamertag, reading the version-0 local
                                    // file.
                                    String v0InternalSv = GameSaveHelper.loadXmlFromInternalStorage(ctx_);
                                    Tools.logW("internal save is " + v0InternalSv);

                                    String saveData = null;
                                    boolean bSuccess = true;

                                    // Any failure other than code 4004 uses the version-0 local
                                    // file, or else starts a new game and reports false; success
                                    // and 4004 both read the snapshot.
                                    if (!openSnapshotResult.getStatus().isSuccess()
                                        && openSnapshotResult.getStatus().getStatusCode() != 4004) {
                                        if (v0InternalSv != null) {
                                            readXmlData(v0InternalSv);
                                        } else {
                                            Tools.logW("whipping up a brand new GameSave");
                                            newGame();
                                            bSuccess = false;
                                        }
                                    } else {
                                        try {
                                            Snapshot snapshot = openSnapshotResult.getSnapshot();
                                            byte[] bytes = snapshot.getSnapshotContents().readFully();

                                            saveData = new String(bytes);
                                            if (v0InternalSv != null) {
                                                saveData = GameSaveHelper.resolveConflict(v0InternalSv, saveData);
                                            }
                                            // The merged data is parsed before the snapshot is
                                            // discarded and closed; closing without commit leaves
                                            // the cloud copy unchanged.
                                            readXmlData(saveData);
                                            Games.Snapshots.discardAndClose(aGoogleApiClient_, snapshot);
                                        } catch (Exception e) {
                                            Tools.logW("ERROR loading cloud V0 save!");
                                            if (v0InternalSv != null) {
                                                readXmlData(v0InternalSv);
                                            } else {
                                                bSuccess = false;
                                            }
                                        }
                                    }

                                    if (loadListener != null) {
                                        loadListener.onGameLoad(bSuccess);
                                    }
                                }
                            });
                            // Returning here keeps the outer listener call from firing before the
                            // fallback result arrives.
                            return;
                        }
                    }
                } else {
                    Tools.logD("Load game successful");

                    Snapshot snapshot;
                    try {
                        snapshot = openSnapshotResult.getSnapshot();
                        byte[] bytes = snapshot.getSnapshotContents().readFully();

                        saveData = new String(bytes);
                        Tools.logD("cloud-save: " + saveData);
                        // A local copy, when present, is merged with the cloud data before
                        // parsing.
                        if (internalSv != null) {
                            saveData = GameSaveHelper.resolveConflict(internalSv, saveData);
                        }

                        readXmlData(saveData);
                        Games.Snapshots.discardAndClose(aGoogleApiClient_, snapshot);
                    } catch (IOException e) {
                        Tools.logW("Exception reading snapshot: " + e.getMessage());
                        bSuccess = false;
                    }
                }

                if (loadListener != null) {
                    loadListener.onGameLoad(bSuccess);
                }
            }
        });
    }

    /**
     * A null gamertag, or a digest failure, maps to the version-0 file name. Otherwise the result
     * is the MD5 of the tag's default-charset bytes as 32 uppercase hex digits plus ".xml".
     */
    public static String gamerTagToSaveFlnm(String gamerTag) {
        if (gamerTag == null) { return V0_INTERNAL_SAVE_LOC; }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(gamerTag.getBytes());
            // The positive signum makes the digest unsigned, and %032X pads with leading zeros so
            // the name is always 32 digits long.
            return String.format("%032X", new BigInteger(1, digest)) + ".xml";
        } catch (Exception e) {
            Tools.logD("ERROR while digesting gamertag: " + e.toString());
            return V0_INTERNAL_SAVE_LOC;
        }
    }

    /**
     * The round in progress: course, per-hole scores so far, where the player lies, XP earned this
     * round by reason, and a random seed. It is written inside the save and restored by from_xml.
     */
    public static class RoundStatus {
        public String courseName;

        public List<Integer> scores;
        public Map<String, XPAwardage> xpBreakdown;

        /**
         * Set from the hole number passed to the constructor; whoHasMoreProgress adds it to 100
         * per scored hole.
         */
        public int laying;
        public LatLng pos;

        /**
         * Freshly random for each new status; from_xml replaces it with the saved loadseed when
         * present, so a resumed round keeps its seed.
         */
        public long randoSeed;

        /**
         * Count and XP total for one reward label within the round.
         */
        public static class XPAwardage {
            public int timesAwarded;
            public int ttlXP;

            public XPAwardage(int xpAmt) { timesAwarded = 1; ttlXP = xpAmt; }
            public XPAwardage(int mult, int xpAmt) { timesAwarded = mult; ttlXP = xpAmt; }

            /**
             * The XP always adds, while the count rises only for awards regarded as achievements,
             * e.g. the Saturday doubling adds XP without a new count.
             */
            public void add(int iXP, boolean bRegardAsAchievmnt) {
                if (bRegardAsAchievmnt) { ++timesAwarded; }
                ttlXP += iXP;
            }

            public void add(int iXP) { add(iXP, true); }
        }

        /**
         * The scores list is copied into a new ArrayList, so later changes to the caller's list do
         * not affect this status.
         */
        public RoundStatus(String sCourse, List<Integer> scores_, int iHole, LatLng iPos) {
            courseName = sCourse;
            scores = new ArrayList<Integer>(scores_);
            xpBreakdown = new HashMap<String, XPAwardage>();
            laying = iHole;
            pos = iPos;

            Random random = new Random();
            randoSeed = random.nextLong();
        }

        /**
         * Builds a fixed status on hole 1 at a fixed position; every score entry is 4, so the
         * logged total is four times the entry count.
         */
        public static RoundStatus fakeRoundStatus() {
            List<Integer> scores = new ArrayList<Integer>();
            String rec = "4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4,4";
            String[] scoreList = rec.split(",");
            int iTotalScore = 0;
            for (String s : scoreList) {
                int iHolescore = Integer.parseInt(s);
                iTotalScore += iHolescore;
                scores.add(iHolescore);
            }

            Tools.logD("loaded hole scores. total = " + iTotalScore);

            String holenum = "1";
            int iHole = Integer.parseInt(holenum);

            String slat = "38.994012";
            String slon = "-77.177010";
            double lat = Double.parseDouble(slat);
            double lon = Double.parseDouble(slon);

            return new RoundStatus("Senatorial", scores, iHole, new LatLng(lat, lon));
        }

        /**
         * Returns null for a missing node. Course, score, laying, lat and lon elements are
         * required, while xpbreakdown and loadseed are optional.
         */
        public static RoundStatus from_xml(XmlNode statusNode) {
            if (statusNode == null) {
                return null;
            }
            String courseName = statusNode.xpathSingle("status/course").text;

            String scoreNodeValue = statusNode.xpathSingle("status/score").text;
            List<Integer> scores = new ArrayList<Integer>();
            int iTotalScore = 0;
            // A score element with no text yields an empty score list and a total of 0.
            if (scoreNodeValue != null) {
                String[] scoreList = scoreNodeValue.split(",");
                for (String s : scoreList) {
                    int iHolescore = Integer.parseInt(s);
                    iTotalScore += iHolescore;
                    scores.add(iHolescore);
                }
            }

            Tools.logD("loaded hole scores. total = " + iTotalScore);

            int iHole = Integer.parseInt(statusNode.xpathSingle("status/laying").text);

            double lat = Double.parseDouble(statusNode.xpathSingle("status/lat").text);
            double lon = Double.parseDouble(statusNode.xpathSingle("status/lon").text);

            RoundStatus status = new RoundStatus(courseName, scores, iHole, new LatLng(lat, lon));

            // Each saved awardage restores its count and total exactly, rather than replaying
            // awards.
            XmlNode breakdownNode = statusNode.xpathSingle("status/xpbreakdown");
            if (breakdownNode != null) {
                for (XmlNode node : breakdownNode.xpath("xpbreakdown/awardage")) {
                    String rsn = node.xpathSingle("awardage/reason").text;
                    int timesAwarded = Integer.parseInt(node.xpathSingle("awardage/mult").text);
                    int ttlXP = Integer.parseInt(node.xpathSingle("awardage/totalxp").text);

                    status.xpBreakdown.put(rsn, new XPAwardage(timesAwarded, ttlXP));
                }
            }

            XmlNode randoSeedNode = statusNode.xpathSingle("status/loadseed");
            if (randoSeedNode != null) {
                status.randoSeed = Long.parseLong(randoSeedNode.text);
            }
            return status;
        }

        /**
         * Writes the elements that from_xml reads back; pos must be non-null, and breakdown
         * entries come out in HashMap order.
         */
        public String to_xml() {
            String str = "<status><type>in_round</type>";
            str += "<course>" + courseName + "</course>";

            str += "<loadseed>" + randoSeed + "</loadseed>";
            str += "<score>" + GameSaveHelper.intListToStr(scores) + "</score>";
            str += "<laying>" + laying + "</laying>";
            str += "<lat>" + pos.latitude + "</lat>";
            str += "<lon>" + pos.longitude + "</lon>";
            str += "<xpbreakdown>";

            for (String rsn : xpBreakdown.keySet()) {
                XPAwardage awdg = xpBreakdown.get(rsn);
                str += "<awardage><reason>" + rsn + "</reason><mult>" + awdg.timesAwarded + "</mult><totalxp>" + awdg.ttlXP + "</totalxp></awardage>";
            }

            str += "</xpbreakdown>";
            str += "</status>";
            return str;
        }
    }

    /**
     * One day's tournament state. The flags record playing, posting and withdrawal, and score is
     * -1 until a score is posted.
     */
    public static class TourneyInfo {
        public Calendar dayOfTourney;
        public boolean posted;
        public boolean playingTourneyRound;
        public boolean withdrew;
        public int score;

        public TourneyInfo(Calendar day, boolean posted_, boolean playingTourneyRound_, boolean withdrew_) {
            dayOfTourney = day;
            posted = posted_;
            playingTourneyRound = playingTourneyRound_;
            withdrew = withdrew_;
            score = -1;
        }

        public String to_xml() {
            String str = "<tourney>";
            str += "<year>" + dayOfTourney.get(Calendar.YEAR) + "</year>";
            // Calendar.MONTH is zero-based, and from_xml passes it straight back to Calendar.set,
            // so the stored value is never shifted by one.
            str += "<month>" + dayOfTourney.get(Calendar.MONTH) + "</month>";
            str += "<day>" + dayOfTourney.get(Calendar.DAY_OF_MONTH) + "</day>";
            str += "<playing>" + (playingTourneyRound? "1": "0") + "</playing>";
            str += "<posted>" + (posted? "1": "0") + "</posted>";
            str += "<withdrew>" + (withdrew? "1": "0") + "</withdrew>";
            str += "<score>" + score + "</score>";
            str += "</tourney>";
            return str;
        }

        /**
         * Compares only the year, month and day-of-month fields as each Calendar reports them in
         * its own time zone; the time of day is ignored.
         */
        public boolean isSameDay(Calendar rhs) {
            if (this.dayOfTourney.get(Calendar.YEAR) != rhs.get(Calendar.YEAR)) {
                return false;
            }

            if (this.dayOfTourney.get(Calendar.MONTH) != rhs.get(Calendar.MONTH)) {
                return false;
            }

            if (this.dayOfTourney.get(Calendar.DAY_OF_MONTH) != rhs.get(Calendar.DAY_OF_MONTH)) {
                return false;
            }

            return true;
        }

        /**
         * Starts from DailyTournament.getTimePST and overrides the date and hour; minutes and
         * seconds keep the values from that call.
         */
        public static Calendar getDayAtNoon(int year, int month, int day) {
            Calendar pst = DailyTournament.getTimePST(); // PST
            pst.set(Calendar.YEAR, year);
            pst.set(Calendar.MONTH, month);
            pst.set(Calendar.DAY_OF_MONTH, day);
            pst.set(Calendar.HOUR_OF_DAY, 12);
            return pst;
        }

        /**
         * Returns null for a missing node. Date, posted and playing are required, while withdrew
         * and score fall back to false and -1 when missing or unparsable.
         */
        public static TourneyInfo from_xml(XmlNode ti) {
            if (ti == null) { return null; }

            Calendar day = getDayAtNoon(
                Integer.parseInt(ti.xpathSingle("tourney/year").text),
                Integer.parseInt(ti.xpathSingle("tourney/month").text),
                Integer.parseInt(ti.xpathSingle("tourney/day").text));

            boolean posted = Integer.parseInt(ti.xpathSingle("tourney/posted").text) == 1;
            boolean bplaying = Integer.parseInt(ti.xpathSingle("tourney/playing").text) == 1;
            boolean withdrew = false;
            int score = -1;
            try {
                withdrew = Integer.parseInt(ti.xpathSingle("tourney/withdrew").text) == 1;
            } catch (Exception e) {
                // older saves have no withdrew entry
            }

            try {
                score = Integer.parseInt(ti.xpathSingle("tourney/score").text);
            } catch (Exception e) {}

            TourneyInfo tinfo = new TourneyInfo(day, posted, bplaying, withdrew);
            tinfo.score = score;
            return tinfo;
        }

        /**
         * Returns null on a double-XP Saturday; otherwise a fresh, unplayed info for the current
         * day from DailyTournament.getTimePST.
         */
        public static TourneyInfo getNew() {
            Calendar pst = DailyTournament.getTimePST(); // PST

            if (DailyTournament.isItHashtagDoubleXpSaturday()) {
                return null;
            }

            return new TourneyInfo(pst, false, false, false);
        }
    }
}
