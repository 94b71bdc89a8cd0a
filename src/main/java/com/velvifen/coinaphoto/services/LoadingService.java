/*
 * A bound service that loads data in the background on request from activities and reports back to
 * them through Messenger. Activities first send a register message whose replyTo becomes the reply
 * channel for the splash or the main activity. Event messages with a START type then start a
 * Backend request. On success the result is written through DAO and a DONE event is sent to the
 * main activity's messenger. A partial wake lock is held for the whole life of the service, and if
 * the main activity has not registered, DONE events are only logged and dropped.
 */
package com.velvifen.coinaphoto.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvifen.coinaphoto.dao.DAO;
import com.velvifen.coinaphoto.loaders.Backend;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingService extends Service {

    public final String TAG = "LoadingService";

    /**
     * Values of Message.what that the handler understands: the two register codes store
     * msg.replyTo as a reply channel, and MESSAGE_TYPE_EVENT carries an event type inside its
     * bundle.
     */
    public static final int MESSAGE_TYPE_REGISTER_SPLASH = 1;
    public static final int MESSAGE_TYPE_REGISTER_MAIN = 2;
    public static final int MESSAGE_TYPE_EVENT = 10;

    /**
     * Event types travel in the bundle under EVENT_BUNDLE_TYPE_KEY; the handler acts on the START
     * codes, and after a successful load the service sends the matching DONE code back.
     */
    public static final int EVENT_TYPE_LOADING_HOME_FEED_START = 100;
    public static final int EVENT_TYPE_LOADING_HOME_FEED_DONE = 101;

    public static final int EVENT_TYPE_LOADING_CONTESTS_START = 102;
    public static final int EVENT_TYPE_LOADING_CONTESTS_DONE = 103;

    public static final int EVENT_TYPE_LOADING_RECENT_IMAGES_START = 104;
    public static final int EVENT_TYPE_LOADING_RECENT_IMAGES_DONE = 105;

    public static final int EVENT_TYPE_LOADING_POPULAR_IMAGES_START = 106;
    public static final int EVENT_TYPE_LOADING_POPULAR_IMAGES_DONE = 107;

    public static final int EVENT_TYPE_LOADING_ERROR = 900;

    /**
     * Bundle layout used in both directions: the text goes under EVENT_BUNDLE_MESSAGE_KEY and the
     * event type under EVENT_BUNDLE_TYPE_KEY.
     */
    public static final String EVENT_BUNDLE_MESSAGE_KEY = "data";
    public static final String EVENT_BUNDLE_STRING_DATA_KEY = "stringData";
    public static final String EVENT_BUNDLE_INT_DATA_KEY = "intData";
    public static final String EVENT_BUNDLE_TYPE_KEY = "messageType";

    /**
     * Handler() binds to the looper of the thread that builds the service, which is the main
     * thread, so incoming messages are handled there one at a time.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Reply channels set by the register messages; while one is null, the matching send method
     * only logs and drops the event.
     */
    private Messenger mResponseMessengerMain = null;
    private Messenger mResponseMessengerSplash = null;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through this Messenger's binder, sending Message objects
        // that IncomingHandler dispatches.
        return messenger.getBinder();
    }

    /**
     * Wraps the text and the event type in a bundle on a MESSAGE_TYPE_EVENT message, the same
     * shape the handler reads, and posts it to the registered main activity.
     */
    public void sendToMainActivity(CharSequence charSequence, int type) {
        if (mResponseMessengerMain == null) {
            Log.d(TAG, "Cannot send message to activity - no activity registered to this service.");
        } else {
            Log.d(TAG, "Sending message to activity: " + charSequence);
            Bundle bundle = new Bundle();
            bundle.putCharSequence(EVENT_BUNDLE_MESSAGE_KEY, charSequence);
            bundle.putInt(EVENT_BUNDLE_TYPE_KEY, type);

            Message reply = Message.obtain(null, MESSAGE_TYPE_EVENT);
            reply.setData(bundle);

            try {
                mResponseMessengerMain.send(reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as sendToMainActivity, but addressed to the splash activity's messenger.
     */
    public void sendToSplashActivity(CharSequence charSequence, int type) {
        if (mResponseMessengerSplash == null) {
            Log.d(TAG, "Cannot send message to activity - no activity registered to this service.");
        } else {
            Log.d(TAG, "Sending message to activity: " + charSequence);
            Bundle bundle = new Bundle();
            bundle.putCharSequence(EVENT_BUNDLE_MESSAGE_KEY, charSequence);
            bundle.putInt(EVENT_BUNDLE_TYPE_KEY, type);

            Message reply = Message.obtain(null, MESSAGE_TYPE_EVENT);
            reply.setData(bundle);

            try {
                mResponseMessengerSplash.send(reply);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Partial wake lock that keeps the CPU running while the service exists.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());

        // Acquired without a timeout, so it is held until onDestroy releases it.
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        wakeLock.release();
    }

    private void startLoadingHomeFeed() {
        // The feed is stored before HOME_FEED_DONE is sent, so a receiver that reads DAO after the
        // event sees the new data; newTimestamp is not used.
        Backend.feed(0L, new Backend.FeedCallback() {
            @Override
            public void onSuccess(JSONObject feed, long newTimestamp) {
                DAO.saveFeed(feed);
                sendToMainActivity("Loading done", EVENT_TYPE_LOADING_HOME_FEED_DONE);
            }

            @Override
            public void onError(String error) {
                // Failure is only logged and no event goes back, so the activity gets no DONE for
                // this load.
                Log.d(TAG, "load feed -> error");
            }
        });
    }

    private void startLoadingContests() {
        Backend.contests(new Backend.ContestsCallback() {
            @Override
            public void onSuccess(JSONArray contests) {
                // Old contests are deleted before the new array is saved, so the stored set is
                // replaced by this response rather than added to.
                DAO.deleteContests();
                DAO.saveContests(contests);
                sendToMainActivity("Loading done", EVENT_TYPE_LOADING_CONTESTS_DONE);
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "load contests -> error");
            }
        });
    }

    private void startLoadingRecentImages() {
        // The same "new" key is used for the request and for the DAO category, so the stored
        // recent photos are the ones deleted and rewritten.
        Backend.images("new", "1", new Backend.ImagesCallback() {
            @Override
            public void onSuccess(JSONArray images) {
                DAO.deletePhotos("new");
                DAO.savePhotos(images, "new");
                sendToMainActivity("Loading done", EVENT_TYPE_LOADING_RECENT_IMAGES_DONE);
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what picks the action: event messages start loads, register messages record a
            // reply messenger, and anything else goes to Handler's default handling.
            switch (msg.what) {
                case MESSAGE_TYPE_EVENT: {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        CharSequence data = bundle.getCharSequence(EVENT_BUNDLE_MESSAGE_KEY);
                        // getInt returns 0 when the key is absent, which matches no case and falls
                        // through to default; only START codes trigger work, while DONE and
                        // unknown types are ignored.
                        int type = bundle.getInt(EVENT_BUNDLE_TYPE_KEY);

                        switch (type) {
                            case EVENT_TYPE_LOADING_HOME_FEED_START:
                                startLoadingHomeFeed();
                                break;
                            case EVENT_TYPE_LOADING_HOME_FEED_DONE:
                                break;

                            case EVENT_TYPE_LOADING_CONTESTS_START:
                                startLoadingContests();
                                break;
                            case EVENT_TYPE_LOADING_CONTESTS_DONE:
                                break;

                            case EVENT_TYPE_LOADING_RECENT_IMAGES_START:
                                startLoadingRecentImages();
                                break;
                            case EVENT_TYPE_LOADING_RECENT_IMAGES_DONE:
                                break;

                            default:
                                break;
                        }
                    }

                    break;
                }
                case MESSAGE_TYPE_REGISTER_SPLASH: {
                    // A later register message replaces the earlier messenger, and a null replyTo
                    // switches sending off again.
                    mResponseMessengerSplash = msg.replyTo;
                    break;
                }
                case MESSAGE_TYPE_REGISTER_MAIN: {
                    mResponseMessengerMain = msg.replyTo;
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }
}
