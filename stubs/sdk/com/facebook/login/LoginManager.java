/**
 * Stand-in for the Facebook SDK's LoginManager: starts the sign-in as an activity for result with the action
 * SIGN_IN_ACTION at REQUEST_CODE (extra "permissions": the asked permissions); the registered CallbackManager
 * completes it from the result.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String SIGN_IN_ACTION = "stub.facebook.SIGN_IN";
    public static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        // Starts a stub action here, not the Facebook SDK's login screen.
        fragment.startActivityForResult(signInIntent(permissions), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(signInIntent(permissions), REQUEST_CODE);
    }

    public void logOut() {
        // Clears only the access token; the Facebook SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private static Intent signInIntent(Collection<String> permissions) {
        return new Intent(SIGN_IN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    }
}
