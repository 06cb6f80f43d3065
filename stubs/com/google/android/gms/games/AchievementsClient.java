// Stand-in for Google Play Games (achievements): the game server can't be had here. Unlocks are
// recorded per player in <files>/play-games-server/achievements.properties (key "player/id", value
// the unlock time in ms); the achievements screen is a plain Intent.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.Properties;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.stub.SHOW_ACHIEVEMENTS";

    private final File root;
    private final String player;

    AchievementsClient(Context context, GoogleSignInAccount account) {
        this.root = ServerStore.root(context);
        this.player = ServerStore.playerOf(account);
    }

    public void unlock(String id) {
        if (player == null || id == null) return;
        synchronized (ServerStore.LOCK) {
            try {
                File f = file(root);
                Properties p = ServerStore.readProps(f);
                if (p.getProperty(player + "/" + id) == null) {
                    p.setProperty(player + "/" + id, Long.toString(System.currentTimeMillis()));
                    ServerStore.writeProps(f, p);
                }
            } catch (IOException e) {
                // like the real unlock, fire and forget
            }
        }
    }

    public Task<Intent> getAchievementsIntent() {
        if (player == null) return ServerStore.signInRequired();
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    /** Test hook: whether the player has unlocked the achievement. */
    public static boolean isUnlocked(Context context, String player, String id) {
        return unlockedIds(context, player).contains(id);
    }

    /** Test hook: the ids of the achievements the player has unlocked. */
    public static Set<String> unlockedIds(Context context, String player) {
        Set<String> ids = new TreeSet<>();
        synchronized (ServerStore.LOCK) {
            try {
                for (String key : ServerStore.readProps(file(ServerStore.root(context))).stringPropertyNames()) {
                    if (key.startsWith(player + "/")) ids.add(key.substring(player.length() + 1));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return ids;
    }

    private static File file(File root) {
        return new File(root, "achievements.properties");
    }
}
