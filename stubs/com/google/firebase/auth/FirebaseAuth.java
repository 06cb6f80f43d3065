// Stand-in for Firebase Authentication: the Firebase sign-in service can't be reached here.
// A credential is accepted when it carries a non-empty auth code; the user id is derived from it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String code = credential == null ? null : credential.authCode;
        if (code == null || code.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("credential carries no auth code"));
        }
        FirebaseUser user = new FirebaseUser(
                UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString());
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /** The user of the last successful sign-in, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
