/*
 * Opens an album screen. start() packs the album and a type string into the intent and plays a
 * right-to-left transition, and onCreate hands both values to the AlbumFragment declared in the
 * layout. Going back plays the mirror left-to-right transition.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.AlbumFragment;
import com.velvifen.coinaphoto.models.Album;

public class AlbumActivity extends FragmentActivity {

    private AlbumFragment albumFragment;
    private Album album;
    private String type;

    public static void start(Activity activity, Album tmpAlbum, String type) {
        Intent i = new Intent(activity, AlbumActivity.class);
        i.putExtra("album", tmpAlbum);
        i.putExtra("type", type);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // The fragment is declared in the layout, so it exists once setContentView returns and
        // set() can be called right away.
        albumFragment = (AlbumFragment) getSupportFragmentManager().findFragmentById(R.id.albumFragment);
        album = (Album) getIntent().getSerializableExtra("album");
        type = getIntent().getStringExtra("type");

        albumFragment.set(album, type);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
