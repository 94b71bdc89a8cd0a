/*
 * Opens the upload screen for one image going into an album. start() passes the image URI and the
 * album ID through the intent with a right-to-left transition, and onCreate hands them to the
 * AlbumUploadFragment declared in the layout. Going back plays the left-to-right transition.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.AlbumUploadFragment;

public class AlbumUploadActivity extends FragmentActivity {

    private AlbumUploadFragment albumUploadFragment;
    private Uri uri;
    private String albumId;

    public static void start(Activity activity, Uri uri, String albumId) {
        Intent i = new Intent(activity, AlbumUploadActivity.class);
        i.putExtra("uri", uri);
        i.putExtra("albumId", albumId);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_upload);

        albumUploadFragment = (AlbumUploadFragment) getSupportFragmentManager().findFragmentById(R.id.albumUploadFragment);
        // Read back as a Parcelable because start() stored a Uri, which is Parcelable; a missing
        // extra yields null.
        uri =  getIntent().getParcelableExtra("uri");
        albumId =  getIntent().getStringExtra("albumId");

        albumUploadFragment.set(uri, albumId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
