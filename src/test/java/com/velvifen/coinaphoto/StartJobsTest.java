/*
 * Robolectric tests that follow the app's start paths from launch to the screen it lands on. Most
 * tests first create an account on the server that Screens.server() returns, sign in, launch a
 * screen and check where the app goes next. The private helpers hold the shared steps.
 * signedInMain opens MainActivity for a fresh signed-in account. shareFromAnotherApp runs the
 * splash with a share intent until its delay ends. waitForStart and assertUploadOf read the intent
 * that a screen starts.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velvifen.coinaphoto.activities.AccountActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.MarketUploadActivity;
import com.velvifen.coinaphoto.activities.SplashScreenActivity;
import com.velvifen.coinaphoto.activities.TutorialActivity;
import com.velvifen.coinaphoto.fragments.HomeFragment;
import com.velvifen.coinaphoto.fragments.MainFragment;
import com.velvifen.coinaphoto.fragments.MarketFragment;
import com.velvifen.coinaphoto.fragments.MenuFragment;
import com.velvifen.coinaphoto.fragments.PhotoDuelsFragment;
import com.velvifen.coinaphoto.fragments.TakePhotoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the app's start: the tutorial, staying signed in, push token, shared photos, web link, tabs, Back. */
public class StartJobsTest extends AppTest {

    /**
     * Casts whatever App.getAppContext() returns, so this relies on that context being the App
     * instance; any other context makes the cast throw ClassCastException.
     */
    private static App app() {
        return (App) App.getAppContext();
    }

    /**
     * Every account made here gets the password "secret1". setClass replaces only the intent's
     * component, so the caller's action, data and extras survive; the market test relies on this
     * to deliver its ACTION_VIEW link.
     */
    private static MainActivity signedInMain(String email, Intent intent) throws Exception {
        Screens.server().createAccount(email, "secret1", "Tess", "Tabs");
        Screens.signIn(email, "secret1");
        MainActivity main = Screens.launch(MainActivity.class, intent.setClass(app(), MainActivity.class));
        // Runs the work MainActivity posted to the main looper while starting, so callers can
        // check the pager right away.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static MainFragment mainFragment(MainActivity main) {
        return (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFragment);
    }

    private static Intent waitForStart(final Activity from) throws Exception {
        // Peeks rather than takes, so waiting does not consume the intent. The next line takes it,
        // and a second call would then wait for a later start.
        Screens.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static Activity shareFromAnotherApp(Uri photo) {
        // Built like a share from a gallery: ACTION_SEND, a PNG type and the photo's Uri in
        // EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
        SplashScreenActivity splash = Screens.launch(SplashScreenActivity.class, share);
        // Advances the main looper clock by exactly the splash duration, so the splash's delayed
        // hand-off to the next screen runs.
        ShadowLooper.idleMainLooper(App.SPLASH_SCREEN_DURATION, TimeUnit.MILLISECONDS);
        return Screens.next(splash);
    }

    private static void assertUploadOf(Uri photo, MainActivity main) throws Exception {
        Intent upload = waitForStart(main);
        assertEquals(MarketUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload must receive, in its "uri" extra, a Uri equal to the one that was shared.
        assertEquals(photo, upload.getParcelableExtra("uri"));
        assertTrue(mainFragment(main).getCurrentViewPagerFragment() instanceof TakePhotoFragment);
    }

    // J-START-2: Back during the splash opens no screen, and the next start is still a first run
    @Test
    public void backDuringTheSplashOpensNothing() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        splash.get().onBackPressed();
        // The splash is torn down before its delay is let pass on the next line, so any hand-off
        // still pending would fire only after destruction.
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(App.SPLASH_SCREEN_DURATION, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
        assertEquals(TutorialActivity.class, AppStartTest.startFromLauncher().getClass());
    }

    // J-START-2 (a first run) and J-START-3: the tutorial's pages one by one, then the account screen
    @Test
    public void firstRunTutorialPagesLeadToTheAccountScreen() throws Exception {
        Activity tutorial = AppStartTest.startFromLauncher();
        assertEquals(TutorialActivity.class, tutorial.getClass());
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.app_tutorial_pager);
        TextView next = (TextView) tutorial.findViewById(R.id.app_tutorial_next_btn);
        // There are four pages, 0 to 3. The button reads "Next" on pages 0 to 2 and "Get Started"
        // on page 3. The first three clicks advance the pager, and the fourth leaves the tutorial.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pages.getCurrentItem());
            assertEquals(page < 3 ? "Next" : "Get Started", next.getText().toString());
            next.performClick();
        }
        assertEquals(AccountActivity.class, Screens.next(tutorial).getClass());
    }

    // J-START-4
    @Test
    public void aStoredLoginSignsInAgainOnTheNextStart() throws Exception {
        Screens.server().createAccount("stay4@example.com", "secret4", "Stay", "Signed");
        Screens.signIn("stay4@example.com", "secret4");
        app().setLoggedIn(false); // a new process keeps only the stored login
        // With the flag cleared, the test expects MainActivity to sign in again from the stored
        // login, show "Home Feed" and set the flag back.
        MainActivity main = Screens.launch(MainActivity.class, new Intent(app(), MainActivity.class));
        Screens.waitForText(main, "Home Feed");
        assertTrue(app().isLoggedIn());

        // a stored password that no longer works: a message and the account screen
        app().setLoggedIn(false);
        // The stored password no longer matches "secret4" on the server, so this repeated sign-in
        // has to fail.
        app().setPassword("changed");
        MainActivity again = Screens.launch(MainActivity.class, new Intent(app(), MainActivity.class));
        Intent account = waitForStart(again);
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        // Matches the toast text exactly, so any rewording of the message breaks this test.
        assertEquals("The e-mail or password is not correct.", ShadowToast.getTextOfLatestToast());
    }

    // J-START-5
    @Test
    public void theDeviceRegistersItsPushTokenAfterSignIn() throws Exception {
        signedInMain("push5@example.com", new Intent());
        // The token is read after the sign-in. The wait then polls until the server holds the same
        // token for this account.
        final String token = FirebaseInstanceId.getInstance().getToken();
        Screens.waitFor(() -> token.equals(Screens.server().fcmToken("push5@example.com")));
    }

    // J-START-6
    @Test
    public void aPhotoSharedIntoTheAppOpensItsUpload() throws Exception {
        Screens.server().createAccount("share6@example.com", "secret6", "Sharon", "Share");
        Screens.signIn("share6@example.com", "secret6");
        // The Uri is only compared for equality, so it need not point at a real image.
        Uri photo = Uri.parse("content://media/external/images/media/6");
        Activity account = shareFromAnotherApp(photo);
        // Even with a signed-in account, a share passes through AccountActivity first; that screen
        // then moves on to MainActivity.
        assertEquals(AccountActivity.class, account.getClass());
        assertUploadOf(photo, (MainActivity) Screens.next(account));
    }

    // J-START-6: shared while signed out, the photo waits for the login
    @Test
    public void aPhotoSharedWhileSignedOutIsUploadedAfterTheLogin() throws Exception {
        Screens.server().createAccount("share6b@example.com", "secret6", "Sharon", "Later");
        // Writes firstrun "1" into the preferences file named for the splash. Without it this
        // start would count as a first run and, as the tutorial test shows, land on
        // TutorialActivity instead of the account screen used below.
        app().getSharedPreferences("activities.SplashScreenActivity", 0).edit().putString("firstrun", "1").commit();
        Uri photo = Uri.parse("content://media/external/images/media/66");
        Activity account = shareFromAnotherApp(photo);
        account.findViewById(R.id.landing_login_btn).performClick();
        // Lets the login form that the landing button opens appear before its fields are filled.
        ShadowLooper.idleMainLooper();
        ((EditText) account.findViewById(R.id.login_username)).setText("share6b@example.com");
        ((EditText) account.findViewById(R.id.login_password)).setText("secret6");
        account.findViewById(R.id.login_login_btn).performClick();
        Intent main = waitForStart(account);
        // MainActivity is launched by hand from the intent AccountActivity started, so the shared
        // photo has to reach it through that intent or through state the app kept.
        assertUploadOf(photo, Screens.launch(MainActivity.class, main));
    }

    // J-START-7
    @Test
    public void aMarketWebLinkOpensTheMarketTab() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.coinaphoto.com/market"));
        MainActivity main = signedInMain("link7@example.com", link);
        assertTrue(mainFragment(main).getCurrentViewPagerFragment() instanceof MarketFragment);
    }

    // J-START-8
    @Test
    public void theTabBarSwitchesPagesAndHighlightsTheTab() throws Exception {
        MainActivity main = signedInMain("tabs8@example.com", new Intent());
        // Marks the duels tutorial as seen, so tapping the duels tab shows the page without the
        // overlay that the Back test relies on.
        app().setHasSeenDuelsTutorial();
        // These are parallel arrays: index i pairs a tab button, its label and the fragment it
        // should show. Home comes twice at the end, so tapping the tab that is already selected
        // must keep Home and its highlight.
        int[] buttons = {R.id.main_market_btn, R.id.main_take_photo_btn, R.id.main_photo_duels_btn, R.id.main_menu_btn, R.id.main_home_btn, R.id.main_home_btn};
        int[] labels = {R.id.tvMarket, R.id.tvUpload, R.id.tvPhotoDuels, R.id.tvMenu, R.id.tvHome, R.id.tvHome};
        Class<?>[] pages = {MarketFragment.class, TakePhotoFragment.class, PhotoDuelsFragment.class, MenuFragment.class, HomeFragment.class, HomeFragment.class};
        int active = main.getResources().getColor(R.color.secondary);
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(pages[i], mainFragment(main).getCurrentViewPagerFragment().getClass());
            assertEquals(active, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
            // Checks one other label for the missing highlight: Market when Home was tapped,
            // otherwise Home.
            int other = labels[i] == R.id.tvHome ? R.id.tvMarket : R.id.tvHome;
            assertFalse(active == ((TextView) main.findViewById(other)).getCurrentTextColor());
        }
    }

    // J-START-9
    @Test
    public void backClosesTheDuelsTutorialThenGoesHomeThenLeaves() throws Exception {
        MainActivity main = signedInMain("back9@example.com", new Intent());
        main.findViewById(R.id.main_photo_duels_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isDuelsTutorialShowing());
        // The first Back only closes the tutorial, and the pager stays on the duels page.
        main.onBackPressed();
        assertFalse(main.isDuelsTutorialShowing());
        assertTrue(mainFragment(main).getCurrentViewPagerFragment() instanceof PhotoDuelsFragment);
        // The second Back moves the pager to Home; the idle lets the page change finish before the
        // check.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(mainFragment(main).getCurrentViewPagerFragment() instanceof HomeFragment);
        // The third Back, already on Home, leaves the app: the intent it starts carries
        // CATEGORY_HOME.
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
