/*
 * Shows a single photo fetched by ID. onCreate binds the views and reads the photo ID and feed
 * item from the intent, then setup() asks Backend.image for the photo's JSON. On success the
 * callback builds a MarketPhoto, fills in the title and date, resizes the image view to the
 * parent's width at the photo's aspect ratio and loads the large URL with Glide. On error it shows
 * the message in a toast, and both callbacks skip all UI work once the activity is finishing.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.MarketPhoto;

import org.json.JSONObject;

public class AlbumPhotoActivity extends FragmentActivity {

    public static final String PHOTO_ID = "PHOTO_ID";
    /**
     * Replaced in onCreate by the intent extra, which is null if the caller passed none.
     */
    private String mPhotoId = "0";
    private TextView tvTitle;
    private ImageButton bBack;
    private ImageView photo;
    private ProgressBar progressBar;
    private MarketPhoto marketPhoto;
    private FeedItem feedItem;
    private TextView tvPhotoTitle;
    private TextView tvDate;

    public static void start(Activity activity, String photoId, FeedItem feedItem) {
        Intent i = new Intent(activity, AlbumPhotoActivity.class);
        i.putExtra(PHOTO_ID,photoId);
        i.putExtra("feedItem", feedItem);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_photo);

        photo = (ImageView) findViewById(R.id.photo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Photo");

        bBack = (ImageButton) findViewById(R.id.bLeft);
        bBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // This screen uses only the left toolbar button, for going back.
        findViewById(R.id.bRight).setVisibility(View.GONE);

        mPhotoId = getIntent().getStringExtra(PHOTO_ID);

        feedItem = (FeedItem) getIntent().getSerializableExtra("feedItem");

        tvPhotoTitle = (TextView) findViewById(R.id.tvPhotoTitle);
        tvDate = (TextView) findViewById(R.id.tvDate);

        setup();
    }

    private void setup() {
        // The spinner stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);

        Backend.image(mPhotoId, new Backend.ImageCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The response can arrive after the user has left, and the isFinishing() check
                // stops UI updates on a closing activity.
                if (AlbumPhotoActivity.this != null && !AlbumPhotoActivity.this.isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    // A null body hides the spinner and leaves the views empty, with no error
                    // shown.
                    if (json != null) {
                        marketPhoto = new MarketPhoto(json);

                        tvPhotoTitle.setText(marketPhoto.getPhotoTitle());
                        tvDate.setText(marketPhoto.getCreatedAt());

                        String url = marketPhoto.getBigPhotoUrl();

                        // Dimensions arrive as strings, and Integer.valueOf throws
                        // NumberFormatException if either one is not a whole number.
                        int width = Integer.valueOf(marketPhoto.getPhotoUrl2Width());
                        int height = Integer.valueOf(marketPhoto.getPhotoUrl2Height());

                        // Float division keeps the fractional ratio: 1600 by 1200 gives 1.333
                        // rather than 1.
                        float ratio = (float) width / height;

                        // Scale the image view to the parent's width, keeping the photo's aspect ratio
                        int max_width = ((View) photo.getParent()).getWidth();
                        // Example: a parent 1080 pixels wide and a ratio of 1.333 give 1080 /
                        // 1.333 = 810 pixels high, with the cast dropping any fraction.
                        int new_height = (int) (max_width / ratio);
                        ViewGroup.LayoutParams params = photo.getLayoutParams();
                        params.height = new_height;
                        params.width = max_width;
                        photo.setLayoutParams(params);

                        // The image is loaded only after the view has been given its final width
                        // and height.
                        Glide.with(AlbumPhotoActivity.this).load(url).into(photo);
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (AlbumPhotoActivity.this != null && !AlbumPhotoActivity.this.isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(AlbumPhotoActivity.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
