// Stand-in for Google Drive's API constants: Drive can't be reached here; only the app-folder
// scope is used, when asking for sign-in scopes.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {}
}
