// Stand-in for Google Play Games (leaderboards): the game server can't be had here. Each
// leaderboard's scores live in <files>/play-games-server/leaderboard-<id>.properties, one entry per
// time span and player: key "SPAN/player", value "bestScore period submittedMs". Daily and weekly
// spans are periods of Pacific time (weeks start on Sunday). Scores may be submitted to and loaded
// from any id; the metadata (display names) comes from the class-path file /leaderboards.properties
// and fails for an id it does not name. Which score wins is decided in better() below.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.stub.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    private static final String[] SPANS = {"DAILY", "WEEKLY", "ALL_TIME"}; // indexed by TIME_SPAN_*
    private static Properties config;

    private final File root;
    private final String player;

    LeaderboardsClient(Context context, GoogleSignInAccount account) {
        this.root = ServerStore.root(context);
        this.player = ServerStore.playerOf(account);
    }

    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public void release() {
            scores.release();
        }
    }

    /**
     * The real call sends the score in the background. This one writes it to the board file before
     * returning, through submitScoreImmediate, and drops the task along with any failure.
     */
    public void submitScore(String leaderboardId, long score) {
        submitScoreImmediate(leaderboardId, score);
    }

    /**
     * Answers a Task of Void with a null result, where the real client's task carries
     * ScoreSubmissionData.
     */
    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        if (player == null) return ServerStore.signInRequired();
        if (leaderboardId == null) return Tasks.forException(new IllegalArgumentException("null leaderboard id"));
        try {
            record(root, leaderboardId, player, score, System.currentTimeMillis());
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection, int maxResults) {
        return loadTopScores(leaderboardId, span, collection, maxResults, false);
    }

    /**
     * The collection and forceReload arguments are ignored, so every stored score of the span
     * counts. The real client keeps public and friends collections apart and can bypass its cache.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int collection,
            int maxResults, boolean forceReload) {
        if (player == null) return ServerStore.signInRequired();
        try {
            List<Score> ranked = ranked(root, leaderboardId, span);
            List<Score> top = ranked.subList(0, Math.min(Math.max(maxResults, 0), ranked.size()));
            return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(top)), false));
        } catch (IOException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    /** Answers null data when the player has no score in the span. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int collection) {
        if (player == null) return ServerStore.signInRequired();
        try {
            LeaderboardScore mine = null;
            for (Score s : ranked(root, leaderboardId, span)) {
                if (s.holder.equals(player)) mine = s;
            }
            return Tasks.forResult(new AnnotatedData<>(mine, false));
        } catch (IOException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AnnotatedData<Leaderboard>> loadLeaderboardMetadata(String leaderboardId, boolean forceReload) {
        if (player == null) return ServerStore.signInRequired();
        try {
            String name = displayName(root, leaderboardId);
            if (name == null) {
                return ServerStore.fail(CommonStatusCodes.DEVELOPER_ERROR, "unknown leaderboard id: " + leaderboardId);
            }
            ArrayList<LeaderboardVariant> variants = new ArrayList<>();
            for (int span = 0; span < SPANS.length; span++) {
                variants.add(new Variant(span, ranked(root, leaderboardId, span).size()));
            }
            return Tasks.forResult(new AnnotatedData<>(new Board(name, variants), false));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Gives a plain Intent with this stub's action and the id as an extra, where the real client
     * gives one that opens the Play Games leaderboard screen.
     */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (player == null) return ServerStore.signInRequired();
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    /**
     * Test hook: sets the display name the server gives a leaderboard (e.g. the version leaderboard
     * "Min v32"), kept in <files>/play-games-server/leaderboard-names.properties over the class-path
     * list. A null name makes the server not know the id.
     */
    public static void setLeaderboardName(Context context, String leaderboardId, String displayName) {
        editNames(context, leaderboardId, displayName == null ? "" : displayName);
    }

    /** Test hook: submits a score as any player, e.g. a rival. */
    public static void submitScoreAs(Context context, String player, String leaderboardId, long score) {
        try {
            record(ServerStore.root(context), leaderboardId, player, score, System.currentTimeMillis());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The order rule: golf scores, lower wins, unless the board's "<id>.order=higher" says so. */
    static boolean better(String leaderboardId, long a, long b) {
        boolean higherWins = "higher".equals(config().getProperty(leaderboardId + ".order"));
        return higherWins ? a > b : a < b;
    }

    private static void record(File root, String id, String player, long score, long now) throws IOException {
        synchronized (ServerStore.LOCK) {
            File f = boardFile(root, id);
            Properties p = ServerStore.readProps(f);
            for (int span = 0; span < SPANS.length; span++) {
                String key = SPANS[span] + "/" + player;
                String period = period(span, now);
                Score old = parse(p.getProperty(key), player);
                if (old == null || !old.period.equals(period) || better(id, score, old.raw)) {
                    p.setProperty(key, score + " " + period + " " + now);
                }
            }
            ServerStore.writeProps(f, p);
        }
    }

    /** The span's current scores, best first (ties by earlier submission), ranks filled in. */
    private static List<Score> ranked(File root, String id, int span) throws IOException {
        if (id == null) throw new IllegalArgumentException("null leaderboard id");
        if (span < 0 || span >= SPANS.length) throw new IllegalArgumentException("unknown time span " + span);
        Properties p;
        synchronized (ServerStore.LOCK) {
            p = ServerStore.readProps(boardFile(root, id));
        }
        String prefix = SPANS[span] + "/", period = period(span, System.currentTimeMillis());
        List<Score> list = new ArrayList<>();
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith(prefix)) continue;
            Score s = parse(p.getProperty(key), key.substring(prefix.length()));
            if (s != null && s.period.equals(period)) list.add(s);
        }
        list.sort((x, y) -> better(id, x.raw, y.raw) ? -1 : better(id, y.raw, x.raw) ? 1 : Long.compare(x.time, y.time));
        for (int i = 0; i < list.size(); i++) {
            Score prev = i > 0 ? list.get(i - 1) : null;
            list.get(i).rank = prev != null && prev.raw == list.get(i).raw ? prev.rank : i + 1;
        }
        return list;
    }

    private static Score parse(String value, String holder) {
        if (value == null) return null;
        String[] f = value.split(" ");
        return new Score(holder, Long.parseLong(f[0]), f[1], Long.parseLong(f[2]));
    }

    private static String period(int span, long now) {
        if (span == LeaderboardVariant.TIME_SPAN_ALL_TIME) return "all";
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        c.setTimeInMillis(now);
        if (span == LeaderboardVariant.TIME_SPAN_WEEKLY) c.add(Calendar.DATE, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.DAY_OF_YEAR);
    }

    private static File boardFile(File root, String id) {
        return new File(root, "leaderboard-" + ServerStore.fileName(id) + ".properties");
    }

    private static File namesFile(File root) {
        return new File(root, "leaderboard-names.properties");
    }

    private static String displayName(File root, String id) throws IOException {
        if (id == null || id.endsWith(".order")) return null;
        Properties names;
        synchronized (ServerStore.LOCK) {
            names = ServerStore.readProps(namesFile(root));
        }
        String name = names.containsKey(id) ? names.getProperty(id) : config().getProperty(id);
        return name == null || name.isEmpty() ? null : name;
    }

    private static void editNames(Context context, String id, String name) {
        synchronized (ServerStore.LOCK) {
            try {
                File f = namesFile(ServerStore.root(context));
                Properties names = ServerStore.readProps(f);
                names.setProperty(id, name);
                ServerStore.writeProps(f, names);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static synchronized Properties config() {
        if (config == null) {
            config = new Properties();
            try (InputStream in = LeaderboardsClient.class.getResourceAsStream("/leaderboards.properties")) {
                if (in != null) config.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return config;
    }

    private static final class Score implements LeaderboardScore {
        final String holder, period;
        final long raw, time;
        long rank;

        Score(String holder, long raw, String period, long time) {
            this.holder = holder;
            this.raw = raw;
            this.period = period;
            this.time = time;
        }

        @Override public long getRawScore() { return raw; }
        @Override public long getRank() { return rank; }
        @Override public String getScoreHolderDisplayName() { return holder; }
        @Override public String toString() { return holder + ": " + raw + " (rank " + rank + ")"; }
    }

    private static final class Variant implements LeaderboardVariant {
        private final int span;
        private final long numScores;

        Variant(int span, long numScores) {
            this.span = span;
            this.numScores = numScores;
        }

        @Override public int getTimeSpan() { return span; }
        /**
         * Always public, matching the collection argument that the load methods ignore.
         */
        @Override public int getCollection() { return COLLECTION_PUBLIC; }
        @Override public long getNumScores() { return numScores; }
    }

    private static final class Board implements Leaderboard {
        private final String name;
        private final ArrayList<LeaderboardVariant> variants;

        Board(String name, ArrayList<LeaderboardVariant> variants) {
            this.name = name;
            this.variants = variants;
        }

        @Override public String getDisplayName() { return name; }
        @Override public ArrayList<LeaderboardVariant> getVariants() { return variants; }
    }
}
