/* Stand-in for part of the ONE store sign-in library, which can't be had here (see GaaSignInClient). */
package com.gaa.sdk.auth;

/** A sign-in's outcome: code 0 is success. */
public class SignInResult {

    private final int code;

    SignInResult(int code) {
        this.code = code;
    }

    public boolean isSuccessful() {
        return code == 0;
    }
}
