/*
 * Shows the sizes offered for one market photo and saves the chosen size as a PNG in the public
 * Downloads folder. set() supplies the photo and, through setup(), fills the size list, preselects
 * the first row and wires the buttons. Tapping a row updates the shared selections, sizeValue and
 * selectedResolution together. Download asks for storage permission through Dexter; on a grant it
 * fetches the bitmap from Backend, re-encodes it, writes it, has the media scanner index it, and
 * only then restores the UI and sends analytics.
 */
package com.velvifen.coinaphoto.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.adapters.DownloadAdapter;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.MarketPhoto;
import com.velvifen.coinaphoto.models.Resolution;
import com.velvifen.coinaphoto.models.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MarketDownloadFragment extends Fragment {

    /**
     * The photo passed to set(). It supplies the resolutions, the id sent to Backend, the title
     * for the file name and the creator id used for analytics.
     */
    private MarketPhoto marketPhoto;

    private ImageButton bBack;
    private Button bDownload;
    private TextView tvTitle;
    private ImageView image;

    private ListView sizesList;
    private ProgressBar loadingSpinner;

    private DownloadAdapter downloadAdapter;

    /**
     * Backend size code for the selected row, from 1 to 3 as mapped by getSizeValue. The row click
     * listener keeps it in step with selectedResolution.
     */
    private int sizeValue;

    /**
     * One flag per entry of resolutions, in the same order, handed to the adapter with them. The
     * click listener keeps exactly one flag true.
     */
    private ArrayList<Boolean> selections = new ArrayList<>();
    private ArrayList<Resolution> resolutions;

    /**
     * The row chosen for download. Its resolution string becomes part of the saved file name.
     */
    private Resolution selectedResolution;

    public MarketDownloadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market_download, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sizesList = (ListView) view.findViewById(R.id.sizesList);

        //init views
        bDownload = (Button) view.findViewById(R.id.bDownload);
        image = (ImageView) view.findViewById(R.id.image);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);

        //header
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("Download");
        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Must be called after onViewCreated, because setup() attaches the adapter and listeners to
     * views found there. Until then the download button has no click listener.
     */
    public void set(MarketPhoto marketPhoto) {
        this.marketPhoto = marketPhoto;
        setup();
    }

    /**
     * The photo must have at least one resolution. Row 0 is preselected, so an empty list makes
     * selections.set(0, true) throw IndexOutOfBoundsException.
     */
    private void setup() {
        this.resolutions = marketPhoto.getResolutions();
        for (Resolution ignored : resolutions) {
            selections.add(false);
        }
        selections.set(0, true);

        sizeValue = getSizeValue(0);

        downloadAdapter = new DownloadAdapter(getActivity(), resolutions, selections);
        sizesList.setAdapter(downloadAdapter);
        selectedResolution = resolutions.get(0);
        sizesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every flag is cleared before the tapped one is set, so only one row shows as
                // selected; the list is then redrawn.
                for (int i = 0; i < selections.size(); i++) {
                    selections.set(i, false);
                }
                selections.set(position, true);
                downloadAdapter.notifyDataSetChanged();

                // Both values come from the same position, so the size requested and the name of
                // the saved file match.
                sizeValue = getSizeValue(position);
                selectedResolution = resolutions.get(position);
            }
        });
        bDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissions();
            }
        });
    }

    /**
     * Maps the row's size label to the Backend size code: "Small" gives 1, "Medium" 2 and "Large"
     * 3. Any other label keeps the default 1, and a null label throws NullPointerException, as any
     * switch on a null string does.
     */
    private int getSizeValue(int position) {
        Resolution resolution = resolutions.get(position);
        int sizeValue = 1;
        switch (resolution.size) {
            case "Small":
                sizeValue = 1;
                break;
            case "Medium":
                sizeValue = 2;
                break;
            case "Large":
                sizeValue = 3;
                break;
        }
        return sizeValue;
    }

    /**
     * Writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE, so every download goes
     * through this Dexter check. Only a grant reaches download().
     */
    private void checkPermissions() {
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        download();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        setErrorState();
                    }

                    // Called when the user has denied the permission before. OK continues the
                    // request so the system dialog appears again, while the negative button
                    // cancels it and takes the denied path.
                    @Override
                    public void onPermissionRationaleShouldBeShown(final PermissionRequest permission, final PermissionToken token) {
                        new AlertDialog.Builder(getActivity()).setTitle("Permission Request").setMessage("To download an image we need the permission to write to External Storage")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        token.continuePermissionRequest();
                                    }
                                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                token.cancelPermissionRequest();
                                dialog.dismiss();
                                setErrorState();
                            }
                        }).show();
                    }
                }).check();
    }

    /**
     * The spinner is shown and the button disabled so that a second tap cannot start another
     * download. Each error path and both save listener callbacks put them back.
     */
    private void download() {
        loadingSpinner.setVisibility(View.VISIBLE);
        bDownload.setEnabled(false);
        Utils.clearMemory(getActivity());
        // sizeValue is read when the request starts, but saveBitmap reads selectedResolution only
        // when the bitmap arrives.
        Backend.downloadImage(marketPhoto.getPhotoId(), sizeValue, new Backend.DownloadImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // A result that arrives after the fragment has left its activity is ignored,
                // because both the UI update and the save need the activity.
                if (getActivity() != null) {
                    // An exception thrown out of saveBitmap restores the spinner and button, shows
                    // a generic message and is logged to Crashlytics.
                    try {
                        saveBitmap(bitmap);
                    } catch (Exception e) {
                        loadingSpinner.setVisibility(View.GONE);
                        bDownload.setEnabled(true);
                        Toast.makeText(getActivity(), "An unexpected error occurred, please try again later.", Toast.LENGTH_LONG).show();
                        Crashlytics.logException(e);
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    loadingSpinner.setVisibility(View.GONE);
                    bDownload.setEnabled(true);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void setErrorState() {}

    /**
     * Re-encodes the bitmap as PNG, which is lossless, so the quality value 100 has no effect.
     * Example: title "Harbor" and resolution R give "Harbor_R.png", and a null title gives
     * "CoinaPhoto_001.png_R.png".
     */
    private void saveBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] imageBytes = bytes.toByteArray();

        String res = selectedResolution.resolution;

        String fileName = (marketPhoto.getPhotoTitle() == null ? "CoinaPhoto_001.png" : marketPhoto.getPhotoTitle()) + "_" + res + ".png";
        save(imageBytes, fileName, new SaveFileListener() {
            @Override
            public void onError(String error) {
                loadingSpinner.setVisibility(View.GONE);
                bDownload.setEnabled(true);
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                loadingSpinner.setVisibility(View.GONE);
                bDownload.setEnabled(true);
                Toast.makeText(getActivity(), "File " + fileName + " was saved successfully in your downloads folder", Toast.LENGTH_LONG).show();
                AnalyticsHelper.with(getActivity(), "Downloaded photo").pushToAppsFlyer();
                AnalyticsHelper.with(getActivity(), "Photo downloaded")
                        .track("Photo ID", marketPhoto.getPhotoId())
                        .track("User ID", User.getCurrentUser(getActivity()).getId())
                        .track("Photographer User ID", marketPhoto.getCreatedBy().getId())
                        .pushToMixPanel();
            }
        });
    }

    /**
     * Writes the bytes under fullFileName in the public Downloads directory and reports the
     * outcome through saveFileListener. Success is reported only after the media scanner has
     * indexed the file.
     */
    private void save(byte[] data, String fullFileName, final SaveFileListener saveFileListener) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(path, fullFileName);

        try {
            // Make sure the Downloads directory exists.
            path.mkdirs();
            // Rejects a name whose canonical path falls outside Downloads, so a title containing
            // "../" cannot write elsewhere. The IOException goes to the catch below and on to
            // onError.
            if (!file.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fullFileName);
            }
            // FileOutputStream truncates an existing file, so downloading the same photo and size
            // again replaces the earlier file.
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(data);
            } finally {
                os.close();
            }

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            MediaScannerConnection.scanFile(FacebookSdk.getApplicationContext(), new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The scan callback does not arrive on the main thread, and the
                            // listener touches views, so it is posted back to the UI thread. If
                            // the user has left the screen by then, there is nothing to update.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            saveFileListener.onSuccess();
                                        }
                                    }
                                });
                            }
                        }
                    });
        } catch (final Exception exception) {
            // A failure at any step above, whether the directory check, file creation or the
            // write, is posted to the UI thread because the listener updates views. The message
            // passed on may be null for an exception created without one.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveFileListener.onError(exception.getMessage());
                }
            });
        }
    }

    /**
     * Outcome of save(). Each call reports exactly one of the two methods,
     * always on the UI thread, unless the user leaves the screen before the media scan completes.
     */
    public interface SaveFileListener {
        /**
         * Receives the exception message, which the caller shows as a toast.
         */
        public void onError(String error);

        public void onSuccess();
    }
}
