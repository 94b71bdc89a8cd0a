/*
 * Shows a chosen image with a title field and uploads it to an album. onViewCreated binds the
 * views and a back button that simply goes back. set() then stores the image Uri and album id, and
 * setup() shows the image with Glide and rebinds the back and upload buttons. upload() validates
 * the title, decodes the image into the bitmap field and posts the Uri with the title and id
 * through Backend.postImage; on success it shows a dialog that finishes the activity. The upload
 * button stays disabled from the tap until a failure path re-enables it or the activity ends.
 */
package com.velvifen.coinaphoto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.loaders.Backend;

import java.io.IOException;
import java.util.HashMap;

public class AlbumUploadFragment extends Fragment {

    private EditText etTitle;
    private ImageView photo;
    private Uri imageUri;
    /**
     * Decoded in upload(); recycled on success, or when back is pressed after setup.
     */
    private Bitmap bitmap;
    private String albumId;
    private ProgressBar loadingSpinner;

    private Toolbar toolbar;
    private Button bBack;
    private Button bToolbarUpload;
    private TextView tvTitle;
    private ImageButton bToolbarRight;

    public AlbumUploadFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_album_upload, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etTitle = (EditText) view.findViewById(R.id.title);
        photo = (ImageView) view.findViewById(R.id.market_photo);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.progressBar);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        bBack = (Button) toolbar.findViewById(R.id.bLeft);
        bBack.setText("Back");
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        bToolbarUpload = (Button) toolbar.findViewById(R.id.bRight);
        bToolbarUpload.setText("Upload");

        tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
    }

    /**
     * Must run after onViewCreated, because setup uses the toolbar views and the photo view bound
     * there.
     */
    public void set(Uri imageUri, String albumId) {
        this.imageUri = imageUri;
        this.albumId = albumId;
        setup();
    }

    public void setup() {
        tvTitle.setText("Upload");
        // Set the photo to show on the activity
        Glide.with(getContext())
                .load(imageUri)
                .fitCenter()
                .into(photo);

        // Replaces the listener set in onViewCreated: back now frees any decoded bitmap and
        // finishes the activity instead of going back one step.
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Still null if no upload has decoded an image yet.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                getActivity().finish();
            }
        });

        bToolbarUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    public void upload() {
        // Disabled first so that a second tap cannot start another upload; each early exit below
        // turns it back on.
        bToolbarUpload.setEnabled(false);
        String title = etTitle.getText().toString();

        // Only an empty string is rejected; a title made only of spaces passes.
        if (title.isEmpty()) {
            Toast.makeText(getActivity(), "Please enter a title", Toast.LENGTH_LONG).show();
            bToolbarUpload.setEnabled(true);
        } else {
            try {
                // The full image is decoded before any request, so an unreadable Uri or an image
                // too large for memory is reported here and nothing is sent.
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
            } catch (IOException exception) {
                exception.printStackTrace();
                Toast.makeText(getActivity(), "An unknown error occured, please try again later", Toast.LENGTH_LONG).show();
                bToolbarUpload.setEnabled(true);
                return;
            } catch (OutOfMemoryError outOfMemoryError) {
                Toast.makeText(getActivity(), "Failed to upload, please try again, if you continue to see this error please restart the App", Toast.LENGTH_LONG).show();
                bToolbarUpload.setEnabled(true);
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            // The title is sent under a bracketed form key and the album id under "id".
            params.put("ed_image_api_form[title]", title);
            params.put("id", albumId);

            loadingSpinner.setVisibility(View.VISIBLE);
            Backend.postImage(imageUri, 4, params, getActivity(), new Backend.OnResultCallback() {
                @Override
                public void onSuccess(boolean success) {
                    // The reply may arrive after detach, and without an activity the dialog and
                    // toasts cannot be shown.
                    if (getActivity() != null) {
                        loadingSpinner.setVisibility(View.GONE);
                        // A false result gets a retry message and re-enables the button; failures
                        // reported as text go through onError instead.
                        if (success) {
                            showSuccess();

                            // The bitmap was assigned by the decode before the request, so it is
                            // released here once the upload has succeeded.
                            bitmap.recycle();
                            System.gc();

                            // Two analytics events fire; the second also increments a count of
                            // private uploads.
                            AnalyticsHelper.with(getActivity(), "Uploaded Photo (Private)")
                                    .pushToAppsFlyer();

                            AnalyticsHelper.with(getActivity(), "Upload Photo (Private)")
                                    .increment("# of Private photos uploaded")
                                    .pushToMixPanel();

                        } else {
                            Toast.makeText(getContext(), "We failed to upload your photo, please try again later", Toast.LENGTH_LONG).show();
                            bToolbarUpload.setEnabled(true);
                        }
                    }
                }

                @Override
                public void onError(String errorString) {
                    if (getActivity() != null) {
                        loadingSpinner.setVisibility(View.GONE);
                        Toast.makeText(getContext(), errorString, Toast.LENGTH_LONG).show();
                        bToolbarUpload.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * The Ok button finishes the host activity and ends the upload flow; the upload button stays
     * disabled until then.
     */
    private void showSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder
                .setTitle("Photo Uploaded Successfully!")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                }).show();
    }

    /**
     * Shows a support-library error dialog whose OK button goes back one step.
     */
    private void showTerminalError() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        builder
                .setTitle("Error")
                .setMessage("This photo appears to be corrupt, please try again or use another photo")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().onBackPressed();
                    }
                })
                .show();
    }
}
