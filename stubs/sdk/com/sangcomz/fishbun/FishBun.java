/**
 * Stand-in for the FishBun image picker: startAlbum opens the system picker (ACTION_GET_CONTENT, image/*)
 * from a headless child fragment of the caller, copies each picked image to a file in the cache folder and
 * hands the caller's onActivityResult Define.ALBUM_REQUEST_CODE with the file paths as the string list
 * extra Define.INTENT_PATH. Camera capture and the action bar colours are not offered.
 */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sangcomz.fishbun.define.Define;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FishBun {

    private final Fragment fragment;
    private int pickerCount = 1;

    private FishBun(Fragment fragment) {
        this.fragment = fragment;
    }

    public static FishBun with(Fragment fragment) {
        return new FishBun(fragment);
    }

    public FishBun setPickerCount(int pickerCount) {
        this.pickerCount = pickerCount;
        return this;
    }

    /**
     * Ignored here; FishBun closes its album when the limit is reached.
     */
    public FishBun setReachLimitAutomaticClose(boolean close) {
        return this;
    }

    public FishBun setActionBarColor(int actionBarColor, int statusBarColor) {
        return this;
    }

    public FishBun setCamera(boolean camera) {
        return this;
    }

    public void startAlbum() {
        PickerFragment picker = new PickerFragment();
        Bundle args = new Bundle();
        args.putInt("pickerCount", pickerCount);
        picker.setArguments(args);
        fragment.getChildFragmentManager().beginTransaction().add(picker, "fishbun").commit();
    }

    /** Starts the system picker and turns its answer into what the caller reads. */
    public static class PickerFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getArguments().getInt("pickerCount") > 1);
                startActivityForResult(pick, Define.ALBUM_REQUEST_CODE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != Define.ALBUM_REQUEST_CODE) {
                return;
            }
            Intent result = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> paths = new ArrayList<>();
                for (Uri uri : pickedUris(data)) {
                    // The system picker cannot cap how many images are picked, so picks past
                    // pickerCount are dropped here; FishBun stops the selection in its album.
                    if (paths.size() == getArguments().getInt("pickerCount")) {
                        break;
                    }
                    String path = toPath(uri, paths.size());
                    if (path != null) {
                        paths.add(path);
                    }
                }
                if (paths.isEmpty()) {
                    resultCode = Activity.RESULT_CANCELED;
                } else {
                    result = new Intent().putStringArrayListExtra(Define.INTENT_PATH, paths);
                }
            }
            Fragment caller = getParentFragment();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (caller != null) {
                caller.onActivityResult(Define.ALBUM_REQUEST_CODE, resultCode, result);
            }
        }

        private static ArrayList<Uri> pickedUris(Intent data) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
            return uris;
        }

        /** A file: URI gives its path; any other is copied to a cache file, whose path is returned. */
        private String toPath(Uri uri, int index) {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                return uri.getPath();
            }
            ContentResolver resolver = getContext().getContentResolver();
            String type = resolver.getType(uri);
            String extension = "image/png".equals(type) ? ".png" : ".jpg";
            File file = new File(getContext().getCacheDir(), "fishbun_" + System.currentTimeMillis() + "_" + index + extension);
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    return null;
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return file.getAbsolutePath();
            } catch (IOException e) {
                return null;
            }
        }
    }
}
