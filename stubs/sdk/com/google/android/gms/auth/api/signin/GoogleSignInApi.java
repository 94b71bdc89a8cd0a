/**
 * Stand-in for Play services' GoogleSignInApi: the sign-in intent has the action SIGN_IN_ACTION (extra
 * "serverClientId": the client id the app asked a server auth code for); the caller starts it for result
 * with its own request code. A result intent with the extra "account" (the e-mail that signed in) is a
 * success for that account; a missing intent or account is a failure whose status says it was cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String SIGN_IN_ACTION = "stub.google.SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        // A stub action here, not the sign-in screen of Play services.
        Intent intent = new Intent(SIGN_IN_ACTION);
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options != null) {
            intent.putExtra("serverClientId", options.getServerClientId());
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra("account");
        if (account == null || account.isEmpty()) {
            return new GoogleSignInResult(null, new Status("Google sign-in was cancelled"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(account), new Status("Signed in"));
    }
}
