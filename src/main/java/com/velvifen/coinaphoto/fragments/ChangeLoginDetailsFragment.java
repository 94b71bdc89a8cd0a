/*
 * Screen for changing the account email, the password, or both, always confirmed with the current
 * password. Save runs saveDetails, which checks the fields and then picks one of three backend
 * paths. While a request is running, setSaving disables Save and shows the progress bar, and the
 * callbacks reset it. A successful change is also stored in App, as the username or as the
 * password. saveEmailAndPassword chains the two requests, so the password request starts only from
 * the email request's success callback.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

public class ChangeLoginDetailsFragment extends Fragment {

    // Data

    private User user;
    private boolean endOfUserFeed = false;

    // Views

    private ProgressBar progressBar;
    private TextView tvTitle;
    private ImageButton bBack;
    private Button bSave;
    private EditText etCurrentPassword;
    private EditText etPassword;
    private EditText etVerifyPassword;
    private EditText etEmail;
    private EditText etVerifyEmail;
    private TextView tvEmail;

    public ChangeLoginDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_login_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A single progress bar is shared by all save paths and is driven only through setSaving.
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("Profile Settings");

        bBack = (ImageButton) view.findViewById(R.id.bLeft);

        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.back));

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The layout's right-hand header button is reused as Save, and its text is set here.
        bSave = (Button) view.findViewById(R.id.bRight);
        bSave.setText("Save");
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDetails();
            }
        });

        etCurrentPassword = (EditText) view.findViewById(R.id.etCurrentPassword);
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etVerifyPassword = (EditText) view.findViewById(R.id.etPasswordVerify);
        etEmail = (EditText) view.findViewById(R.id.etEmail);
        etVerifyEmail = (EditText) view.findViewById(R.id.etEmailVerify);
    }

    public void set(User user) {
        this.user = user;
    }

    /**
     * Checks run in a fixed order and the first failure shows a toast and stops. Example: current
     * password "x", email "a@b", verify email "a@b", new password empty leads to saveEmail,
     * whatever the verify-password field holds. If the new password is also filled in, it must
     * equal its verify field, and then both are saved together. The verify fields are only
     * compared, never checked on their own.
     */
    public void saveDetails() {
        final String currentPassword = etCurrentPassword.getText().toString();
        final String newPassword = etPassword.getText().toString();
        String verifyPassword = etVerifyPassword.getText().toString();
        final String email = etEmail.getText().toString();
        String verifyEmail = etVerifyEmail.getText().toString();

        if (currentPassword.isEmpty()) {
            Toast.makeText(getActivity(), "Please enter your current password", Toast.LENGTH_LONG).show();
        } else if (email.isEmpty() && newPassword.isEmpty()) {
            Toast.makeText(getActivity(), "Please enter either a new email and/or new password", Toast.LENGTH_LONG).show();
        } else if (!email.isEmpty()) {
            if (!email.equals(verifyEmail)) {
                Toast.makeText(getActivity(), "Emails don't match", Toast.LENGTH_LONG).show();
            } else if (!newPassword.isEmpty()) {
                if (!newPassword.equals(verifyPassword)) {
                    Toast.makeText(getActivity(), "Passwords don't match", Toast.LENGTH_LONG).show();
                } else {
                    saveEmailAndPassword(currentPassword, email, newPassword);
                }
            } else {
                saveEmail(currentPassword, email);
            }
        } else {
            // Reaching here means the email is empty, so the earlier check guarantees that the new
            // password is not empty.
            if (!newPassword.equals(verifyPassword)) {
                Toast.makeText(getActivity(), "Passwords don't match", Toast.LENGTH_LONG).show();
            } else {
                savePassword(currentPassword, newPassword);
            }
        }
    }

    public void saveEmail(String currentPassword, final String email) {
        setSaving(true);

        // Each callback does nothing at all when the fragment is no longer attached to an
        // activity, so the views and toasts are left untouched after the screen has been left.
        Backend.postEditEmail(currentPassword, email, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean result) {
                if (getActivity() != null) {
                    setSaving(false);

                    // The new email is saved as the app's username, so the stored login stays in
                    // step with the backend.
                    if (result) {
                        ((App) App.getAppContext()).setUsername(email);
                        Toast.makeText(getActivity(), "Email successfully updated", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Failed to update email, please try again later", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    setSaving(false);

                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void savePassword(String currentPassword, String newPassword) {
        setSaving(true);

        // These callbacks use the application context for their toasts and do not check
        // getActivity(), so they run the same way whether they come from Save directly or from the
        // chained email path.
        Backend.postEditPassword(currentPassword, newPassword, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean result) {
                setSaving(false);

                if (result) {
                    ((App) App.getAppContext()).setPassword(newPassword);
                    Toast.makeText(App.getAppContext(), "Successfully updated", Toast.LENGTH_LONG).show();

                    // Only the two new-password fields are cleared; the current password and the
                    // email fields keep what was typed.
                    etPassword.setText("");
                    etVerifyPassword.setText("");
                } else {
                    Toast.makeText(App.getAppContext(), "Failed to update password, please try again later", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                setSaving(false);

                // The backend's error text is dropped here and a fixed message is shown instead,
                // unlike the email paths.
                Toast.makeText(App.getAppContext(), "Failed to update password, please try again later", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * setSaving(true) is called here and again inside savePassword, so the progress bar stays
     * visible from the email request through the end of the password request.
     */
    public void saveEmailAndPassword(final String currentPassword, final String email, final String newPassword) {
        setSaving(true);

        // The password is only changed once the email update has succeeded
        Backend.postEditEmail(currentPassword, email, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean result) {
                if (getActivity() != null) {
                    if (result) {
                        ((App) App.getAppContext()).setUsername(email);
                        savePassword(currentPassword, newPassword);
                    } else {
                        // A rejected email ends the flow here; the password request is never sent,
                        // and the saving state is reset straight away.
                        setSaving(false);

                        Toast.makeText(getActivity(), "Failed to save email, please try again later", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                // The backend error text is shown as is, also after the screen was left.
                setSaving(false);

                Toast.makeText(App.getAppContext(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * There is no counter, so a single call with false re-enables Save, even if another request
     * started earlier is still running.
     */
    public void setSaving(boolean saving) {
        if (saving) {
            bSave.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            bSave.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
