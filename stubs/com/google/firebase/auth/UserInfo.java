// Stand-in for com.google.firebase.auth.UserInfo (firebase-auth is not served here): a user's data as one sign-in
// provider gives it.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getDisplayName();

    Uri getPhotoUrl();

    String getEmail();

    String getPhoneNumber();

    boolean isEmailVerified();
}
