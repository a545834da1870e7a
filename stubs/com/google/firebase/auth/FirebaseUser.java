// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served here): an account of the local
// sign-in stand-in (FirebaseAuth). Its ID token is an unsigned JWT (alg "none") with the claims a Firebase ID token
// carries (user_id/sub, email, firebase.sign_in_provider, iat, exp), valid for one hour.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000;

    private final String uid;
    private final boolean anonymous;
    String email;
    String password;
    private String displayName;
    long lastSignInMillis;
    private GetTokenResult token;

    FirebaseUser(String uid, boolean anonymous, String email, String password) {
        this.uid = uid;
        this.anonymous = anonymous;
        this.email = email;
        this.password = password;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Uri getPhotoUrl() {
        // Always null here, and no call sets a photo, whereas Firebase Auth returns the photo URL
        // saved on the profile.
        return null;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhoneNumber() {
        return null;
    }

    @Override
    public boolean isEmailVerified() {
        // Always false here, whereas Firebase Auth reports whether the address was verified, for
        // example after sendEmailVerification.
        return false;
    }

    /** The "firebase" entry, then one for the password provider when the account has an e-mail. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> out = new ArrayList<>();
        out.add(this);
        if (!anonymous) out.add(new ProviderInfo());
        return out;
    }

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        // Like the real client, a cached token is reused until five minutes before it expires.
        if (forceRefresh || token == null || token.getExpirationTimestamp() - 300 <= now) {
            token = new GetTokenResult(makeToken(now), now + TOKEN_LIFETIME_SECONDS);
        }
        return Tasks.forResult(token);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // Only the display name is taken from the request, whereas Firebase Auth also saves a
        // requested photo URI.
        if (request.displayNameSet) displayName = request.displayName;
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String email) {
        if (!recentLogin()) return Tasks.forException(recentLoginRequired());
        return FirebaseAuth.getInstance().changeEmail(this, email);
    }

    public Task<Void> updatePassword(String password) {
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (!recentLogin()) return Tasks.forException(recentLoginRequired());
        this.password = password;
        return Tasks.forResult(null);
    }

    /** Checks an e-mail credential against this account; a match counts as a fresh sign-in. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (anonymous || credential.email == null || !credential.email.trim().equalsIgnoreCase(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_MISMATCH",
                    "The supplied credentials do not correspond to the previously signed in user."));
        }
        if (!password.equals(credential.password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        lastSignInMillis = System.currentTimeMillis();
        return Tasks.forResult(null);
    }

    private boolean recentLogin() {
        return System.currentTimeMillis() - lastSignInMillis <= RECENT_LOGIN_MILLIS;
    }

    private static FirebaseAuthRecentLoginRequiredException recentLoginRequired() {
        return new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                "This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
    }

    private String makeToken(long now) {
        try {
            JSONObject firebase = new JSONObject().put("sign_in_provider", anonymous ? "anonymous" : "password");
            JSONObject claims = new JSONObject()
                    .put("user_id", uid).put("sub", uid)
                    .put("iat", now).put("auth_time", lastSignInMillis / 1000).put("exp", now + TOKEN_LIFETIME_SECONDS)
                    .put("firebase", firebase);
            if (email != null) claims.put("email", email).put("email_verified", false);
            if (displayName != null) claims.put("name", displayName);
            // Firebase ID tokens are RS256-signed and carry iss and aud claims; this token has
            // neither the signature nor those claims, so any check against Firebase's keys fails.
            return b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(claims.toString()) + ".";
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private final class ProviderInfo implements UserInfo {
        @Override
        public String getUid() {
            return email;
        }

        @Override
        public String getProviderId() {
            return "password";
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Uri getPhotoUrl() {
            return null;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getPhoneNumber() {
            return null;
        }

        @Override
        public boolean isEmailVerified() {
            return false;
        }
    }
}
