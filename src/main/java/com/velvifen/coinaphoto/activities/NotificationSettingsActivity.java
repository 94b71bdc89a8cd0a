/*
 * Lets the user view and change notification settings for two channels, app and email, picked with
 * two tab layouts. Each channel switch calls loadSettings, which clears the list and fetches that
 * channel's settings from the backend into a new NotificationSettingsAdapter. Save sends the
 * adapter's current settings for the shown channel and closes the screen when the backend reports
 * them sent. The progress bar, Save button and list are locked and unlocked around each request,
 * so Save can only be used once a list has loaded.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.adapters.NotificationSettingsAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.PrivacySetting;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class NotificationSettingsActivity extends FragmentActivity {
    public static final int MODE_APP = 0;
    public static final int MODE_EMAIL = 1;

    private TextView tvTitle;

    private RelativeLayout appLayout;
    private RelativeLayout emailLayout;

    private View appIndicator;
    private View emailIndicator;

    private ProgressBar progressBar;

    private Button bBack;
    private Button bSave;

    private ListView notificationSettingsList;

    private NotificationSettingsAdapter notificationSettingsAdapter;

    /**
     * Channel shown. It starts at MODE_EMAIL, and set compares against it to skip reloading the
     * channel already on screen.
     */
    private int mode = MODE_EMAIL;
    private PrivacySetting privacySetting;

    private User user;

    /**
     * The user travels as a serializable extra under the key "user".
     */
    public static void start(Activity activity, User user) {
        Intent intent = new Intent(activity, NotificationSettingsActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        if (getIntent() != null) {
            user = (User)getIntent().getSerializableExtra("user");
        }

        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText("Notification Settings");

        bBack = (Button)findViewById(R.id.bLeft);
        bBack.setText("Back");
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar Back button reuses onBackPressed, so it gets the same exit
                // animation.
                onBackPressed();
            }
        });

        bSave = (Button)findViewById(R.id.bRight);
        bSave.setText("Save");
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        notificationSettingsList = (ListView)findViewById(R.id.notificationSettingsList);

        appLayout = (RelativeLayout)findViewById(R.id.appLayout);
        emailLayout = (RelativeLayout)findViewById(R.id.emailLayout);

        appIndicator = findViewById(R.id.appIndicator);
        emailIndicator = findViewById(R.id.emailIndicator);

        // setup runs after every view is found because it attaches the tab listeners and starts
        // the first load.
        setup();
    }

    private void setup() {
        appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set(MODE_APP);
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set(MODE_EMAIL);
            }
        });

        // The first load uses the starting mode, email.
        loadSettings();
    }

    /**
     * Tapping the tab already shown does nothing. A new mode swaps the indicators, is stored, and
     * is then loaded. A value other than the two modes changes no indicator but is still stored
     * and loaded.
     */
    private void set(int mode) {
        if (this.mode != mode) {
            switch (mode) {
                case MODE_APP:
                    appIndicator.setVisibility(View.VISIBLE);
                    emailIndicator.setVisibility(View.GONE);
                    break;
                case MODE_EMAIL:
                    emailIndicator.setVisibility(View.VISIBLE);
                    appIndicator.setVisibility(View.GONE);
                    break;
            }

            this.mode = mode;

            loadSettings();
        }
    }

    private void loadSettings() {
        // Clearing the adapter hides the previous channel's rows while the new ones load.
        notificationSettingsList.setAdapter(null);

        progressBar.setVisibility(View.VISIBLE);

        // Save stays disabled until a load succeeds, so notificationSettingsAdapter has been set
        // by the time save can be tapped.
        bSave.setEnabled(false);

        // Holds the mode this request is for, to compare with the live mode when the reply
        // arrives. Example: email is loading and the user switches to app; the email reply then
        // sees MODE_APP and is dropped.
        final int requestedMode = mode;
        Backend.getNotificationSettings(mode, new Backend.OnNotificationSettingsCallback() {
            @Override
            public void onSuccess(ArrayList<PrivacySetting> privacySettings) {
                // Skips UI updates once the screen is finishing, and a late answer for a mode the
                // user has already left.
                if (NotificationSettingsActivity.this != null && !NotificationSettingsActivity.this.isFinishing() && requestedMode == mode) {
                    progressBar.setVisibility(View.GONE);

                    bSave.setEnabled(true);

                    notificationSettingsAdapter = new NotificationSettingsAdapter(NotificationSettingsActivity.this, privacySettings);
                    notificationSettingsList.setAdapter(notificationSettingsAdapter);

                    notificationSettingsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String error) {
                // A failed load hides the progress bar and shows the error. Save stays disabled
                // and the list stays empty until another load succeeds.
                if (NotificationSettingsActivity.this != null && !NotificationSettingsActivity.this.isFinishing()) {
                    progressBar.setVisibility(View.GONE);

                    Toast.makeText(NotificationSettingsActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Sends the settings the adapter holds right now, for the mode shown. Save and the list are
     * locked during the request, so the values cannot change and cannot be sent twice.
     */
    private void save() {
        ArrayList<PrivacySetting> privacySettings = notificationSettingsAdapter.getPrivacySettings();

        progressBar.setVisibility(View.VISIBLE);

        bSave.setEnabled(false);
        notificationSettingsList.setEnabled(false);

        Backend.saveNotificationSettings(mode, privacySettings, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean sent) {
                if (NotificationSettingsActivity.this != null && !NotificationSettingsActivity.this.isFinishing()) {
                    progressBar.setVisibility(View.GONE);

                    bSave.setEnabled(true);
                    notificationSettingsList.setEnabled(true);

                    // sent is the backend's own success flag. True closes the screen; false keeps
                    // it open and shows a retry message.
                    if (sent) {
                        finish();
                    } else {
                        Toast.makeText(NotificationSettingsActivity.this, "Failed to update your settings, please try again later", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (NotificationSettingsActivity.this != null && !NotificationSettingsActivity.this.isFinishing()) {
                    progressBar.setVisibility(View.GONE);

                    bSave.setEnabled(true);
                    notificationSettingsList.setEnabled(true);

                    Toast.makeText(NotificationSettingsActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Plays the reverse slide after the default back handling.
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
