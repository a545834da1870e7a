// Stand-in for com.firebase.ui.auth.IdpResponse (firebase-ui-auth is not served here): which provider a sign-in of
// the AuthUI stand-in used, or its error.
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.AuthCredential;

public class IdpResponse {
    private static final String EXTRA_PROVIDER = "extra_idp_response_provider";

    private final String providerType;
    private final FirebaseUiException error;

    IdpResponse(String providerType, FirebaseUiException error) {
        this.providerType = providerType;
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PROVIDER)) return null;
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER), null);
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_PROVIDER, providerType);
    }

    public String getProviderType() {
        return providerType;
    }

    public FirebaseUiException getError() {
        return error;
    }

    /** Only a merge conflict of an anonymous upgrade carries a credential; the local sign-in never has one. */
    public AuthCredential getCredentialForLinking() {
        return null;
    }
}
