/*
 * Static helpers shared across the app, most of them stateless. Lenient JSON readers turn missing
 * or bad fields into defaults, and a Gson tree encoder builds form-style query text. A feed parser
 * turns one server response into an ordered list of FeedItems. Permission helpers use both
 * platform calls and Dexter, and report through CheckPermissionCallback. Image bytes are loaded
 * off the main thread and returned through GetImageDataCallback. The rest clears login state,
 * hides the keyboard and picks where Back leads.
 */
package com.velvifen.coinaphoto;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.velvifen.coinaphoto.activities.BaseActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.SplashScreenActivity;
import com.velvifen.coinaphoto.fragments.MainFragment;
import com.velvifen.coinaphoto.helpers.JSONHelper;
import com.velvifen.coinaphoto.models.Blog;
import com.velvifen.coinaphoto.models.Contest;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.GamificationNotification;
import com.velvifen.coinaphoto.models.User;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static final String CLARIFAI_CLIENT_ID = "YOUR_CLARIFAI_CLIENT_ID";
    public static final String CLARIFAI_SECRET = "YOUR_CLARIFAI_SECRET";

    /**
     * Not final, so any assignment changes the value for every reader in the process.
     */
    public static float THUMBNAIL_SCALE = 0.1f;
    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
     * receives it back and can match the storage request by it.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    /**
     * Return values of getPermissionStatus, kept separate from PackageManager's own constants.
     */
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = 1;
    public static final int PERMISSION_BLOCKED_OR_NEVER_ASKED = 2;
    private static final boolean enabledHidingBanners = false;

    /**
     * Catches Throwable, so a missing key, a null json and a JSON null value all yield "" rather
     * than an exception.
     */
    public static String getStringFromJson(JSONObject json, String asset) {
        String parsedAsset = "";
        try {
            parsedAsset = json.getString(asset);
        } catch (Throwable ignored) {}
        return parsedAsset;
    }

    public static boolean getBooleanFromJson(JSONObject json, String asset) {
        String value = getStringFromJson(json, asset);
        // Exact, case-sensitive match: "1" and "true" give true; "True", "yes", "0" or a missing
        // key give false.
        return value.equals("1") || value.equals("true");
    }

    public static int getIntFromJson(JSONObject json, String asset) {
        // With -1 as the fallback, a stored -1 cannot be told apart from a missing or non-numeric
        // field.
        return getIntFromJson(json, asset, -1);
    }

    public static int getIntFromJson(JSONObject json, String asset, int defaultNumber) {
        // A null json also lands in the catch through the NullPointerException and returns
        // defaultNumber.
        try {
            return json.getInt(asset);
        } catch (Throwable ignored) {}
        return defaultNumber;
    }

    public static String jsonToUrlEncodedString(JsonObject jsonObject) {
        // An empty prefix marks the top level, where keys are written bare rather than inside
        // brackets.
        return jsonToUrlEncodedString(jsonObject, "");
    }

    /**
     * Flattens nested objects into bracket keys with a trailing '&'. For example
     * {"a":{"b":1},"c":"x"} gives "a[b]=1&c=x&", and an empty object gives "". Keys and values are
     * percent-encoded, the brackets are not. Order follows the JsonObject's entry order.
     */
    public static String jsonToUrlEncodedString(JsonObject jsonObject, String keyString) {
        String urlString = "";
        for (Map.Entry<String, JsonElement> item : jsonObject.entrySet()) {
            if (item.getValue() != null && item.getValue().isJsonObject()) {
                // The prefix grows one bracket per level, so {"a":{"b":{"c":1}}} recurses with
                // "a", then "a[b]", and ends as "a[b][c]=1&".
                urlString += jsonToUrlEncodedString(item.getValue().getAsJsonObject(), keyString.isEmpty() ? Uri.encode(item.getKey()) : keyString+"["+Uri.encode(item.getKey())+"]");
            } else {
                urlString += keyString.isEmpty() ? (Uri.encode(item.getKey())+"="+Uri.encode(item.getValue().getAsString())+"&") : keyString+"["+Uri.encode(item.getKey())+"]="+Uri.encode(item.getValue().getAsString())+"&";
            }
        }
        return urlString;
    }

    public static String getCurrentTimeFormatted() {
        return getFormattedTime(new Date());
    }

    public static String getFormattedTime(Date date) {
        // "HH" is the 24-hour clock. Month names follow the default locale. A fresh formatter per
        // call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat dateformat = new SimpleDateFormat("dd. MMMM yyyy HH:mm");
        return dateformat.format(date);
    }

    public static ProgressBar getLoadingSpinner(Context context) {
        // Returns a new, unattached view on each call; the caller must add it to a layout before
        // it shows.
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        Drawable mDrawable = ContextCompat.getDrawable(context, R.drawable.custom_loading_spinner);
        progressBar.setIndeterminateDrawable(mDrawable);
        return progressBar;
    }

    /**
     * Builds feed rows in fixed order: the gamification notice (pos "1"), featured contest ("2"),
     * blog ("3") and duel ("4"), then each entry of "feed". Each section has its own try, so a
     * malformed section is logged and skipped while the others still parse. A null feed gives an
     * empty list.
     */
    public static ArrayList<FeedItem> getFeedItems(JSONObject feed, boolean isMainFragment) {

        ArrayList<FeedItem> items = new ArrayList<>();

        if (feed != null) {
            if (feed.has("gamification_notification")) {
                try {
                    JSONArray arr = feed.getJSONArray("gamification_notification");
                    FeedItem feedItem = new FeedItem();
                    feedItem.setGamificationNotifications(GamificationNotification.getGamificationNotifications(arr));
                    feedItem.setPos("1");
                    feedItem.setItemType("gamification_notification");
                    feedItem.setData(arr.toString());
                    // Added only on the main screen and only when at least one notification
                    // parsed, so an empty array adds no row.
                    if (isMainFragment && feedItem.getGamificationNotifications().size() > 0)
                        items.add(feedItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (feed.has("featured_contest")) {
                try {
                    JSONObject object = feed.getJSONObject("featured_contest");
                    FeedItem feedItem = new FeedItem();
                    Contest contest = new Contest(object);
                    feedItem.setContest(contest);
                    feedItem.setPos("2");
                    feedItem.setItemType("contest");
                    feedItem.setData(object.toString());
                    // The featured rows are still built off the main screen, but only the main
                    // screen adds them.
                    if (isMainFragment)
                        items.add(feedItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (feed.has("featured_item")) {
                try {
                    // Only the first array element is used; an empty array throws JSONException,
                    // so the blog row is skipped.
                    JSONObject object = feed.getJSONArray("featured_item").getJSONObject(0);
                    FeedItem feedItem = new FeedItem();
                    feedItem.setBlog(new Blog(object));
                    feedItem.setPos("3");
                    feedItem.setItemType("blog");
                    feedItem.setData(object.toString());
                    if (isMainFragment)
                        items.add(feedItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (feed.has("featured_duel")) {
                try {
                    // As with the blog, only the first element is used, and an empty array drops
                    // the duel row.
                    JSONObject object = feed.getJSONArray("featured_duel").getJSONObject(0);
                    FeedItem feedItem = new FeedItem();
                    feedItem.setDuel(new Duel(object));
                    feedItem.setPos("4");
                    feedItem.setItemType("featured_duel");
                    feedItem.setData(object.toString());
                    if (isMainFragment)
                        items.add(feedItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (feed.has("feed")) {
                try {
                    // The value is read as text and rebuilt as a JSONArray only when
                    // JSONHelper.isArray accepts it; any other value adds nothing.
                    String feedData = feed.getString("feed");
                    if (JSONHelper.isArray(feedData)) {
                        JSONArray arr = new JSONArray(feedData);
                        for (int i = 0; i < arr.length(); i++) {
                            // A JSONException partway through stops the loop, but rows already
                            // added stay in the list.
                            JSONObject object = arr.getJSONObject(i);
                            FeedItem feedItem = new FeedItem(object);
                            // String concatenation, not addition: i = 0 gives "10000" and i = 12
                            // gives "100012".
                            feedItem.setPos("1000"+i);
                            // Entries without base_type are treated as user rows.
                            if (object.has("base_type"))
                                feedItem.setItemType(object.getString("base_type"));
                            else
                                feedItem.setItemType("user");

                            User user = feedItem.getUser();
                            if (user != null && user.getCurrentUser().equals("1")) {
                            }

                            // Keeps the raw entry JSON on the item alongside the parsed fields.
                            feedItem.setData(object.toString());
                            items.add(feedItem);
                        }}

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return items;
    }

    /**
     * Below API 23 permissions are granted at install, so it returns true at once. Otherwise a
     * missing grant returns false right away and the user's answer arrives later in
     * onRequestPermissionsResult. context must be an Activity, since it is cast for the rationale
     * check and the request.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkPermission(final Context context)
    {
        if(Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // True after an earlier denial without "don't ask again", so the user first sees
                // an explanation before the system prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    // Only the positive button sends the request; cancelling the dialog leaves
                    // permission unrequested until the next call.
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ActivityCompat.requestPermissions((Activity)context,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                } else {
                    ActivityCompat.requestPermissions((Activity)context,new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public static void hideKeyboard(Context context, View view){
        // Flags 0 hides the keyboard however it was shown; the token comes from the given view's
        // window.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Blanks every stored login field, marks the app logged out, then clears the cached User. It
     * assumes the application context is an App, since the cast would fail otherwise.
     */
    public static void clearCredentials() {
        // remove logged user credentials
        App app = (App) App.getAppContext();
        app.setUser("");
        app.setUsername("");
        app.setPassword("");
        app.setLastLoginProvider("");
        app.setAuthToken("");
        app.setLoggedIn(false);
        User.clearCurrentUser();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean app_installed = false;
        try {
            // Only its success matters: getApplicationInfo throws NameNotFoundException when no
            // package by that name is visible.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Dexter drives the request: grant calls onGranted and denial calls onDenied. When a rationale
     * is due, the title and message are shown first. OK resumes the system prompt, which then
     * leads to one of those two callbacks. No cancels the request and reports denial directly.
     */
    public static void checkPermission(final Activity activity, String permission, final String title, final String message, final CheckPermissionCallback callback){

        PermissionListener dialogpermissionListener =
                new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        callback.onGranted();
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        callback.onDenied();
                    }

                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            token.continuePermissionRequest(); }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                token.cancelPermissionRequest();
                                dialog.dismiss();
                                callback.onDenied();
                            }
                        }).show(); }
                };

        // check() starts the flow; Dexter calls the listener later, not within this call.
        Dexter.withActivity(activity)
            .withPermission(permission)
            .withListener(dialogpermissionListener)
            .check();
    }

    /**
     * Reports one result for the whole set: onGranted only when no permission was denied. For
     * example, camera granted but storage denied gives onDenied.
     */
    public static void checkPermissions(final Activity activity, ArrayList<String> permissions, final String title, final String message,  final CheckPermissionCallback callback) {
        MultiplePermissionsListener dialogMultiplePermissionsListener =
                new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.getDeniedPermissionResponses().isEmpty()) {
                            callback.onGranted();
                        } else {
                            callback.onDenied();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
                        // Same dialog as the single-permission flow: OK resumes the request, and
                        // No cancels it and reports denial.
                        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
                                callback.onDenied();
                            }
                        }).show();
                    }
                };

        Dexter.withActivity(activity)
            .withPermissions(
                permissions)
            .withListener(dialogMultiplePermissionsListener)
            .check();
    }

    /**
     * Both "never asked" and "denied with don't ask again" return false from the rationale check,
     * so both map to PERMISSION_BLOCKED_OR_NEVER_ASKED; only a plain earlier denial gives
     * PERMISSION_DENIED.
     */
    public static int getPermissionStatus(android.app.Activity androidContext, String androidPermissionName) {
        if(ContextCompat.checkSelfPermission(androidContext, androidPermissionName) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(androidContext, androidPermissionName)) {
                return PERMISSION_DENIED;
            } else {
                return PERMISSION_BLOCKED_OR_NEVER_ASKED;
            }
        }
        return PERMISSION_GRANTED;
    }

    public static Map<String, Object> convertJSONObjectToMap(JSONObject jsonObject) {
        Gson gson = new Gson();
        Type stringStringMap = new TypeToken<Map<String, Object>>(){}.getType();
        // Goes through a JSON string. With Object as the value type, Gson makes numbers Double
        // ({"n":5} gives 5.0), nested objects maps and arrays lists.
        Map<String, Object> map = gson.fromJson(jsonObject.toString(), stringStringMap);
        return map;
    }

    public static android.view.View getTabBar(FragmentActivity activity) {
        View tabBar = null;
        // Returns null when the mainFragment slot is empty or holds any other fragment type.
        android.support.v4.app.Fragment mainFragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        if (mainFragment instanceof MainFragment) {
            tabBar = ((MainFragment)mainFragment).tabBar;
        }
        return tabBar;
    }

    public static void clearMemory(Context context){
        // System.gc is only a hint to the runtime; Glide's clearMemory empties its memory cache
        // and must run on the main thread.
        System.gc();
        Glide.get(context).clearMemory();
    }

    /**
     * Permission helpers call onGranted or onDenied on this once a request settles.
     */
    public interface CheckPermissionCallback {
        void onGranted();

        void onDenied();
    }

    public interface OnUpdateFeedItem {
        void onUpdatedFeedItem(FeedItem item);
    }

    /**
     * getImageData calls exactly one of these, on the main thread, with PNG bytes or a message.
     */
    public interface GetImageDataCallback {
        void onSuccess(byte[] imageData);
        void onError(String error);
    }

    public static void hideHeaderOnScroll(AbsListView absListView, View header) {
    }

    public static void hideBannersOnScroll(AbsListView absListView, View header, View footer) {
    }

    /**
     * Must be called on the main thread, since it clears Glide's memory cache before starting the
     * task. The task's result string doubles as the status: null means success.
     */
    public static void getImageData(final Context context, final Uri uri, final GetImageDataCallback callback) {

        clearMemory(context);

        new AsyncTask<String, Void, String>() {

            byte[] imageData = null;
            String error;

            @Override
            protected String doInBackground(String... params) {
                try {

                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding reads the image's width and height without allocating
                    // pixel memory.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    final int width = options.outWidth;
                    final int height = options.outHeight;
                    // The stream is closed here because Glide opens the uri again on its own.
                    inputStream.close();

                    // get() blocks until Glide finishes, which is why this runs in doInBackground.
                    // The image is sized to its own dimensions and encoded as PNG, which is
                    // lossless, so the quality value 100 does not change the output.
                    imageData = Glide.with(context.getApplicationContext())
                        .load(uri)
                        .asBitmap()
                        .toBytes(Bitmap.CompressFormat.PNG, 100)
                        .into(width, height).get();
                } catch (IOException e) {
                    error = e.getMessage();
                } catch (InterruptedException e) {
                    error = e.getMessage();
                } catch (ExecutionException e) {
                    error = e.getMessage();
                } catch (OutOfMemoryError e) {
                    error = e.getMessage();
                }
                // Each caught failure leaves imageData null, so the caller gets this fixed message
                // rather than the exception text.
                if (imageData == null) error = "The image appears to be corrupt, please use another image";
                return error;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so callbacks can touch views directly.
                if (result == null) {
                    callback.onSuccess(imageData);
                } else {
                    callback.onError(result);
                }
            }
        }.execute();
    }

    /**
     * Handles three cases. A logged-in user at the task root is sent to MainActivity without
     * finishing this activity. A logged-out user at the root goes to the splash screen and this
     * activity finishes. Any other activity plays the left-to-right transition and finishes,
     * returning to the one beneath it.
     */
    public static void handleBackPressed(Activity activity) {
        App app = (App) activity.getApplication();

        if (activity.isTaskRoot() && app.isLoggedIn()) {
            MainActivity.start(activity, true, null, null, null);
        } else if (activity.isTaskRoot()) {
            Intent intent = new Intent(activity, SplashScreenActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else {
            BaseActivity.animationLeftToRight(activity);
            activity.finish();
        }
    }


}
