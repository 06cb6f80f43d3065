// Stand-in for Google Play Games (the game server's storage): the game server can't be had here,
// so its data is kept in plain files under <app files folder>/play-games-server, which last
// between runs. One lock guards them all; the clients call in from the main and worker threads.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

final class ServerStore {
    static final Object LOCK = new Object();

    private ServerStore() {}

    static File root(Context context) {
        return new File(context.getFilesDir(), "play-games-server");
    }

    /** The player is the signed-in account's display name; null when no one is signed in. */
    static String playerOf(GoogleSignInAccount account) {
        if (account == null) return null;
        return account.getDisplayName() == null ? "" : account.getDisplayName();
    }

    /** A name made safe for a file name. */
    static String fileName(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static Properties readProps(File f) throws IOException {
        Properties p = new Properties();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) { p.load(in); }
        }
        return p;
    }

    static void writeProps(File f, Properties p) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) { p.store(out, null); }
    }

    static byte[] readBytes(File f) throws IOException {
        return f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    static void writeBytes(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static <T> Task<T> fail(int statusCode, String message) {
        return Tasks.forException(new ApiException(new Status(statusCode, message)));
    }

    static <T> Task<T> signInRequired() {
        return fail(CommonStatusCodes.SIGN_IN_REQUIRED, "no player is signed in");
    }
}
