// Stand-in for Google Sign-In's client: the Google sign-in service can't be reached here.
// Silent sign-in answers from the account remembered in the app's preferences (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        SharedPreferences prefs = GoogleSignIn.prefs();
        String name = prefs == null ? null : prefs.getString(GoogleSignIn.KEY_NAME, null);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(name, options != null && options.serverClientId != null));
    }

    public Intent getSignInIntent() {
        GoogleSignIn.rememberPendingOptions(options);
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}
