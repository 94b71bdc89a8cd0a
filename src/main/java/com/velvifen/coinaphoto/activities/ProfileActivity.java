/*
 * Shows a user's profile by passing the User from the launching intent to a ProfileFragment
 * declared in the layout. start and onBackPressed add matching right-to-left and left-to-right
 * slide transitions.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.ProfileFragment;
import com.velvifen.coinaphoto.models.User;

public class ProfileActivity extends FragmentActivity {

    private ProfileFragment profileFragment;
    private User user;

    public static void start(Activity activity, User user) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);

        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Found after setContentView, because the fragment only exists once the layout has been
        // inflated.
        this.profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id.profileFragment);

        if (getIntent() != null) {
            this.user = (User) getIntent().getSerializableExtra("user");
        }

        // Runs on every creation, including recreation, so the fragment always gets the user from
        // the intent. It receives null if the "user" extra was absent.
        profileFragment.set(user);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
