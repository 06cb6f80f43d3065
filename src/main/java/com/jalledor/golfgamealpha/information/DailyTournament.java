/*
 * Works out the daily golf tournament in Pacific time and keeps its scores current. Each day
 * except Saturday maps by weekday to a leaderboard ID and an entrant-counter ID. The course is
 * picked by rotating through the eligible courses with a day number that skips Saturdays.
 * TourneyThread runs as an AsyncTask or a plain Runnable; it resolves today's and yesterday's
 * scores through TourneyScoresGetter and TourneyLeaderboard callbacks, tracked by a shared request
 * counter, then sleeps on a lock until a countdown tick, a retry or midnight. At rollover it
 * builds a new DailyTournament, clears the scores and tells TourneyUpdateListener objects, while
 * TT_CountdownListener objects get the time left until midnight.
 */
package com.jalledor.golfgamealpha.information;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Tools;
import com.jalledor.golfgamealpha.utility.CourseInfo;
import com.instacart.library.truetime.TrueTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * One day's tourney data. The constructor is private, so instances come only from
 * getTodaysTourney, which returns null on Saturdays instead of building one.
 */
public class DailyTournament {

    // Leaderboard IDs!
    public static final String ENTRANTS_MONDAY = "CgkIwMWtorQCEAIQHA";
    /**
     * There is no Saturday counter or leaderboard, so the day lookups below return null for
     * Saturday.
     */
    public static final String ENTRANTS_TUESDAY = "CgkIwMWtorQCEAIQHQ";
    public static final String ENTRANTS_WEDNESDAY = "CgkIwMWtorQCEAIQHg";
    public static final String ENTRANTS_THURSDAY = "CgkIwMWtorQCEAIQHw";
    public static final String ENTRANTS_FRIDAY = "CgkIwMWtorQCEAIQIA";
    public static final String ENTRANTS_SUNDAY = "CgkIwMWtorQCEAIQIQ";

    public static final String LEADERBOARD_MONDAY = "CgkIwMWtorQCEAIQFg";
    public static final String LEADERBOARD_TUESDAY = "CgkIwMWtorQCEAIQFw";
    public static final String LEADERBOARD_WEDNESDAY = "CgkIwMWtorQCEAIQGA";
    public static final String LEADERBOARD_THURSDAY = "CgkIwMWtorQCEAIQGQ";
    public static final String LEADERBOARD_FRIDAY = "CgkIwMWtorQCEAIQGg";
    public static final String LEADERBOARD_SUNDAY = "CgkIwMWtorQCEAIQGw";

    public static final int FIRST_COURSE_INDEX = 0;

    // The day from which tourney day numbers are counted.
    public static final Calendar FIRST_DAY_FOR_CURRENT_VERSION;
    static {
        // getTimePST may still use the device clock here, but only its Pacific time zone matters
        // because every date and time field is set explicitly below.
        FIRST_DAY_FOR_CURRENT_VERSION = getTimePST();
        FIRST_DAY_FOR_CURRENT_VERSION.set(2016, Calendar.DECEMBER, 12, 0, 0, 0);
        // set(year, month, day, h, m, s) leaves the millisecond field as read from the clock, so
        // it is cleared here to make the start an exact midnight.
        FIRST_DAY_FOR_CURRENT_VERSION.set(Calendar.MILLISECOND, 0);
    }

    // The digestible daily tourney data!
    public String leaderboardID, entrantCounterID;
    /**
     * Filled by the constructor; courseIndex is the course's position in the full course list, or
     * -1 when no course list was given.
     */
    public CourseInfo course;
    public int courseIndex;
    public int year, dayOfYear, month, dayOfMonth, dayOfWeek;

    // Pacific time, taken from TrueTime once that is initialized.
    public static  Calendar getTimePST() {
        // Until TrueTime is initialized this returns the device clock's time, only moved into the
        // Pacific zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        if (!TrueTime.isInitialized()) return cal;
        cal.setTimeInMillis(TrueTime.now().getTime());
        return cal;
    }

    /**
     * Saturday is the day with no tourney; postUserScore checks this to skip posting.
     */
    public static boolean isItHashtagDoubleXpSaturday() {
        int dayOfWeek = getTimePST().get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY;
    }

    /**
     * next keeps the milliseconds of its own clock read, is moved to 00:00:00 today and then one
     * day on; at 23:59:00.000 the result is 60000. Calendar.add applies DST, so a 23- or 25-hour
     * day still comes out right.
     */
    public static int millisToMidnight() {
        Calendar now = getTimePST();
        Calendar next = getTimePST();
        next.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0, 0);
        next.add(Calendar.DAY_OF_YEAR, 1);
        return (int)(next.getTimeInMillis() - now.getTimeInMillis());
    }

    /**
     * The result lies between 500 and 1499: at x.200 s it returns 1299, so the sleeper wakes near
     * the half-second mark of the next second.
     */
    public static int millisToNextHalfSecond() {
        Calendar now = getTimePST();
        return 1499 - now.get(Calendar.MILLISECOND);
    }

    // Counts the tourney days since the version start, leaving out Saturdays.
    public static int _getCompletedTourneyDaysSinceVersionStart(Calendar currentDay) {

        // The elapsed day number, without discounting weekends.
        int daysElapsed = (int)TimeUnit.MILLISECONDS.toDays(currentDay.getTimeInMillis() + currentDay.get(Calendar.DST_OFFSET)
                - FIRST_DAY_FOR_CURRENT_VERSION.getTimeInMillis() - FIRST_DAY_FOR_CURRENT_VERSION.get(Calendar.DST_OFFSET));

        // The number of days from the start to the end of the first week.
        int daysAfterFirstWeek = Calendar.SATURDAY - FIRST_DAY_FOR_CURRENT_VERSION.get(Calendar.DAY_OF_WEEK);

        // First specific conditional: elapsed is in the first week, easy!
        if (daysElapsed <= daysAfterFirstWeek) return daysElapsed;

        // Shift the elapsed time, to leave off the days before the first weekend.
        daysElapsed -= (daysAfterFirstWeek+1);

        // Number of weekend days elapsed.
        int weekendsElapsed = daysElapsed / 7;

        // The total number of days elapsed, subtracting out all the weekend days.
        int totalElapsed = daysAfterFirstWeek + (daysElapsed - weekendsElapsed);

        // For a start day that is a Monday, daysAfterFirstWeek is 5: Monday to Friday give 0 to 4,
        // and the first Saturday (5) and Sunday (6) both give 5. The next Monday, 7 elapsed,
        // shifts to 1 and gives 6; day 13 shifts to 7, drops one Saturday and gives 11. A Saturday
        // thus shares its number with the following Sunday. Adding each DST_OFFSET keeps a summer
        // midnight a whole number of days from the winter start, since toDays truncates.
        return totalElapsed;
    }

    /**
     * The day number for the current Pacific time; TourneyLeaderboard instances are keyed by this
     * value.
     */
    public static int getCompletedTourneyDaysSinceVersionStart() {
        return _getCompletedTourneyDaysSinceVersionStart(getTimePST());
    }

    /**
     * Only getTodaysTourney calls this, and never on a Saturday, so the IDs set at the end are
     * non-null.
     */
    private DailyTournament(List<CourseInfo> courses, Calendar today, int backendMinV) {
        // A null course list leaves the tourney with no course, but the date and leaderboard
        // fields are still set.
        if (courses != null) {
            // Some courses only join the daily rotation from a given backend version on.
            List<CourseInfo> dailies = new ArrayList<>();
            for (int i=0; i<courses.size(); i++) {
                CourseInfo course = courses.get(i);

                boolean isDaily = true;

                // Names are matched exactly. With backendMinV at its default of 0, all three of
                // these courses leave the rotation.
                if (course.name.equals("Hoarder's Park") && backendMinV < 25)
                    isDaily = false;
                if (course.name.equals("Pheasant Valley") && backendMinV < 26)
                    isDaily = false;
                if (course.name.equals("Crossroads Club") && backendMinV < 27)
                    isDaily = false;

                if (isDaily) dailies.add(course);
            }
            // Rotation example: with 5 eligible courses and day number 11, the index is 11 % 5 =
            // 1. An empty eligible list makes the modulo throw ArithmeticException.
            int daysSinceVstart = _getCompletedTourneyDaysSinceVersionStart(today);
            int courseIndex = daysSinceVstart % dailies.size();
            course = dailies.get(courseIndex);
            // The stored index refers to the full list, so it differs from the rotation index
            // whenever an earlier course was filtered out.
            this.courseIndex = courses.indexOf(course);
        } else {
            courseIndex = -1;
            course = null;
        }

        // These date fields are a snapshot of the given day; isStale later compares dayOfYear
        // against the current Pacific date.
        dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
        dayOfYear = today.get(Calendar.DAY_OF_YEAR);
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        dayOfMonth = today.get(Calendar.DAY_OF_MONTH);

        // Both IDs come from the same weekday, so the score board and the entrant counter always
        // belong to the same day.
        leaderboardID = getLeaderboardForDay(today);
        entrantCounterID = getEntrantCounterForDay(today);
    }

    // Returns a PendingResult for the leaderboard submission of today's score.
    public PendingResult<Leaderboards.SubmitScoreResult> postScore(GoogleApiClient gac, int score) {
        // Submits to today's weekday leaderboard through the older GoogleApiClient API; the caller
        // handles the returned result.
        return Games.Leaderboards.submitScoreImmediate(gac, leaderboardID, score);
    }

    // Self-explanatorily stale.
    public boolean isStale() {
        // Only the day of year is compared, so the tourney turns stale as soon as the Pacific date
        // passes midnight.
        return dayOfYear != getTimePST().get(Calendar.DAY_OF_YEAR);
    }

    // Null tourney means that we're trying to lookup from Saturday, which is dead.
    public static boolean isStale(DailyTournament oldOne) {
        // On a Saturday, with a null tourney, this stays false until Sunday begins. A non-null
        // tourney is stale once its day has passed.
        return oldOne != null ? oldOne.isStale() : getTimePST().get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY;
    }

    // Saturdays have no counter, so they give null.
    public static String getEntrantCounterForDay(Calendar day) {
        // Weekday-to-counter map; an unmatched value leaves the result null, the same as Saturday.
        String daysCounterID = null;
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                daysCounterID = ENTRANTS_MONDAY;
                break;
            case Calendar.TUESDAY:
                daysCounterID = ENTRANTS_TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                daysCounterID = ENTRANTS_WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                daysCounterID = ENTRANTS_THURSDAY;
                break;
            case Calendar.FRIDAY:
                daysCounterID = ENTRANTS_FRIDAY;
                break;
            case Calendar.SATURDAY:
                break;
            case Calendar.SUNDAY:
                daysCounterID = ENTRANTS_SUNDAY;
                break;
            default:
                break;
        }
        return daysCounterID;
    }

    /**
     * Same weekday mapping as getEntrantCounterForDay, but to the score leaderboards; Saturday
     * yields null.
     */
    public static String getLeaderboardForDay(Calendar day) {
        String daysLeaderboardID = null;
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                daysLeaderboardID = LEADERBOARD_MONDAY;
                break;
            case Calendar.TUESDAY:
                daysLeaderboardID = LEADERBOARD_TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                daysLeaderboardID = LEADERBOARD_WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                daysLeaderboardID = LEADERBOARD_THURSDAY;
                break;
            case Calendar.FRIDAY:
                daysLeaderboardID = LEADERBOARD_FRIDAY;
                break;
            case Calendar.SATURDAY:
                break;
            case Calendar.SUNDAY:
                daysLeaderboardID = LEADERBOARD_SUNDAY;
                break;
            default:
                break;
        }
        return daysLeaderboardID;
    }

    // No tourney on Saturdays.
    public static DailyTournament getTodaysTourney(List<CourseInfo> courses, int backendMinV) {
        // The null returned on Saturday is what isStale(DailyTournament) and resolveScoresBLOCKING
        // treat as the no-tourney day.
        Tools.logD("whipping up a new tournament...");
        Calendar now = getTimePST();
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SATURDAY) {
            return null;
        }
        return new DailyTournament(courses, now, backendMinV);
    }

    /**
     * Subtracting a date rolls over month and year borders. On a Sunday this returns null, because
     * yesterday was Saturday.
     */
    public static String getYesterdaysLeaderboard() {
        Calendar now = getTimePST();
        now.add(Calendar.DATE, -1);
        return getLeaderboardForDay(now);
    }

    /**
     * Same as getYesterdaysLeaderboard but for the entrant counter; null on Sundays.
     */
    public static String getYesterdaysEntrantCounter() {
        Calendar now = getTimePST();
        now.add(Calendar.DATE, -1);
        return getEntrantCounterForDay(now);
    }

    public static String getTodaysLeaderboard() {
        return getLeaderboardForDay(getTimePST());
    }

    public static String getTodaysEntrantCounter() {
        return getEntrantCounterForDay(getTimePST());
    }

    // Reads the current entrant count and submits it plus one.
    public void incrementEntrants(final GoogleApiClient gac) {
        // The counter is kept as a score: the single top weekly public score is loaded with a
        // forced reload, and that value is taken as the current count.
        Games.Leaderboards.loadTopScores(gac, entrantCounterID, LeaderboardVariant.TIME_SPAN_WEEKLY, LeaderboardVariant.COLLECTION_PUBLIC, 1, true)
          .setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {
            @Override
            public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
                int entrants = 0;
                // A failed load or an empty board leaves entrants at 0, so the submission is 1.
                if (loadScoresResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                    LeaderboardScoreBuffer lsb = loadScoresResult.getScores();
                    if (lsb.getCount() > 0) entrants = (int) lsb.get(0).getRawScore();
                    // The score buffer is released once its single value has been read.
                    lsb.release();
                }
                Games.Leaderboards.submitScoreImmediate(gac, entrantCounterID, 1+entrants);
            }
        });
    }

    // Keeps today's and yesterday's tourney scores up to date and handles the day rollover.
    public static class TourneyThread extends AsyncTask<Void,Void,Void>
        implements Runnable, TourneyLeaderboard.OnScoreSubmitListener, TourneyLeaderboard.ResultListener, TourneyLeaderboard.EntrantsListener {

        /**
         * These codes route a value to a field in setScore; setUserRank accepts only the two user
         * codes.
         */
        public static final String SCORE_CODE_TOP_YESTERDAY = "TY";
        public static final String SCORE_CODE_TOP_TODAY = "TT";
        public static final String SCORE_CODE_USER_YESTERDAY = "UY";
        public static final String SCORE_CODE_USER_TODAY = "UT";
        public static final String SCORE_CODE_ENTRANTS_YESTERDAY = "EY";
        public static final String SCORE_CODE_ENTRANTS_TODAY = "ET";

        /**
         * Negative sentinels share the score fields with real scores: -1 unplayed, -2 unknown, -3
         * not applicable, -4 withdrew. That is why only positive values count as real scores.
         */
        public static final int USER_SCORE_NA = -3;
        public static final int USER_SCORE_WITHDREW = -4;

        /**
         * The poll interval of both wait loops in resolveScoresBLOCKING.
         */
        public static final int SCORE_RESOLUTION_RETRY_MILLIS = 1000;

        public static int MIN_PAYOUT = 100;
        public static int WIN_PAY_CONST = 200;
        public static double WIN_PAY_EXP = 0.7;
        public static double WIN_PAY_MULT = 1.5;

        private TourneyScoresGetter scoreGetter;

        public static final int USER_SCORE_UNPLAYED = -1;
        public static final int USER_SCORE_UNKNOWN = -2;

        /**
         * A weak reference keeps the thread from holding the activity alive, so get() can return
         * null once the activity is gone.
         */
        protected WeakReference<Activity> ctxtActivity;
        protected GoogleSignInAccount ctxtAccount;

        /**
         * These are volatile because stop() and the leaderboard callbacks write them from other
         * threads while doWork reads them in its loop.
         */
        protected volatile boolean scoresResolved, killFlag;

        /**
         * All start at USER_SCORE_UNKNOWN through wipeAllScores and are filled by setScore,
         * setUserRank and onEntrantsResult.
         */
        protected int userScoreToday, userScoreYesterday, todayEntrants, yesterdayEntrants;
        protected int topScoreToday, topScoreYesterday, topTiedToday, topTiedYesterday;
        protected long userRankYesterday, userRankToday;
        protected String leaderYesterday, leaderToday;
        protected String yesterdaysLBID, yesterdaysECID;

        List<CourseInfo> courses;
        protected DailyTournament currentTourney;

        protected List<TourneyUpdateListener> tourneyListeners;
        protected List<TT_CountdownListener> countdownListeners;

        private TourneyLeaderboard todayLeaderboard, yesterdayLeaderboard;

        public TourneyThread(GoogleSignInAccount ctxtAccount, Activity mainBoard, List<CourseInfo> courses) {
            this.ctxtActivity = new WeakReference<>(mainBoard);
            this.ctxtAccount = ctxtAccount;
            this.courses = courses;

            // Puts every score field into its unknown state before any request can be made.
            wipeAllScores();

            userWinnings = 0;

            activeLBRequests = 0;

            scoreGetter = new TourneyScoresGetter();

            // The activity must be a MainActivity. backendMinV falls back to 0 when unset, which
            // filters courses out in the constructor.
            int backendMinV = ((MainActivity)mainBoard).getDeviceInt("backendMinV", 0);
            currentTourney = getTodaysTourney(courses, backendMinV);

            // Yesterday's IDs are computed once, from the clock at construction.
            yesterdaysLBID = getYesterdaysLeaderboard();
            yesterdaysECID = getYesterdaysEntrantCounter();

            killFlag = true;  // Cleared once doWork() starts, unless stop() came first.
            scoresResolved = false;

            // The lock doWork waits on. stop() and addCountdownListener notify it to cut a sleep
            // short.
            syncLock = new Object();

            // Copy-on-write lists let listeners be added or removed from other threads while a
            // notification loop walks its own snapshot.
            tourneyListeners = new CopyOnWriteArrayList<>();
            countdownListeners = new CopyOnWriteArrayList<>();
        }

        public DailyTournament getDailyTournament() {
            return currentTourney;
        }

        /**
         * Resets the score, rank, leader and winnings fields only. Leaderboards and scoresResolved
         * are left alone, so the rollover code clears scoresResolved itself.
         */
        public void wipeAllScores() {
            userScoreToday = USER_SCORE_UNKNOWN;
            userScoreYesterday = USER_SCORE_UNKNOWN;
            topScoreToday = USER_SCORE_UNKNOWN;
            topScoreYesterday = USER_SCORE_UNKNOWN;
            yesterdayEntrants = USER_SCORE_UNKNOWN;
            this.todayEntrants = USER_SCORE_UNKNOWN;
            userRankYesterday = USER_SCORE_UNKNOWN;
            userRankToday = USER_SCORE_UNKNOWN;
            leaderYesterday = null;
            leaderToday = null;
            this.topTiedToday = USER_SCORE_UNKNOWN;
            this.topTiedYesterday = USER_SCORE_UNKNOWN;
            userWinnings = 0;
        }

        public int getUserScoreToday() {
            return userScoreToday;
        }

        public int getUserScoreYesterday() {
            return userScoreYesterday;
        }

        public int getTopScoreToday() {
            return topScoreToday;
        }

        public int getTopScoreYesterday() {
            return topScoreYesterday;
        }

        public int getTodayEntrants() { return this.todayEntrants; }

        public int getYesterdayEntrants() {
            return yesterdayEntrants;
        }

        public long getYesterdayUserRank() { return userRankYesterday; }

        public long getTodayUserRank() { return userRankToday; }

        public String getYesterdayLeader() { return leaderYesterday; }

        public String getTodayLeader() { return leaderToday; }

        public int getTopTiedYesterday() {
            return topTiedYesterday;
        }

        public int getTopTiedToday() {
            return topTiedToday;
        }

        /**
         * An unknown code is logged and returns before the notification hook. onNewScoreSet is
         * empty here, so notification only matters in an override.
         */
        public void setScore(String scoreCode, int score, boolean doEventNotification) {
            Tools.logW("setScore(" + scoreCode + "," + score + ");");
            if (scoreCode.equals(SCORE_CODE_USER_TODAY))
                this.userScoreToday = score;
            else if (scoreCode.equals(SCORE_CODE_USER_YESTERDAY))
                this.userScoreYesterday = score;
            else if (scoreCode.equals(SCORE_CODE_TOP_TODAY))
                this.topScoreToday = score;
            else if (scoreCode.equals(SCORE_CODE_TOP_YESTERDAY))
                this.topScoreYesterday = score;
            else if (scoreCode.equals(SCORE_CODE_ENTRANTS_TODAY))
                this.todayEntrants = score;
            else if (scoreCode.equals(SCORE_CODE_ENTRANTS_YESTERDAY))
                this.yesterdayEntrants = score;
            else {
                Tools.logW("Unknown score code '" + scoreCode + "', score not set!");
                return;
            }
            if (doEventNotification) onNewScoreSet(scoreCode);
        }

        /**
         * Codes other than the two user codes are ignored without a log.
         */
        public void setUserRank(String scoreCode, long rank) {
            if (scoreCode.equals(SCORE_CODE_USER_TODAY))
                this.userRankToday = rank;
            else if (scoreCode.equals(SCORE_CODE_USER_YESTERDAY))
                this.userRankYesterday = rank;
        }

        /**
         * Starts a refresh of today's entrants, so a new listener gets fresh numbers through
         * onScoresResolved once scores are resolved.
         */
        public void addUpdatesListener(TourneyUpdateListener listener) {
            this.tourneyListeners.add(listener);
            postUpdateTodayEntrants();
        }

        public void removeUpdatesListener(TourneyUpdateListener listener) { this.tourneyListeners.remove(listener); }

        /**
         * The wake makes doWork recompute its sleep; with a listener present this becomes a
         * half-second tick instead of the long wait.
         */
        public void addCountdownListener(TT_CountdownListener listener) {
            this.countdownListeners.add(listener);
            Tools.logD("Waking TT because new countdown listener...");
            synchronized (syncLock) {
                syncLock.notify();
            }
        }

        public void removeCountdownListener(TT_CountdownListener listener) { this.countdownListeners.remove(listener); }

        /**
         * Listeners receive the new tourney, which is null when the new day is a Saturday.
         */
        protected void notifyDayChange() {
            for (TourneyUpdateListener tul : tourneyListeners) {
                Tools.logD("letting " + tul + " know that it's a new day...");
                tul.onDayChange(currentTourney);
            }
        }

        /**
         * Sends the current values of the fields; entries still in a sentinel state arrive as
         * those negative codes.
         */
        protected void notifyScoresResolved() {
            for (TourneyUpdateListener tul : tourneyListeners) {
                tul.onScoresResolved(userScoreToday, topScoreToday, userScoreYesterday, topScoreYesterday,
                                        todayEntrants, yesterdayEntrants, userRankYesterday);
            }
        }

        /**
         * stopRequested covers a stop that comes before doWork starts, and killFlag ends a running
         * loop. Both are set before notify, so the woken loop sees them.
         */
        public void stop() {
            stopRequested = true;
            killFlag = true;
            synchronized (syncLock) {
                syncLock.notify();
            }
        }

        /**
         * A diagnostic that loads the metadata of yesterday's leaderboard and logs the score count
         * of each time-span and collection variant.
         */
        public void testNumScores() {
            Games.getLeaderboardsClient(ctxtActivity.get(), ctxtAccount)
              .loadLeaderboardMetadata(getYesterdaysLeaderboard(), true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<Leaderboard>>() {
                @Override
                public void onComplete(Task<AnnotatedData<Leaderboard>> task) {
                    Leaderboard l = task.getResult().get();
                    for (LeaderboardVariant v : l.getVariants())
                        Tools.logW("Time Span: " + v.getTimeSpan() + ", collection: " + v.getCollection() + ", num scores: " + v.getNumScores());
                }
            });
        }

        /**
         * The score is stored locally even on Saturday, but nothing is posted then.
         */
        public void postUserScore(int score, String scoreCode) {
            this.userScoreToday = score;
            int numTourneysSinceStart = _getCompletedTourneyDaysSinceVersionStart(getTimePST());

            // Don't post the score at all on double-x-saturday.
            if (isItHashtagDoubleXpSaturday()) return;

            LeaderboardsClient lc = Games.getLeaderboardsClient(ctxtActivity.get(), ctxtAccount);
            Tools.logW("submitting user score " + score + " to Games Leaderboard");
            // currentTourney is non-null here because getTodaysTourney returns null only on
            // Saturday, which has already returned.
            lc.submitScoreImmediate(currentTourney.leaderboardID, score);

            // Created lazily with today's day number if resolveScoresBLOCKING has not yet built
            // one; onScoreSubmit is the callback.
            if (this.todayLeaderboard == null) this.todayLeaderboard = new TourneyLeaderboard(numTourneysSinceStart);
            this.todayLeaderboard.postScore(this.userScoreToday, scoreCode, this);
        }

        /**
         * After the leaderboard accepts the score, the entrant count is refreshed through the
         * counted request path.
         */
        @Override
        public void onScoreSubmit() {
            Tools.logW("user score submitted successfully to firebase");
            postUpdateTodayEntrants();
        }

        /**
         * Posts only to the games leaderboard, then fills today's totals as if the user were the
         * sole entrant and notifies at once.
         */
        public void postUserScore_ABANDONED(int score) {
            this.userScoreToday = score;

            LeaderboardsClient lc = Games.getLeaderboardsClient(ctxtActivity.get(), ctxtAccount);
            Tools.logW("submitting user score " + score);
            lc.submitScoreImmediate(currentTourney.leaderboardID, score);
            this.todayEntrants = 1;
            this.topScoreToday = this.userScoreToday;
            notifyScoresResolved();
        }

        /**
         * Counts outstanding TourneyLeaderboard requests. The postUpdate and postRequestWinnings
         * methods increment it, onEntrantsResult and onResult decrement it, and
         * resolveScoresBLOCKING waits for it to reach zero.
         */
        private volatile int activeLBRequests;
        private int userWinnings;

        public int getUserEarningsFromYesterday() {
            return userWinnings;
        }

        @Override
        public void onEntrantsResult(int tourneyDay, int entrants, int topScore, String leader, int topTied) {
            Tools.logW("onEntrantsResult " + tourneyDay);
            if (this.todayLeaderboard != null && this.todayLeaderboard.getTourneyDay() == tourneyDay) {
                Tools.logW("onEntrantsResult " + entrants + " " + topScore);
                // A negative entrant count becomes 0. The top score, leader and tie count are
                // replaced only when a positive top score arrives, so an empty board keeps earlier
                // values.
                if (entrants < 0) this.todayEntrants = 0; else this.todayEntrants = entrants;
                if (topScore > 0) {
                    this.topScoreToday = topScore;
                    this.leaderToday = leader;
                    this.topTiedToday = topTied;
                }
            }

            if (this.yesterdayLeaderboard != null && this.yesterdayLeaderboard.getTourneyDay() == tourneyDay) {
                Tools.logW("onEntrantsResult (yesterday) " + entrants + " " + topScore);
                if (entrants < 0) this.yesterdayEntrants = 0; else this.yesterdayEntrants = entrants;
                if (topScore > 0) {
                    this.topScoreYesterday = topScore;
                    this.leaderYesterday = leader;
                    this.topTiedYesterday = topTied;
                }
            }

            // The decrement is under the same lock as the increments; the field is also volatile,
            // so the wait loops see the change.
            synchronized (this) { --activeLBRequests; }
            // Listeners are told only after resolution, so results that land while
            // resolveScoresBLOCKING is waiting don't cause extra notifications; doWork notifies at
            // the end of resolution.
            if (this.scoresResolved) notifyScoresResolved();
        }

        @Override
        public void onResult(int tourneyDay, boolean tie, int rank, int winnings) {
            // Answers the winnings request made by postRequestWinnings; only the winnings amount
            // is kept.
            this.userWinnings = winnings;
            // This answers the request postRequestWinnings counted.
            synchronized (this) { --activeLBRequests; }
        }

        public Map<String,Object> getYesterdayRankData(int userScore) {
            // Null on Sundays and before the first resolution, when no yesterday leaderboard
            // exists.
            if (this.yesterdayLeaderboard == null) return null;
            return yesterdayLeaderboard.getRankData(userScore);
        }

        public String getRankYesterday(int userScore) {
            Map<String,Object> rankData = getYesterdayRankData(userScore);
            if (rankData == null) return null;
            // The map must hold a Number under "rank" and a Boolean under "tie". A tied rank 3
            // gives "T3", an untied one gives "3".
            int rank = ((Number)rankData.get("rank")).intValue();
            boolean tie = (Boolean)rankData.get("tie");
            return tie ? "T"+rank : ""+rank;
        }

        public void onNewScoreSet(String scoreCode) {}
        /**
         * Setting scoresResolved ends the first wait loop in resolveScoresBLOCKING and makes
         * doWork skip resolution on its next pass.
         */
        public void onScoresUpdated() { scoresResolved = true; }

        /**
         * Blocks in sleep loops, so it must run on a worker thread; doWork calls it.
         */
        public boolean resolveScoresBLOCKING(GoogleSignInAccount ctxtAccount, WeakReference<Activity> activityRef) {

            // This is cleared before the cool-down check, so a cooled-down call leaves it false.
            // doWork then retries after its 7.5-minute interval.
            scoresResolved = false;

            // Yields no scores and a "false" return value while cooling down.
            if (scoreGetter.isCoolingDown()) return false;

            // Today's tourney day number, for the Firestore leaderboards.
            int numTourneysSinceStart = _getCompletedTourneyDaysSinceVersionStart(getTimePST());

            // The codes handed to the score getter; today's user score is not requested here.
            List<String> lbCodes = new ArrayList<>();

            if (this.currentTourney == null) {
                // It's Saturday: yesterday can be polled, but not today.
                lbCodes.add(SCORE_CODE_USER_YESTERDAY);
                // Saturday example: with a Monday start, a Saturday and the following Sunday both
                // give N = 5 while Friday gives 4, so N-1 is Friday's board.
                this.userScoreToday = USER_SCORE_NA;
                this.topScoreToday = USER_SCORE_NA;
                this.todayEntrants = USER_SCORE_NA;
                this.todayLeaderboard = null;
                this.yesterdayLeaderboard = new TourneyLeaderboard(numTourneysSinceStart-1);
                this.todayLeaderboard = null;
            } else {
                // Today's user score starts as N/A unless postUserScore already set it. The top
                // score stays as it was until onEntrantsResult reports a positive one.
                if (this.userScoreToday == USER_SCORE_UNKNOWN) this.userScoreToday = USER_SCORE_NA;
                // Today's entrants stay N/A until onEntrantsResult reports a count.
                this.todayEntrants = USER_SCORE_NA;
                this.todayLeaderboard = new TourneyLeaderboard(numTourneysSinceStart);

                if (this.currentTourney.dayOfWeek == Calendar.SUNDAY) {
                    // Yesterday was Saturday, so there was no tourney.
                    this.userScoreYesterday = USER_SCORE_NA;
                    this.topScoreYesterday = USER_SCORE_NA;
                    this.yesterdayEntrants = USER_SCORE_NA;
                    this.yesterdayLeaderboard = null;
                } else {
                    lbCodes.add(SCORE_CODE_USER_YESTERDAY);
                    this.yesterdayLeaderboard = new TourneyLeaderboard(numTourneysSinceStart-1);
                }
            }

            // The score getter fills the user and top scores for the listed codes; the two entrant
            // requests each raise the counter before they are sent.
            scoreGetter.getScoresAsync(this, ctxtAccount, activityRef, lbCodes);
            postUpdateYesterdayEntrants();
            postUpdateTodayEntrants();

            // Waiting continues only while scores are unresolved and requests are still open, so
            // it also ends once every entrant request has answered.
            while (!scoresResolved && activeLBRequests > 0)
                try { Thread.sleep(SCORE_RESOLUTION_RETRY_MILLIS); } catch (InterruptedException ie) {}

            // Fetch yesterday's winnings if the user played yesterday.
            if (userScoreYesterday > 0) {
                // Sentinels are negative, so winnings are fetched only for a real score from
                // yesterday; the loop waits for onResult to bring the counter back to zero.
                postRequestWinnings();
                while (activeLBRequests > 0)
                    try { Thread.sleep(SCORE_RESOLUTION_RETRY_MILLIS); } catch (InterruptedException ie) {}
            }

            // Returns true once the waits end, whether or not scoresResolved was set.
            return true;
        }

        public void postUpdateYesterdayEntrants() {
            // The counter rises before the request goes out, so a fast callback cannot decrement
            // it first and leave it at zero while work is still pending.
            if (yesterdayLeaderboard != null) { synchronized (this) { ++activeLBRequests; } yesterdayLeaderboard.requestEntrants(this); }
        }

        public void postUpdateTodayEntrants() {
            if (todayLeaderboard != null) { synchronized (this) { ++activeLBRequests; } todayLeaderboard.requestEntrants(this); }
        }

        /**
         * Sends yesterday's user score so the leaderboard can compute its winnings, which onResult
         * receives.
         */
        public void postRequestWinnings() {
            if (yesterdayLeaderboard != null) { synchronized (this) { ++activeLBRequests; } yesterdayLeaderboard.requestWinnings(userScoreYesterday, this); }
        }

        private Object syncLock;
        private volatile boolean stopRequested;

        public void doWork(GoogleSignInAccount ctxtAccount, WeakReference<Activity> activityRef) {

            // killFlag is taken from stopRequested here, so a stop() that ran before this point
            // keeps the loop from starting.
            killFlag = stopRequested;

            // If TrueTime can't be set up, getTimePST keeps using the device clock for every date
            // decision.
            if (Tools.initTrueTime()) Tools.logW("The for-realsies time is " + TrueTime.now().toString());
            else Tools.logW("Could not establish for-realsies time!");

            while (!killFlag) {

                // Launch a blocking score resolution and DON'T NOTIFY USERS OF COMPLETION if the thread was killed.
                if (!scoresResolved) {
                    // The boolean result is ignored. After a cooled-down call, listeners are still
                    // notified with the current fields and scoresResolved stays false.
                    resolveScoresBLOCKING(ctxtAccount, activityRef);
                    notifyScoresResolved();
                    if (killFlag) break;
                }

                // Sleep until the next countdown tick, the next resolution retry, or midnight, whichever comes first.
                int countdownM_resolution = scoresResolved ? (!countdownListeners.isEmpty() ? millisToNextHalfSecond() : 99999999) :
                                                                1000*60*7 + 30000;
                // Resolved with countdown listeners gives 500–1499 ms. Resolved without them gives
                // 99,999,999 ms, about 27.8 h, so midnight always wins. Unresolved gives 450,000
                // ms (7.5 min), so at 22:00 the sleep is min(7,200,000, 450,000) = 450,000.
                int countdownMillisSleeper = millisToMidnight();
                int countdownM = countdownMillisSleeper < countdownM_resolution ? countdownMillisSleeper : countdownM_resolution;

                // An already stale tourney skips the wait, so the rollover below runs at once.
                if (!isStale(this.currentTourney)) {
                    synchronized (syncLock) {
                        // The wait ends on the timeout, stop() or addCountdownListener.
                        try { syncLock.wait(countdownM); } catch (InterruptedException ie) {}
                    }
                    Tools.logD("TT awakens...");
                }

                if (killFlag) { Tools.logD("TT exits..."); break; }

                // Once we are awake, yank out a new Tourney every time we roll over.
                if (isStale(this.currentTourney) || millisToMidnight() < 30) {
                    // Within 30 ms of midnight counts as the rollover, and the loop below spins in
                    // 10 ms steps until the date really changes. Going from Friday to Saturday,
                    // the Friday tourney turns stale and is replaced by null.
                    Tools.logD("TT thread rolls past midnight...");

                    // Wait until the day has actually rolled over.
                    while (!isStale(this.currentTourney)) {
                        Tools.logD("the current tourney isn't stale yet...?");
                        try { Thread.sleep(10); } catch (InterruptedException ie) {}
                    }

                    // I guess it's a new day now.
                    Tools.logD("we're pretty sure it's the next day");
                    // backendMinV is read again, so a changed value takes effect in the new day's
                    // rotation.
                    int backendMinV = ((MainActivity)activityRef.get()).getDeviceInt("backendMinV", 0);

                    currentTourney = getTodaysTourney(courses, backendMinV);
                    wipeAllScores();
                    // Clearing this makes the next pass run a fresh resolution for the new day.
                    scoresResolved = false;

                    Tools.logD("new tourney = " + currentTourney + ".  notifying listeners of day change...");
                    notifyDayChange();
                }

                // With no countdown listeners there is nothing to tick, and the loop goes back to
                // compute its next sleep.
                if (countdownListeners.isEmpty()) continue;

                int millisToMidnight = millisToMidnight();
                // Each listener receives the same value, taken once per tick.
                for (TT_CountdownListener CL : countdownListeners) CL.notifyMillisToMidnight(millisToMidnight);
            }

            Tools.logD("DT thread exiting gracefully...");
            // Clearing the request lets a later doWork call start its loop again.
            stopRequested = false;
        }

        // Version for the android Async Task...
        @Override
        protected Void doInBackground(Void... voids) {
            // Both entry points run the same loop with the stored account and activity reference.
            this.doWork(ctxtAccount, ctxtActivity);
            return null;
        }

        // Version for a plain thread.
        @Override
        public void run() {
            this.doWork(ctxtAccount, ctxtActivity);
        }

        private static final String ESCAPE_ME = "gAbqq7y4pQgQMCLr6No3";
        /**
         * A diagnostic that reads one fixed document from the "tourney_data" collection and logs
         * its data, its absence or the failure.
         */
        public void testFirebaseCnx() {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            db.collection("tourney_data").document(ESCAPE_ME)
              .get()
              .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                  @Override
                  public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                      if (task.isSuccessful()) {
                          DocumentSnapshot document = task.getResult();
                          if (document.exists()) {
                              Tools.logW("DocumentSnapshot data: " + document.getData());
                          } else Tools.logW("No such document");
                      } else Tools.logW("get failed with ", task.getException());
                  }
            });
        }
    }

    /**
     * doWork calls onDayChange at each rollover; onScoresResolved is called after each resolution
     * and from onEntrantsResult.
     */
    public interface TourneyUpdateListener {
        void onDayChange(DailyTournament dailyTournament);
        /**
         * The arguments come from notifyScoresResolved in this order: today's user score, today's
         * top score, yesterday's user score, yesterday's top score, today's entrants, yesterday's
         * entrants, yesterday's user rank.
         */
        void onScoresResolved(int uT, int tT, int uY, int tY, int eT, int eY, long ryU);
    }

    /**
     * Called on each countdown tick of doWork, roughly once a second while at least one listener
     * is registered.
     */
    public interface TT_CountdownListener {
        void notifyMillisToMidnight(int millisToMidnight);
    }

    public static class TUL_Debug implements TourneyUpdateListener {
        public void onDayChange(DailyTournament dtn) {
            // A null tourney is printed as Saturday, matching what getTodaysTourney returns on
            // that day.
            Tools.logD("Day rolled over.  day of week is now " + (dtn != null ? dtn.dayOfWeek : Calendar.SATURDAY));
        }
        public void onScoresResolved(int uT, int tT, int uY, int tY, int eT, int eY, long ryU) {
            Tools.logD("DT scores resolved. User is (" + uY + "," + uT + "," + ryU + "), top is (" + tY + "," + tT +
                         ").   yesterday's tourney had " + eY + " entrants.  today's tourney has " + eT + " entrants.");
        }
    }

    /**
     * await() blocks, so this must be called off the main thread. It returns -2 for both values on
     * a failed load and -1 when the player has no score, matching USER_SCORE_UNKNOWN and
     * USER_SCORE_UNPLAYED.
     */
    public static ScoreAndRank lookupUserScore_BLOCKING(GoogleApiClient gac, String leaderboardID, int timeSpan) {
        Leaderboards.LoadPlayerScoreResult lpsr =
          Games.Leaderboards.loadCurrentPlayerLeaderboardScore(gac, leaderboardID, timeSpan, LeaderboardVariant.COLLECTION_PUBLIC).await();
        if (lpsr.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) return new ScoreAndRank(-2, -2);
        else {
            LeaderboardScore ls = lpsr.getScore();
            if (ls != null) return new ScoreAndRank((int)ls.getRawScore(), ls.getRank());
            else return new ScoreAndRank(-1, -1);
        }
    }

    /**
     * Blocking like lookupUserScore_BLOCKING, with -2 for a failed load and -1 for an empty board.
     * The buffer is released on both the empty path and the normal path.
     */
    public static int lookupTopScore_BLOCKING(GoogleApiClient gac, String leaderboardID, int timeSpan) {
        Leaderboards.LoadScoresResult lsr =
          Games.Leaderboards.loadTopScores(gac, leaderboardID, timeSpan, LeaderboardVariant.COLLECTION_PUBLIC, 1, true).await();
        if (lsr.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) return -2;
        else {
            LeaderboardScoreBuffer lsb = lsr.getScores();
            if (lsb.getCount() == 0) { lsb.release(); return -1; }
            int topScore = (int)lsb.get(0).getRawScore();
            lsb.release();
            return topScore;
        }
    }

    // The data package to help out lookupUserScore_BLOCKING...
    public static class ScoreAndRank {

        /**
         * Holds either a real score and rank or the -2 or -1 codes in both fields.
         */
        public int score;
        public long rank;

        public ScoreAndRank(int s, long r) {
            score = s;
            rank = r;
        }
    }
}
