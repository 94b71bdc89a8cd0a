/*
 * Opens the profile settings screen and hands the User from the launching intent to a
 * ProfileSettingsFragment declared in the layout. The screen enters with a right-to-left slide and
 * leaves with a left-to-right one.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.ProfileSettingsFragment;
import com.velvifen.coinaphoto.models.User;

public class ProfileSettingsActivity extends FragmentActivity {

    private ProfileSettingsFragment profileSettingsFragment;
    private User user;

    public static void start(Activity activity, User user) {
        Intent intent = new Intent(activity, ProfileSettingsActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);

        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);

        // Must come after setContentView, because the fragment is created when the layout is
        // inflated.
        this.profileSettingsFragment = (ProfileSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.profileSettingsFragment);

        if (getIntent() != null) {
            this.user = (User) getIntent().getSerializableExtra("user");
        }

        // The fragment is given the intent's user on each creation. It receives null when the
        // "user" extra was absent, because the cast above only runs if the extra is present.
        profileSettingsFragment.set(user);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }

}
