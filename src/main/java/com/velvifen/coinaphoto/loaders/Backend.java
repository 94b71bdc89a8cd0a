/*
 * Backend: the app's own client of its server (the general rules: README, "Protocol").
 * Every call: POST {server_url}api/{method}, form fields (UTF-8) as below, header X-Auth-Token: stored token
 * (also sent as form field authToken). Answer 200 {"data": payload} or 4xx/5xx {"error": "text shown to the user"}.
 * Booleans are sent "true"/"false"; a null argument is sent as "" (categoryId/countryId of getDuels: "" = no filter).
 * bool = JSON true/false (false -> caller shows its own failure text). [X] = JSON array of X objects (gaps/backend.md §3a).
 *
 * method                   | form fields                                              | data payload
 * signIn                   | username, password                                       | {token, user:{User, current_user:"1"}, categories:[{id,name}]}
 * signUp                   | the map's keys: first_name, last_name, first, second, password | same as signIn
 * forgotPassword           | username                                                 | "message"
 * loginWithFacebook        | fbAccessToken   ("facebook:<identity>")                  | same as signIn
 * loginWithTwitter         | token, secret   (token "twitter:<identity>")             | same as signIn
 * loginWithGoogle          | googleToken     ("google:<email>")                       | same as signIn
 * loginWithInstagramCode   | code            ("instagram:<identity>")                 | same as signIn
 * sendFCMToken             | fcmToken                                                 | bool
 * feed                     | timestamp                                                | {feed:{feed JSONObject: feed,featured_contest,...}, timestamp:long}
 * feedFor                  | userId, timestamp                                        | {feed:{...}, timestamp:long}
 * like                     | likeId, likeClass                                        | {desc:"respect"|"unrespect", data:{likeCount}}
 * giftToken                | likeId, likeClass                                        | {message:"text", likeCount:"12"}
 * follow                   | userId                                                   | {success:bool, next_status:int}
 * delete                   | feedItemId, photoId                                      | bool
 * reportUser  (report)     | userId, description                                      | "message"
 * reportPhoto (report)     | feedItemId, photoId                                      | "message"
 * connect                  | userId, connect                                          | bool
 * getUser                  | userId                                                   | {user:{User}}
 * getUsers                 | term                                                     | [User]
 * getFriends               | page                                                     | [User]
 * getUsersFrom             | page   (POST {base}{relativeUrl}, e.g. rest/get-followers)| [User]
 * comments                 | modelId, modelName, relationId, activity, subjectId      | [Comment]
 * postComment              | text, id, activity, modelId, modelName, relationId, subjectId | bool
 * getNotifications         | -                                                        | [Notification]
 * getNotificationsCount    | -                                                        | {notificationsCount:{messages_count,notifications_count}, duelsInfo:{won,lost,rank,coinsBalance}}
 * getMessages              | -                                                        | [Message]
 * getChat                  | -      (POST to the absolute thread_url)                 | {messages:[ChatMessage], participants:[User]}
 * postMessage              | message, threadId                                        | bool
 * postChat                 | message, recipients ("3,7,9")                            | bool
 * images                   | type ("new"|"viewed"), page                              | [photo]
 * searchImages             | query, categoryId, userId, page                          | [photo]
 * galleries                | type ("private"|"public"|"favourite"), userId, page      | [Album] or (favourite) [photo]
 * loadAlbum                | albumId, page                                            | [AlbumPhoto]
 * createAlbum              | title, type                                              | anything (ignored)
 * image                    | photoId                                                  | {MarketPhoto}
 * imageUrl                 | photoId                                                  | {big_photo_url}
 * favorite                 | photoId                                                  | "1" (now favourite) | "0"
 * updateModelRelease       | photoId, modelReleaseId                                  | bool
 * downloadImage            | photoId, size (1|2|3)                                    | {url} (then GET url with the token -> Bitmap)
 * postImage                | multipart: the params' keys, imageType, file part image  | bool
 * updatedImage             | photoId, the params' keys                                | bool
 * getKeywordsFor           | multipart: file part image (PNG)                         | {keywords:"a, b", personSeen:bool}
 * contests                 | -                                                        | [Contest]
 * getChallenge             | slug                                                     | {Contest}
 * getChallenges            | -                                                        | [Contest]
 * contestPhotos            | slug, page                                               | {photos:[photo], photoCount:int}
 * getDuels                 | page, categoryId, countryId                              | {duels:[Duel], duelsInfo:{DuelsInfo}}
 * getDuelsFilters          | -                                                        | {categories:[{id,name}], countries:[{id,name}]}
 * getMyDuels               | page, type (1 active|0 pending|2 sent)                   | [Duel]
 * getDuelsWon              | page                                                     | [Duel]
 * getDuelsLost             | page                                                     | [Duel]
 * getDuelsStartPhotos      | page                                                     | [Photo]
 * getDuelsChallengerPhotos | page, photoId                                            | [Photo]
 * getQuickDuelPhotos       | -                                                        | {challengerPhoto:{Photo}, opponentPhoto:{Photo}}
 * sendDuelRequest          | selectedPhotoId, opponentPhotoId, tokens                 | bool  (402 + R.string.insufficient_tokens_to_start_duel_error)
 * getNotificationSettings  | mode (0 app|1 email)                                     | [PrivacySetting {id,name,accepted}]
 * saveNotificationSettings | mode, settings ('[{"id":"3","accepted":true},...]')      | bool
 * getPrivacySetting        | -                                                        | {savedSetting:int, options:["name",...]}
 * savePrivacySetting       | selectedIndex                                            | bool
 * postEditProfile          | firstName, lastName, location, gender                    | bool
 * postEditEmail            | currentPassword, newEmail                                | bool
 * postEditPassword         | currentPassword, newPassword                             | bool
 * checkVerification        | -                                                        | {status:int, code:"country code"}
 * sendVerificationCode     | countryCode, phoneNumber                                 | bool
 * verifyVerificationCode   | code                                                     | bool
 * getTransactions          | fromDate, toDate                                         | [Transaction]
 * getGroups                | -                                                        | [Group]
 * getDuel                  | duelId                                                   | {Duel}
 * voteDuel                 | duelId, votedFor (1 challenger|2 opponent)               | bool
 * acceptDuel               | duelId                                                   | bool
 * declineDuel              | duelId                                                   | bool
 * cancelDuel               | duelId                                                   | bool
 * (getGoogleToken makes no server request: GoogleAuthUtil.getToken stand-in gives "google:<email>".)
 */
package com.velvifen.coinaphoto.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.helpers.PreferencesHelper;
import com.velvifen.coinaphoto.models.Category;
import com.velvifen.coinaphoto.models.Chat;
import com.velvifen.coinaphoto.models.Contest;
import com.velvifen.coinaphoto.models.Country;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.DuelsInfo;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.Group;
import com.velvifen.coinaphoto.models.Message;
import com.velvifen.coinaphoto.models.Notification;
import com.velvifen.coinaphoto.models.NotificationsCount;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.PrivacySetting;
import com.velvifen.coinaphoto.models.Transaction;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {

    public interface OnResultCallback { void onSuccess(boolean b); void onError(String error); }
    public interface FeedCallback { void onSuccess(JSONObject feed, long newTimestamp); void onError(String error); }
    public interface LoginCallback { void onSuccess(); void onError(String error); }
    public interface SignInCallback { void onSuccess(); void onError(String error); }
    public interface SignUpCallback { void onSuccess(); void onError(String error); }
    public interface GetGoogleToken { void onSuccess(String token); void onError(String error); }
    public interface ForgotPasswordCallback { void onSuccess(String success); void onError(String error); }
    public interface LikeCallback { void onSuccess(JSONObject json); void onError(String error); }
    public interface GiftToeknCallback { void onSuccess(String message, String likeCount); void onError(String message); }
    public interface OnFollowCallback { void onSuccess(boolean success, int newNextStatus); void onError(String message); }
    public interface OnReportCallback { void onSuccess(String msg); void onError(String error); }
    public interface ContestsCallback { void onSuccess(JSONArray contests); void onError(String error); }
    public interface ChallengeCallback { void onSuccess(Contest contest); void onError(String error); }
    public interface ChallengesCallback { void onSuccess(ArrayList<Contest> contests); void onError(String error); }
    public interface ContestPhotosCallback { void onSuccess(JSONObject json); void onError(String error); }
    public interface ImagesCallback { void onSuccess(JSONArray images); void onError(String error); }
    public interface GalleriesCallback { void onSuccess(JSONArray images); void onError(String error); }
    public interface ImageCallback { void onSuccess(JSONObject json); void onError(String error); }
    public interface FavoriteCallback { void onSuccess(String favourite); void onError(String error); }
    public interface UpdateImageCallback { void onSuccess(Boolean succeeded); void onError(String error); }
    public interface DownloadImageCallback { void onSuccess(Bitmap bitmap); void onError(String error); }
    public interface GetKeywordsCallback { void onSuccess(String keywords, boolean personSeen); void onError(String error); }
    public interface CreateAlbumCallback { void onSuccess(); void onError(String error); }
    public interface CommentsCallback { void onSuccess(JSONArray data); void onError(String message); }
    public interface GetUserCallback { void onSuccess(JSONObject userData); void onError(String error); }
    public interface GetUsersCallback { void onSuccess(ArrayList<User> users); void onError(String error); }
    public interface GetMessagesCallback { void onSuccess(ArrayList<Message> messages); void onError(String error); }
    public interface GetChatCallback { void onSuccess(Chat chat); void onError(String error); }
    public interface NotificationsCallback { void onSuccess(ArrayList<Notification> notifications); void onError(String error); }
    public interface NotificationsCountCallback { void onSuccess(NotificationsCount notificationsCount, DuelsInfo duelsInfo); void onError(String error); }
    public interface OnNotificationSettingsCallback { void onSuccess(ArrayList<PrivacySetting> settings); void onError(String error); }
    public interface OnPrivacySettingCallback { void onSuccess(int savedSetting, ArrayList<String> categories); void onError(String errorMsg); }
    public interface OnVerificationStatusCallback { void onSuccess(int status, String code); void onError(String errorMsg); }
    public interface OnTransactionsCallback { void onSuccess(ArrayList<Transaction> transactions); void onError(String message); }
    public interface OnDuelsCallback { void onSuccess(ArrayList<Duel> duels, DuelsInfo duelsInfo); void onError(String error); }
    public interface OnDuelsFiltersCallback { void onSuccess(ArrayList<Category> categories, ArrayList<Country> countries); void onError(String error); }
    public interface OnMyDuelsCallback { void onSuccess(ArrayList<Duel> duels); void onError(String error); }
    public interface DuelsCallback { void onSuccess(ArrayList<Duel> duels); void onError(String error); }
    public interface OnDuelsPhotosCallback { void onSuccess(ArrayList<Photo> photos); void onError(String error); }
    public interface OnQuickDuelPhotosCallback { void onSuccess(Photo challengerPhoto, Photo opponentPhoto); void onError(String error); }
    public interface GetGroupsCallback { void onSuccess(ArrayList<Group> groups); void onError(String error); }
    public interface OnDuelCallback { void onSuccess(Duel duel); void onError(String error); }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private static String base;

    public static void initialize() {
        base = App.getAppContext().getString(R.string.server_url);
        if (!base.endsWith("/")) base += "/";
    }

    // ---- setup / auth ----

    public static void signIn(String username, String password, SignInCallback cb) {
        call("signIn", cb::onError, session(cb::onSuccess), "username", username, "password", password);
    }

    public static void signUp(HashMap<String, String> signupData, SignUpCallback cb) {
        request(url("signUp"), new LinkedHashMap<String, String>(signupData), null, cb::onError, session(cb::onSuccess));
    }

    public static void forgotPassword(String username, ForgotPasswordCallback cb) {
        call("forgotPassword", cb::onError, d -> { String s = text(d); return () -> cb.onSuccess(s); }, "username", username);
    }

    public static void loginWithFacebook(String fbAccessToken, LoginCallback cb) {
        call("loginWithFacebook", cb::onError, session(cb::onSuccess), "fbAccessToken", fbAccessToken);
    }

    public static void loginWithTwitter(String token, String secret, LoginCallback cb) {
        call("loginWithTwitter", cb::onError, session(cb::onSuccess), "token", token, "secret", secret);
    }

    public static void loginWithGoogle(String googleToken, LoginCallback cb) {
        call("loginWithGoogle", cb::onError, session(cb::onSuccess), "googleToken", googleToken);
    }

    public static void loginWithInstagramCode(String code, LoginCallback cb) {
        call("loginWithInstagramCode", cb::onError, session(cb::onSuccess), "code", code);
    }

    /** Asks Google (the GoogleAuthUtil stand-in) for the account's token off the main thread. */
    public static void getGoogleToken(final FragmentActivity hostActivity, Fragment fragment, final String email, final GetGoogleToken cb) {
        final Context context = hostActivity.getApplicationContext();
        EXECUTOR.execute(() -> {
            Runnable r;
            try {
                String token = GoogleAuthUtil.getToken(context, email, "oauth2:profile email");
                r = () -> cb.onSuccess(token);
            } catch (Exception e) {
                r = () -> cb.onError(message(e));
            }
            new Handler(Looper.getMainLooper()).post(r);
        });
    }

    public static void sendFCMToken(String fcmToken, OnResultCallback cb) {
        call("sendFCMToken", cb::onError, result(cb), "fcmToken", fcmToken);
    }

    // ---- feed / social ----

    public static void feed(long timestamp, FeedCallback cb) {
        call("feed", cb::onError, feedParser(cb), "timestamp", timestamp);
    }

    public static void feedFor(User user, long timestamp, FeedCallback cb) {
        call("feedFor", cb::onError, feedParser(cb), "userId", user.getId(), "timestamp", timestamp);
    }

    public static void like(String likeId, String likeClass, LikeCallback cb) {
        call("like", cb::onError, d -> { JSONObject o = (JSONObject) d; return () -> cb.onSuccess(o); }, "likeId", likeId, "likeClass", likeClass);
    }

    public static void giftToken(String likeId, String likeClass, GiftToeknCallback cb) {
        call("giftToken", cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            String message = o.getString("message"), likeCount = o.getString("likeCount");
            return () -> cb.onSuccess(message, likeCount);
        }, "likeId", likeId, "likeClass", likeClass);
    }

    public static void follow(User user, OnFollowCallback cb) {
        call("follow", cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            boolean success = o.optBoolean("success", true);
            int nextStatus = o.getInt("next_status");
            return () -> cb.onSuccess(success, nextStatus);
        }, "userId", user.getId());
    }

    public static void delete(FeedItem feedItem, OnResultCallback cb) {
        call("delete", cb::onError, result(cb), "feedItemId", feedItem.getFeedItemId(), "photoId", feedItem.getPhotoId());
    }

    public static void report(User userToReport, String description, OnReportCallback cb) {
        call("reportUser", cb::onError, d -> { String s = text(d); return () -> cb.onSuccess(s); },
                "userId", userToReport.getId(), "description", description);
    }

    public static void report(FeedItem feedItem, OnReportCallback cb) {
        call("reportPhoto", cb::onError, d -> { String s = text(d); return () -> cb.onSuccess(s); },
                "feedItemId", feedItem.getFeedItemId(), "photoId", feedItem.getPhotoId());
    }

    public static void connect(User user, boolean connect, OnResultCallback cb) {
        call("connect", cb::onError, result(cb), "userId", user.getId(), "connect", connect);
    }

    public static void getUser(String userId, GetUserCallback cb) {
        call("getUser", cb::onError, d -> { JSONObject o = (JSONObject) d; return () -> cb.onSuccess(o); }, "userId", userId);
    }

    public static void getUsers(String term, GetUsersCallback cb) {
        call("getUsers", cb::onError, d -> { ArrayList<User> l = list(d, User::new); return () -> cb.onSuccess(l); }, "term", term);
    }

    public static void getFriends(int page, GetUsersCallback cb) {
        call("getFriends", cb::onError, d -> { ArrayList<User> l = list(d, User::new); return () -> cb.onSuccess(l); }, "page", page);
    }

    public static void getUsersFrom(int page, String relativeUrl, GetUsersCallback cb) {
        request(base() + relativeUrl, fields("page", page), null, cb::onError,
                d -> { ArrayList<User> l = list(d, User::new); return () -> cb.onSuccess(l); });
    }

    public static void comments(String modelId, String modelName, String relationId, String activity, String subjectId, CommentsCallback cb) {
        call("comments", cb::onError, d -> { JSONArray a = (JSONArray) d; return () -> cb.onSuccess(a); },
                "modelId", modelId, "modelName", modelName, "relationId", relationId, "activity", activity, "subjectId", subjectId);
    }

    public static void postComment(String text, String id, String activity, String modelId, String modelName, String relationId,
                                   String subjectId, OnResultCallback cb) {
        call("postComment", cb::onError, result(cb), "text", text, "id", id, "activity", activity, "modelId", modelId,
                "modelName", modelName, "relationId", relationId, "subjectId", subjectId);
    }

    public static void getNotifications(NotificationsCallback cb) {
        call("getNotifications", cb::onError, d -> { ArrayList<Notification> l = list(d, Notification::new); return () -> cb.onSuccess(l); });
    }

    public static void getNotificationsCount(NotificationsCountCallback cb) {
        call("getNotificationsCount", cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            NotificationsCount count = new NotificationsCount(o.getJSONObject("notificationsCount"));
            DuelsInfo info = new DuelsInfo(o.getJSONObject("duelsInfo"));
            return () -> cb.onSuccess(count, info);
        });
    }

    public static void getMessages(GetMessagesCallback cb) {
        call("getMessages", cb::onError, d -> { ArrayList<Message> l = list(d, Message::new); return () -> cb.onSuccess(l); });
    }

    public static void getChat(String threadUrl, GetChatCallback cb) {
        request(threadUrl, fields(), null, cb::onError, d -> { Chat c = new Chat((JSONObject) d); return () -> cb.onSuccess(c); });
    }

    public static void postMessage(String message, String threadId, OnResultCallback cb) {
        call("postMessage", cb::onError, result(cb), "message", message, "threadId", threadId);
    }

    public static void postChat(String message, ArrayList<User> recipients, OnResultCallback cb) {
        StringBuilder ids = new StringBuilder();
        for (User user : recipients) ids.append(ids.length() > 0 ? "," : "").append(user.getId());
        call("postChat", cb::onError, result(cb), "message", message, "recipients", ids);
    }

    // ---- photos / market / albums ----

    public static void images(String type, String page, ImagesCallback cb) {
        call("images", cb::onError, d -> { JSONArray a = (JSONArray) d; return () -> cb.onSuccess(a); }, "type", type, "page", page);
    }

    public static void searchImages(String query, String categoryId, String userId, int page, GalleriesCallback cb) {
        call("searchImages", cb::onError, d -> { JSONArray a = (JSONArray) d; return () -> cb.onSuccess(a); },
                "query", query, "categoryId", categoryId, "userId", userId, "page", page);
    }

    public static void galleries(String type, String userId, String page, GalleriesCallback cb) {
        call("galleries", cb::onError, d -> { JSONArray a = (JSONArray) d; return () -> cb.onSuccess(a); },
                "type", type, "userId", userId, "page", page);
    }

    public static void loadAlbum(String albumId, String page, ImagesCallback cb) {
        call("loadAlbum", cb::onError, d -> { JSONArray a = (JSONArray) d; return () -> cb.onSuccess(a); }, "albumId", albumId, "page", page);
    }

    public static void createAlbum(String title, String type, CreateAlbumCallback cb) {
        call("createAlbum", cb::onError, d -> cb::onSuccess, "title", title, "type", type);
    }

    public static void image(String photoId, ImageCallback cb) {
        call("image", cb::onError, d -> { JSONObject o = (JSONObject) d; return () -> cb.onSuccess(o); }, "photoId", photoId);
    }

    public static void imageUrl(String photoId, ImageCallback cb) {
        call("imageUrl", cb::onError, d -> { JSONObject o = (JSONObject) d; return () -> cb.onSuccess(o); }, "photoId", photoId);
    }

    public static void favorite(String photoId, FavoriteCallback cb) {
        call("favorite", cb::onError, d -> { String s = text(d); return () -> cb.onSuccess(s); }, "photoId", photoId);
    }

    public static void updateModelRelease(String photoId, String modelReleaseId, OnResultCallback cb) {
        call("updateModelRelease", cb::onError, result(cb), "photoId", photoId, "modelReleaseId", modelReleaseId);
    }

    /** Gets the file's URL from the server, then fetches and decodes the image. */
    public static void downloadImage(String photoId, int size, DownloadImageCallback cb) {
        call("downloadImage", cb::onError, d -> {
            HttpURLConnection c = open(((JSONObject) d).getString("url"));
            if (c.getResponseCode() >= 400) throw new IOException("Download failed (" + c.getResponseCode() + ")");
            byte[] bytes = readAll(c.getInputStream());
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IOException("The downloaded file is not an image");
            return () -> cb.onSuccess(bitmap);
        }, "photoId", photoId, "size", size);
    }

    /** Multipart upload of the image behind imageUri, with params and imageType as text fields. */
    public static void postImage(Uri imageUri, int imageType, HashMap<String, String> params, FragmentActivity activity, OnResultCallback cb) {
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>(params);
        form.put("imageType", String.valueOf(imageType));
        final Context context = activity.getApplicationContext();
        request(url("postImage"), form, () -> readAll(context.getContentResolver().openInputStream(imageUri)), cb::onError, result(cb));
    }

    public static void updatedImage(String photoId, HashMap<String, String> params, UpdateImageCallback cb) {
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>(params);
        form.put("photoId", photoId);
        request(url("updatedImage"), form, null, cb::onError, d -> { boolean b = truth(d); return () -> cb.onSuccess(b); });
    }

    public static void getKeywordsFor(Bitmap bitmap, GetKeywordsCallback cb) {
        request(url("getKeywordsFor"), fields(), () -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        }, cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            String keywords = o.getString("keywords");
            boolean personSeen = truth(o.opt("personSeen"));
            return () -> cb.onSuccess(keywords, personSeen);
        });
    }

    // ---- contests ----

    public static void contests(ContestsCallback cb) {
        call("contests", cb::onError, d -> { JSONArray a = (JSONArray) d; return () -> cb.onSuccess(a); });
    }

    public static void getChallenge(String slug, ChallengeCallback cb) {
        call("getChallenge", cb::onError, d -> { Contest c = new Contest((JSONObject) d); return () -> cb.onSuccess(c); }, "slug", slug);
    }

    public static void getChallenges(ChallengesCallback cb) {
        call("getChallenges", cb::onError, d -> { ArrayList<Contest> l = list(d, Contest::new); return () -> cb.onSuccess(l); });
    }

    public static void contestPhotos(String slug, String page, ContestPhotosCallback cb) {
        call("contestPhotos", cb::onError, d -> { JSONObject o = (JSONObject) d; return () -> cb.onSuccess(o); }, "slug", slug, "page", page);
    }

    // ---- duels ----

    public static void getDuels(int page, Category category, Country country, OnDuelsCallback cb) {
        call("getDuels", cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            ArrayList<Duel> duels = list(o.getJSONArray("duels"), Duel::new);
            DuelsInfo info = new DuelsInfo(o.getJSONObject("duelsInfo"));
            return () -> cb.onSuccess(duels, info);
        }, "page", page, "categoryId", category == null ? "" : category.id, "countryId", country == null ? "" : country.id);
    }

    public static void getDuelsFilters(FragmentActivity activity, OnDuelsFiltersCallback cb) {
        call("getDuelsFilters", cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            ArrayList<Category> categories = Category.getCategories(o.getJSONArray("categories"));
            ArrayList<Country> countries = Country.getCountries(o.getJSONArray("countries"));
            return () -> cb.onSuccess(categories, countries);
        });
    }

    public static void getMyDuels(int page, int type, OnMyDuelsCallback cb) {
        call("getMyDuels", cb::onError, d -> { ArrayList<Duel> l = list(d, Duel::new); return () -> cb.onSuccess(l); }, "page", page, "type", type);
    }

    public static void getDuelsWon(int page, DuelsCallback cb) {
        call("getDuelsWon", cb::onError, d -> { ArrayList<Duel> l = list(d, Duel::new); return () -> cb.onSuccess(l); }, "page", page);
    }

    public static void getDuelsLost(int page, DuelsCallback cb) {
        call("getDuelsLost", cb::onError, d -> { ArrayList<Duel> l = list(d, Duel::new); return () -> cb.onSuccess(l); }, "page", page);
    }

    public static void getDuelsStartPhotos(int page, OnDuelsPhotosCallback cb) {
        call("getDuelsStartPhotos", cb::onError, d -> { ArrayList<Photo> l = list(d, Photo::new); return () -> cb.onSuccess(l); }, "page", page);
    }

    public static void getDuelsChallengerPhotos(int page, String photoId, OnDuelsPhotosCallback cb) {
        call("getDuelsChallengerPhotos", cb::onError, d -> { ArrayList<Photo> l = list(d, Photo::new); return () -> cb.onSuccess(l); },
                "page", page, "photoId", photoId);
    }

    public static void getQuickDuelPhotos(OnQuickDuelPhotosCallback cb) {
        call("getQuickDuelPhotos", cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            Photo challenger = new Photo(o.getJSONObject("challengerPhoto")), opponent = new Photo(o.getJSONObject("opponentPhoto"));
            return () -> cb.onSuccess(challenger, opponent);
        });
    }

    public static void sendDuelRequest(Photo selectedPhoto, Photo opponentPhoto, int tokens, OnResultCallback cb) {
        call("sendDuelRequest", cb::onError, result(cb), "selectedPhotoId", selectedPhoto.getPhotoId(),
                "opponentPhotoId", opponentPhoto.getPhotoId(), "tokens", tokens);
    }

    public static void getDuel(String duelId, OnDuelCallback cb) {
        call("getDuel", cb::onError, d -> { Duel duel = new Duel((JSONObject) d); return () -> cb.onSuccess(duel); }, "duelId", duelId);
    }

    public static void voteDuel(String duelId, int votedFor, OnResultCallback cb) {
        call("voteDuel", cb::onError, result(cb), "duelId", duelId, "votedFor", votedFor);
    }

    public static void acceptDuel(String duelId, OnResultCallback cb) {
        call("acceptDuel", cb::onError, result(cb), "duelId", duelId);
    }

    public static void declineDuel(String duelId, OnResultCallback cb) {
        call("declineDuel", cb::onError, result(cb), "duelId", duelId);
    }

    public static void cancelDuel(String duelId, OnResultCallback cb) {
        call("cancelDuel", cb::onError, result(cb), "duelId", duelId);
    }

    // ---- settings / account / wallet / groups ----

    public static void getNotificationSettings(int mode, OnNotificationSettingsCallback cb) {
        call("getNotificationSettings", cb::onError,
                d -> { ArrayList<PrivacySetting> l = PrivacySetting.getPrivacySettings((JSONArray) d); return () -> cb.onSuccess(l); }, "mode", mode);
    }

    public static void saveNotificationSettings(int mode, ArrayList<PrivacySetting> settings, OnResultCallback cb) {
        JSONArray array = new JSONArray();
        try {
            for (PrivacySetting setting : settings) {
                array.put(new JSONObject().put("id", setting.getId()).put("accepted", Boolean.TRUE.equals(setting.getAccepted())));
            }
        } catch (Exception e) {
            cb.onError(message(e));
            return;
        }
        call("saveNotificationSettings", cb::onError, result(cb), "mode", mode, "settings", array);
    }

    public static void getPrivacySetting(OnPrivacySettingCallback cb) {
        call("getPrivacySetting", cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            int saved = o.getInt("savedSetting");
            JSONArray names = o.getJSONArray("options");
            ArrayList<String> options = new ArrayList<String>();
            for (int i = 0; i < names.length(); i++) options.add(names.getString(i));
            return () -> cb.onSuccess(saved, options);
        });
    }

    public static void savePrivacySetting(int selectedIndex, OnResultCallback cb) {
        call("savePrivacySetting", cb::onError, result(cb), "selectedIndex", selectedIndex);
    }

    public static void postEditProfile(String firstName, String lastName, String location, int gender, OnResultCallback cb) {
        call("postEditProfile", cb::onError, result(cb), "firstName", firstName, "lastName", lastName, "location", location, "gender", gender);
    }

    public static void postEditEmail(String currentPassword, String newEmail, OnResultCallback cb) {
        call("postEditEmail", cb::onError, result(cb), "currentPassword", currentPassword, "newEmail", newEmail);
    }

    public static void postEditPassword(String currentPassword, String newPassword, OnResultCallback cb) {
        call("postEditPassword", cb::onError, result(cb), "currentPassword", currentPassword, "newPassword", newPassword);
    }

    public static void checkVerification(OnVerificationStatusCallback cb) {
        call("checkVerification", cb::onError, d -> {
            JSONObject o = (JSONObject) d;
            int status = o.getInt("status");
            String code = o.isNull("code") ? null : o.getString("code");
            return () -> cb.onSuccess(status, code);
        });
    }

    public static void sendVerificationCode(String countryCode, String phoneNumber, OnResultCallback cb) {
        call("sendVerificationCode", cb::onError, result(cb), "countryCode", countryCode, "phoneNumber", phoneNumber);
    }

    public static void verifyVerificationCode(String code, OnResultCallback cb) {
        call("verifyVerificationCode", cb::onError, result(cb), "code", code);
    }

    public static void getTransactions(String fromDate, String toDate, OnTransactionsCallback cb) {
        call("getTransactions", cb::onError,
                d -> { ArrayList<Transaction> l = Transaction.getTransactions((JSONArray) d); return () -> cb.onSuccess(l); },
                "fromDate", fromDate, "toDate", toDate);
    }

    public static void getGroups(GetGroupsCallback cb) {
        call("getGroups", cb::onError, d -> { ArrayList<Group> l = list(d, Group::new); return () -> cb.onSuccess(l); });
    }

    // ---- the request helper ----

    /** Turns the answer's data into the call that hands it on (runs off the main thread). */
    private interface Parser { Runnable parse(Object data) throws Exception; }
    private interface ErrorSink { void onError(String error); }
    private interface FileSource { byte[] read() throws Exception; }
    private interface Maker<T> { T make(JSONObject json) throws Exception; }

    private static void call(String method, ErrorSink error, Parser parser, Object... keyValues) {
        request(url(method), fields(keyValues), null, error, parser);
    }

    /** One POST off the main thread; exactly one of the parser's result or error.onError runs on the main thread. */
    private static void request(final String url, final Map<String, String> form, final FileSource file, final ErrorSink error, final Parser parser) {
        final String token = token();
        EXECUTOR.execute(() -> {
            Runnable result;
            try {
                result = parser.parse(post(url, form, file == null ? null : file.read(), token));
            } catch (Exception e) {
                final String text = message(e);
                result = () -> error.onError(text);
            }
            new Handler(Looper.getMainLooper()).post(result);
        });
    }

    private static Object post(String url, Map<String, String> form, byte[] file, String token) throws Exception {
        HttpURLConnection c = open(url, token);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (file == null) {
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            body.write(b.toString().getBytes("UTF-8"));
        } else {
            String boundary = "----backend" + System.nanoTime();
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Map.Entry<String, String> e : form.entrySet()) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                        + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            body.write(file);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        OutputStream out = c.getOutputStream();
        body.writeTo(out);
        out.close();
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        JSONObject answer = new JSONObject(in == null ? "" : new String(readAll(in), "UTF-8"));
        if (code >= 400 || answer.has("error")) {
            throw new IOException(answer.optString("error", "The server answered " + code));
        }
        return answer.opt("data");
    }

    private static HttpURLConnection open(String url) throws IOException {
        return open(url, token());
    }

    private static HttpURLConnection open(String url, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        if (token != null && !token.isEmpty()) c.setRequestProperty("X-Auth-Token", token);
        return c;
    }

    private static String token() {
        Context context = App.getAppContext();
        if (context == null) return null;
        String token = context instanceof App ? ((App) context).getAuthToken() : null;
        return token != null && !token.isEmpty() ? token : PreferencesHelper.getStringValuePreferences(context, "authToken", "");
    }

    private static String base() {
        if (base == null) initialize();
        return base;
    }

    private static String url(String method) {
        return base() + "api/" + method;
    }

    private static LinkedHashMap<String, String> fields(Object... keyValues) {
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            form.put((String) keyValues[i], keyValues[i + 1] == null ? "" : String.valueOf(keyValues[i + 1]));
        }
        return form;
    }

    /** Sign-in answers {token, user, categories}: stores the session as App and User read it, then succeeds. */
    private static Parser session(final Runnable onSuccess) {
        return d -> {
            JSONObject o = (JSONObject) d;
            String token = o.getString("token");
            String user = o.getJSONObject("user").put("current_user", "1").toString();
            JSONArray categories = o.optJSONArray("categories");
            String categoriesJson = categories == null ? "[]" : categories.toString();
            return () -> {
                App app = (App) App.getAppContext();
                app.setAuthToken(token);
                app.setUser(user);
                app.setCategories(categoriesJson);
                User.clearCurrentUser();
                onSuccess.run();
            };
        };
    }

    private static Parser result(final OnResultCallback cb) {
        return d -> { boolean b = truth(d); return () -> cb.onSuccess(b); };
    }

    private static Parser feedParser(final FeedCallback cb) {
        return d -> {
            JSONObject o = (JSONObject) d;
            JSONObject feed = o.getJSONObject("feed");
            long timestamp = o.getLong("timestamp");
            return () -> cb.onSuccess(feed, timestamp);
        };
    }

    private static <T> ArrayList<T> list(Object data, Maker<T> maker) throws Exception {
        JSONArray array = (JSONArray) data;
        ArrayList<T> list = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) list.add(maker.make(array.getJSONObject(i)));
        return list;
    }

    private static boolean truth(Object data) {
        return Boolean.TRUE.equals(data) || "true".equals(String.valueOf(data)) || "1".equals(String.valueOf(data));
    }

    private static String text(Object data) {
        return data == null || data == JSONObject.NULL ? "" : String.valueOf(data);
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
