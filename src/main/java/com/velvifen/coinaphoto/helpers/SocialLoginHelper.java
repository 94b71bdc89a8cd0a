/*
 * Runs the provider-specific half of social login for Facebook, Twitter, Google and Instagram.
 * Each public login method stores the caller's callback, starts that provider's sign-in screen or
 * reuses its token, and then exchanges the provider token with Backend. Results from the provider
 * screens come back through onActivityResult, which the host must forward, and the backend answer
 * goes to the stored callback. socialLoginCallback is one shared field that each login call
 * overwrites, so only the most recent caller hears results. The loading spinner shows while a
 * backend request is pending and hides when it answers.
 */
package com.velvifen.coinaphoto.helpers;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.OAuthActivity;
import com.velvifen.coinaphoto.loaders.Backend;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.List;

public class SocialLoginHelper implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes that onActivityResult matches against; they must differ from one another and
     * from other codes the host uses.
     */
    private static final int GOOGLE_SIGN_IN = 9001;
    /**
     * A result with this code restarts loginWithGoogle with the last stored callback.
     */
    public static final int GOOGLE_PERMISSION_SIGN_IN = 9002;
    private static final int INSTAGRAM_REQUEST = 666;
    public static final int RESULT_OK = 200;


    /**
     * Created only when the Facebook dialog is needed. It stays null when a cached token is used,
     * and onActivityResult then skips it.
     */
    private CallbackManager callbackManager;
    private TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
    private SocialLoginCallback socialLoginCallback;
    private GoogleApiClient mGoogleApiClient;
    private FragmentActivity hostActivity;
    private View loadingSpinner;
    @Nullable
    private Fragment fragment;
    private App app;

    public SocialLoginHelper(FragmentActivity fragmentActivity,
                             @Nullable Fragment fragment,
                             View loadingSpinner) {
        this.hostActivity = fragmentActivity;
        this.loadingSpinner = loadingSpinner;
        this.fragment = fragment;
        app = (App) App.getAppContext();
    }

    public void loginWithFacebook(SocialLoginCallback socialLoginCallback) {

        this.socialLoginCallback = socialLoginCallback;

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // A cached token goes straight to Backend without showing the Facebook dialog.
        if (accessToken != null) {
            loginWithFacebook(accessToken);
        } else {
            List<String> permissionNeeds = Arrays.asList("public_profile", "email");
            FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());
            // A new manager is created on every dialog login, and onActivityResult forwards
            // results only to the newest one.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResults) {
                    loginWithFacebook(loginResults.getAccessToken());
                }

                @Override
                public void onCancel() {
                    // A cancel is only logged; the stored callback receives neither success nor
                    // error.
                    Log.e("dd", "facebook login canceled");
                }

                @Override
                public void onError(FacebookException e) {
                    SocialLoginHelper.this.socialLoginCallback.onError("An error occurred while signing you in, please try again later");
                    Crashlytics.logException(e);
                }
            });

            // Launching from the fragment sends the result to the fragment's onActivityResult
            // instead of the activity's, and that method must forward it here.
            if (fragment != null)
                LoginManager.getInstance().logInWithReadPermissions(fragment, permissionNeeds);
            else
                LoginManager.getInstance().logInWithReadPermissions(hostActivity, permissionNeeds);
        }
    }

    public void loginWithTwitter(SocialLoginCallback socialLoginCallback) {

        this.socialLoginCallback = socialLoginCallback;

        twitterAuthClient.authorize(hostActivity, new Callback<TwitterSession>() {

            @Override
            public void success(final Result<TwitterSession> twitterSessionResult) {
                // The token and secret are read from the SDK's active session, not from
                // twitterSessionResult.
                TwitterSession twitterSession = Twitter.getSessionManager().getActiveSession();
                TwitterAuthToken authToken = twitterSession.getAuthToken();
                final String token = authToken.token;
                final String secret = authToken.secret;

                // run the backend login on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loginWithTwitter(token, secret);
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                SocialLoginHelper.this.socialLoginCallback.onError("An error occurred while signing you in, please try again later");
                Crashlytics.logException(e);
            }
        });

    }

    public void loginWithGoogle(SocialLoginCallback socialLoginCallback) {
        // Shown before the Google screen opens; handleGoogleSignInResult hides it when the result
        // returns.
        loadingSpinner.setVisibility(View.VISIBLE);

        this.socialLoginCallback = socialLoginCallback;

        // Asks for a server auth code for the web client id and for the account email.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(hostActivity.getResources().getString(R.string.google_web_client_id))
                .requestEmail()
                .build();

        // The client is built once per helper and auto-managed by the host activity. Its
        // connection failures arrive in onConnectionFailed, which reports them to the current
        // callback.
        if (mGoogleApiClient == null)
            mGoogleApiClient = new GoogleApiClient.Builder(hostActivity)
                    .enableAutoManage(hostActivity, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        if (fragment != null)
            fragment.startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
        else
            hostActivity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    public void loginWithInstagram(SocialLoginCallback socialLoginCallback) {
        this.socialLoginCallback = socialLoginCallback;

        String authUrl = "https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=https://www.coinaphoto.com/api2/get-redirect-uri&response_type=token";
        // OAuthActivity opens the authorize URL, and the URI it returns as result data is parsed
        // by handleInstagramCallback.
        Intent intent = new Intent(hostActivity, OAuthActivity.class);
        intent.putExtra("authUrl", authUrl);

        if (fragment != null)
            fragment.startActivityForResult(intent, INSTAGRAM_REQUEST);
        else
            hostActivity.startActivityForResult(intent, INSTAGRAM_REQUEST);
    }


    private void loginWithFacebook(AccessToken accessToken) {
        loadingSpinner.setVisibility(View.VISIBLE);
        Backend.loginWithFacebook(accessToken.getToken(), new Backend.LoginCallback() {
            @Override
            public void onSuccess() {
                loadingSpinner.setVisibility(View.GONE);
                socialLoginCallback.onSuccess();
            }

            @Override
            public void onError(String error) {
                loadingSpinner.setVisibility(View.GONE);
                socialLoginCallback.onError(error);
                // After a backend rejection the Facebook session is logged out, so the next
                // attempt shows the dialog instead of reusing the rejected token.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            }
        });
    }

    private void loginWithTwitter(String token, String secret) {
        loadingSpinner.setVisibility(View.VISIBLE);
        Backend.loginWithTwitter(token, secret, new Backend.LoginCallback() {
            @Override
            public void onSuccess() {
                loadingSpinner.setVisibility(View.GONE);
                socialLoginCallback.onSuccess();
            }

            @Override
            public void onError(String error) {
                loadingSpinner.setVisibility(View.GONE);
                socialLoginCallback.onError(error);
            }
        });
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        // Hidden because the Google screen has closed; on success, loginWithGoogleUser shows the
        // spinner again for the backend calls.
        loadingSpinner.setVisibility(View.GONE);
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            loginWithGoogleUser(acct);
        } else {
            String error = result.getStatus().getStatusMessage();
            socialLoginCallback.onError(error);
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        socialLoginCallback.onError("An error occurred while signing you in, please try again later");

    }

    private void loginWithGoogleUser(GoogleSignInAccount user) {
        loadingSpinner.setVisibility(View.VISIBLE);
        String email = user.getEmail();


        // The account email is first exchanged for a token by Backend.getGoogleToken, which is
        // given both the fragment and the activity. The token then goes to
        // loginWithGoogle(String).
        Backend.getGoogleToken(hostActivity, fragment, email, new Backend.GetGoogleToken() {
            @Override
            public void onSuccess(String token) {
                loginWithGoogle(token);
            }

            @Override
            public void onError(String error) {
                loadingSpinner.setVisibility(View.GONE);
                socialLoginCallback.onError(error);
            }
        });
    }

    /**
     * Hides the spinner that loginWithGoogleUser left visible, on both outcomes.
     */
    private void loginWithGoogle(String token) {
        Backend.loginWithGoogle(token, new Backend.LoginCallback() {
            @Override
            public void onSuccess() {
                loadingSpinner.setVisibility(View.GONE);
                socialLoginCallback.onSuccess();
            }

            @Override
            public void onError(String error) {
                // Error text containing "Email already exist." is turned into a prompt to log in
                // with that email; other errors pass through unchanged.
                if (error.contains("Email already exist.")) {
                    loadingSpinner.setVisibility(View.GONE);
                    socialLoginCallback.onError("This email is already in use, please login using this email instead.");
                } else {
                    loadingSpinner.setVisibility(View.GONE);
                    socialLoginCallback.onError(error);
                }
            }
        });
    }

    private void handleInstagramCallback(Uri uri) {
        // The token is whatever follows "token=". For example, "…#access_token=abc" splits into
        // two parts and the token is "abc". A URI with no "token=", with "token=" twice, or ending
        // in "token=" yields one or three parts, since split drops trailing empty strings, and is
        // reported as a failure.
        String[] splitUri = uri.toString().split("token=");
        if (splitUri.length == 2) {

            String code = splitUri[1];


            if (code == null) {
                socialLoginCallback.onError("Failed to conenct to Instagram, please try again later");

            } else {
                loadingSpinner.setVisibility(View.VISIBLE);

                Backend.loginWithInstagramCode(code, new Backend.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        loadingSpinner.setVisibility(View.GONE);
                        socialLoginCallback.onSuccess();
                    }

                    @Override
                    public void onError(String error) {
                        loadingSpinner.setVisibility(View.GONE);
                        socialLoginCallback.onError(error);
                    }
                });
            }

        } else {
            socialLoginCallback.onError("Failed to conenct to Instagram, please try again later");
        }
    }



    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook manager and the Twitter client, which ignore request
        // codes that are not theirs. The checks below are independent ifs, not else-ifs.
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if(twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }

        // An Instagram result with no data is ignored, and the stored callback is not called.
        if (requestCode == INSTAGRAM_REQUEST && data != null) {
            handleInstagramCallback(data.getData());
        }

        if (requestCode == GOOGLE_PERMISSION_SIGN_IN) {
            loadingSpinner.setVisibility(View.GONE);
            loginWithGoogle(socialLoginCallback);
        }

        // The Google result is parsed and handled for any resultCode; success or failure is
        // decided from the result itself.
        if (requestCode == GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
    }

    /**
     * Stops auto-management and disconnects the client. The field keeps the client, so a later
     * loginWithGoogle reuses it rather than building a new one.
     */
    public void onPause() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(hostActivity);
            mGoogleApiClient.disconnect();
        }
    }


    /**
     * Each login method stores one of these, and the most recent one receives the outcome.
     */
    public interface SocialLoginCallback {
        void onSuccess();

        void onError(String error);

    }
}
