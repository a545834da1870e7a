// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth-base needs Google Play services):
// there are no Google accounts on this host, so no token can be had.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope, Bundle extras) throws IOException {
        throw new IOException("No Google account " + (account == null ? "" : account.name) + " on this device");
    }
}
