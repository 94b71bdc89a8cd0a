/*
 * Holds process-wide startup and session state for the app. onCreate sets up Fabric with Twitter
 * and Crashlytics, Glide's view tag, the backend, the Sugar ORM database, lifecycle callbacks, and
 * the Mixpanel, AppsFlyer and Intercom SDKs. It also publishes the application context through a
 * static accessor. Credentials, the last login provider, categories and tutorial flags live in
 * shared preferences via PreferencesHelper, while the auth token and login flag are also kept in
 * memory. Reading or storing the user JSON re-identifies the user with Mixpanel, and storing it
 * also registers the user with Intercom.
 */
package com.velvifen.coinaphoto;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.request.target.ViewTarget;
import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velvifen.coinaphoto.helpers.PreferencesHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;
import com.orm.SugarContext;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    /**
     * Assigned in onCreate, so getAppContext returns null if called before the application has
     * been created.
     */
    private static Context context;

    public static final String TAG = "coinaphoto";
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";

    public static final int SPLASH_SCREEN_DURATION = 2000;

    private String authToken;
    /**
     * Held only in memory, so a new process starts logged out even though setAuthToken saved the
     * token; it turns true only through setAuthToken or setLoggedIn.
     */
    private boolean isLoggedIn = false;
    private String userJson;

    private String MIXPANEL_KEY = "YOUR_MIXPANEL_TOKEN";
    private String APPSFLYER_KEY = "YOUR_APPSFLYER_DEV_KEY";
    private String LAST_LOGIN_PROVIDER_KEY = "lastLoginProvider";
    private String DUELS_TUTORIAL_KEY = "hasSeenDuelsTutorial";
    private String INTERCOM_KEY = "YOUR_INTERCOM_API_KEY";
    private String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
    private String DUEL_DETAIL_KEY = "hasSeenDuelDetail";

    MixpanelAPI mixpanel;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after super.attachBaseContext and before onCreate, so classes in secondary
        // dex files can be loaded by the initializers in onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called first so that Crashlytics, set up inside the same Fabric call, is active before
        // the rest of startup runs.
        setupTwitter();

        // Glide keeps its request in a dedicated view tag id
        ViewTarget.setTagId(R.id.glide_tag);

        // From this point on, getAppContext returns non-null for any caller.
        context = getApplicationContext();
        Backend.initialize();
        SugarContext.init(context);

        registerActivityLifecycleCallbacks(new AppLifecycleHandler());

        // Must be assigned before getUserJson or setUser runs, because updateMixPanel reaches
        // setupMixPanel, which dereferences this field.
        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_KEY);

        AppsFlyerLib.getInstance().startTracking(this,APPSFLYER_KEY);

        Intercom.initialize(this, INTERCOM_KEY, INTERCOM_APP_ID);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static Context getAppContext() {
        return App.context;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getPassword() {
        return PreferencesHelper.getStringValuePreferences(this, PASSWORD_KEY, "");
    }

    public String getUsername() {
        return PreferencesHelper.getStringValuePreferences(this, USERNAME_KEY, "");
    }

    public String getLastLoginProvider() {
        return PreferencesHelper.getStringValuePreferences(this, LAST_LOGIN_PROVIDER_KEY, "");
    }

    /**
     * Saves the token under "authToken" and marks the session logged in in one step. getAuthToken
     * reads only the in-memory field, so in a fresh process it returns null until this is called
     * again.
     */
    public void setAuthToken(String token) {
        this.authToken = token;
        PreferencesHelper.setStringValuePreferences(this, "authToken", token);
        setLoggedIn(true);
    }

    public boolean isLoggedIn() {
        return this.isLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public void setUsername(String username) {
        PreferencesHelper.setStringValuePreferences(this, USERNAME_KEY, username);
    }

    public void setPassword(String password) {
        PreferencesHelper.setStringValuePreferences(this, PASSWORD_KEY, password);
    }

    public void setLastLoginProvider(String loginProvider) {
        PreferencesHelper.setStringValuePreferences(this, LAST_LOGIN_PROVIDER_KEY, loginProvider);
    }

    /**
     * Every read also parses the stored JSON and re-identifies the user with Mixpanel. The empty
     * default returned when nothing is stored skips that step.
     */
    public String getUserJson() {
        userJson = PreferencesHelper.getStringValuePreferences(this, "user", "");
        updateMixPanel(userJson);
        return userJson;
    }

    /**
     * Saves the raw string first, then updates Mixpanel and Intercom. Both updates are skipped for
     * null or empty input, and malformed JSON is only printed after the string has already been
     * stored.
     */
    public void setUser(String user) {
        this.userJson = user;
        PreferencesHelper.setStringValuePreferences(this, "user", userJson);
        updateMixPanel(user);
        updateIntercom(user);
    }

    public void setCategories(String categories) {
        PreferencesHelper.setStringValuePreferences(this, "categories", categories);
    }

    public String getCategories() {
        return PreferencesHelper.getStringValuePreferences(this, "categories", "");
    }

    public void setHasSeenDuelsTutorial() {
        PreferencesHelper.setBooleanValuePreferences(this, DUELS_TUTORIAL_KEY, true);
    }

    public boolean hasSeenDuelsTutorial() {
        return PreferencesHelper.getBooleanValuePreferences(this, DUELS_TUTORIAL_KEY, false);
    }

    public void setHasSeenDuelDetail() {
        PreferencesHelper.setBooleanValuePreferences(this, DUEL_DETAIL_KEY, true);
    }

    public boolean hasSeenDuelDetail() {
        return PreferencesHelper.getBooleanValuePreferences(this, DUEL_DETAIL_KEY, false);
    }

    private void updateMixPanel(String user) {
        JSONObject object;
        // Filters out the empty default from getUserJson, so a missing user never reaches the
        // JSONObject constructor.
        if(user != null && !user.isEmpty()){
            try {
                object = new JSONObject(user);
                setupMixPanel(new User(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateIntercom(String user) {
        JSONObject object;
        if(user != null && !user.isEmpty()){
            try {
                object = new JSONObject(user);
                setupIntercom(new User(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupMixPanel(User currentUser) {
        MixpanelAPI.People people = mixpanel.getPeople();
        // Mixpanel's identity is the user id turned into a string, so an id of 42 becomes "42".
        people.identify(String.valueOf(currentUser.getId()));
        people.initPushHandling("YOUR_GCM_SENDER_ID");
    }

    private void setupIntercom(User currentUser) {

        try {
            // Intercom identity is keyed by email. Any exception in registration or in the
            // attribute update is caught and printed, so setUser still returns normally.
            Registration registration = Registration.create().withEmail(currentUser.getEmail());
            Intercom.client().registerIdentifiedUser(registration);

            UserAttributes userAttributes = new UserAttributes.Builder()
                    .withCustomAttribute("cap_user_type", "b2c")
                    .withEmail(String.valueOf(currentUser.getEmail()))
                    .build();
            Intercom.client().updateUser(userAttributes);
        } catch(Exception e){
            e.printStackTrace();
        }
    }


    // Twitter
    private void setupTwitter() {
        TwitterAuthConfig authConfig = new TwitterAuthConfig(
                getResources().getString(R.string.twitter_consumer_key),
                getResources().getString(R.string.twitter_secret_key));

        // Crashlytics and the Twitter kit are started in one Fabric call, using the consumer key
        // pair read from string resources.
        Fabric.with(this, new Crashlytics(), new Twitter(authConfig));
    }

}
