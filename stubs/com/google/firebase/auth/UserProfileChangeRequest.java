// Stand-in for com.google.firebase.auth.UserProfileChangeRequest (firebase-auth is not served here).
package com.google.firebase.auth;

public class UserProfileChangeRequest {
    final String displayName;
    final boolean displayNameSet;

    private UserProfileChangeRequest(Builder b) {
        displayName = b.displayName;
        displayNameSet = b.displayNameSet;
    }

    /**
     * Sets only a display name; Firebase's Builder also has setPhotoUri.
     */
    public static class Builder {
        private String displayName;
        private boolean displayNameSet;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            displayNameSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
