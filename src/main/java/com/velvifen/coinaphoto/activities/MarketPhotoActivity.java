/*
 * Shows one market photo in a fragment declared in the layout. The photo id comes either from a
 * view link or from the extras set by start(), which also passes an optional feed item and plays a
 * right-to-left transition. onCreate hands both values to the fragment. Activity results carrying
 * the Twitter request code go straight to the fragment, and all other results go through the
 * superclass.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.fragments.MarketPhotoFragment;
import com.velvifen.coinaphoto.models.FeedItem;

public class MarketPhotoActivity  extends FragmentActivity {

    public static final String PHOTO_ID = "PHOTO_ID";
    private static final int TWITTER_REQUEST_CODE = 140;
    /**
     * Default id, kept until onCreate replaces it.
     */
    private String mPhotoId = "0";
    private MarketPhotoFragment marketPhotoFragment;
    private FeedItem feedItem;

    public MarketPhotoActivity() {
    }


    public static void start(Activity activity, String photoId, FeedItem feedItem) {
        Intent intent = new Intent(activity, MarketPhotoActivity.class);
        intent.putExtra(PHOTO_ID, photoId);
        intent.putExtra("feedItem", feedItem);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_photo);
        marketPhotoFragment = (MarketPhotoFragment) getSupportFragmentManager().findFragmentById(R.id.marketPhotoFragment);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String dataString = intent.getDataString();
            // The id is the second-to-last path segment, so a path ending in x/123/y gives 123.
            // Java's split drops trailing empty strings, so a trailing slash adds no segment. On
            // this route feedItem stays null.
            String[] split = dataString.split("/");
            mPhotoId = split[split.length - 2];   // this will be the photoId
        } else {
            mPhotoId = getIntent().getStringExtra(PHOTO_ID);
            feedItem = (FeedItem) getIntent().getSerializableExtra("feedItem");
        }
        marketPhotoFragment.set(mPhotoId, feedItem);
    }

    /**
     * Twitter's sign-in (started on this activity) reports under 140: it goes to the fragment,
     * whose sign-in helper waits for it. Results the fragment started itself take the normal route.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TWITTER_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            marketPhotoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back uses the same shared handling that MainActivity gives signed-out users.
        Utils.handleBackPressed(this);
    }


}
