/*
 * Opens the list of entries for one contest, identified by the slug string that start() puts in
 * the intent. onCreate passes that slug to the ContestEntriesFragment declared in the layout.
 * Transitions are right-to-left on open and left-to-right on back.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.ContestEntriesFragment;
import com.velvifen.coinaphoto.models.User;

public class ContestEntriesActivity extends FragmentActivity {

    private ContestEntriesFragment contestEntriesFragment;
    private String slug;
    private User user;

    public static void start(Activity activity, String tmpSlug) {
        Intent i = new Intent(activity, ContestEntriesActivity.class);
        i.putExtra("slug", tmpSlug);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_entries);

        contestEntriesFragment = (ContestEntriesFragment) getSupportFragmentManager().findFragmentById(R.id.contestEntriesFragment);
        // getString returns null if the slug extra is absent, and the fragment then receives null.
        slug = getIntent().getExtras().getString("slug");

        contestEntriesFragment.set(slug);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
