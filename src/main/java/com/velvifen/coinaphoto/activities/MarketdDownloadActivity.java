/*
 * Shows the download screen for one market photo. start() passes the photo as a serializable extra
 * and slides in from the right, onCreate hands it to the layout's download fragment, and back
 * reverses the slide.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.MarketDownloadFragment;
import com.velvifen.coinaphoto.models.MarketPhoto;

public class MarketdDownloadActivity extends FragmentActivity {

    private MarketDownloadFragment marketDownloadFragment;
    private MarketPhoto marketPhoto;

    public MarketdDownloadActivity() {

    }


    public static void start(Activity activity, MarketPhoto marketPhoto) {
        Intent intent = new Intent(activity, MarketdDownloadActivity.class);
        intent.putExtra("marketPhoto", marketPhoto);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_download);
        marketDownloadFragment = (MarketDownloadFragment) getSupportFragmentManager().findFragmentById(R.id.marketDownloadFragment);
        // This is null if the activity was started without the marketPhoto extra; the fragment
        // receives it as is.
        marketPhoto = (MarketPhoto) getIntent().getSerializableExtra("marketPhoto");
        marketDownloadFragment.set(marketPhoto);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
