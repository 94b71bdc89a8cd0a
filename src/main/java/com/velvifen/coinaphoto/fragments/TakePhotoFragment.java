/*
 * Ends in one upload-screen launch, whether the photo comes from the camera, from the picker or
 * from a queue filled from outside. The destination (albumId, type, challengeNames) is set either
 * by set, called from the hosting activity, or by handlePresets, which takes over and clears the
 * preset fields of MainViewPagerAdapter when the fragment is a pager page. Camera and picker
 * answers return through onActivityResult under the two request codes, and every path meets in
 * goToUpload.
 */
package com.velvifen.coinaphoto.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.AlbumUploadActivity;
import com.velvifen.coinaphoto.activities.MarketUploadActivity;
import com.velvifen.coinaphoto.activities.TakePhotoActivity;
import com.velvifen.coinaphoto.adapters.MainViewPagerAdapter;

import java.util.ArrayList;

/**
 * Lets the user take a photo with the camera or pick one from the device, then goes on to the
 * upload: a private album's photo goes to AlbumUploadActivity, anything else (market, public album,
 * challenge entry) to MarketUploadActivity. It is page 2 of the main pager, where it also takes
 * the photos and target that MainFragment.setTakePhoto leaves in MainViewPagerAdapter, and the
 * content of TakePhotoActivity.
 */
public class TakePhotoFragment extends BaseFragment {

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera shot; they
     * must differ from each other and from any other code this fragment starts activities with.
     */
    private static final int REQUEST_PICK_PHOTO = 301;
    private static final int REQUEST_TAKE_PHOTO = 302;

    private TextView tvMessage;

    /**
     * Destination of the next upload: goToUpload picks the album screen only when albumId is set
     * and type equals "private"; otherwise albumId, possibly null, and challengeNames go to the
     * market upload.
     */
    private String albumId;
    private String type;
    private ArrayList<String> challengeNames;
    /**
     * Photos handed over from outside (shared into the app); each goes on to the upload in turn.
     */
    private ArrayList<Uri> pendingUris = new ArrayList<>();
    /**
     * MediaStore entry made for the current camera request; onActivityResult uploads it on success
     * or deletes it when the camera comes back without a photo. Each new camera request replaces
     * it.
     */
    private Uri cameraUri;

    public static TakePhotoFragment newInstance() {
        return new TakePhotoFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_take_photo, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideToolbarButtons();
        setToolbarLabelText(getString(R.string.take_photo_title));
        tvMessage = (TextView) view.findViewById(R.id.take_photo_message);

        view.findViewById(R.id.take_photo_camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        view.findViewById(R.id.take_photo_gallery_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        });
    }

    /**
     * Used by TakePhotoActivity after setContentView: the screen's title and message, and where
     * the photo goes (albumId/type for an album, challengeNames for a challenge entry).
     */
    public void set(String title, String message, String albumId, String type, ArrayList<String> challengeNames) {
        this.albumId = albumId;
        this.type = type;
        this.challengeNames = challengeNames;
        // A null title or message leaves the text that the layout or onViewCreated already set.
        if (title != null) {
            setToolbarLabelText(title);
        }
        if (message != null) {
            tvMessage.setText(message);
        }
        showToolbarBackButton();
        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the fragment is resumed, while the pager sets up its pages,
        // or while it is already on screen; onResume covers the first case and this check the
        // second, so handlePresets runs whenever the page is both visible and resumed.
        if (isVisibleToUser && isResumed()) {
            handlePresets();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs on return from the upload screen, which is how the remaining queued
        // photos go out one after another.
        if (getUserVisibleHint()) {
            handlePresets();
        }
    }

    /**
     * As a page of the main pager, takes over what MainFragment.setTakePhoto stored in the pager's
     * adapter (once), then sends the next handed-over photo on to the upload.
     */
    private void handlePresets() {
        View view = getView();
        // Only a view whose direct parent is a ViewPager with a MainViewPagerAdapter reads
        // presets; under TakePhotoActivity this block is skipped and only the queue is served.
        if (view != null && view.getParent() instanceof ViewPager) {
            PagerAdapter adapter = ((ViewPager) view.getParent()).getAdapter();
            if (adapter instanceof MainViewPagerAdapter) {
                MainViewPagerAdapter mainAdapter = (MainViewPagerAdapter) adapter;
                // Any one of the three fields triggers the take-over; type is copied along but
                // does not trigger it by itself.
                if (mainAdapter.albumId != null || mainAdapter.challengeNames != null || mainAdapter.imageUris != null) {
                    albumId = mainAdapter.albumId;
                    type = mainAdapter.type;
                    challengeNames = mainAdapter.challengeNames;
                    if (mainAdapter.imageUris != null) {
                        pendingUris.addAll(mainAdapter.imageUris);
                    }
                    // Clearing the adapter's fields makes the take-over happen once, so a later
                    // visit to the page does not queue the same photos again; type stays, but this
                    // method reads it only together with the others.
                    mainAdapter.albumId = null;
                    mainAdapter.challengeNames = null;
                    mainAdapter.imageUris = null;
                }
            }
        }
        // One photo per call: with three queued URIs, the first goes to the upload now and each
        // later resume or visit sends the next.
        if (!pendingUris.isEmpty()) {
            goToUpload(pendingUris.remove(0));
        }
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Asks for any image type from providers that can open a stream for it; when no app
        // handles the intent, a toast appears instead.
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.take_photo_no_gallery, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manifest declares CAMERA, so the camera app may only be asked once it is granted.
     */
    private void takePhoto() {
        // Dexter checks the CAMERA permission and asks for it when needed; granted starts the
        // camera, denied shows only a toast, and a rationale case continues the request without
        // any explanation.
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startCamera();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getActivity(), R.string.take_photo_no_camera, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * The camera writes the full-size photo into a new MediaStore entry.
     */
    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "CoinAPhoto " + System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The entry exists before the camera starts so the camera can write into it;
            // EXTRA_OUTPUT carries its URI and the write-grant flag lets the camera app use it.
            cameraUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.take_photo_no_camera, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PHOTO) {
            // A pick counts only with RESULT_OK and a returned URI; a cancelled pick does nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                goToUpload(data.getData());
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // The result may be null or carry no URI when the photo went to EXTRA_OUTPUT, so
                // cameraUri is the fallback.
                goToUpload(data != null && data.getData() != null ? data.getData() : cameraUri);
            } else if (cameraUri != null) {
                // the camera was left without a photo: drop the empty entry
                getActivity().getContentResolver().delete(cameraUri, null, null);
            }
        }
    }

    private void goToUpload(Uri uri) {
        if (uri == null) {
            return;
        }
        // Example: albumId "12" with type "private" opens the album upload; the same id with type
        // "public", or no albumId, opens the market upload with challengeNames.
        if (albumId != null && "private".equals(type)) {
            AlbumUploadActivity.start(getActivity(), uri, albumId);
        } else {
            MarketUploadActivity.start(getActivity(), null, uri, albumId, challengeNames);
        }
        // TakePhotoActivity is done once the upload screen takes over.
        if (getActivity() instanceof TakePhotoActivity) {
            getActivity().finish();
        }
    }
}
