/*
 * Stand-in for the ONE store sign-in library's GaaSignInClient (com.gaa.sdk.auth), which can't be
 * had here. The stand-in store's user is always signed in, so the sign-in flow answers success, on
 * the main looper as the library delivers it.
 */
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;

import standin.StandInStore;

public class GaaSignInClient {

    private GaaSignInClient() {
    }

    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        StandInStore.post(() -> listener.onResponse(new SignInResult(0)));
    }
}
