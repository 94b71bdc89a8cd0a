/*
 * Verifies the user's phone number by SMS in two steps: a code is sent to a country code and
 * number, and then the code the user types in is checked. setup wires the Verify button and asks
 * the backend for the current status. That status can prefill the country code, show the success
 * dialog (status 1), or reopen the code prompt (status 0). verify checks that both fields are
 * filled and requests a code. When a code is sent, showVerifyCode opens a dialog whose Send button
 * checks the code and reopens the dialog if the check is refused or fails. showSuccess ends the
 * flow and closes the activity whether its dialog is confirmed or cancelled.
 */
package com.velvifen.coinaphoto.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

public class SMSVerifyActivity extends FragmentActivity {

    /**
     * View models
     */
    private TextView tvTitle;
    private ImageButton bBack;
    private EditText etCountryCode;
    private EditText etPhoneNumber;
    private Button bVerify;
    private ProgressBar progressBar;

    /**
     * Models
     */
    private boolean isVerified;
    private User user;

    //region Lifecycle Methods

    /**
     * Start SMS Verify Activity
     */
    public static void start(Activity activity, User user) {
        Intent intent = new Intent(activity, SMSVerifyActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);

        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verify);

        if (getIntent() != null) {
            this.user = (User) getIntent().getSerializableExtra("user");
        }

        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        this.tvTitle.setText("SMS Verification");

        this.bBack = (ImageButton) findViewById(R.id.bLeft);
        this.bBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back));
        this.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.etCountryCode = (EditText) findViewById(R.id.etCountryCode);
        this.etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        this.bVerify = (Button) findViewById(R.id.bVerify);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Called after all views are found, because the status callback writes to etCountryCode
        // and etPhoneNumber.
        setup();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }

    //endregion

    //region Class Methods

    /**
     * Setup
     */
    private void setup() {
        // The button is wired before the status request starts, so it works even if that request
        // is slow or fails.
        setupVerify();

        Backend.checkVerification(new Backend.OnVerificationStatusCallback() {
            @Override
            public void onSuccess(int status, String code) {
                if (SMSVerifyActivity.this != null && !SMSVerifyActivity.this.isFinishing()) {
                    // Prefills the country code only when the backend returned a non-empty one,
                    // then moves focus to the number field.
                    if (!(code == null || code.isEmpty())) {
                        etCountryCode.setText(code);
                        etPhoneNumber.requestFocus();
                    }

                    // Only statuses 1 and 0 are handled. Any other value leaves the form as it is,
                    // ready for a fresh send.
                    if (status == 1) {
                        // Unlike the prefill above, this sets the text even when code is null or
                        // empty.
                        etCountryCode.setText(code);
                        SMSVerifyActivity.this.showSuccess();
                    } else if (status == 0) {
                        // Status 0 reopens the code prompt directly, without sending a new SMS.
                        SMSVerifyActivity.this.showVerifyCode();
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                // On error the form is left as it is and no message is shown.
                if (SMSVerifyActivity.this != null && !isFinishing()) {

                }
            }
        });
    }

    /**
     * Verify
     */
    private void verify() {
        String code = etCountryCode.getText().toString();
        String phoneNumber = etPhoneNumber.getText().toString();
        // Only empty fields are rejected. Their contents are not checked for digits or length.
        if (code.isEmpty()) {
            Toast.makeText(SMSVerifyActivity.this, "Please enter a valid country code", Toast.LENGTH_LONG).show();
        } else if (phoneNumber.isEmpty()){
            Toast.makeText(SMSVerifyActivity.this, "Please enter a valid phone number", Toast.LENGTH_LONG).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // A failed send, or a code that the check refuses, enables the button again. After a
            // code is sent the prompt takes over.
            bVerify.setEnabled(false);

            // The typed country code and number go to the backend unchanged.
            Backend.sendVerificationCode(code, phoneNumber, new Backend.OnResultCallback() {
                @Override
                public void onSuccess(boolean sent) {
                    if (SMSVerifyActivity.this != null && !SMSVerifyActivity.this.isFinishing()) {
                        progressBar.setVisibility(View.GONE);
                        if (sent) {
                            showVerifyCode();
                        } else {
                            bVerify.setEnabled(true);
                            Toast.makeText(SMSVerifyActivity.this, "Error occurred, please try again later", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    if (SMSVerifyActivity.this != null && !SMSVerifyActivity.this.isFinishing()) {
                        progressBar.setVisibility(View.GONE);
                        bVerify.setEnabled(true);
                        Toast.makeText(SMSVerifyActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Show success
     */
    private void showSuccess() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SMSVerifyActivity.this);
        // Being cancelable, together with the cancel listener below, means that both confirming
        // and dismissing the dialog leave the screen.
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Success");
        alertBuilder.setMessage("SMS verification was completed successfully!");
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @TargetApi(16)
            public void onClick(DialogInterface dialog, int which) {
                // Calling finish directly bypasses onBackPressed, so this exit skips the
                // left-to-right animation.
                finish();
            }
        });
        AlertDialog alert = alertBuilder.create();

        // Attached to the built dialog so that a cancelled dialog also ends the activity.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        alert.show();
    }

    /**
     * Show verify code
     */
    private void showVerifyCode() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // A new EditText is created on every call, so each reopened prompt starts empty.
        final EditText etCode = new EditText(this);
        etCode.setHint("Verification Code");
        etCode.setBackgroundColor(Color.WHITE);

        alert.setTitle("Verification Code");
        alert.setMessage("Enter Verification Code that you received");

        float density = getResources().getDisplayMetrics().density;
        // Converts dp insets to pixels. On a screen with a density of 2.0, the left, top, right
        // and bottom insets become 38, 10, 28 and 10 pixels.
        alert.setView(etCode, (int) (19 * density), (int) (5 * density), (int) (14 * density), (int) (5 * density));

        alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The code is sent as typed, and an empty entry still goes to the backend.
                String verificationCode = etCode.getText().toString();
                progressBar.setVisibility(View.VISIBLE);
                bVerify.setEnabled(false);
                Backend.verifyVerificationCode(verificationCode, new Backend.OnResultCallback() {
                    @Override
                    public void onSuccess(boolean success) {
                        if (SMSVerifyActivity.this != null && !SMSVerifyActivity.this.isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                            if (success) {
                                // The Verify button is left disabled here, because the success
                                // dialog closes the activity.
                                showSuccess();
                            } else {
                                bVerify.setEnabled(true);
                                Toast.makeText(SMSVerifyActivity.this, "Error occurred, please check your verification code and try again", Toast.LENGTH_LONG).show();
                                // Each failure path builds a fresh prompt by calling this method
                                // again. The prompt keeps returning until a code is accepted or
                                // the user presses Cancel.
                                SMSVerifyActivity.this.showVerifyCode();
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        if (SMSVerifyActivity.this != null && !SMSVerifyActivity.this.isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                            bVerify.setEnabled(true);
                            Toast.makeText(SMSVerifyActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            SMSVerifyActivity.this.showVerifyCode();
                        }
                    }
                });
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel only closes the prompt and makes no request.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.show();
    }

    /**
     * Setup verify
     */
    private void setupVerify() {
        // This listener is the only place a send is started. The status check in setup never sends
        // a code.
        bVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
    }

    //endregion

}
