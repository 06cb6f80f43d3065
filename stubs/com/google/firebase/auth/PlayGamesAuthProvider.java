// Stand-in for Firebase's Play Games auth provider: the Firebase sign-in service can't be reached
// here. It wraps the server auth code into a credential.
package com.google.firebase.auth;

public final class PlayGamesAuthProvider {

    private PlayGamesAuthProvider() {}

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(serverAuthCode);
    }
}
