/*
 * Second step of creating a duel: the user picks a challenger photo to face a photo chosen in step
 * one. Candidate photos are fetched page by page from the backend, and the adapter's end-of-list
 * callback drives the next fetch. The page, hasMore and isLoading fields are shared between that
 * callback and loadPhotos. Picking a photo shows Next, which opens DuelRequestActivity. When that
 * screen reports DUEL_CREATED_RESULT, the same result is passed back to this screen's caller and
 * this screen closes.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.adapters.DuelsPhotoAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.User;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class DuelChallengerActivity extends DuelsActivity {
    private GridViewWithHeaderAndFooter photosList;
    private DuelsPhotoAdapter photosAdapter;
    private ArrayList<Photo> photos = new ArrayList<>();
    private TextView tvDuelText;
    private User user;
    private Photo selectedPhoto;
    private Photo opponentPhoto;
    private ProgressBar loadingSpinner;

    /**
     * Number of the next page to request; it starts at 1 and is advanced after each successful
     * response.
     */
    int page = 1;
    private int currentPhotoCount = 0;
    /**
     * Set to false after an empty page or any error, which stops further paging.
     */
    private boolean hasMore = true;
    /**
     * True while a request is in flight, so end-of-list events cannot start overlapping requests.
     */
    private boolean isLoading = false;

    /**
     * Request code for DuelRequestActivity; matched again in onActivityResult.
     */
    private static final int CREATE_DUEL_REQUEST = 200;


    // static constructor
    public static void start(Activity activity, User user, Photo selectedPhoto, int requestCode) {
        // create intent
        Intent intent = new Intent(activity, DuelChallengerActivity.class);
        // Read back under these keys in onCreate. The caller gets DUEL_CREATED_RESULT (200) as the
        // result code when a duel is created.
        intent.putExtra("user", user);
        intent.putExtra("photo", selectedPhoto);

        // start activity
        activity.startActivityForResult(intent, requestCode);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_start);

        user = (User) getIntent().getExtras().getSerializable("user");
        selectedPhoto = (Photo) getIntent().getExtras().getSerializable("photo");
        tvDuelText = (TextView) findViewById(R.id.tvDuelText);
        photosList = (GridViewWithHeaderAndFooter) findViewById(R.id.photosList);

        loadingSpinner = Utils.getLoadingSpinner(this);
        // The spinner footer is added here, before setupPhotos attaches the adapter.
        photosList.addFooterView(loadingSpinner);

        setup();
    }

    private void setup() {
        tvDuelText.setText("CHOOSE CHALLENGER");

        // setup
        setupToolbar();
        setupPhotos();

        // load
        page = 1;
        loadPhotos();
    }

    private void setupPhotos() {
        photosAdapter = new DuelsPhotoAdapter(this, photos, false, new DuelsPhotoAdapter.OnDuelsPhotoAdapterListener() {
            @Override
            public void onEndOfList(int photoCount) {
                // Ignores repeated end-of-list events while a page is loading or after the last
                // page has been reached.
                if (hasMore && !isLoading) {
                    loadPhotos();
                }
            }

            @Override
            public void onPhotoSelected(Photo photo) {
                opponentPhoto = photo;
                // Next is visible only while an opponent photo is selected.
                showRightButton();
            }

            @Override
            public void onPhotoDeselected(Photo photo) {
                opponentPhoto = null;
                hideRightButton();
            }

            @Override
            public void onQuickDuelClicked() {

            }
        });
        photosList.setAdapter(photosAdapter);
    }

    private void setupToolbar() {
        // toolbar setup
        set(getString(R.string.step_2));

        // cancel
        addLeftCancelButton(getString(R.string.step_1));

        // next
        addRightButton(getString(R.string.next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing if no opponent has been selected.
                if (opponentPhoto != null) {
                    DuelRequestActivity.start(DuelChallengerActivity.this, user, selectedPhoto, opponentPhoto, CREATE_DUEL_REQUEST);
                }
            }
        });

        // Hidden at first, because no opponent is selected when the screen opens.
        hideRightButton();
    }

    private void loadPhotos() {
        // Set before the request starts, so onEndOfList ignores scrolling until a callback clears
        // it.
        isLoading = true;

        // show spinner
        loadingSpinner.setVisibility(View.VISIBLE);

        // load photos from backend
        Backend.getDuelsChallengerPhotos(page, selectedPhoto.getPhotoId(), new Backend.OnDuelsPhotosCallback() {
                    @Override
                    public void onSuccess(ArrayList<Photo> photos) {
                        // Drops the response if the screen is closing; isLoading then stays true,
                        // and no more pages are requested.
                        if (DuelChallengerActivity.this != null && !DuelChallengerActivity.this.isFinishing()) {
                            photosAdapter.addData(photos);
                            photosAdapter.notifyDataSetChanged();
                            // Paging example: page 1 returns 20 photos, so page becomes 2. If page
                            // 2 returns 0 photos, hasMore becomes false, and later end-of-list
                            // events are ignored.
                            page++;

                            if (photos.size() == 0) {
                                hasMore = false;
                            }

                            isLoading = false;

                            // hide spinner
                            loadingSpinner.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (DuelChallengerActivity.this != null && !DuelChallengerActivity.this.isFinishing()) {
                            // An error ends paging for the rest of this screen's life; there is no
                            // retry.
                            hasMore = false;
                            isLoading = false;

                            // hide spinner
                            loadingSpinner.setVisibility(View.GONE);
                        }
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case CREATE_DUEL_REQUEST:
                // On success, the result is forwarded and this screen finishes, so both duel steps
                // close together. Any other result leaves this screen open so another photo can be
                // picked.
                if (resultCode == DuelRequestActivity.DUEL_CREATED_RESULT) {
                    setResult(DuelRequestActivity.DUEL_CREATED_RESULT);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Plays the reverse transition after the default back handling closes this screen.
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
