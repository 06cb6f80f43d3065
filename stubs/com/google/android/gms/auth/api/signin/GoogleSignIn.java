// Stand-in for Google Sign-In's entry point: the Google sign-in service can't be reached here.
// The "sign-in screen" is whoever answers getSignInIntent() (the launcher or a test): it returns a
// result Intent carrying the chosen player name in EXTRA_DISPLAY_NAME, or null / no name to decline.
// The last signed-in name is kept in the app's SharedPreferences so later silent sign-ins succeed.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Action of the intent returned by GoogleSignInClient.getSignInIntent(). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.STUB_SIGN_IN";
    /** Extra of the sign-in screen's result Intent holding the chosen player's display name. */
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    static final String PREFS = "stub_google_signin";
    static final String KEY_NAME = "accountName";

    private static volatile Context appContext;
    private static volatile GoogleSignInOptions pendingOptions;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_DISPLAY_NAME);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "sign-in declined")));
        }
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putString(KEY_NAME, name).commit();
        GoogleSignInOptions opts = pendingOptions;
        return Tasks.forResult(new GoogleSignInAccount(name, opts != null && opts.serverClientId != null));
    }

    static void rememberPendingOptions(GoogleSignInOptions options) {
        pendingOptions = options;
    }

    static SharedPreferences prefs() {
        Context c = appContext;
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
