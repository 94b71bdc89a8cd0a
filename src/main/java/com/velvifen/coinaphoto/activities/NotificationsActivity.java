/*
 * Opens the notifications screen, whose content comes from a NotificationFragment declared in the
 * activity_notification layout. The static start method enters with the right-to-left transition,
 * and onBackPressed leaves with the left-to-right one, so entry and exit slide in opposite
 * directions.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.NotificationFragment;

public class NotificationsActivity extends FragmentActivity {

    /**
     * Fragments
     */
    private NotificationFragment notificationFragment;

    /**
     * Start notifications activity
     *
     * @param activity  activity
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, NotificationsActivity.class);
        activity.startActivity(intent);

        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // Looked up after setContentView, because the fragment exists only once the layout has
        // been inflated.
        this.notificationFragment = (NotificationFragment) getSupportFragmentManager().findFragmentById(R.id.notificationFragment);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the superclass has begun closing the screen, so the exit slides the opposite
        // way to start.
        BaseActivity.animationLeftToRight(this);
    }

}
