/*
 * Opens the market upload screen for a feed item and an image Uri, with an optional album id and
 * challenge names. start() packs these as extras and slides the screen in from the right. onCreate
 * reads them back under the same keys and passes all four to the layout's upload fragment in a
 * single set call. Back slides the screen out the other way.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.MarketUploadFragment;
import com.velvifen.coinaphoto.models.FeedItem;

import java.util.ArrayList;

public class MarketUploadActivity extends FragmentActivity {


    private MarketUploadFragment marketUploadFragment;
    private FeedItem feedItem;
    private Uri uri;
    private String albumId;
    private ArrayList<String> challengeNames;

    public MarketUploadActivity() {

    }


    /**
     * The extra keys here must match the ones read in onCreate; an extra that is absent comes back
     * as null.
     */
    public static void start(Activity activity, FeedItem feedItem, Uri uri, String albumId, ArrayList<String> challengeNames) {
        Intent intent = new Intent(activity, MarketUploadActivity.class);
        intent.putExtra("feedItem", feedItem);
        intent.putExtra("uri", uri);
        intent.putExtra("albumId", albumId);
        intent.putExtra("challengeNames", challengeNames);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_upload);
        marketUploadFragment = (MarketUploadFragment) getSupportFragmentManager().findFragmentById(R.id.marketUploadFragment);
        feedItem = (FeedItem) getIntent().getSerializableExtra("feedItem");
        uri = getIntent().getParcelableExtra("uri");
        albumId = getIntent().getStringExtra("albumId");
        challengeNames = getIntent().getStringArrayListExtra("challengeNames");
        marketUploadFragment.set(feedItem, uri, albumId, challengeNames);
    }

    @Override
    public void onBackPressed() {
        // super handles back first, and the left-to-right animation then reverses the
        // right-to-left entry from start().
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
