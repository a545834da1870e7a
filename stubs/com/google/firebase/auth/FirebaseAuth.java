// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here and needs Google's servers):
// a local sign-in service kept in the process. It signs in anonymously or by e-mail and password (accounts are
// created by createUserWithEmailAndPassword) and keeps the current user until signOut.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final SecureRandom random = new SecureRandom();

    /** E-mail accounts by lower-case e-mail. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) {
            currentUser = new FirebaseUser(newUid(), true, null, null);
        }
        // The returned task is already complete, so listeners can run at once, whereas Firebase
        // Auth finishes a sign-in asynchronously over the network.
        return signedIn(currentUser);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase();
        if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            // Bad addresses and taken addresses give a plain FirebaseAuthException here, where
            // Firebase Auth gives FirebaseAuthInvalidCredentialsException and
            // FirebaseAuthUserCollisionException.
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (accounts.containsKey(key)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        FirebaseUser user = new FirebaseUser(newUid(), false, email.trim(), password);
        accounts.put(key, user);
        currentUser = user;
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email.trim().toLowerCase());
        if (user == null) {
            // Unknown accounts and wrong passwords give a plain FirebaseAuthException here, where
            // Firebase Auth gives FirebaseAuthInvalidUserException and
            // FirebaseAuthInvalidCredentialsException.
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        currentUser = user;
        return signedIn(user);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if ("anonymous".equals(credential.provider)) return signInAnonymously();
        return signInWithEmailAndPassword(credential.email, credential.password);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized Task<Void> changeEmail(FirebaseUser user, String email) {
        String key = email.trim().toLowerCase();
        FirebaseUser other = accounts.get(key);
        if (other != null && other != user) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        if (user.email != null) accounts.remove(user.email.toLowerCase());
        user.email = email.trim();
        accounts.put(key, user);
        return Tasks.forResult(null);
    }

    private static Task<AuthResult> signedIn(FirebaseUser user) {
        user.lastSignInMillis = System.currentTimeMillis();
        return Tasks.forResult(() -> user);
    }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 28; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }
}
