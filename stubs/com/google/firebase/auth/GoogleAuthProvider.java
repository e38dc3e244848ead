// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): no account is ever signed in.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
