/*
 * Entry screen of the account flow. It offers Facebook login through SocialLoginHelper, or moves
 * to the signup or login screen inside R.id.account_container. It reads imageUris from the host,
 * so it must be hosted by AccountActivity, or the casts throw ClassCastException. Activity results
 * are passed on to the helper so the Facebook flow it started can finish.
 */
package com.velvifen.coinaphoto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.AccountActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.helpers.FragmentHelper;
import com.velvifen.coinaphoto.helpers.SocialLoginHelper;

public class AccountLandingFragment extends Fragment {

    private ProgressBar loadingSpinner;
    private SocialLoginHelper socialLoginHelper;

    public static AccountLandingFragment newInstance() {
        return new AccountLandingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_landing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
        // The helper is created here with this fragment and the spinner. onActivityResult relies
        // on it, so results must not arrive before the view is created.
        socialLoginHelper = new SocialLoginHelper(getActivity(), this, loadingSpinner);

        Button bFacebook = (Button) view.findViewById(R.id.login_facebook_btn);
        bFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                socialLoginHelper.loginWithFacebook(new SocialLoginHelper.SocialLoginCallback() {
                    @Override
                    public void onSuccess() {
                        if (getActivity() != null) {
                            ((App) App.getAppContext()).setLastLoginProvider("Facebook");
                            // The host's imageUris are passed on to MainActivity unchanged.
                            MainActivity.start(getActivity(), true, null, null, ((AccountActivity) getActivity()).imageUris);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        Button signupBtn = (Button) view.findViewById(R.id.landing_signup_btn);
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                        AccountSignupFragment.newInstance(), R.id.account_container, true);
            }
        });

        Button loginBtn = (Button) view.findViewById(R.id.landing_login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host's imageUris travel to the login screen, which passes them to
                // MainActivity.start once login succeeds.
                FragmentHelper.setFragmentWithLeftToRightAnimation(getFragmentManager(),
                        AccountLoginFragment.newInstance(((AccountActivity) getActivity()).imageUris), R.id.account_container, true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on so the Facebook flow started by socialLoginHelper can complete.
        socialLoginHelper.onActivityResult(requestCode, resultCode, data);
    }

}
