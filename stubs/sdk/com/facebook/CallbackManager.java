/**
 * Stand-in for the Facebook SDK's CallbackManager: takes the results of the request codes the LoginManager
 * issued. A RESULT_OK intent with the extra "account" (e-mail or handle of who signed in) completes the sign-in
 * with the token "facebook:&lt;account&gt;"; RESULT_CANCELED cancels; a result without an account is an error.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a class here, while in the SDK CallbackManager is an interface and callbacks are
 * registered through LoginManager rather than by request code.
 */
public class CallbackManager {

    private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        String account = data == null ? null : data.getStringExtra("account");
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || account == null || account.isEmpty()) {
            callback.onError(new FacebookException("Facebook sign-in returned no account"));
        } else {
            AccessToken accessToken = new AccessToken("facebook:" + account);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
