// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): no account is ever signed in.
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getIdToken();
}
