/*
 * Lets the user type a reason and report another user, whose User object arrives in the intent.
 * report rejects an empty reason. While Backend.report runs, it shows the spinner and disables the
 * Report button, and it restores both when either callback returns. On success, the server's
 * message appears as a toast and again in a dialog whose confirm button closes the screen. On
 * error, only a toast appears, and the user can edit the reason and retry. Cancel and the system
 * back key both leave with the left-to-right slide.
 */
package com.velvifen.coinaphoto.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

public class ReportUserActivity extends FragmentActivity {

    /**
     * View models
     */
    private TextView tvTitle;
    private Button bBack;
    private Button bReport;
    private EditText etDescription;
    private ProgressBar progressBar;

    /**
     * Models
     */
    private User currentUser;
    private User userToReport;

    public static void start(Activity activity, User currentUser, User userToReport) {
        Intent intent = new Intent(activity, ReportUserActivity.class);
        intent.putExtra("currentUser", currentUser);
        intent.putExtra("userToReport", userToReport);
        activity.startActivity(intent);

        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);

        // Both extras are cast unchecked, and a missing extra leaves its field null.
        if (getIntent() != null) {
            this.currentUser = (User) getIntent().getSerializableExtra("currentUser");
            this.userToReport = (User) getIntent().getSerializableExtra("userToReport");
        }

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        this.tvTitle.setText("Report User");

        this.bBack = (Button) findViewById(R.id.bLeft);
        this.bBack.setText("Cancel");
        this.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Read only when Report is tapped, not while the user types.
        this.etDescription = (EditText) findViewById(R.id.etDescription);

        this.bReport = (Button) findViewById(R.id.bRight);
        this.bReport.setText("Report");
        this.bReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }

    //region Class Methods

    /**
     * Report user
     */
    private void report() {
        String description = etDescription.getText().toString();
        // Only an empty string is rejected, so a reason made only of spaces still goes to the
        // backend.
        if (description.isEmpty()) {
            Toast.makeText(ReportUserActivity.this, "Please enter a reason first", Toast.LENGTH_LONG).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Disabled during the request so a second tap cannot send a duplicate report. Both
            // callbacks enable it again.
            bReport.setEnabled(false);
            Backend.report(userToReport, description, new Backend.OnReportCallback() {
                @Override
                public void onSuccess(String msg) {
                    // Skips the UI work if the activity is already finishing by the time the
                    // response arrives.
                    if (ReportUserActivity.this != null && !ReportUserActivity.this.isFinishing()) {
                        bReport.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        // The server's message is shown twice, first as a toast and then in the
                        // dialog.
                        Toast.makeText(ReportUserActivity.this, msg, Toast.LENGTH_LONG).show();

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ReportUserActivity.this);
                        // Because the dialog is cancelable, dismissing it with the back key leaves
                        // the report screen open. Only the positive button closes it.
                        alertBuilder.setCancelable(true);
                        alertBuilder.setMessage(msg);
                        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @TargetApi(16)
                            public void onClick(DialogInterface dialog, int which) {
                                // Calling finish directly bypasses onBackPressed, so the
                                // left-to-right animation helper is not called on this exit.
                                finish();
                            }
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    if (ReportUserActivity.this != null && !ReportUserActivity.this.isFinishing()) {
                        bReport.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        // The typed reason is kept, so the user can press Report again without
                        // retyping it.
                        Toast.makeText(ReportUserActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    //endregion

}
