/*
 * Opens the community screen. start() passes a User through the intent with a right-to-left
 * transition, and onCreate finds the CommunityFragment declared in the layout and reads the user
 * back into a field. Going back plays the left-to-right transition.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.CommunityFragment;
import com.velvifen.coinaphoto.models.User;

public class CommunityActivity extends FragmentActivity {

    CommunityFragment communityFragment;
    User user;

    public static void start(Activity activity, User tmpUser) {
        Intent i = new Intent(activity, CommunityActivity.class);
        i.putExtra("user", tmpUser);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        communityFragment = (CommunityFragment) getSupportFragmentManager().findFragmentById(R.id.communityFragment);

        // getExtras() is non-null only when the intent carries extras, and start() always adds the
        // user extra.
        user = (User) getIntent().getExtras().getSerializable("user");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
