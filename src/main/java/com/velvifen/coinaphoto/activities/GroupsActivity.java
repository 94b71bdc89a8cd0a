/*
 * Hosts the GroupsFragment from the layout as a full screen, launched with the user as an extra
 * and closed with the transition opposite to the one that opened it.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.GroupsFragment;
import com.velvifen.coinaphoto.models.User;

public class GroupsActivity extends FragmentActivity {
    GroupsFragment groupsFragment;
    User user;

    static public void start(Activity activity, User user) {
        Intent intent = new Intent(activity, GroupsActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        // The fragment is declared in the layout, so it already exists after setContentView and is
        // only looked up here.
        groupsFragment = (GroupsFragment) getSupportFragmentManager().findFragmentById(R.id.groupsFragment);
        user = (User) getIntent().getExtras().getSerializable("user");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
