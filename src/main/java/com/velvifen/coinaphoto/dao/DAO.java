/*
 * Static helpers that turn server JSON into stored FeedItem, Contest and Photo rows and read them
 * back, using the models' own save, find, listAll and deleteAll calls. Every method catches
 * SQLiteException, and the savers also catch JSONException; the error is logged and never thrown.
 * Readers then return an empty list or a new blank model, never null. The feed keeps its order
 * through a position value: saveFeed writes it and getFeed sorts by it.
 */
package com.velvifen.coinaphoto.dao;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.velvifen.coinaphoto.helpers.JSONHelper;
import com.velvifen.coinaphoto.models.Contest;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// data access object
public class DAO {

    /**
     * Log tag shared by every failure message in this class.
     */
    public static final String TAG = "DAO";

    // Feed functions

    public static void saveFeed(JSONObject feed) {
        // One try wraps both sections, so a parse or database error stops the whole save; items
        // saved before the error stay saved.
        try {
            if (feed != null && feed.has("featured_contest")) {
                JSONObject featuredContestItem = feed.getJSONObject("featured_contest");
                FeedItem item = new FeedItem();
                // required fields for featured contest
                Contest featuredContest = new Contest(featuredContestItem);
                item.setContest(featuredContest);
                // The featured contest gets position "1" and user items start at "10000", so it
                // comes first after getFeed's ascending sort. Compared as text this still holds
                // for up to 90000 user items, because "99999" is the last five-digit value.
                item.setPos("1");
                item.setItemType("contest");
                // The raw JSON of the contest is kept alongside the parsed Contest.
                item.setData(featuredContestItem.toString());
                item.save();
            }

            if (feed != null && feed.has("feed")) {
                String feedData = feed.getString("feed");
                // The "feed" value is read as a string and parsed only when JSONHelper reports an
                // array; any other value saves no user items and raises no error.
                if (JSONHelper.isArray(feedData)) {
                    JSONArray feedArray = new JSONArray(feedData);
                    for (int i = 0; i < feedArray.length(); i++) {
                        JSONObject item = feedArray.getJSONObject(i);
                        FeedItem fi = new FeedItem(item);
                        // important to set item position to maintain sort order
                        fi.setPos(String.valueOf(10000 + i));
                        // user type
                        fi.setItemType("user");
                        User user = fi.getUser();
                        // DO NOT REMOVE - check for current user
                        if (user == null || !user.getCurrentUser().equals("1")) {
                            fi.setData(item.toString());
                            fi.save();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "save feed: "+e.getMessage());
        } catch (SQLiteException e) {
            Log.d(TAG, "save feed: "+e.getMessage());
        }
    }

    public static ArrayList<FeedItem> getFeed() {
        ArrayList<FeedItem> items;
        try {
            // Sorted by the stored position, so the featured contest ("1") comes before user items
            // ("10000" upward).
            List<FeedItem> feedItems = FeedItem.listAll(FeedItem.class, "itempos asc");
            items = new ArrayList<>(feedItems);
        } catch (SQLiteException e) {
            Log.d(TAG, "get feed: "+e.getMessage());
            // On a database error an empty list is returned, so callers can iterate without a null
            // check.
            items = new ArrayList<>(1);
        }

        return items;
    }

    public static void deleteFeed() {
        try {
            FeedItem.deleteAll(FeedItem.class);
        } catch (SQLiteException e) {
            Log.d(TAG, "delete feed: "+e.getMessage());
        }
    }

    // Contest functions

    public static void saveContests(JSONArray contests) {
        if (contests != null) {
            try {
                for (int i = 0; i < contests.length(); i++) {
                    JSONObject contestItem = contests.getJSONObject(i);
                    Contest contest = new Contest(contestItem);
                    // Stores the element's own JSON text, read a second time from the array by
                    // index.
                    contest.setJson(contests.getString(i));
                    // create / update contest slug
                    contest.setSlug(contest.getSlug());
                    contest.save();
                }
            } catch (JSONException e) {
                Log.d(TAG, "save contest: "+e.getMessage());
            } catch (SQLiteException e) {
                Log.d(TAG, "save contest: "+e.getMessage());
            }
        }
    }

    public static ArrayList<Contest> getContests() {
        ArrayList<Contest> contests;
        try {
            // Ordered by row id, so contests come back in the order they were inserted.
            List<Contest> contestItems = Contest.listAll(Contest.class, "id asc");
            contests = new ArrayList<>(contestItems);
        } catch (SQLiteException e) {
            Log.d(TAG, "get contests: "+e.getMessage());
            contests = new ArrayList<>(1);
        }
        return contests;
    }

    public static Contest getContest(String slug) {
        Contest contest;
        try {

            // Only the first match is used when more than one row has the same slug.
            List<Contest> contests = Contest.find(Contest.class, "slug = ?", slug);
            if (contests != null && contests.size() > 0) {
                contest = contests.get(0);
            } else {
                // A blank Contest, not null, means "not found"; callers must tell it apart by its
                // fields.
                contest = new Contest();
            }
        } catch (SQLiteException e) {
            Log.d(TAG, "get contest: "+e.getMessage());
            contest = new Contest();
        }

        return contest;
    }


    public static void deleteContests() {
        try {
            Contest.deleteAll(Contest.class);
        } catch (SQLiteException e) {
            Log.d(TAG, "delete contests: "+e.getMessage());
        }
    }

    public static ArrayList<Photo> savePhotos(JSONArray photos, String type) {
        ArrayList<Photo> storedContestPhotos = new ArrayList<>();
        if (photos != null) {
            try {
                for (int i = 0; i < photos.length(); i++) {
                    Photo photo = new Photo();
                    // Each element is read as a string and reparsed. All four keys are required: a
                    // missing key throws JSONException, which ends the loop.
                    JSONObject p = new JSONObject(photos.getString(i));
                    photo.setType(type);
                    photo.setPhotoId(p.getString("photo_id"));
                    photo.setPhotoTitle(p.getString("photo_title"));
                    photo.setThumbUrl(p.getString("photo_thumb_url"));
                    photo.setCreated(p.getString("created_at"));
                    photo.save();
                    // The returned list holds only photos saved before any failure, in input
                    // order.
                    storedContestPhotos.add(photo);
                }
            } catch (JSONException e) {
                Log.d(TAG, "save photos: "+e.getMessage());
            } catch (SQLiteException e) {
                Log.d(TAG, "save photos: "+e.getMessage());
            }
        }
        return storedContestPhotos;
    }

    public static ArrayList<Photo> getPhotos(String type) {
        ArrayList<Photo> photos;
        try {
            // Filters by the type given to savePhotos; no order is requested.
            List<Photo> photoItems = Photo.find(Photo.class, "type = ?", type);
            photos = new ArrayList<>(photoItems);
        } catch (SQLiteException e) {
            Log.d(TAG, "get photos: "+e.getMessage());
            photos = new ArrayList<>(1);
        }
        return photos;
    }

    public static Photo getPhoto(String id) {
        Photo photo;
        try {
            // Matches the server photo id stored by setPhotoId, not the row id.
            List<Photo> photos = Photo.find(Photo.class, "photoid = ?", id);
            if (photos != null && photos.size() > 0) {
                photo = photos.get(0);
            } else {
                photo = new Photo();
            }
        } catch (SQLiteException e) {
            Log.d(TAG, "get photo: "+e.getMessage());
            photo = new Photo();
        }
        return photo;
    }


    public static void deletePhotos(String type) {
        try {
            // Each matching row is deleted one at a time; an error part-way leaves the rest in
            // place.
            List<Photo> marketPhotos = Photo.find(Photo.class, "type = ?", type);
            for (Photo p : marketPhotos) {
                p.delete();
            }
        } catch (SQLiteException e) {
            Log.d(TAG, "delete photos: "+e.getMessage());
        }
    }
}
