/*
 * First step of creating a duel. It shows a paged grid of candidate photos from the backend and
 * lets one be selected, then either moves on to DuelChallengerActivity with that photo or opens a
 * quick duel. Pages load through loadPhotos, once at setup and then whenever the adapter reports
 * the end of the list. page, hasMore and isLoading are shared between the adapter callback and the
 * backend callback. Both onward screens are launched with CREATE_DUEL_REQUEST, and
 * onActivityResult closes this screen when a duel was created.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.adapters.DuelsPhotoAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.User;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

public class DuelStartActivity extends DuelsActivity {
    /**
     * One request code shared by both onward screens, so a single check in onActivityResult covers
     * either path.
     */
    private static final int CREATE_DUEL_REQUEST = 199;

    static public void start(Activity activity, User user) {
        Intent intent = new Intent(activity, DuelStartActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
        BaseActivity.animationDownToUp(activity);
    }

    private User user;
    private GridViewWithHeaderAndFooter photosList;
    private DuelsPhotoAdapter photosAdapter;
    private Photo selectedPhoto;
    private ProgressBar loadingSpinner;

    /**
     * Backing list handed to the adapter; later pages are appended through the adapter's addData.
     */
    private ArrayList<Photo> photos = new ArrayList<>();
    /**
     * Next page to request, starting at 1 and advanced only after a successful load.
     */
    int page = 1;
    private int currentPhotoCount = 0;

    /**
     * Becomes false for good after an empty page or any error, ending paging; isLoading blocks a
     * second request while one is in flight.
     */
    private boolean hasMore = true;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_start);

        user = (User) getIntent().getExtras().getSerializable("user");

        photosList = (GridViewWithHeaderAndFooter) findViewById(R.id.photosList);
        loadingSpinner = Utils.getLoadingSpinner(this);
        // The spinner is a grid footer, so it appears below the loaded photos while the next page
        // is fetched.
        photosList.addFooterView(loadingSpinner);

        setup();
    }

    private void setup() {
        setupToolbar();
        setupPhotos();

        page = 1;
        loadPhotos();
    }

    private void setupPhotos() {
        photosAdapter = new DuelsPhotoAdapter(this, photos, true, new DuelsPhotoAdapter.OnDuelsPhotoAdapterListener() {
            @Override
            public void onEndOfList(int photoCount) {
                // End-of-list events can fire repeatedly while scrolling; the two flags allow only
                // one request at a time and none after the last page.
                if (hasMore && !isLoading) {
                    loadPhotos();
                }
            }

            @Override
            public void onPhotoSelected(Photo photo) {
                selectedPhoto = photo;
                // The Next button is shown only while a photo is selected, and deselecting hides
                // it again.
                showRightButton();
            }

            @Override
            public void onPhotoDeselected(Photo photo) {
                selectedPhoto = null;
                hideRightButton();
            }

            @Override
            public void onQuickDuelClicked() {
                // A quick duel skips photo selection, and its result comes back under the same
                // request code.
                DuelRequestActivity.startQuickDuel(DuelStartActivity.this, user, CREATE_DUEL_REQUEST);
            }
        });
        photosList.setAdapter(photosAdapter);
    }

    private void setupToolbar() {
        set(getString(R.string.step_1));
        addLeftCancelButton();
        addRightButton(getString(R.string.next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPhoto != null) {
                    DuelChallengerActivity.start(DuelStartActivity.this, user, selectedPhoto, CREATE_DUEL_REQUEST);
                }
            }
        });
        // Hidden until onPhotoSelected shows it, so Next cannot be tapped with nothing chosen.
        hideRightButton();
    }

    private void loadPhotos() {
        isLoading = true;
        loadingSpinner.setVisibility(View.VISIBLE);

        Backend.getDuelsStartPhotos(page, new Backend.OnDuelsPhotosCallback() {
            @Override
            public void onSuccess(ArrayList<Photo> photos) {
                if (DuelStartActivity.this == null || DuelStartActivity.this.isFinishing()) {
                    return;
                }
                photosAdapter.addData(photos);
                photosAdapter.notifyDataSetChanged();

                // page advances even after an empty page, but hasMore then stops further requests;
                // for example, pages 1 and 2 with photos and an empty page 3 leave page at 4 with
                // paging ended.
                page++;
                if (photos.size() == 0) {
                    hasMore = false;
                }
                isLoading = false;

                loadingSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                if (DuelStartActivity.this == null || DuelStartActivity.this.isFinishing()) {
                    return;
                }
                // Any error ends paging for the life of this screen; no retry is attempted.
                hasMore = false;
                isLoading = false;

                loadingSpinner.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a created duel closes this screen; backing out of a later step returns here with
        // the grid and selection still in place.
        if (requestCode == CREATE_DUEL_REQUEST && resultCode == DuelRequestActivity.DUEL_CREATED_RESULT) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The up-to-down transition reverses the down-to-up one used by start.
        BaseActivity.animationUpToDown(this);
    }
}
