/*
 * Hosts the TakePhotoFragment declared in its layout and passes it the five extras given to
 * start(): title, message, album id, type and challenge names. The fragment does all the work from
 * then on. This activity only animates the entry and the Back exit.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.TakePhotoFragment;

import java.util.ArrayList;

/**
 * Take or pick a photo for an album or a challenge, then go on to its upload screen
 * (TakePhotoFragment does the work and closes this screen when the upload opens).
 */
public class TakePhotoActivity extends FragmentActivity {

    private TakePhotoFragment takePhotoFragment;

    /**
     * Any of these values may be null; each is stored under its own key and read back under that
     * key in onCreate.
     */
    public static void start(Activity activity, String title, String message, String albumId, String type, ArrayList<String> challengeNames) {
        Intent intent = new Intent(activity, TakePhotoActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("albumId", albumId);
        intent.putExtra("type", type);
        intent.putExtra("challengeNames", challengeNames);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);

        // The fragment comes from the layout, so it exists only after setContentView; set must
        // come after it.
        takePhotoFragment = (TakePhotoFragment) getSupportFragmentManager().findFragmentById(R.id.takePhotoFragment);
        Intent intent = getIntent();
        // Missing extras arrive as null and reach the fragment unchanged.
        takePhotoFragment.set(intent.getStringExtra("title"),
                intent.getStringExtra("message"),
                intent.getStringExtra("albumId"),
                intent.getStringExtra("type"),
                intent.getStringArrayListExtra("challengeNames"));
    }

    @Override
    public void onBackPressed() {
        // The slide runs after super, which closes the screen on Back.
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
