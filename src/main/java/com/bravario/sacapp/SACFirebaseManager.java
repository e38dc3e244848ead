/*
 * Sets up Google sign-in and Firebase services when constructed, and turns a Google account into a
 * Firebase session on request. The constructor builds a Google sign-in client that asks for an ID
 * token and the email. It then takes the FirebaseAuth instance, starts Analytics, and fetches the
 * messaging token in the background into the activity's FCMToken field. googleSignIn opens the
 * Google sign-in screen through MainActivity.startActivityForResult, exchanges the returned ID
 * token for a Firebase credential, signs in, and reports the outcome to its callback as a map.
 * Construction relies on MainActivity.getActivity() already returning the running activity.
 */
package com.bravario.sacapp;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.function.Consumer;

public class SACFirebaseManager {
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth;


    public SACFirebaseManager(){
        //로그인 클라이언트 생성
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(MainActivity.getActivity().getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        this.mGoogleSignInClient = GoogleSignIn.getClient(MainActivity.getActivity(), gso);
        this.mAuth = FirebaseAuth.getInstance();

        FirebaseAnalytics.getInstance(MainActivity.getActivity());
        // The token arrives asynchronously, so the activity's FCMToken stays unset until this
        // listener runs. On failure the error is only logged and the field is left as it was.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("SAC", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        String token = task.getResult();

                        Log.d("SAC", "================FCM token received");

                        MainActivity.getActivity().FCMToken = token;
                    }
                });
    }

    /**
     * On success cb receives the keys email and idToken. On a failure that ends the attempt it
     * receives only idToken set to an empty string, so callers can test that key. Every cb call is
     * guarded by an SDK_INT >= N check, so below that level cb is never invoked.
     */
    public void googleSignIn(Consumer<Map<String, Object>> cb) {
        MainActivity.startActivityForResult(mGoogleSignInClient.getSignInIntent() ,(result, data) -> {
            //로그인 화면에서 되돌아오는 콜백 함수들을 정의할 수 있습니다.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult(ApiException.class) rethrows a sign-in failure as ApiException, which
                // sends control to the catch block instead of continuing with no account.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String idToken = account.getIdToken();
                AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);

                mAuth.signInWithCredential(credential)
                        .addOnCompleteListener(MainActivity.getActivity(), new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // The email comes from the Firebase user that was just signed
                                    // in, while idToken is the Google ID token obtained above, not
                                    // a Firebase token.
                                    FirebaseUser user = mAuth.getCurrentUser();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        cb.accept(Map.of("email", user.getEmail(), "idToken", idToken));
                                    }
                                } else {
                                    Log.w("TAG_TAG", "signInWithCredential:failure", task.getException());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        cb.accept(Map.of("idToken", ""));
                                    }
                                }
                            }
                        });
            } catch (ApiException e) {
                // A restart reuses the same cb, so the caller is answered only when a later
                // attempt ends. Every other status code ends the attempt with an empty idToken.
                if (e.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) { //로그인 하지 않았다면 다시 로그인 유도
                    googleSignIn(cb);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cb.accept(Map.of("idToken", ""));
                    }
                    Log.w("TAG", "Google sign in failed", e);
                }
            }
        });
    }
}
