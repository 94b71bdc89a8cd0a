/*
 * Opens the screen for changing a user's login details. start() puts the User in the intent with a
 * right-to-left transition, and onCreate passes it to the ChangeLoginDetailsFragment declared in
 * the layout. Going back plays the left-to-right transition.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.ChangeLoginDetailsFragment;
import com.velvifen.coinaphoto.models.User;

public class ChangeLoginDetailsActivity extends FragmentActivity {

    private ChangeLoginDetailsFragment changeLoginDetailsFragment;
    private User user;

    public static void start(Activity activity, User tmpUser) {
        Intent i = new Intent(activity, ChangeLoginDetailsActivity.class);
        i.putExtra("user", tmpUser);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_login_details);

        changeLoginDetailsFragment = (ChangeLoginDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.changeLoginDetailsFragment);

        // If the intent or the extra is missing, user stays null and the fragment receives null.
        if(getIntent() != null) {
            user = (User) getIntent().getSerializableExtra("user");
        }

        changeLoginDetailsFragment.set(user);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
