/*
 * Login screen that routes username/password and Facebook, Twitter, Google and Instagram logins
 * through one SignInHelper. The helper reports back through a listener. Any success calls
 * startApp, which opens MainActivity with the image URIs given to newInstance. The splash stays
 * visible until a silent sign-in fails, and then the login controls replace it. Activity results
 * and onPause are passed on to the helper so its provider flows can finish or pause.
 */
package com.velvifen.coinaphoto.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.helpers.FragmentHelper;
import com.velvifen.coinaphoto.helpers.SignInHelper;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;

public class AccountLoginFragment extends BaseFragment {

    private EditText mUsername;
    private EditText mPassword;
    private ProgressBar loadingSpinner;

    private BaseFragmentListener fragmentListener;
    /**
     * Set only by newInstance and held as a plain field. A fragment that the system rebuilds with
     * the no-argument constructor has null here, and startApp then passes null to MainActivity.
     */
    public ArrayList<Uri> presetImageUris;

    private App app;

    public static final String FACEBOOK = "Facebook";
    public static final String TWITTER = "Twitter";
    public static final String GOOGLE = "Google";
    public static final String INSTAGRAM = "Instagram";
    public static final String WEBSITE = "website";

    private ImageView splash;
    private Button loginBtn;
    private LinearLayout loginControls;
    private CallbackManager callbackManager;
    private TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
    /**
     * Created in onViewCreated. onActivityResult and onPause call it without a null check, so they
     * rely on the view having been created first.
     */
    private SignInHelper signInHelper;

    public static AccountLoginFragment newInstance(ArrayList<Uri> uris) {
        AccountLoginFragment loginFragment = new AccountLoginFragment();
        loginFragment.presetImageUris = uris;
        return loginFragment;
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_account_login, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideToolbar();
        app = (App) App.getAppContext();

        loginControls = (LinearLayout) view.findViewById(R.id.loginControls);
        splash = (ImageView) view.findViewById(R.id.splash);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
        mUsername = (EditText) view.findViewById(R.id.login_username);
        mPassword = (EditText) view.findViewById(R.id.login_password);

        // Silent sign-in success and explicit sign-in both start the app. A silent failure reveals
        // the login controls, while an explicit failure only shows a toast, if the screen is
        // still attached.
        signInHelper = new SignInHelper(getActivity(), this, loadingSpinner, new SignInHelper.SignInHelperListener() {
            @Override
            public void onSilentSignInError(String error) {
                showLoginControls();
            }

            @Override
            public void onSilentSignIn() {
                startApp();
            }

            @Override
            public void onSignInError(String error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSignIn() {
                startApp();
            }
        });

        loginBtn = (Button) view.findViewById(R.id.login_login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text is passed as typed; checking it is left to SignInHelper.
                signInHelper.loginWith(mUsername.getText().toString(),
                        mPassword.getText().toString());
            }
        });

        TextView forgotBtn = (TextView) view.findViewById(R.id.login_forgot_password_btn);
        forgotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reset screen in the same container as this one, with the same
                // left-to-right animation helper.
                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                        AccountForgotPasswordFragment.newInstance(), R.id.account_container, true);
            }
        });

        LinearLayout back = (LinearLayout) view.findViewById(R.id.login_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the activity's own back handling, not through
                // fragmentListener.
                getActivity().onBackPressed();
            }
        });

        /// SOCIAL LOGINS
        Button bFacebook = (Button) view.findViewById(R.id.login_facebook_btn);
        bFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInHelper.loginWithFacebook();
            }
        });

        ImageView twitterLogo = (ImageView) view.findViewById(R.id.signup_twitter_logo);
        twitterLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInHelper.loginWithTwitter();
            }
        });

        ImageView googleLogo = (ImageView) view.findViewById(R.id.signup_google_logo);
        googleLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInHelper.loginWithGoogle();
            }
        });

        ImageView instagramLogo = (ImageView) view.findViewById(R.id.signup_instagram_logo);
        instagramLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInHelper.loginWithInstagram();
            }
        });
    }

    /**
     * Hides the splash and shows the inputs. It is called when silent sign-in fails and when
     * startApp finds no activity, so the user is never left on the splash.
     */
    public void showLoginControls() {
        splash.setVisibility(View.GONE);
        loginControls.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets SignInHelper finish provider logins whose results are delivered to this fragment.
        signInHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        signInHelper.onPause();
    }

    /**
     * Shared success path for silent and explicit sign-in. If the fragment is detached, it logs to
     * Crashlytics and shows the login controls instead of starting MainActivity.
     */
    public void startApp() {
        if (getActivity() == null) {
            Crashlytics.log("Trying to start Main Activity from null activity");
            showLoginControls();
        } else {
            MainActivity.start(getActivity(), true, null, null, presetImageUris);
        }
    }
}
