// Stand-in for com.google.firebase.auth.EmailAuthProvider (firebase-auth is not served here): builds the e-mail and
// password credential that FirebaseUser.reauthenticate (and FirebaseAuth.signInWithCredential) check against the
// local accounts.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password);
    }
}
