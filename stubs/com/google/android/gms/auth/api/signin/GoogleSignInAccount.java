// Stand-in for a signed-in Google account: the Google sign-in service can't be reached here.
// The account is just the player name chosen on the sign-in screen.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String displayName;
    private final String serverAuthCode;

    GoogleSignInAccount(String displayName, boolean withServerAuthCode) {
        this.displayName = displayName;
        this.serverAuthCode = withServerAuthCode ? "stub-auth-code:" + displayName : null;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Non-null only when the options asked for requestServerAuthCode. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount[" + displayName + "]";
    }
}
