/*
 * Hosts the account screens in one container. At launch it picks between a login screen that gets
 * a list of image URIs and a landing screen, using the extras that start() packs into the intent.
 * Back presses, including the fragments' back and close buttons, pop the fragment back stack
 * before leaving the activity. Results for request code 140 go to whichever fragment currently
 * fills the container.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.AccountLandingFragment;
import com.velvifen.coinaphoto.fragments.AccountLoginFragment;
import com.velvifen.coinaphoto.fragments.BaseFragment;

import java.util.ArrayList;

public class AccountActivity extends BaseActivity implements BaseFragment.BaseFragmentListener {

    /**
     * Intent extra keys: start() writes them and onCreate reads them, so both sides must use these
     * same constants.
     */
    private static final String START_AUTO_LOGIN = "startAutoLogin";
    private static final String IMAGE_URIS = "imageUris";
    public ArrayList<Uri> imageUris;
    /**
     * Request code whose results onActivityResult hands to the current container fragment instead
     * of using the default dispatch.
     */
    private int TWITTER_REQUEST_CODE = 140;
    private boolean startAutoLogin = false;

    public static void start(Activity activity) {
        start(activity, false, new ArrayList<Uri>());
    }

    public static void start(Activity activity, boolean startAutoLogin, ArrayList<Uri> imageUris) {
        Intent i = new Intent(activity, AccountActivity.class);
        i.putExtra(START_AUTO_LOGIN, startAutoLogin);
        i.putExtra(IMAGE_URIS, imageUris);
        // Lets the started activity read the passed content URIs; the persistable grant also
        // allows a receiver to keep that access with takePersistableUriPermission.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        activity.startActivity(i);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);
        // Must run before hideToolbar(), because BaseActivity binds the toolbar view only inside
        // setContentView.
        setContentView(R.layout.activity_account);
        hideToolbar();

        Intent intent = getIntent();
        if (intent != null) {
            startAutoLogin = intent.getBooleanExtra(START_AUTO_LOGIN, false);
        }
        imageUris = intent.getParcelableArrayListExtra(IMAGE_URIS);

        // The landing and sign-up screens take the image URIs from this activity.
        if (startAutoLogin) {
            // Only the login path receives the URIs; when launched through the one-argument
            // start() they are an empty list.
            setFragment(AccountLoginFragment.newInstance(imageUris), R.id.account_container);
        }
        else {
            setFragment(AccountLandingFragment.newInstance(), R.id.account_container);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when the back stack is empty, so only then does the
        // activity itself go back through BaseActivity's handling.
        if(!getSupportFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /**
     * The fragments' back and close buttons both take the same path as the system back key, so one
     * fragment is popped first.
     */
    @Override
    public void onBackButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onCloseButtonClicked() {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode != TWITTER_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            // Only the fragment currently in account_container sees these results, and nothing
            // happens if the container is empty.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.account_container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
