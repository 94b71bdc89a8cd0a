/*
 * Backend: the app's own client of its server (the general rules: README, "Protocol").
 * Every call: POST {server_url}api/{method}, form fields (UTF-8) as below, header X-Auth-Token: stored token
 * (also sent as form field authToken). Answer 200 {"data": payload} or 4xx/5xx {"error": "text shown to the user"}.
 * Booleans are sent "true"/"false"; a null argument is sent as "" (categoryId/countryId of getDuels: "" = no filter).
 * bool = JSON true/false (false -> caller shows its own failure text). [X] = JSON array of X objects.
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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every public method returns at once; its callback runs later, exactly once, through onSuccess or
 * onError, on the main thread, except that saveNotificationSettings can fail at once on the
 * caller's thread. Up to four requests run at the same time, so answers may arrive in a different
 * order from the calls.
 */
public class Backend {

    /**
     * onSuccess means the server answered without error; succeeded is the payload read by truth,
     * so a payload of false or "0" gives onSuccess(false), not onError.
     */
    public interface OnResultCallback {
        void onSuccess(boolean succeeded);
        void onError(String error);
    }

    /**
     * newTimestamp is the answer's own timestamp field, not the one that was sent.
     */
    public interface FeedCallback {
        void onSuccess(JSONObject feed, long newTimestamp);
        void onError(String error);
    }

    /**
     * For LoginCallback, SignInCallback and SignUpCallback, onSuccess runs only after SessionReply
     * has stored the token, user and categories in App.
     */
    public interface LoginCallback {
        void onSuccess();
        void onError(String error);
    }

    public interface SignInCallback {
        void onSuccess();
        void onError(String error);
    }

    public interface SignUpCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Receives the string GoogleAuthUtil.getToken returned for the email; when that call throws,
     * onError gets the exception's message.
     */
    public interface GetGoogleToken {
        void onSuccess(String token);
        void onError(String error);
    }

    public interface ForgotPasswordCallback {
        void onSuccess(String success);
        void onError(String error);
    }

    /**
     * Receives the answer's whole data object, unparsed.
     */
    public interface LikeCallback {
        void onSuccess(JSONObject json);
        void onError(String error);
    }

    /**
     * Both values are read with getString, so an answer lacking either key goes to onError
     * instead.
     */
    public interface GiftTokenCallback {
        void onSuccess(String message, String likeCount);
        void onError(String message);
    }

    /**
     * success defaults to true when the answer has no success key; newNextStatus is required.
     */
    public interface OnFollowCallback {
        void onSuccess(boolean success, int newNextStatus);
        void onError(String message);
    }

    public interface OnReportCallback {
        void onSuccess(String msg);
        void onError(String error);
    }

    /**
     * contests hands over the raw array, while ChallengesCallback receives it parsed into Contest
     * objects.
     */
    public interface ContestsCallback {
        void onSuccess(JSONArray contests);
        void onError(String error);
    }

    public interface ChallengeCallback {
        void onSuccess(Contest contest);
        void onError(String error);
    }

    public interface ChallengesCallback {
        void onSuccess(ArrayList<Contest> contests);
        void onError(String error);
    }

    public interface ContestPhotosCallback {
        void onSuccess(JSONObject json);
        void onError(String error);
    }

    public interface ImagesCallback {
        void onSuccess(JSONArray images);
        void onError(String error);
    }

    public interface GalleriesCallback {
        void onSuccess(JSONArray images);
        void onError(String error);
    }

    public interface ImageCallback {
        void onSuccess(JSONObject json);
        void onError(String error);
    }

    /**
     * favourite is the payload as text; a missing or JSON null payload arrives empty.
     */
    public interface FavoriteCallback {
        void onSuccess(String favourite);
        void onError(String error);
    }

    /**
     * updatedImage always passes a non-null Boolean, taken from truth.
     */
    public interface UpdateImageCallback {
        void onSuccess(Boolean succeeded);
        void onError(String error);
    }

    public interface DownloadImageCallback {
        void onSuccess(Bitmap bitmap);
        void onError(String error);
    }

    public interface GetKeywordsCallback {
        void onSuccess(String keywords, boolean personSeen);
        void onError(String error);
    }

    /**
     * onSuccess carries nothing, because createAlbum ignores the payload.
     */
    public interface CreateAlbumCallback {
        void onSuccess();
        void onError(String error);
    }

    public interface CommentsCallback {
        void onSuccess(JSONArray data);
        void onError(String message);
    }

    /**
     * userData is the whole data object; WalletFragment reads the user from its "user" key.
     */
    public interface GetUserCallback {
        void onSuccess(JSONObject userData);
        void onError(String error);
    }

    public interface GetUsersCallback {
        void onSuccess(ArrayList<User> users);
        void onError(String error);
    }

    public interface GetMessagesCallback {
        void onSuccess(ArrayList<Message> messages);
        void onError(String error);
    }

    public interface GetChatCallback {
        void onSuccess(Chat chat);
        void onError(String error);
    }

    public interface NotificationsCallback {
        void onSuccess(ArrayList<Notification> notifications);
        void onError(String error);
    }

    /**
     * Both objects come from required keys, so an answer missing either goes to onError.
     */
    public interface NotificationsCountCallback {
        void onSuccess(NotificationsCount notificationsCount, DuelsInfo duelsInfo);
        void onError(String error);
    }

    public interface OnNotificationSettingsCallback {
        void onSuccess(ArrayList<PrivacySetting> settings);
        void onError(String error);
    }

    /**
     * categories holds the option names in the server's order; savedSetting is passed on as given.
     */
    public interface OnPrivacySettingCallback {
        void onSuccess(int savedSetting, ArrayList<String> categories);
        void onError(String errorMsg);
    }

    /**
     * code is null when the answer's code is missing or JSON null.
     */
    public interface OnVerificationStatusCallback {
        void onSuccess(int status, String code);
        void onError(String errorMsg);
    }

    public interface OnTransactionsCallback {
        void onSuccess(ArrayList<Transaction> transactions);
        void onError(String message);
    }

    public interface OnDuelsCallback {
        void onSuccess(ArrayList<Duel> duels, DuelsInfo duelsInfo);
        void onError(String error);
    }

    public interface OnDuelsFiltersCallback {
        void onSuccess(ArrayList<Category> categories, ArrayList<Country> countries);
        void onError(String error);
    }

    /**
     * OnMyDuelsCallback and DuelsCallback have the same shape; getMyDuels uses the first,
     * getDuelsWon and getDuelsLost the second.
     */
    public interface OnMyDuelsCallback {
        void onSuccess(ArrayList<Duel> duels);
        void onError(String error);
    }

    public interface DuelsCallback {
        void onSuccess(ArrayList<Duel> duels);
        void onError(String error);
    }

    public interface OnDuelsPhotosCallback {
        void onSuccess(ArrayList<Photo> photos);
        void onError(String error);
    }

    public interface OnQuickDuelPhotosCallback {
        void onSuccess(Photo challengerPhoto, Photo opponentPhoto);
        void onError(String error);
    }

    public interface GetGroupsCallback {
        void onSuccess(ArrayList<Group> groups);
        void onError(String error);
    }

    public interface OnDuelCallback {
        void onSuccess(Duel duel);
        void onError(String error);
    }

    /**
     * Daemon threads named "backend" run every request and every FileSource read; with four of
     * them, a fifth call waits in the pool's queue until one finishes.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Server root with a trailing slash, read from the server_url resource; null until initialize
     * runs, which base() triggers on first use.
     */
    private static String base;

    public static void initialize() {
        base = App.getAppContext().getString(R.string.server_url);
        // Adds the slash so url() can append "api/" directly: a root ending in "/v1" becomes
        // "/v1/", and a method URL then ends in "/v1/api/signIn".
        if (!base.endsWith("/")) {
            base += "/";
        }
    }

    // ---- setup / auth ----

    public static void signIn(String username, String password, final SignInCallback cb) {
        // SessionReply stores the session before onSuccess; on a wrong password the server's error
        // text reaches onError and nothing is stored.
        call("signIn", new SessionReply() {
            @Override
            void onSignedIn() {
                cb.onSuccess();
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "username", username, "password", password);
    }

    public static void signUp(HashMap<String, String> signupData, final SignUpCallback cb) {
        // Sends the map's entries as the form in the HashMap's iteration order; the LinkedHashMap
        // copy leaves the caller's map unchanged.
        request(url("signUp"), new LinkedHashMap<String, String>(signupData), null, new SessionReply() {
            @Override
            void onSignedIn() {
                cb.onSuccess();
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void forgotPassword(String username, final ForgotPasswordCallback cb) {
        // TextReply turns the payload into the message text, so a missing payload gives an empty
        // message rather than an error.
        call("forgotPassword", new TextReply() {
            @Override
            void deliver() {
                cb.onSuccess(text);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "username", username);
    }

    public static void loginWithFacebook(String fbAccessToken, LoginCallback cb) {
        // All four social logins share loginReply, so each stores the session exactly as signIn
        // does.
        call("loginWithFacebook", loginReply(cb), "fbAccessToken", fbAccessToken);
    }

    public static void loginWithTwitter(String token, String secret, LoginCallback cb) {
        call("loginWithTwitter", loginReply(cb), "token", token, "secret", secret);
    }

    public static void loginWithGoogle(String googleToken, LoginCallback cb) {
        call("loginWithGoogle", loginReply(cb), "googleToken", googleToken);
    }

    public static void loginWithInstagramCode(String code, LoginCallback cb) {
        call("loginWithInstagramCode", loginReply(cb), "code", code);
    }

    /** Asks Google (the GoogleAuthUtil stand-in) for the account's token off the main thread. */
    public static void getGoogleToken(final FragmentActivity hostActivity, Fragment fragment, final String email, final GetGoogleToken cb) {
        // Only the application context reaches the background work, so the activity is not
        // referenced while the token request runs.
        final Context context = hostActivity.getApplicationContext();
        execute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Runs on a backend thread; whatever getToken throws becomes the onError message.
                return GoogleAuthUtil.getToken(context, email, "oauth2:profile email");
            }
        }, new Reply() {
            // Written by read on the worker and read by deliver on the main thread, after the
            // Handler post.
            String token;

            @Override
            void read(Object data) {
                token = (String) data;
            }

            @Override
            void deliver() {
                cb.onSuccess(token);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void sendFCMToken(String fcmToken, OnResultCallback cb) {
        // The answer's payload decides succeeded through resultReply.
        call("sendFCMToken", resultReply(cb), "fcmToken", fcmToken);
    }

    // ---- feed / social ----

    public static void feed(long timestamp, FeedCallback cb) {
        // The timestamp goes out as decimal text through fields; both feed variants parse the
        // answer with feedReply.
        call("feed", feedReply(cb), "timestamp", timestamp);
    }

    public static void feedFor(User user, long timestamp, FeedCallback cb) {
        // user.getId() becomes text through String.valueOf, like every other value given to call.
        call("feedFor", feedReply(cb), "userId", user.getId(), "timestamp", timestamp);
    }

    public static void like(String likeId, String likeClass, final LikeCallback cb) {
        call("like", new ObjectReply() {
            @Override
            void deliver() {
                cb.onSuccess(object);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "likeId", likeId, "likeClass", likeClass);
    }

    public static void giftToken(String likeId, String likeClass, final GiftTokenCallback cb) {
        // Both fields are read on the worker, so a malformed answer fails before the main thread
        // sees anything.
        call("giftToken", new Reply() {
            String message;
            String likeCount;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                message = json.getString("message");
                likeCount = json.getString("likeCount");
            }

            @Override
            void deliver() {
                cb.onSuccess(message, likeCount);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "likeId", likeId, "likeClass", likeClass);
    }

    public static void follow(User user, final OnFollowCallback cb) {
        call("follow", new Reply() {
            boolean success;
            int nextStatus;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                // optBoolean accepts a JSON boolean or the strings "true" and "false"; a missing
                // key gives true.
                success = json.optBoolean("success", true);
                // next_status is required: without it the whole call goes to onError.
                nextStatus = json.getInt("next_status");
            }

            @Override
            void deliver() {
                cb.onSuccess(success, nextStatus);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "userId", user.getId());
    }

    /**
     * Both ids come from the feed item; the payload becomes succeeded through truth.
     */
    public static void delete(FeedItem feedItem, OnResultCallback cb) {
        call("delete", resultReply(cb), "feedItemId", feedItem.getFeedItemId(), "photoId", feedItem.getPhotoId());
    }

    public static void report(User userToReport, String description, OnReportCallback cb) {
        // The two report overloads reach different server methods but share reportReply, so both
        // hand back the server's text.
        call("reportUser", reportReply(cb), "userId", userToReport.getId(), "description", description);
    }

    public static void report(FeedItem feedItem, OnReportCallback cb) {
        call("reportPhoto", reportReply(cb), "feedItemId", feedItem.getFeedItemId(), "photoId", feedItem.getPhotoId());
    }

    public static void connect(User user, boolean connect, OnResultCallback cb) {
        call("connect", resultReply(cb), "userId", user.getId(), "connect", connect);
    }

    public static void getUser(String userId, final GetUserCallback cb) {
        // The payload is handed over as is; a payload that is not an object fails the cast and
        // goes to onError.
        call("getUser", new ObjectReply() {
            @Override
            void deliver() {
                cb.onSuccess(object);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "userId", userId);
    }

    public static void getUsers(String term, GetUsersCallback cb) {
        call("getUsers", usersReply(cb), "term", term);
    }

    public static void getFriends(int page, GetUsersCallback cb) {
        call("getFriends", usersReply(cb), "page", page);
    }

    public static void getUsersFrom(int page, String relativeUrl, GetUsersCallback cb) {
        // relativeUrl is appended to the root as it is, without "api/"; since the root ends in a
        // slash, a relativeUrl starting with one would produce two.
        request(base() + relativeUrl, fields("page", page), null, usersReply(cb));
    }

    public static void comments(String modelId, String modelName, String relationId, String activity, String subjectId, final CommentsCallback cb) {
        // The payload must be a JSON array and is passed on unparsed.
        call("comments", new ArrayReply() {
            @Override
            void deliver() {
                cb.onSuccess(array);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "modelId", modelId, "modelName", modelName, "relationId", relationId, "activity", activity, "subjectId", subjectId);
    }

    public static void postComment(String text, String id, String activity, String modelId, String modelName, String relationId,
                                   String subjectId, OnResultCallback cb) {
        // Seven string fields in this order; a null argument is sent as an empty field.
        call("postComment", resultReply(cb), "text", text, "id", id, "activity", activity, "modelId", modelId,
                "modelName", modelName, "relationId", relationId, "subjectId", subjectId);
    }

    public static void getNotifications(final NotificationsCallback cb) {
        // Each array element must be an object; the Notification objects are built on the worker
        // thread.
        call("getNotifications", new ListReply<Notification>() {
            @Override
            Notification item(JSONObject json) {
                return new Notification(json);
            }

            @Override
            void deliver() {
                cb.onSuccess(items);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void getNotificationsCount(final NotificationsCountCallback cb) {
        call("getNotificationsCount", new Reply() {
            NotificationsCount count;
            DuelsInfo info;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                // Both keys are required; a missing one sends the whole call to onError.
                count = new NotificationsCount(json.getJSONObject("notificationsCount"));
                info = new DuelsInfo(json.getJSONObject("duelsInfo"));
            }

            @Override
            void deliver() {
                cb.onSuccess(count, info);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void getMessages(final GetMessagesCallback cb) {
        // Same list handling as getNotifications, building Message objects.
        call("getMessages", new ListReply<Message>() {
            @Override
            Message item(JSONObject json) {
                return new Message(json);
            }

            @Override
            void deliver() {
                cb.onSuccess(items);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void getChat(String threadUrl, final GetChatCallback cb) {
        // threadUrl is used as given, so it must be absolute; the form is empty, so only an empty
        // body and the token header go out.
        request(threadUrl, fields(), null, new Reply() {
            Chat chat;

            @Override
            void read(Object data) {
                chat = new Chat((JSONObject) data);
            }

            @Override
            void deliver() {
                cb.onSuccess(chat);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void postMessage(String message, String threadId, OnResultCallback cb) {
        call("postMessage", resultReply(cb), "message", message, "threadId", threadId);
    }

    public static void postChat(String message, ArrayList<User> recipients, OnResultCallback cb) {
        // Joins the ids with commas, e.g. users 3, 7 and 9 give "3,7,9"; an empty list sends an
        // empty field.
        StringBuilder ids = new StringBuilder();
        for (User user : recipients) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(user.getId());
        }
        // fields turns the StringBuilder into its text.
        call("postChat", resultReply(cb), "message", message, "recipients", ids);
    }

    // ---- photos / market / albums ----

    public static void images(String type, String page, final ImagesCallback cb) {
        // page is passed as text here, unlike the int pages of the user and duel calls.
        call("images", new ArrayReply() {
            @Override
            void deliver() {
                cb.onSuccess(array);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "type", type, "page", page);
    }

    public static void searchImages(String query, String categoryId, String userId, int page, final GalleriesCallback cb) {
        // The int page and the string filters all become form text; a null filter is sent empty.
        call("searchImages", new ArrayReply() {
            @Override
            void deliver() {
                cb.onSuccess(array);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "query", query, "categoryId", categoryId, "userId", userId, "page", page);
    }

    public static void galleries(String type, String userId, String page, final GalleriesCallback cb) {
        // Whatever the type, the array is handed over as is; the caller knows from the type it
        // passed which kind of object it holds.
        call("galleries", new ArrayReply() {
            @Override
            void deliver() {
                cb.onSuccess(array);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "type", type, "userId", userId, "page", page);
    }

    public static void loadAlbum(String albumId, String page, final ImagesCallback cb) {
        // The payload array is handed over unparsed, one element per album photo.
        call("loadAlbum", new ArrayReply() {
            @Override
            void deliver() {
                cb.onSuccess(array);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "albumId", albumId, "page", page);
    }

    public static void createAlbum(String title, String type, final CreateAlbumCallback cb) {
        // The payload is ignored, so any answer without error counts as created.
        call("createAlbum", new Reply() {
            @Override
            void read(Object data) {
            }

            @Override
            void deliver() {
                cb.onSuccess();
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "title", title, "type", type);
    }

    public static void image(String photoId, final ImageCallback cb) {
        // The whole payload object goes to the callback unparsed.
        call("image", new ObjectReply() {
            @Override
            void deliver() {
                cb.onSuccess(object);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "photoId", photoId);
    }

    public static void imageUrl(String photoId, final ImageCallback cb) {
        // Same handling as image; only the server method differs.
        call("imageUrl", new ObjectReply() {
            @Override
            void deliver() {
                cb.onSuccess(object);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "photoId", photoId);
    }

    public static void favorite(String photoId, final FavoriteCallback cb) {
        // The payload arrives as text, not a boolean, so the caller compares strings.
        call("favorite", new TextReply() {
            @Override
            void deliver() {
                cb.onSuccess(text);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "photoId", photoId);
    }

    public static void updateModelRelease(String photoId, String modelReleaseId, OnResultCallback cb) {
        // The payload decides succeeded through truth, as for every resultReply call.
        call("updateModelRelease", resultReply(cb), "photoId", photoId, "modelReleaseId", modelReleaseId);
    }

    /** Gets the file's URL from the server, then fetches and decodes the image. */
    public static void downloadImage(String photoId, int size, final DownloadImageCallback cb) {
        // Two requests on the same worker thread: the API call answers with a file URL, then read
        // fetches that URL and decodes it.
        call("downloadImage", new Reply() {
            Bitmap bitmap;

            @Override
            void read(Object data) throws Exception {
                // open(url) looks the token up again on the worker and sends it as X-Auth-Token;
                // with no setRequestMethod the connection uses GET.
                HttpURLConnection connection = open(((JSONObject) data).getString("url"));
                // A status of 400 or more ends the call with, e.g., "Download failed (404)" as the
                // error text.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("Download failed (" + connection.getResponseCode() + ")");
                }
                byte[] bytes = readAll(connection.getInputStream());
                // Decodes at full size with no sampling; bytes that are not an image give null,
                // which becomes an error here.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    throw new IOException("The downloaded file is not an image");
                }
            }

            @Override
            void deliver() {
                cb.onSuccess(bitmap);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "photoId", photoId, "size", size);
    }

    /** Multipart upload of the image behind imageUri, with params and imageType as text fields. */
    public static void postImage(final Uri imageUri, int imageType, HashMap<String, String> params, FragmentActivity activity, OnResultCallback cb) {
        // The form copies params so the caller's map stays as it was; imageType is added last and
        // replaces any imageType already in params.
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>(params);
        form.put("imageType", String.valueOf(imageType));
        // Only the application context is kept for the background read.
        final Context context = activity.getApplicationContext();
        request(url("postImage"), form, new FileSource() {
            @Override
            public byte[] read() throws Exception {
                // Runs on the backend thread inside request, so the whole image is read into
                // memory there, and any open or read failure becomes onError.
                return readAll(context.getContentResolver().openInputStream(imageUri));
            }
        }, resultReply(cb));
    }

    public static void updatedImage(String photoId, HashMap<String, String> params, final UpdateImageCallback cb) {
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>(params);
        // photoId is put after the params and replaces any photoId value they held.
        form.put("photoId", photoId);
        request(url("updatedImage"), form, null, new Reply() {
            boolean succeeded;

            @Override
            void read(Object data) {
                succeeded = truth(data);
            }

            @Override
            void deliver() {
                cb.onSuccess(succeeded);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void getKeywordsFor(final Bitmap bitmap, final GetKeywordsCallback cb) {
        // No text fields: the multipart body carries only the image part.
        request(url("getKeywordsFor"), fields(), new FileSource() {
            @Override
            public byte[] read() {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The PNG encoding runs on the backend thread; PNG is lossless, so the quality
                // argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                return png.toByteArray();
            }
        }, new Reply() {
            String keywords;
            boolean personSeen;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                keywords = json.getString("keywords");
                // opt gives null for a missing key, which truth reads as false.
                personSeen = truth(json.opt("personSeen"));
            }

            @Override
            void deliver() {
                cb.onSuccess(keywords, personSeen);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    // ---- contests ----

    public static void contests(final ContestsCallback cb) {
        // The array is handed over raw; getChallenges parses the same kind of data into Contest
        // objects.
        call("contests", new ArrayReply() {
            @Override
            void deliver() {
                cb.onSuccess(array);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void getChallenge(String slug, final ChallengeCallback cb) {
        // The payload must be a single object, parsed into a Contest on the worker thread.
        call("getChallenge", new Reply() {
            Contest contest;

            @Override
            void read(Object data) {
                contest = new Contest((JSONObject) data);
            }

            @Override
            void deliver() {
                cb.onSuccess(contest);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "slug", slug);
    }

    public static void getChallenges(final ChallengesCallback cb) {
        // Each array element becomes a Contest on the worker thread.
        call("getChallenges", new ListReply<Contest>() {
            @Override
            Contest item(JSONObject json) {
                return new Contest(json);
            }

            @Override
            void deliver() {
                cb.onSuccess(items);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void contestPhotos(String slug, String page, final ContestPhotosCallback cb) {
        // The object, with its photos and count, goes to the callback unparsed.
        call("contestPhotos", new ObjectReply() {
            @Override
            void deliver() {
                cb.onSuccess(object);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "slug", slug, "page", page);
    }

    // ---- duels ----

    public static void getDuels(int page, Category category, Country country, final OnDuelsCallback cb) {
        // A null category or country is sent as an empty field; both parts of the answer are
        // required.
        call("getDuels", new Reply() {
            ArrayList<Duel> duels = new ArrayList<Duel>();
            DuelsInfo info;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                JSONArray array = json.getJSONArray("duels");
                for (int i = 0; i < array.length(); i++) {
                    // Each element must be an object; one bad element fails the whole call instead
                    // of being skipped.
                    duels.add(new Duel(array.getJSONObject(i)));
                }
                info = new DuelsInfo(json.getJSONObject("duelsInfo"));
            }

            @Override
            void deliver() {
                cb.onSuccess(duels, info);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "page", page, "categoryId", category == null ? "" : category.id, "countryId", country == null ? "" : country.id);
    }

    public static void getDuelsFilters(FragmentActivity activity, final OnDuelsFiltersCallback cb) {
        call("getDuelsFilters", new Reply() {
            ArrayList<Category> categories;
            ArrayList<Country> countries;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                // Both arrays are required; their parsing is left to Category and Country.
                categories = Category.getCategories(json.getJSONArray("categories"));
                countries = Country.getCountries(json.getJSONArray("countries"));
            }

            @Override
            void deliver() {
                cb.onSuccess(categories, countries);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void getMyDuels(int page, int type, final OnMyDuelsCallback cb) {
        // getMyDuels builds its ListReply inline, while the won and lost lists share duelsReply.
        call("getMyDuels", new ListReply<Duel>() {
            @Override
            Duel item(JSONObject json) {
                return new Duel(json);
            }

            @Override
            void deliver() {
                cb.onSuccess(items);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "page", page, "type", type);
    }

    public static void getDuelsWon(int page, DuelsCallback cb) {
        // Only the page is sent; the list is parsed by duelsReply.
        call("getDuelsWon", duelsReply(cb), "page", page);
    }

    public static void getDuelsLost(int page, DuelsCallback cb) {
        call("getDuelsLost", duelsReply(cb), "page", page);
    }

    public static void getDuelsStartPhotos(int page, OnDuelsPhotosCallback cb) {
        // Each element becomes a Photo through photosReply.
        call("getDuelsStartPhotos", photosReply(cb), "page", page);
    }

    public static void getDuelsChallengerPhotos(int page, String photoId, OnDuelsPhotosCallback cb) {
        // photoId narrows the list to challengers for that photo; both values are sent as text.
        call("getDuelsChallengerPhotos", photosReply(cb), "page", page, "photoId", photoId);
    }

    public static void getQuickDuelPhotos(final OnQuickDuelPhotosCallback cb) {
        call("getQuickDuelPhotos", new Reply() {
            Photo challenger;
            Photo opponent;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                // Both photos are required; a missing one fails the call.
                challenger = new Photo(json.getJSONObject("challengerPhoto"));
                opponent = new Photo(json.getJSONObject("opponentPhoto"));
            }

            @Override
            void deliver() {
                cb.onSuccess(challenger, opponent);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void sendDuelRequest(Photo selectedPhoto, Photo opponentPhoto, int tokens, OnResultCallback cb) {
        // Sends the two photo ids and the token stake; a refusal, such as too few tokens, comes
        // back through onError with the server's text.
        call("sendDuelRequest", resultReply(cb), "selectedPhotoId", selectedPhoto.getPhotoId(),
                "opponentPhotoId", opponentPhoto.getPhotoId(), "tokens", tokens);
    }

    public static void getDuel(String duelId, final OnDuelCallback cb) {
        // The payload must be one object, parsed into a Duel on the worker thread.
        call("getDuel", new Reply() {
            Duel duel;

            @Override
            void read(Object data) {
                duel = new Duel((JSONObject) data);
            }

            @Override
            void deliver() {
                cb.onSuccess(duel);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "duelId", duelId);
    }

    public static void voteDuel(String duelId, int votedFor, OnResultCallback cb) {
        // votedFor is sent as the number given, with no range check here.
        call("voteDuel", resultReply(cb), "duelId", duelId, "votedFor", votedFor);
    }

    public static void acceptDuel(String duelId, OnResultCallback cb) {
        // Accept, decline and cancel send only the duel id and share resultReply.
        call("acceptDuel", resultReply(cb), "duelId", duelId);
    }

    public static void declineDuel(String duelId, OnResultCallback cb) {
        call("declineDuel", resultReply(cb), "duelId", duelId);
    }

    public static void cancelDuel(String duelId, OnResultCallback cb) {
        call("cancelDuel", resultReply(cb), "duelId", duelId);
    }

    // ---- settings / account / wallet / groups ----

    public static void getNotificationSettings(int mode, final OnNotificationSettingsCallback cb) {
        call("getNotificationSettings", new Reply() {
            ArrayList<PrivacySetting> settings;

            @Override
            void read(Object data) {
                // The payload must be an array; PrivacySetting parses it.
                settings = PrivacySetting.getPrivacySettings((JSONArray) data);
            }

            @Override
            void deliver() {
                cb.onSuccess(settings);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "mode", mode);
    }

    public static void saveNotificationSettings(int mode, ArrayList<PrivacySetting> settings, OnResultCallback cb) {
        // The array is built on the calling thread before any request starts.
        JSONArray array = new JSONArray();
        try {
            for (PrivacySetting setting : settings) {
                // A setting whose accepted value is null or false both becomes "accepted":false,
                // because Boolean.TRUE.equals turns null into false.
                array.put(new JSONObject().put("id", setting.getId()).put("accepted", Boolean.TRUE.equals(setting.getAccepted())));
            }
        } catch (Exception e) {
            // A failure here reaches onError at once on the caller's thread, not through the
            // main-thread post, and no request is sent.
            cb.onError(message(e));
            return;
        }
        // The JSONArray goes into the form as its JSON text through String.valueOf.
        call("saveNotificationSettings", resultReply(cb), "mode", mode, "settings", array);
    }

    public static void getPrivacySetting(final OnPrivacySettingCallback cb) {
        call("getPrivacySetting", new Reply() {
            int saved;
            ArrayList<String> options = new ArrayList<String>();

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                // savedSetting is required, and options must be an array of strings, kept in
                // order.
                saved = json.getInt("savedSetting");
                JSONArray names = json.getJSONArray("options");
                for (int i = 0; i < names.length(); i++) {
                    options.add(names.getString(i));
                }
            }

            @Override
            void deliver() {
                cb.onSuccess(saved, options);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void savePrivacySetting(int selectedIndex, OnResultCallback cb) {
        // The index is sent as given; the payload decides succeeded.
        call("savePrivacySetting", resultReply(cb), "selectedIndex", selectedIndex);
    }

    public static void postEditProfile(String firstName, String lastName, String location, int gender, OnResultCallback cb) {
        // gender goes out as its number; null strings become empty fields.
        call("postEditProfile", resultReply(cb), "firstName", firstName, "lastName", lastName, "location", location, "gender", gender);
    }

    public static void postEditEmail(String currentPassword, String newEmail, OnResultCallback cb) {
        call("postEditEmail", resultReply(cb), "currentPassword", currentPassword, "newEmail", newEmail);
    }

    public static void postEditPassword(String currentPassword, String newPassword, OnResultCallback cb) {
        call("postEditPassword", resultReply(cb), "currentPassword", currentPassword, "newPassword", newPassword);
    }

    public static void checkVerification(final OnVerificationStatusCallback cb) {
        call("checkVerification", new Reply() {
            int status;
            String code;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                status = json.getInt("status");
                // isNull is true both for a missing key and for JSON null, so either gives a null
                // code.
                code = json.isNull("code") ? null : json.getString("code");
            }

            @Override
            void deliver() {
                cb.onSuccess(status, code);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    public static void sendVerificationCode(String countryCode, String phoneNumber, OnResultCallback cb) {
        call("sendVerificationCode", resultReply(cb), "countryCode", countryCode, "phoneNumber", phoneNumber);
    }

    public static void verifyVerificationCode(String code, OnResultCallback cb) {
        // Only the code is sent; the payload decides succeeded.
        call("verifyVerificationCode", resultReply(cb), "code", code);
    }

    public static void getTransactions(String fromDate, String toDate, final OnTransactionsCallback cb) {
        // The dates are sent as the caller's strings, with no formatting here.
        call("getTransactions", new Reply() {
            ArrayList<Transaction> transactions;

            @Override
            void read(Object data) {
                transactions = Transaction.getTransactions((JSONArray) data);
            }

            @Override
            void deliver() {
                cb.onSuccess(transactions);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        }, "fromDate", fromDate, "toDate", toDate);
    }

    public static void getGroups(final GetGroupsCallback cb) {
        // Each array element becomes a Group on the worker thread.
        call("getGroups", new ListReply<Group>() {
            @Override
            Group item(JSONObject json) {
                return new Group(json);
            }

            @Override
            void deliver() {
                cb.onSuccess(items);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        });
    }

    // ---- the replies shared by several calls ----

    private static Reply resultReply(final OnResultCallback cb) {
        // Builds a fresh Reply per call, so the succeeded field is never shared between requests.
        return new Reply() {
            boolean succeeded;

            @Override
            void read(Object data) {
                // Example: true, "true", "1" or 1 give true; false, "0", a missing payload or JSON
                // null give false.
                succeeded = truth(data);
            }

            @Override
            void deliver() {
                cb.onSuccess(succeeded);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        };
    }

    private static Reply loginReply(final LoginCallback cb) {
        // Shares SessionReply with signIn and signUp, so every login route stores the session the
        // same way.
        return new SessionReply() {
            @Override
            void onSignedIn() {
                cb.onSuccess();
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        };
    }

    private static Reply feedReply(final FeedCallback cb) {
        return new Reply() {
            JSONObject feed;
            long timestamp;

            @Override
            void read(Object data) throws Exception {
                JSONObject json = (JSONObject) data;
                // The feed object and the timestamp are both required; getLong needs a number or a
                // numeric string.
                feed = json.getJSONObject("feed");
                timestamp = json.getLong("timestamp");
            }

            @Override
            void deliver() {
                cb.onSuccess(feed, timestamp);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        };
    }

    private static Reply reportReply(final OnReportCallback cb) {
        // Hands over the payload as text, empty when missing or JSON null.
        return new TextReply() {
            @Override
            void deliver() {
                cb.onSuccess(text);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        };
    }

    private static Reply usersReply(final GetUsersCallback cb) {
        // Every element must be a JSON object that a User can be built from.
        return new ListReply<User>() {
            @Override
            User item(JSONObject json) {
                return new User(json);
            }

            @Override
            void deliver() {
                cb.onSuccess(items);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        };
    }

    private static Reply duelsReply(final DuelsCallback cb) {
        return new ListReply<Duel>() {
            @Override
            Duel item(JSONObject json) {
                return new Duel(json);
            }

            @Override
            void deliver() {
                cb.onSuccess(items);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        };
    }

    private static Reply photosReply(final OnDuelsPhotosCallback cb) {
        // Each element becomes a Photo on the worker thread.
        return new ListReply<Photo>() {
            @Override
            Photo item(JSONObject json) {
                return new Photo(json);
            }

            @Override
            void deliver() {
                cb.onSuccess(items);
            }

            @Override
            void onError(String error) {
                cb.onError(error);
            }
        };
    }

    /**
     * One answer of the server: read runs off the main thread and keeps what the callback needs,
     * then exactly one of deliver or onError runs on the main thread.
     */
    private abstract static class Reply {
        /**
         * Runs on a backend thread with the answer's data payload, which is null when the answer
         * has none; any exception it throws becomes the onError text, so deliver never sees
         * half-read state.
         */
        abstract void read(Object data) throws Exception;

        /**
         * Runs on the main thread, and only after read returned normally.
         */
        abstract void deliver();

        /**
         * Runs on the main thread with the error text; whatever read had stored by then is
         * ignored.
         */
        abstract void onError(String error);
    }

    /**
     * A payload that is not a JSON object fails the cast in read, which ends in onError.
     */
    private abstract static class ObjectReply extends Reply {
        JSONObject object;

        @Override
        void read(Object data) {
            object = (JSONObject) data;
        }
    }

    /**
     * Same as ObjectReply, for an array payload.
     */
    private abstract static class ArrayReply extends Reply {
        JSONArray array;

        @Override
        void read(Object data) {
            array = (JSONArray) data;
        }
    }

    /**
     * Never null after read: a missing or JSON null payload becomes empty, anything else its
     * String.valueOf text, e.g. the number 3 gives "3".
     */
    private abstract static class TextReply extends Reply {
        String text;

        @Override
        void read(Object data) {
            text = data == null || data == JSONObject.NULL ? "" : String.valueOf(data);
        }
    }

    /** An array of objects, each made into an item. */
    private abstract static class ListReply<T> extends Reply {
        /**
         * Filled by read with one item per element, in array order; each Reply serves one call, so
         * the list starts empty.
         */
        ArrayList<T> items = new ArrayList<T>();

        @Override
        void read(Object data) throws Exception {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                items.add(item(array.getJSONObject(i)));
            }
        }

        /**
         * Called once per element on the worker thread.
         */
        abstract T item(JSONObject json);
    }

    /** Sign-in answers {token, user, categories}: stores the session as App and User read it, then onSignedIn runs. */
    private abstract static class SessionReply extends Reply {
        /**
         * All three are kept as strings: user and categories are JSON serialised again and handed
         * to App as text.
         */
        String token;
        String user;
        String categories;

        @Override
        void read(Object data) throws Exception {
            JSONObject json = (JSONObject) data;
            token = json.getString("token");
            // Marks the stored user with current_user "1" before serialising it; put changes the
            // parsed object in place and returns it.
            user = json.getJSONObject("user").put("current_user", "1").toString();
            JSONArray array = json.optJSONArray("categories");
            // A missing or non-array categories value is stored as the empty array "[]".
            categories = array == null ? "[]" : array.toString();
        }

        @Override
        void deliver() {
            // On the main thread App receives token, user and categories first, then
            // User.clearCurrentUser runs, and onSignedIn comes last, so the callback finds the new
            // session in place.
            App app = (App) App.getAppContext();
            app.setAuthToken(token);
            app.setUser(user);
            app.setCategories(categories);
            User.clearCurrentUser();
            onSignedIn();
        }

        abstract void onSignedIn();
    }

    // ---- the request helper ----

    private interface FileSource {
        /**
         * Supplies the bytes of the multipart image part; read runs on the backend thread, and an
         * exception there fails the call like a network error.
         */
        byte[] read() throws Exception;
    }

    /**
     * keyValues alternates names and values, e.g. call("getUser", r, "userId", 42) posts userId=42
     * to the root plus "api/getUser".
     */
    private static void call(String method, Reply reply, Object... keyValues) {
        request(url(method), fields(keyValues), null, reply);
    }

    private static void request(final String url, final Map<String, String> form, final FileSource file, Reply reply) {
        // The token is read on the calling thread when the request is made, so a sign-in that
        // completes later does not change it.
        final String token = token();
        execute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Any FileSource is read here on the worker, just before posting; a non-null file
                // switches post to multipart.
                return post(url, form, file == null ? null : file.read(), token);
            }
        }, reply);
    }

    /** Runs the work off the main thread and hands its result to the reply (see Reply). */
    private static void execute(final Callable<Object> work, final Reply reply) {
        // The work and read both run on one pooled thread; only the outcome moves to the main
        // thread.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    // read receives the payload that work returned; a throw from either is caught
                    // below.
                    reply.read(work.call());
                } catch (Exception e) {
                    // The message becomes the error text, e.g. the server's "error" value thrown
                    // by post.
                    error = message(e);
                }
                final String failure = error;
                // A Handler on the main looper runs the callback there, after read has finished on
                // this thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            reply.deliver();
                        } else {
                            reply.onError(failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the whole body in memory, sends it, and returns the answer's data value, or throws
     * with the answer's error text.
     */
    private static Object post(String url, Map<String, String> form, byte[] file, String token) throws Exception {
        HttpURLConnection connection = open(url, token);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Without a file the form is URL-encoded; with one it is multipart, with the image as the
        // last part.
        if (file == null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder encoded = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                String value = field.getValue() == null ? "" : field.getValue();
                // Example: title "My album" and q "a&b" encode as title=My+album&q=a%26b, since
                // URLEncoder writes a space as +.
                encoded.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            body.write(encoded.toString().getBytes("UTF-8"));
        } else {
            // A new boundary per request, taken from nanoTime.
            String boundary = "----backend" + System.nanoTime();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (Map.Entry<String, String> field : form.entrySet()) {
                String value = field.getValue() == null ? "" : field.getValue();
                // Multipart text values are written as raw UTF-8, without URL encoding.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                        + value + "\r\n").getBytes("UTF-8"));
            }
            // The file part is always named image, with filename image and a generic binary type,
            // so no real file name or image type is sent.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            body.write(file);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        // Closing the stream ends the request body; getResponseCode then waits for the answer.
        OutputStream out = connection.getOutputStream();
        body.writeTo(out);
        out.close();
        int code = connection.getResponseCode();
        // For a status of 400 or more the body comes from the error stream, which can be null when
        // the server sent none.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // An empty or non-JSON body makes the JSONObject constructor throw, and that exception's
        // message becomes the error.
        JSONObject answer = new JSONObject(in == null ? "" : new String(readAll(in), "UTF-8"));
        // A 200 answer with an "error" key fails too; without that key, a failed status gives,
        // e.g., "The server answered 500".
        if (code >= 400 || answer.has("error")) {
            throw new IOException(answer.optString("error", "The server answered " + code));
        }
        // opt returns the data value as parsed (object, array, string, number, boolean or
        // JSONObject.NULL), or null when there is none; each Reply casts it.
        return answer.opt("data");
    }

    private static HttpURLConnection open(String url) throws IOException {
        // Used for the second request of downloadImage, with the token looked up again.
        return open(url, token());
    }

    private static HttpURLConnection open(String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fifteen seconds to connect and sixty to wait between reads; a timeout throws and reaches
        // onError.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        // A null or empty token sends no X-Auth-Token header at all.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("X-Auth-Token", token);
        }
        return connection;
    }

    /**
     * App's in-memory token comes first; otherwise the stored authToken preference is used, which
     * falls back to empty.
     */
    private static String token() {
        Context context = App.getAppContext();
        // With no application context yet, null is returned and requests go out without the
        // header.
        if (context == null) {
            return null;
        }
        String token = context instanceof App ? ((App) context).getAuthToken() : null;
        if (token != null && !token.isEmpty()) {
            return token;
        }
        return PreferencesHelper.getStringValuePreferences(context, "authToken", "");
    }

    private static String base() {
        // A fallback for calls made before initialize.
        if (base == null) {
            initialize();
        }
        return base;
    }

    private static String url(String method) {
        return base() + "api/" + method;
    }

    private static LinkedHashMap<String, String> fields(Object... keyValues) {
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>();
        // Pairs are read two at a time; with an odd count the last name has no value and is
        // dropped, e.g. three arguments give one field.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            // Names are cast to String, so a non-string name throws on the calling thread; a null
            // value becomes an empty field.
            form.put((String) keyValues[i], value == null ? "" : String.valueOf(value));
        }
        return form;
    }

    private static boolean truth(Object data) {
        // Checks Boolean.TRUE first and then the text form, so the string "true" and the number 1
        // also count.
        return Boolean.TRUE.equals(data) || "true".equals(String.valueOf(data)) || "1".equals(String.valueOf(data));
    }

    private static String message(Exception e) {
        // Some exceptions carry no message; toString then gives at least the class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Reads the stream to its end in 8 KB chunks and always closes it, even when reading fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
