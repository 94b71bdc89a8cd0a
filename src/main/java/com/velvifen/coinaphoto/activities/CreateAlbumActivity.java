/*
 * Collects an album title and creates the album on the backend. start() passes an album type as an
 * extra, onCreate reads it back and wires the toolbar buttons, and Save runs saveAlbum. An empty
 * title is rejected locally with an error dialog. Otherwise the title and type go to
 * Backend.createAlbum, and its callback either closes the screen or shows the backend's error
 * message through the same handle dialog.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.loaders.Backend;

public class CreateAlbumActivity extends FragmentActivity {
    private Button bSave;
    private Button bBack;
    private TextView tvTitle;
    private EditText etTitle;
    private String type;

    public static void start(Activity activity, String type) {
        // create intent
        Intent intent = new Intent(activity, CreateAlbumActivity.class);
        // Read back under the same "type" key in onCreate.
        intent.putExtra("type", type);

        // start activity
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_album);

        if (getIntent() != null) {
            // If the caller supplied no type, this stays null and is passed to Backend.createAlbum
            // as is.
            type = getIntent().getStringExtra("type");
        }

        // toolbar
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("New Album");

        etTitle = (EditText) findViewById(R.id.etTitle);

        // cancel
        bBack = (Button) findViewById(R.id.bLeft);
        bBack.setText("Cancel");
        bBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // save
        bSave = (Button) findViewById(R.id.bRight);
        bSave.setText("Save");
        bSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAlbum();
            }
        });
    }

    public void saveAlbum() {
        // The text is not trimmed, so a title made only of spaces, such as " ", passes the isEmpty
        // check and is sent to the backend.
        final String title = etTitle.getText().toString();

        if (title.isEmpty()) {
            handle("Please enter a title");
        }
        else {
            Backend.createAlbum(title, type, new Backend.CreateAlbumCallback() {
                @Override
                public void onSuccess() {
                    // Closes with finish() directly, so the left-to-right transition in
                    // onBackPressed is not played on success.
                    finish();
                }

                @Override
                public void onError(String error) {
                    handle(error);
                }
            });
        }
    }

    public void handle(String error) {
        // Skips the dialog when the activity is already closing, for example when a backend error
        // arrives after the user has left.
        if (this != null && !isFinishing()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(true);
            alertBuilder.setTitle("Error");
            alertBuilder.setMessage(error);
            // The listener does nothing; tapping the button only dismisses the dialog, which
            // AlertDialog does by default.
            alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse transition is applied after super.onBackPressed so that it animates the
        // closing of this activity.
        BaseActivity.animationLeftToRight(this);
    }
}
