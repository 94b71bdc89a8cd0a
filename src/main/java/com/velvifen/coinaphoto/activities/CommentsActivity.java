/*
 * Shows comments for either a feed item or a duel. Each start() overload puts only one of the two
 * in the intent, and onCreate passes whichever is present to the matching CommentsFragment.set
 * overload. Transitions match the other detail screens: right-to-left on open and left-to-right on
 * back.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.CommentsFragment;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.FeedItem;

public class CommentsActivity extends FragmentActivity {

    private CommentsFragment commentsFragment;
    private FeedItem feedItem;
    private Duel duel;

    public static void start(Activity activity, FeedItem tmpFeedItem) {
        Intent i = new Intent(activity, CommentsActivity.class);
        i.putExtra("feedItem", tmpFeedItem);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    public static void start(Activity activity, Duel tmpDuel) {
        Intent i = new Intent(activity, CommentsActivity.class);
        i.putExtra("duel", tmpDuel);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        commentsFragment = (CommentsFragment) getSupportFragmentManager().findFragmentById(R.id.commentsFragment);
        // getSerializable returns null for the key the caller did not set, which is how the branch
        // below tells the two kinds of launch apart.
        feedItem = (FeedItem) getIntent().getExtras().getSerializable("feedItem");
        duel = (Duel) getIntent().getExtras().getSerializable("duel");

        // The feed item takes priority if both are present; if neither is present, the fragment is
        // given no content.
        if (feedItem != null) {
            commentsFragment.set(feedItem);
        }
        else if (duel != null) {
            commentsFragment.set(duel);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
