// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth needs Google Play services):
// no Google account is signed in on this host.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }
}
