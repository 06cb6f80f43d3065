/*
 * Maps golf results onto Google Play Games achievements and leaderboard scores. processHoleScore
 * runs per hole with the score relative to par and the scorecard. It unlocks the matching
 * achievement from holeResultMap, then checks earlier holes for birdie and eagle streaks and
 * checks for a hole-in-one. processRoundComplete runs at round end: it unlocks the course's own
 * achievement, posts the round score to the course leaderboard and rewards a clean scorecard.
 * Every unlock goes through unlock, which needs the activity's signed-in account.
 */
package com.jalledor.golfgamealpha.utility;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.jalledor.golfgamealpha.Course;
import com.jalledor.golfgamealpha.MainActivity;
import com.jalledor.golfgamealpha.Scorecard;
import com.jalledor.golfgamealpha.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Achievements {
    /**
     * Play Games achievement IDs passed to unlock.
     */
    public static final String BIRDIE = "CgkIwMWtorQCEAIQAQ";
    public static final String EAGLE = "CgkIwMWtorQCEAIQBw";
    public static final String ALBATROSS = "CgkIwMWtorQCEAIQCA";
    public static final String BIRDIE_STREAK = "CgkIwMWtorQCEAIQEA";
    public static final String EAGLE_STREAK = "CgkIwMWtorQCEAIQEQ";
    public static final String ACE = "CgkIwMWtorQCEAIQEg";
    public static final String CLEAN_SCORECARD = "CgkIwMWtorQCEAIQEw";
    public static final String TIN_CUP_EASTER_EGG = "CgkIwMWtorQCEAIQFA";
    
    // hole score relative to par -> achievement for that result
    public static final Map<Integer,String> holeResultMap = new HashMap<>();
    static {
        holeResultMap.put(-1, BIRDIE);
        holeResultMap.put(-2, EAGLE);
        holeResultMap.put(-3, ALBATROSS);
    }
   
    /**
     * Unlocks through the achievements client of the account held by mainActivity. With no
     * signed-in account nothing happens, and any exception is swallowed. The result is false on
     * every path, so callers can't learn the outcome.
     */
    public static boolean unlock(MainActivity mainActivity, String achievementID) {
        try {
            GoogleSignInAccount account = mainActivity.getGoogleAccount(); 
            if (account != null) {
                AchievementsClient achievementsClient = Games.getAchievementsClient(mainActivity, account);
                achievementsClient.unlock(achievementID);
            }
        } catch (Exception ex) {
        }
        return false;
    }
    
    /**
     * Submits the score using the activity held by the weak reference. Unlike unlock it catches
     * nothing, and it returns false on every path.
     */
    public static boolean postRoundScore(WeakReference<Activity> mainActivity, GoogleSignInAccount account, String leaderboardID, int score) {
        LeaderboardsClient client = Games.getLeaderboardsClient(mainActivity.get(), account); 
        client.submitScore(leaderboardID, score);
        return false;
    }
    
    public static void processHoleScore(MainActivity mainActivity, int holeScoreToPar, int holeIdx, Scorecard scorecard) {
        // Results other than -1, -2 or -3 end here, so the streak and ace checks below only run
        // for birdie, eagle or albatross.
        if (!holeResultMap.containsKey(holeScoreToPar)) {
            return;
        }
        
        unlock(mainActivity, holeResultMap.get(holeScoreToPar));
        
        if (holeScoreToPar == -1) {
            // check for a streak of 5 birdies
            int streakLen = 1;
            // Walks back from the previous hole counting consecutive birdies and stops at the
            // first non-birdie. The current hole counts as 1, so four earlier birdies in a row
            // reach 5 and unlock the streak. A longer run also stops at 5, so the unlock fires
            // again on each birdie that ends a run of 5 or more.
            for (int i = holeIdx - 1; i >= 0; i--) {
                if (scorecard.getHoleScoreToPar(i) == -1) {
                    ++streakLen;
                    if (streakLen == 5) {
                        unlock(mainActivity, BIRDIE_STREAK);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // holeIdx > 0 keeps the look-back at index holeIdx - 1 inside the scorecard.
        if (holeScoreToPar == -2 && holeIdx > 0) {
            // check for 2 eagles in a row
            if (scorecard.getHoleScoreToPar(holeIdx - 1) == -2) {
                unlock(mainActivity, EAGLE_STREAK);
            }
        }
        // hole-in-one
        if (scorecard.getHolePar(holeIdx) + holeScoreToPar == 1) {
            // Strokes equal par plus score-to-par, so a sum of 1 means a single stroke; for
            // example, par 3 at -2 gives 1. Because of the early return, this is only reached on
            // par 2, 3 or 4 holes.
            unlock(mainActivity, ACE);
        }
    }
    
    /**
     * mainActivity must hold a MainActivity because the unlocks cast it. account is only used for
     * the leaderboard post, which is skipped when either it or the course leaderboard ID is null.
     */
    public static void processRoundComplete(WeakReference<Activity> mainActivity, GoogleSignInAccount account, Course course, Scorecard scorecard, int totalScoreVsPar) {
        if (course.getAchievementID() != null) {    
            Tools.logD("unlocking course-completion achievement...");
            unlock((MainActivity)mainActivity.get(), course.getAchievementID());
        } else {
            Tools.logD("course-completion achievement was null!");
        }
        
        if ((course.getLeaderboardID() != null) && (account != null)) {
            postRoundScore(mainActivity, account, course.getLeaderboardID(), totalScoreVsPar);
        }
        
        if (scorecard.isClean()) {
            unlock((MainActivity)mainActivity.get(), CLEAN_SCORECARD);
        }
    }
}
