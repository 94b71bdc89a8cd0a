/*
 * Shows a list of privacy options fetched from the backend, highlights the option stored for the
 * user, and sends the chosen row index when Save is pressed. setup loads the categories and the
 * stored index into a PrivacySettingsAdapter. A tap on a row updates both the adapter and the
 * selected field, and save passes that field to Backend.savePrivacySetting. A successful save
 * closes the screen, while a failure shows a toast and keeps it open. The title and button labels
 * are set in code rather than in the layout.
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
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.adapters.PrivacySettingsAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class PrivacySettingsActivity extends FragmentActivity {

    /**
     * View models
     */
    private Button bBack;
    private Button bSave;
    private TextView tvTitle;
    private ListView privacySettingsList;
    private ProgressBar progressBar;

    /**
     * Models
     */
    private PrivacySettingsAdapter privacySettingsAdapter;
    /**
     * Row index to save: the stored setting once loaded, then the row checked during this visit.
     */
    private int selected = -1;
    private User user;

    public static void start(Activity activity, User user) {
        Intent intent = new Intent(activity, PrivacySettingsActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);

        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_setting);

        if (getIntent() != null) {
            // The cast is unchecked, and a missing "user" extra leaves user null.
            this.user = (User) getIntent().getSerializableExtra("user");
        }

        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Privacy Settings");

        this.bBack = (Button) findViewById(R.id.bLeft);
        bBack.setText("Back");
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.bSave = (Button) findViewById(R.id.bRight);
        bSave.setText("Save");
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.privacySettingsList = (ListView) findViewById(R.id.privacySettingsList);

        // Called only after the views are bound, because the callbacks write to progressBar and
        // privacySettingsList.
        setup();
    }

    private void setup() {
        // The spinner stays visible until one of the callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        Backend.getPrivacySetting(new Backend.OnPrivacySettingCallback() {
            @Override
            public void onSuccess(int savedSetting, ArrayList<String> categories) {
                // Skips all view updates when the activity is finishing, because the response can
                // arrive after the user has left.
                if (PrivacySettingsActivity.this != null && !PrivacySettingsActivity.this.isFinishing()) {
                    progressBar.setVisibility(View.GONE);

                    privacySettingsAdapter = new PrivacySettingsAdapter(PrivacySettingsActivity.this, categories, new PrivacySettingsAdapter.OnPrivacySettingListener() {
                        @Override
                        public void onChecked(int position) {
                            // Keeps the selected field and the adapter's highlight in step.
                            // notifyDataSetChanged then redraws the rows so they show the new
                            // choice.
                            selected = position;
                            privacySettingsAdapter.setSelected(position);
                            privacySettingsAdapter.notifyDataSetChanged();
                        }
                    });
                    // Highlights the stored setting, which Save keeps unless another row is tapped.
                    selected = savedSetting;
                    privacySettingsAdapter.setSelected(savedSetting);

                    privacySettingsList.setAdapter(privacySettingsAdapter);
                    // The list is made visible only once its adapter and stored selection are in
                    // place.
                    privacySettingsList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String errorMsg) {
                // No adapter is attached on this path, so selected keeps its initial -1.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PrivacySettingsActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void save() {
        progressBar.setVisibility(View.VISIBLE);
        // Sends -1 if Save is pressed before the settings load, because only the load callback and
        // the row callback change selected.
        Backend.savePrivacySetting(selected, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean sent) {
                if (PrivacySettingsActivity.this != null && !PrivacySettingsActivity.this.isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    // A false result means the request completed but the change was not applied.
                    // The screen stays open so the user can try again.
                    if (sent) {
                        finish();
                    } else {
                        Toast.makeText(PrivacySettingsActivity.this, "Failed to update your settings, please try again later", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                if (PrivacySettingsActivity.this != null && !PrivacySettingsActivity.this.isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(PrivacySettingsActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Leaves with the opposite slide to the one start uses.
        BaseActivity.animationLeftToRight(this);
    }

}
