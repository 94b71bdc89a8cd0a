/*
 * Shows one album as a paging photo grid, with a back button and an upload button in its toolbar.
 * Once the view exists, set() stores the album and its type, wires the toolbar and fetches page
 * one through Backend.loadAlbum. The adapter's onEndOfList then asks for further pages. The load
 * callback and the end-of-list check share mPage, mLoadingPhotos and endOfFeed, so only one
 * request runs at a time and loading stops once a short page arrives. Tapping a photo opens a
 * private or a market photo screen, depending on the type.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.AlbumPhotoActivity;
import com.velvifen.coinaphoto.activities.MarketPhotoActivity;
import com.velvifen.coinaphoto.activities.TakePhotoActivity;
import com.velvifen.coinaphoto.adapters.AlbumPhotoAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Album;
import com.velvifen.coinaphoto.models.AlbumPhoto;
import com.velvifen.coinaphoto.models.FeedItem;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFragment extends Fragment implements AlbumPhotoAdapter.OnAlbumPhotoAdapterListener {

    private Toolbar toolbar;
    private ImageView bBack;
    private ImageView bUpload;
    private TextView tvTitle;

    private GridViewWithHeaderAndFooter photosGridView;
    private AlbumPhotoAdapter albumPhotoAdapter;
    private ArrayList<AlbumPhoto> photos;
    /**
     * The next page to request, starting at 1. It advances only after a successful load, so a
     * failed page is asked for again on the next end-of-list event.
     */
    private int mPage = 1;
    private boolean mLoadingPhotos = false;
    /**
     * Set when a page returns fewer than eight photos and never reset, so no further pages load
     * after that.
     */
    private boolean endOfFeed = false;
    private String mType = "new";
    private boolean hasLoadedInitially = false;
    private ProgressBar loadingSpinner;

    private Album album;
    private String type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        photosGridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.photos);
        // The spinner sits in the grid footer, so it appears below the last row while a page
        // loads.
        loadingSpinner = Utils.getLoadingSpinner(getActivity());
        photosGridView.addFooterView(loadingSpinner);
        loadingSpinner.setVisibility(View.GONE);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        bBack = (ImageView) toolbar.findViewById(R.id.toolbarButtonLeft);
        bUpload = (ImageView) toolbar.findViewById(R.id.toolbarButtonRight);
        tvTitle = (TextView) toolbar.findViewById(R.id.tvToolbarTitle);

        bUpload.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.add_new_photo));

        photos = new ArrayList<>();

        albumPhotoAdapter = new AlbumPhotoAdapter(getActivity(), photos, this);
        photosGridView.setAdapter(albumPhotoAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must run after onViewCreated, since setup and loadAlbum use the toolbar views and spinner
     * bound there; it also supplies the type that onPhotoPressed compares.
     */
    public void set(Album album, String type) {
        this.album = album;
        this.type = type;
        setup();
        loadAlbum();
    }

    public void setup() {
        tvTitle.setText(album.getAlbumTitle());
        bBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                }
        );
        bUpload.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the upload flow for this album, passing its id and the stored
                        // type.
                        TakePhotoActivity.start(getActivity(),
                                "Album Upload",
                                "Choose one of the options below to upload a photo to your album",
                                album.getAlbumId(),
                                type,
                                null);
                    }
                }
        );
    }

    public void loadAlbum() {
        // Marked busy before the request so that onEndOfList does not start a second one
        // meanwhile.
        mLoadingPhotos = true;
        loadingSpinner.setVisibility(View.VISIBLE);
        Backend.loadAlbum(album.getAlbumId(), String.valueOf(mPage), new Backend.ImagesCallback() {
            @Override
            public void onSuccess(JSONArray photosJson) {
                if (getActivity() != null) {
                    hasLoadedInitially = true;
                    ArrayList<AlbumPhoto> fetchedPhotos = getAlbumPhotos(photosJson);
                    // Example: page 1 yields 8 photos, so mPage becomes 2 and loading can
                    // continue; page 2 then yields 3, so endOfFeed is set below.
                    mPage++;
                    albumPhotoAdapter.addData(fetchedPhotos);
                    albumPhotoAdapter.notifyDataSetChanged();
                    loadingSpinner.setVisibility(View.GONE);
                    mLoadingPhotos = false;
                    // This counts parsed photos, not raw entries, so a skipped malformed entry can
                    // make a full page of eight look like the last one.
                    if (fetchedPhotos.size() < 8) {
                        endOfFeed = true;
                    }
                }
            }

            @Override
            public void onError(String errorString) {
                if (getActivity() != null) {
                    // On error only the busy flag is cleared and mPage stays unchanged.
                    loadingSpinner.setVisibility(View.GONE);
                    mLoadingPhotos = false;
                }
            }
        });
    }

    @Override
    public void onEndOfList() {
        if (!endOfFeed && !mLoadingPhotos) {
            loadAlbum();
        }
    }

    @Override
    public void onPhotoPressed(String photoId, FeedItem feedItem) {
        // Only the exact string "private" opens the album-photo screen; any other type opens the
        // market screen, and a null type (set() never called) throws here.
        if (type.equals("private")) {
            AlbumPhotoActivity.start(getActivity(), photoId, feedItem);
        } else {
            MarketPhotoActivity.start(getActivity(), photoId, feedItem);
        }
    }

    /**
     * Converts each array entry to an AlbumPhoto in order. A null array gives an empty list, and
     * entries that raise JSONException are logged and skipped.
     */
    public ArrayList<AlbumPhoto> getAlbumPhotos(JSONArray photosJson) {
        ArrayList<AlbumPhoto> photos = new ArrayList<>();
        if (photosJson != null) {
            for (int i = 0; i < photosJson.length(); i++) {
                try {
                    JSONObject photoJson = photosJson.getJSONObject(i);
                    AlbumPhoto photo = new AlbumPhoto(photoJson);
                    photos.add(photo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return photos;
    }
}
