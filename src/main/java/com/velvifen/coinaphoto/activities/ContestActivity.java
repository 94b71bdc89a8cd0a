/*
 * Hosts the ContestFragment declared in its layout and hands it the slug from the launching intent
 * as soon as the layout is inflated. It also routes result code 140 to that fragment and slides
 * the screens in and out on launch and on Back.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.ContestFragment;

/**
 * Shows the photo challenge identified by the slug passed to start().
 */
public class ContestActivity extends FragmentActivity {

    /**
     * The only code that onActivityResult forwards to the fragment by hand; any other code goes to
     * the default dispatch.
     */
    private static final int TWITTER_REQUEST_CODE = 140;

    private ContestFragment contestFragment;
    private String slug;

    public static void start(Activity activity, String slug) {
        Intent intent = new Intent(activity, ContestActivity.class);
        intent.putExtra("slug", slug);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest);

        // The fragment is declared in activity_contest, so it exists once setContentView has
        // returned; set must come after that call.
        contestFragment = (ContestFragment) getSupportFragmentManager().findFragmentById(R.id.contestFragment);
        // Null when the activity was launched without start(); the fragment receives it unchanged.
        slug = getIntent().getStringExtra("slug");
        contestFragment.set(slug);
    }

    /**
     * Twitter's sign-in (started on this activity) reports under 140: it goes to the fragment,
     * whose sign-in helper waits for it. Results the fragment started itself take the normal route.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TWITTER_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (contestFragment != null) {
            // When the fragment is missing, a result under 140 is dropped rather than passed to
            // super.
            contestFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
