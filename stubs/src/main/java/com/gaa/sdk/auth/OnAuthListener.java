/* Stand-in for part of the ONE store sign-in library, which can't be had here (see GaaSignInClient). */
package com.gaa.sdk.auth;

public interface OnAuthListener {

    void onResponse(SignInResult signInResult);
}
