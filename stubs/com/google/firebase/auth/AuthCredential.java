// Stand-in for a Firebase Authentication credential: the Firebase sign-in service can't be reached
// here. It only carries the Play Games server auth code.
package com.google.firebase.auth;

public class AuthCredential {

    final String authCode;

    AuthCredential(String authCode) {
        this.authCode = authCode;
    }
}
