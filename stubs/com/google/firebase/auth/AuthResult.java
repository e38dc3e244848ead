// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): no account is ever signed in.
package com.google.firebase.auth;

public interface AuthResult {
}
