/*
 * Builds the email sign-up screen and its social sign-in shortcuts for an account host activity.
 * onViewCreated binds every widget and click handler. The sign-up button validates the form
 * locally, sends the fields to Backend.signUp and, on success, stores the credentials and last
 * provider on the App object, then starts MainActivity with the host's imageUris. Each social icon
 * goes through one SocialLoginHelper, which is created in onViewCreated and then receives this
 * fragment's onActivityResult and onPause calls. Every async callback checks getActivity() first,
 * because a reply can arrive after the fragment has been detached.
 */
package com.velvifen.coinaphoto.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.AccountActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.WebViewActivity;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.helpers.FragmentHelper;
import com.velvifen.coinaphoto.helpers.SocialLoginHelper;
import com.velvifen.coinaphoto.helpers.ToastHelper;
import com.velvifen.coinaphoto.loaders.Backend;

import java.util.HashMap;

/**
 * Several handlers cast the host to AccountActivity, so this fragment must only be attached to
 * that activity.
 */
public class AccountSignupFragment extends BaseFragment {

    /**
     * Set in onAttach only when the host implements BaseFragmentListener; otherwise it stays null.
     */
    private BaseFragmentListener fragmentListener;

    private EditText mFirstname;
    private EditText mLastname;
    private EditText mEmail;
    private EditText mConfirmEmail;
    private EditText mPassword;
    private ProgressBar loadingSpinner;
    /**
     * Created in onViewCreated; onActivityResult and onPause dereference it, so they rely on the
     * view having been created first.
     */
    private SocialLoginHelper socialLoginHelper;

    public static AccountSignupFragment newInstance() {
        return new AccountSignupFragment();
    }

    public AccountSignupFragment() {}

    @Override
    public View onCreateFragmentContentView() {
        // No parent is given to inflate, so the layout's root params are not resolved against a
        // container here.
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_account_signup, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideToolbar();

        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);

        mFirstname = (EditText) view.findViewById(R.id.signup_firstname);
        mLastname = (EditText) view.findViewById(R.id.signup_lastname);
        mEmail = (EditText) view.findViewById(R.id.signup_email);
        mConfirmEmail = (EditText) view.findViewById(R.id.signup_confirm_email);
        mPassword = (EditText) view.findViewById(R.id.signup_password);

        Button signupBtn = (Button) view.findViewById(R.id.signup_signup_btn);
        signupBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in order and stop at the first failure, so only one toast
                        // shows. The emails must match exactly, case and spaces included, then
                        // match the platform email pattern, then the password needs at least six
                        // characters: "abc12" (5) fails and "abc123" passes. The name fields are
                        // not checked.
                        if (!mEmail.getText().toString().equals(mConfirmEmail.getText().toString())) {
                            ToastHelper.showErrorToast(getActivity(), R.string.error_email_mismatch);
                        } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString()).matches()) {
                            ToastHelper.showErrorToast(getActivity(), R.string.error_email_invalid);
                        } else if (mPassword.getText().toString().length() < 6) {
                            ToastHelper.showErrorToast(getActivity(), R.string.error_password_short);
                        } else {
                            // The spinner stays visible until one of the two callbacks below hides
                            // it.
                            loadingSpinner.setVisibility(View.VISIBLE);
                            HashMap<String, String> signupData = new HashMap<>();
                            signupData.put("first_name", mFirstname.getText().toString());
                            signupData.put("last_name", mLastname.getText().toString());
                            // Both email entries are sent, under the keys "first" and "second",
                            // alongside the names and password.
                            signupData.put("first", mEmail.getText().toString());
                            signupData.put("second", mConfirmEmail.getText().toString());
                            signupData.put("password", mPassword.getText().toString());

                            Backend.signUp(signupData, new Backend.SignUpCallback() {
                                @Override
                                public void onSuccess() {
                                    // After detach getActivity() is null, and the App cast, the
                                    // AccountActivity cast and the analytics call below would then
                                    // fail.
                                    if (getActivity() != null) {
                                        App app = (App)App.getAppContext();
                                        // The stored credentials are read from the fields when the
                                        // reply arrives, not copied at submit time, and the source
                                        // is recorded as "website".
                                        app.setUsername(mEmail.getText().toString());
                                        app.setPassword(mPassword.getText().toString());
                                        app.setLastLoginProvider("website");
                                        loadingSpinner.setVisibility(View.GONE);
                                        AnalyticsHelper.with(getActivity(), "Sign Up")
                                                .pushToAppsFlyer();
                                        // Requires the host to be AccountActivity; its imageUris
                                        // are forwarded to MainActivity.
                                        MainActivity.start(getActivity(), true, null, null, ((AccountActivity) getActivity()).imageUris);
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    if (getActivity() != null) {
                                        loadingSpinner.setVisibility(View.GONE);
                                        // Any backend error whose text contains "End of input" is
                                        // replaced with a maintenance notice; other errors are
                                        // shown as received.
                                        if (error.contains("End of input")) {
                                            error = "The server is currently undergoing maintenance, please try again later.";
                                        }
                                        ToastHelper.showErrorToast(getActivity(), error);
                                    }
                                }
                            });
                        }
                    }
                }
        );

        TextView termsLink = (TextView) view.findViewById(R.id.signup_terms_link);
        termsLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebViewActivity.start(getActivity(), "https://www.photomarket.example/pages/terms-of-use", "Terms and Conditions");
                    }
                }
        );

        Button loginBtn = (Button) view.findViewById(R.id.signup_login_btn);
        loginBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the login fragment in the same account_container and hands it the
                        // host's imageUris as well.
                        FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(), AccountLoginFragment.newInstance(((AccountActivity) getActivity()).imageUris), R.id.account_container, true);
                    }
                }
        );

        LinearLayout back = (LinearLayout) view.findViewById(R.id.signup_back);
        back.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                }
        );

        // One helper serves all four social icons and shares this screen's loading spinner.
        socialLoginHelper = new SocialLoginHelper(getActivity(), this, loadingSpinner);

        ImageView facebookLogo = (ImageView) view.findViewById(R.id.signup_facebook_logo);
        facebookLogo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each icon passes its provider name, which the callback records as the
                        // last login provider on success.
                        socialLoginHelper.loginWithFacebook(getSocialLoginCallback("Facebook"));
                    }
                }
        );

        ImageView twitterLogo = (ImageView)view.findViewById(R.id.signup_twitter_logo);
        twitterLogo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        socialLoginHelper.loginWithTwitter(getSocialLoginCallback("Twitter"));
                    }
                }
        );

        ImageView googleLogo = (ImageView)view.findViewById(R.id.signup_google_logo);
        googleLogo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        socialLoginHelper.loginWithGoogle(getSocialLoginCallback("Google"));
                    }
                }
        );

        ImageView instagramLogo = (ImageView)view.findViewById(R.id.signup_instagram_logo);
        instagramLogo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        socialLoginHelper.loginWithInstagram(getSocialLoginCallback("Instagram"));
                    }
                }
        );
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
        // Forwards results so the helper can complete sign-in flows it launched; the helper must
        // already exist, meaning onViewCreated has run.
        socialLoginHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        socialLoginHelper.onPause();
    }

    /**
     * Builds one callback per provider. Unlike the email path, success records only the provider
     * name and no username or password, and errors use a plain long toast instead of ToastHelper.
     */
    public SocialLoginHelper.SocialLoginCallback getSocialLoginCallback(final String loginProvider) {
        return new SocialLoginHelper.SocialLoginCallback() {
            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    App app = (App) App.getAppContext();
                    app.setLastLoginProvider(loginProvider);
                    MainActivity.start(getActivity(), true, null, null, ((AccountActivity) getActivity()).imageUris);
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        };
    }
}
