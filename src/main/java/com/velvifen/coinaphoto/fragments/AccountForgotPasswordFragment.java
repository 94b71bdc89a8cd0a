/*
 * Screen that sends the entered username to Backend.forgotPassword and shows a spinner while it
 * waits. On success it shows a toast and goes back through the host activity's listener; on error
 * it shows the message the backend returned.
 */
package com.velvifen.coinaphoto.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.helpers.ToastHelper;
import com.velvifen.coinaphoto.loaders.Backend;

public class AccountForgotPasswordFragment extends BaseFragment {

    private EditText mUsername;
    private ProgressBar loadingSpinner;
    /**
     * Set in onAttach only when the host implements BaseFragmentListener; otherwise it stays null
     * and both back actions do nothing.
     */
    private BaseFragmentListener fragmentListener;

    public static AccountForgotPasswordFragment newInstance() {
        return new AccountForgotPasswordFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_account_forgot_password, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideToolbar();

        mUsername = (EditText) view.findViewById(R.id.forgot_username);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
        Button forgotBtn = (Button) view.findViewById(R.id.account_forgot_btn);
        forgotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingSpinner.setVisibility(View.VISIBLE);
                // The username is sent as typed, even when empty; any check is left to the
                // backend, whose error reaches onError.
                Backend.forgotPassword(mUsername.getText().toString(), new Backend.ForgotPasswordCallback() {
                    @Override
                    public void onSuccess(String success) {
                        // The reply can arrive after the fragment has been detached. The null
                        // check avoids calling getString or showing a toast without a context,
                        // though the spinner is then left as it was.
                        if (getActivity() != null) {
                            loadingSpinner.setVisibility(View.GONE);
                            ToastHelper.showSuccessToast(getActivity(), getString(R.string.forgot_password_success));
                            if (fragmentListener != null) {
                                fragmentListener.onBackButtonClicked();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (getActivity() != null) {
                            loadingSpinner.setVisibility(View.GONE);
                            ToastHelper.showErrorToast(getActivity(), error);
                        }
                    }
                });
            }
        });

        RelativeLayout back = (RelativeLayout) view.findViewById(R.id.forgot_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentListener != null) {
                    fragmentListener.onBackButtonClicked();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseFragmentListener) {
            fragmentListener = (BaseFragmentListener) activity;
        }
    }
}
