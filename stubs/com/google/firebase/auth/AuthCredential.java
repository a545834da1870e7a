// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth is not served here): an account of the local
// sign-in stand-in that signInWithCredential signs in.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String email;
    final String password;

    AuthCredential(String provider, String email, String password) {
        this.provider = provider;
        this.email = email;
        this.password = password;
    }

    public String getProvider() {
        return provider;
    }
}
