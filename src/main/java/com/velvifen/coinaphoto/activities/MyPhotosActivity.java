/*
 * Hosts the my-photos layout in a fragment activity. start opens it with a right-to-left slide,
 * and a back press leaves it with the matching left-to-right slide.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;

public class MyPhotosActivity extends FragmentActivity {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyPhotosActivity.class);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_photos);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
