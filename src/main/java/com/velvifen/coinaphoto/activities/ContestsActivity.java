/*
 * Hosts the contests screen: start() opens it with a right-to-left transition, and onCreate
 * inflates a layout that already holds a ContestsFragment and keeps a reference to it.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.fragments.ContestsFragment;
import com.velvifen.coinaphoto.models.User;

public class ContestsActivity extends FragmentActivity {
    private ContestsFragment contestsFragment;
    private User user;

    // static constructor
    public static void start(Activity activity) {
        // create intent
        Intent intent = new Intent(activity, ContestsActivity.class);

        // start activity
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contests);

        // The fragment is declared in the layout, so it can only be looked up after setContentView
        // has inflated it.
        contestsFragment = (ContestsFragment) getSupportFragmentManager().findFragmentById(R.id.contestsFragment);
    }

    @Override
    public void onBackPressed() {
        // Back is routed to Utils.handleBackPressed instead of the default super call, so that
        // helper decides how this screen is left.
        Utils.handleBackPressed(this);
    }
}
