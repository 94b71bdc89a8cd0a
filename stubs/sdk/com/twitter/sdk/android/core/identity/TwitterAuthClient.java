/**
 * Stand-in for the Twitter kit's TwitterAuthClient: authorize starts the activity for result with the action
 * SIGN_IN_ACTION at REQUEST_CODE (140). A RESULT_OK intent with the extra "account" (the handle that signed in)
 * makes the active session with the token "twitter:&lt;account&gt;" and the secret from the extra "secret" (a
 * fresh random one if absent) and calls success; any other result calls failure.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterAuthClient {

    public static final String SIGN_IN_ACTION = "stub.twitter.SIGN_IN";
    public static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> pending;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pending = callback;
        // Starts a stub action, not the Twitter app or the web OAuth flow.
        activity.startActivityForResult(new Intent(SIGN_IN_ACTION), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        String account = data == null ? null : data.getStringExtra("account");
        if (resultCode != Activity.RESULT_OK || account == null || account.isEmpty()) {
            callback.failure(new TwitterException("Twitter authorization was canceled"));
            return;
        }
        String secret = data.getStringExtra("secret");
        if (secret == null) {
            secret = UUID.randomUUID().toString();
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken("twitter:" + account, secret));
        Twitter.getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
