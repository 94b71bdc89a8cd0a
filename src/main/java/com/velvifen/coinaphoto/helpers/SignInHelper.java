/*
 * Drives sign-in for one screen. The constructor starts a silent sign-in with the provider last
 * stored in App, and the screen then calls the public login methods for interactive sign-in.
 * Social providers go through SocialLoginHelper with a callback that saves the provider on
 * success, while website sign-in calls Backend directly with a username and password. Every
 * outcome goes through onSignInSuccess or onSignInError, which use isSilentSignIn to pick the
 * silent or interactive listener method. The host must forward onActivityResult and onPause so the
 * social flows can finish and release their clients.
 */
package com.velvifen.coinaphoto.helpers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.facebook.FacebookSdk;
import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignInHelper {

    /**
     * Provider names are saved as the last login provider and matched in silentSignIn, so changing
     * a value stops silent sign-in for users who saved the old one.
     */
    public final static String FACEBOOK = "Facebook";
    public final static String TWITTER = "Twitter";
    public final static String INSTAGRAM = "Instagram";
    public final static String GOOGLE = "Google";
    public final static String WEBSITE = "website";


    private App app;
    private SocialLoginHelper socialLoginHelper;
    private FragmentActivity hostActivity;
    private Fragment fragment;
    private View loadingSpinner;
    private SignInHelperListener signInHelperListener;
    /**
     * True until the first error is reported, and it decides which listener methods receive
     * outcomes. Only an error clears it; a success leaves it unchanged.
     */
    private boolean isSilentSignIn = true;

    public SignInHelper(FragmentActivity hostActivity,
                        Fragment fragment,
                        View loadingSpinner,
                        @NonNull SignInHelper.SignInHelperListener signInHelperListener) {
        this.hostActivity = hostActivity;
        this.fragment = fragment;
        this.signInHelperListener = signInHelperListener;
        this.loadingSpinner = loadingSpinner;

        // The Facebook SDK must be ready before SocialLoginHelper reads the current Facebook
        // access token.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(hostActivity);
        }

        socialLoginHelper = new SocialLoginHelper(hostActivity, fragment, loadingSpinner);
        app = (App) App.getAppContext();

        // The silent attempt starts inside the constructor, so listener methods can run before the
        // constructor returns. With no stored provider, onSilentSignInError fires at once and
        // every later outcome is treated as interactive.
        String lastLogin = app.getLastLoginProvider();
        if (lastLogin == null || lastLogin.isEmpty())
            onSignInError("No previous login");
        else
            silentSignIn(lastLogin);
    }

    public void loginWithFacebook() {
        socialLoginHelper.loginWithFacebook(getSocialLoginCallback(FACEBOOK));
    }

    public void loginWithGoogle() {
        socialLoginHelper.loginWithGoogle(getSocialLoginCallback(GOOGLE));
    }

    public void loginWithTwitter() {
        socialLoginHelper.loginWithTwitter(getSocialLoginCallback(TWITTER));
    }

    public void loginWithInstagram() {
        socialLoginHelper.loginWithInstagram(getSocialLoginCallback(INSTAGRAM));
    }

    private void silentSignIn(String lastLogin) {
        // An existing session skips the provider call. Otherwise the stored provider is replayed,
        // and for Facebook a cached access token skips the dialog.
        if (app.isLoggedIn()) {
            onSignInSuccess();
        } else {
            switch (lastLogin) {
                case WEBSITE:
                    loginReturningUser();
                    break;
                case FACEBOOK:
                    socialLoginHelper.loginWithFacebook(getSocialLoginCallback(FACEBOOK));
                    break;
                case TWITTER:
                    socialLoginHelper.loginWithTwitter(getSocialLoginCallback(TWITTER));
                    break;
                case GOOGLE:
                    socialLoginHelper.loginWithGoogle(getSocialLoginCallback(GOOGLE));
                    break;
                case INSTAGRAM:
                    // SocialLoginHelper has no silent Instagram flow, so the token, user and
                    // categories saved in preferences are restored instead.
                    handleInstagramSilentLogin();
                    break;
                // Any stored value that matches none of the constants is reported as a silent
                // error.
                default:
                    onSignInError("No previous recognized login");
            }
        }
    }


    /**
     * Used for both silent and interactive social logins. The provider is saved only after the
     * backend accepts the login, so a provider that failed is never the one replayed on the next
     * start.
     */
    public SocialLoginHelper.SocialLoginCallback getSocialLoginCallback(final String loginProvider) {
        return new SocialLoginHelper.SocialLoginCallback() {
            @Override
            public void onSuccess() {
                if (hostActivity != null) {
                    app.setLastLoginProvider(loginProvider);
                    onSignInSuccess();
                }
            }

            @Override
            public void onError(String error) {
                if (hostActivity != null)
                    onSignInError(error);
            }
        };
    }

    public void onSignInSuccess() {
        // An outcome that arrives after the activity has started finishing is dropped, so
        // listeners never act on a closing screen.
        if (hostActivity == null || hostActivity.isFinishing())
            return;

        if (isSilentSignIn) {
            signInHelperListener.onSilentSignIn();
        } else {
            signInHelperListener.onSignIn();
        }
    }

    public void onSignInError(String error) {
        if (hostActivity == null || hostActivity.isFinishing())
            return;

        // The first error, whether it came from the silent attempt or not, goes to
        // onSilentSignInError. The flag then flips, so every later error and success uses the
        // interactive methods.
        if (isSilentSignIn) {
            signInHelperListener.onSilentSignInError(error);
            isSilentSignIn = false;
        } else {
            signInHelperListener.onSignInError(error);
        }

    }

    /**
     * Replays the username and password that a previous successful loginWith saved in App.
     */
    public void loginReturningUser() {
        String username = app.getUsername();
        String password = app.getPassword();
        loginWith(username, password);
    }

    public void loginWith(final String username, final String password) {
        // The spinner shown here is hidden again in both Backend callbacks.
        loadingSpinner.setVisibility(View.VISIBLE);

        Backend.signIn(username, password, new Backend.SignInCallback() {
            @Override
            public void onSuccess() {
                if (hostActivity != null) {
                    loadingSpinner.setVisibility(View.GONE);
                    // After a backend success the current user is pushed to analytics and
                    // Intercom. The credentials are then stored and the provider is set to
                    // website, so the next start replays this login.
                    User user = User.getCurrentUser(hostActivity);
                    AnalyticsHelper.with(hostActivity, "Logged In").pushToAppsFlyer();
                    AnalyticsHelper.with(hostActivity, "Log In").track("First Name", user.getFirstName())
                            .track("Last Name", user.getLastName()).track("Email", user.getEmail()).increment("Login count").pushToMixPanel();
                    app.setUsername(username);
                    app.setPassword(password);
                    app.setLastLoginProvider(WEBSITE);

                    Registration registration = Registration.create().withEmail(user.getEmail());
                    Intercom.client().registerIdentifiedUser(registration);
                    UserAttributes intercomUserAttributes = new UserAttributes.Builder()
                            .withCustomAttribute("cap_user_type", "b2c")
                            .withEmail(user.getEmail())
                            .build();
                    Intercom.client().updateUser(intercomUserAttributes);
                    Intercom.client().handlePushMessage();


                    onSignInSuccess();
                }
            }

            @Override
            public void onError(String error) {
                if (hostActivity != null) {
                    loadingSpinner.setVisibility(View.GONE);
                    // An error whose text contains "End of input" is reported as a maintenance
                    // message; any other error text passes through unchanged.
                    if (error.contains("End of input")) {
                        onSignInError("The server is undergoing maintenance, please try again later");
                    } else {
                        onSignInError(error);
                    }
                }
            }
        });
    }

    public void handleInstagramSilentLogin() {
        // Each value falls back to an empty string when its preference key is missing.
        String authToken = PreferencesHelper.getStringValuePreferences(hostActivity, "authToken", "");
        String user = PreferencesHelper.getStringValuePreferences(hostActivity, "user", "");
        String categories = PreferencesHelper.getStringValuePreferences(hostActivity, "categories", "");

        App app = (App) App.getAppContext();

        app.setAuthToken(authToken);
        // The auth token is set before the try, so it stays set even when restoring categories or
        // the user throws. Any exception becomes a sign-in error carrying the exception's message,
        // not a success.
        try {

            app.setCategories(categories);
            app.setUser(user);

            onSignInSuccess();

        } catch (Exception ex) {
            onSignInError(ex.getMessage());
        }
    }


    private void printFacebookHashKey() {
        try {
            PackageInfo info = hostActivity.getPackageManager().getPackageInfo(
                    "com.velvifen.coinaphoto",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e1) {
        } catch (NoSuchAlgorithmException e) {
        }
    }



    /**
     * Must be called from the host's onActivityResult, or Google and Instagram results never reach
     * SocialLoginHelper and the flows stall.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        socialLoginHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void onPause() {
        socialLoginHelper.onPause();
    }

    /**
     * Silent methods receive outcomes until the first error; the plain methods receive everything
     * after it.
     */
    public interface SignInHelperListener {
        void onSignIn();

        void onSilentSignIn();

        void onSilentSignInError(String error);

        void onSignInError(String error);
    }

}
