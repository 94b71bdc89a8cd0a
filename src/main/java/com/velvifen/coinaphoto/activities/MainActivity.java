/*
 * Hosts the app's main screen, a main fragment plus a hidden duels tutorial overlay, and drives a
 * started-and-bound loading service through Messenger messages. start() replaces the caller's task
 * with this activity and passes album, challenge, type and image extras, which onCreate reads
 * back; onCreate also checks a view link for a market target. A successful sign-in through the
 * sign-in helper calls load(). load() sets up the main fragment, routes any pending photo or
 * market request to it and sends the FCM token to the backend. Once the home fragment's view
 * exists, a feed load request goes to the service, and each completion reply that reaches the
 * inner handler requests the next load step.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.dao.DAO;
import com.velvifen.coinaphoto.fragments.DuelsTutorialFragment;
import com.velvifen.coinaphoto.fragments.HomeFragment;
import com.velvifen.coinaphoto.fragments.MainFragment;
import com.velvifen.coinaphoto.helpers.SignInHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.services.LoadingService;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity
        implements MainFragment.OnMainFragmentListener, HomeFragment.OnHomeFragmentListener {


    public static final String TAG = "MainActivity";
    public static final String MAIN_START_PAGE = "MAIN_START_PAGE";

    /**
     * Extra key shared by start() and onCreate for the image Uri list.
     */
    private static final String IMAGE_URIS = "imageUris";

    private final int MENU_NOTIFICATIONS = 0;
    private final int MENU_WALLET = 1;
    private final int MENU_MESSAGES = 2;
    private MainFragment mainFragment;
    private SignInHelper signInHelper;
    /**
     * Reply channel handed to the service at registration; its Handler is created with the
     * activity, so replies are handled on the main thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Messenger around the service's binder: set in onServiceConnected and cleared on disconnect,
     * so it is only used while mLoadingServiceConnected is true.
     */
    private Messenger mService = null;
    private DuelsTutorialFragment duelsTutorialFragment;

    /**
     * Used to determine if {@link #mService} is null or not.
     */
    private boolean mLoadingServiceConnected = false;
    /**
     * True once bindService reports success; unbindAndStopLoadingService checks it so unbinding
     * only follows a successful bind.
     */
    private boolean mLoadingServiceBound = false;
    /**
     * Set in onDestroy to end sendToService's retry loop.
     */
    private boolean destroyed = false;
    /**
     * These four launch extras are read in onCreate and handed to the main fragment by load().
     */
    private String albumId;
    private ArrayList<String> challengeNames;
    private String type;
    private ArrayList<Uri> imageUris;
    /**
     * True when the activity was opened by a view link whose last path segment is market, in any
     * letter case.
     */
    private boolean showMarket = false;

    /**
     * Shorthand that launches with type "public".
     */
    public static void start(Activity activity, boolean fade, String albumId, ArrayList<String> challengeNames, ArrayList<Uri> imageUris) {
        MainActivity.start(activity, fade, albumId, "public", challengeNames, imageUris);
    }

    /**
     * Clear-task plus new-task flags make the new MainActivity the only activity in a fresh task,
     * and the caller is finished at the end as well.
     */
    public static void start(Activity activity, boolean fade, String albumId, String type, ArrayList<String> challengeNames, ArrayList<Uri> imageUris) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("albumId", albumId);
        intent.putExtra("challengeNames", challengeNames);
        intent.putExtra("type", type);
        intent.putExtra(IMAGE_URIS, imageUris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivity(intent);

        // The transition is chosen right after startActivity so it applies to this launch: a fade,
        // or a slide from the bottom.
        if (fade)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        else
            activity.overridePendingTransition(R.anim.activity_start_enter_bottom, R.anim.activity_start_exit_bottom);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        duelsTutorialFragment = (DuelsTutorialFragment) getSupportFragmentManager().findFragmentById(R.id.duelsFragment);
        // The tutorial overlay starts hidden; showDuelsTutorial and hideDuelsTutorial toggle this
        // same view, and isDuelsTutorialShowing reads its visibility.
        duelsTutorialFragment.getView().setVisibility(View.GONE);
        albumId = getIntent().getStringExtra("albumId");
        challengeNames = getIntent().getStringArrayListExtra("challengeNames");
        type = getIntent().getStringExtra("type");
        imageUris = getIntent().getParcelableArrayListExtra(IMAGE_URIS);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Only the text after the last slash is compared: a link ending in /Market sets
        // showMarket, while one ending in /market/ does not, because its last segment is empty.
        if (Intent.ACTION_VIEW.equals(action)) {
            String dataString = intent.getDataString();
            dataString = dataString.substring(dataString.lastIndexOf("/")+1);
            showMarket = dataString.toLowerCase().equals("market");
        }

        // Starting and binding before sign-in lets the connection come up while sign-in runs;
        // requests made earlier are retried by sendToService until it does.
        bindAndStartLoadingService();
        setup();

    }

    public void setup() {
        // Both success callbacks lead to load(), and both failure callbacks show the error and
        // open AccountActivity.
        signInHelper = new SignInHelper(this, null, new View(this), new SignInHelper.SignInHelperListener() {
            @Override
            public void onSilentSignInError(String error) {
                onError(error);
            }

            @Override
            public void onSilentSignIn() {
                load();
            }

            @Override
            public void onSignInError(String error) {
                onError(error);
            }

            @Override
            public void onSignIn() {
                load();
            }
        });
    }

    public void onError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        AccountActivity.start(MainActivity.this);
    }

    public void load() {

        mainFragment.setup();

        // check if user added a photo when launching contest
        if (albumId != null || challengeNames != null || (imageUris != null && ! imageUris.isEmpty()))
            mainFragment.setTakePhoto(albumId, type, challengeNames, imageUris);
        else if (showMarket)
            mainFragment.setShowMarket();

        // The token may still be null or empty at this point, and then nothing is sent; both
        // backend callbacks are empty, so the result is ignored.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (fcmToken != null && !fcmToken.isEmpty()) {
            // store the token on our backend (not firebase)
            Backend.sendFCMToken(fcmToken, new Backend.OnResultCallback() {
                @Override
                public void onSuccess(boolean success) {

                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before unbinding so that pending sendToService retries stop instead of waiting for a
        // connection.
        destroyed = true;
        unbindAndStopLoadingService();
    }

    @Override
    public void onBackButtonClick() {
        onBackPressed();
    }

    /**
     * Handler of incoming messages from the {@link LoadingService}. Each completed load
     * step triggers the next one.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LoadingService.MESSAGE_TYPE_EVENT:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        bundle.getCharSequence("data");
                        // The fragment is looked up again by id, and the feed is only shown if
                        // that lookup yields a MainFragment.
                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.mainFragment);
                        int eventType = bundle.getInt("messageType");
                        // Chains the loading steps: home feed done shows the cached feed and
                        // starts contests, contests done starts recent images, and recent images
                        // done starts popular images. Any other event type falls to the default
                        // branch and starts nothing.
                        switch (eventType) {
                            case LoadingService.EVENT_TYPE_LOADING_HOME_FEED_DONE:
                                if (currentFragment != null && currentFragment instanceof MainFragment) {
                                    ((MainFragment) currentFragment).callShowCachedFeed();
                                }
                                sendToService("START_LOADING_CONTESTS", LoadingService.EVENT_TYPE_LOADING_CONTESTS_START,0,"");

                                break;
                            case LoadingService.EVENT_TYPE_LOADING_CONTESTS_DONE:
                                sendToService("START_LOADING_RECENT_IMAGES", LoadingService.EVENT_TYPE_LOADING_RECENT_IMAGES_START,0,"");
                                break;
                            case LoadingService.EVENT_TYPE_LOADING_RECENT_IMAGES_DONE:
                                sendToService("START_LOADING_POPULAR_IMAGES", LoadingService.EVENT_TYPE_LOADING_POPULAR_IMAGES_START,0,"");
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Binds the {@link com.velvifen.coinaphoto.services.LoadingService} and starts it.
     */
    public void bindAndStartLoadingService() {
        // Starting the service as well as binding it keeps it running independently of the
        // binding; stopService in unbindAndStopLoadingService ends it.
        startService(new Intent(this, LoadingService.class));
        // If the bind fails, the flag stays false and no connection arrives, so sendToService
        // keeps retrying until onDestroy.
        mLoadingServiceBound = bindService(new Intent(this, LoadingService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the {@link LoadingService} and unbinds it.
     */
    public void unbindAndStopLoadingService() {
        // Acts while the service is bound, connected or not yet. Calling it twice is harmless
        // because the flags are cleared.
        if (mLoadingServiceBound) {
            unbindService(serviceConnection);
            stopService(new Intent(MainActivity.this, LoadingService.class));
            mLoadingServiceBound = false;
            mLoadingServiceConnected = false;
        }
    }

    @Override
    public void onHomeFragmentViewCreated() {
        // Clears the stored feed before requesting a new feed load; this request starts the chain
        // that IncomingHandler continues.
        DAO.deleteFeed();
        sendToService("START_LOADING_FEED", LoadingService.EVENT_TYPE_LOADING_HOME_FEED_START, 0, "");
    }

    /**
     * While the service is not yet bound, this re-posts itself every 100 ms on the main thread
     * until the activity is destroyed, so early requests wait for the connection instead of being
     * lost. stringData is put only if non-empty, and intData only if non-null.
     */
    private void sendToService(final CharSequence data, final Integer messageType, final Integer intData, final String stringData) {
        if (mLoadingServiceConnected) {
            Message msg = Message.obtain(null, LoadingService.MESSAGE_TYPE_EVENT);
            Bundle bundle = new Bundle();
            bundle.putCharSequence("data", data);
            // The event type travels under messageType, the same key IncomingHandler reads from
            // the service's replies.
            bundle.putInt("messageType", messageType);
            if (!TextUtils.isEmpty(stringData))
                bundle.putString("stringData", stringData);
            if (intData != null)
                bundle.putInt("intData", intData);
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (!destroyed) {
            // not bound yet, retry shortly
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendToService(data, messageType, intData, stringData);
                }
            }, 100);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The connection with the service has been established; talk to it
            // through a Messenger.
            mService = new Messenger(service);
            // The flag is set before registering, so requests waiting in sendToService go out on
            // their next retry.
            mLoadingServiceConnected = true;
            // Register this activity as a client so the service can reply.
            Message msg = Message.obtain(null,
                    LoadingService.MESSAGE_TYPE_REGISTER_MAIN);
            // replyTo lets the service answer through mMessenger, and those answers arrive in
            // IncomingHandler.
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, sendToService queues retries again instead of using a stale
            // messenger.
            mService = null;
            mLoadingServiceConnected = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to every fragment the manager holds and then to the sign-in helper, so
        // whichever one started the request can handle it.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        signInHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Order matters: signed-out users get Utils' handling. On the home page, back opens the
        // device launcher and leaves this task in the background instead of finishing it.
        // Otherwise an open duels tutorial is closed first, and only after that does back switch
        // to the home page. Because the home check comes first, back on the home page goes to the
        // launcher even while the tutorial is visible.
        App app = (App) getApplication();
        if (!app.isLoggedIn()) {
            Utils.handleBackPressed(this);
            return;
        }

        if (mainFragment.getCurrentViewPagerFragment() instanceof HomeFragment) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            return;
        }

        if (isDuelsTutorialShowing()) {
            hideDuelsTutorial();
            return;
        }

        mainFragment.goToHomeFragment();
    }

    public void showDuelsTutorial() {
        View view = duelsTutorialFragment.getView();
        // reset is called on every showing, before the view is made visible and animated in.
        duelsTutorialFragment.reset();
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_slide_top_enter));
    }

    public void hideDuelsTutorial() {
        View view = duelsTutorialFragment.getView();
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_slide_bottom_exit));
        view.setVisibility(View.GONE);
    }

    public boolean isDuelsTutorialShowing() {
        return  duelsTutorialFragment.getView().getVisibility() == View.VISIBLE;
    }

    public void goToDuels() {
        mainFragment.goToDuels();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The pause is forwarded to the sign-in helper once setup has created it.
        if (signInHelper != null)
            signInHelper.onPause();
    }
}
