/*
 * Drives the account screens end to end under Robolectric against the server from
 * Screens.server(), and checks both what the person sees (toasts, screens started) and what App
 * stores afterwards (login state, username, password, provider). Helpers launch AccountActivity,
 * click or type by view id, and run the main looper after each click, so work the click posts is
 * done before the test checks. Outside sign-in pages are played by popping the request the screen
 * started for a result and handing it a made-up result through Robolectric. Toasts and started
 * activities come from Robolectric's shared queues, so each helper consumes what it reads and the
 * next check waits for something new.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.velvifen.coinaphoto.activities.AccountActivity;
import com.velvifen.coinaphoto.activities.ChangeLoginDetailsActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.OAuthActivity;
import com.velvifen.coinaphoto.activities.ProfileSettingsActivity;
import com.velvifen.coinaphoto.activities.SettingsActivity;
import com.velvifen.coinaphoto.models.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of joining and the account: landing, sign-up, sign-in (e-mail and social), reset, sign-out, settings. */
public class AccountJobsTest extends AppTest {

    /**
     * Runs after every test because LoginManager is a process-wide singleton; without the log-out,
     * a Facebook sign-in from one test would still be in place in the next.
     */
    @After
    public void forgetFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * The application object cast to App; tests read from it what the app stored after a job, such
     * as isLoggedIn, username, password and last login provider.
     */
    private static App app() {
        return (App) App.getAppContext();
    }

    /**
     * Starts a new AccountActivity on its landing form for each call, so no test inherits a form
     * switched by an earlier screen.
     */
    private static AccountActivity landing() {
        return Screens.launch(AccountActivity.class, new Intent(app(), AccountActivity.class));
    }

    /**
     * Returns the landing screen with one of its buttons already clicked; for example,
     * open(R.id.landing_login_btn) leaves the log-in form showing on the same activity.
     */
    private static AccountActivity open(int button) {
        AccountActivity account = landing();
        click(account, button);
        return account;
    }

    /**
     * Runs everything queued on the main looper after the click, so handlers the click posts (form
     * switches, quick toasts) have run before the caller checks; server answers may come later,
     * which is why callers then wait with toast() or started().
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only sets the field's text; nothing is clicked or run, so the text is read when a later
     * click sends the form.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the row or button that shows the text. */
    private static void tap(Activity activity, String text) {
        // find takes the first shown TextView, depth first over the whole window, whose whole text
        // equals the given one; the loop then climbs to the nearest ancestor with a click
        // listener, since the label itself may not be clickable while its row or button is.
        View view = find(activity.getWindow().getDecorView(), text);
        // If no shown text matches, find returns null and this line throws a NullPointerException,
        // which fails the test.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        // isShown is true only when the view and all its ancestors are visible, so hidden views
        // carrying the same text are skipped.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        // Children are tried in index order and the first match wins, so when two shown views
        // carry the same text, the earlier one in the tree is tapped.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The next toast shown (then forgotten, so that the next call waits for a new one). */
    private static String toast() throws Exception {
        // getTextOfLatestToast stays null until a toast is shown after the last reset, so this
        // waits for the next toast instead of returning an old one.
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Without the reset, the loop in signUpRefusesBadEmailsShortPasswordsAndTakenAddresses
        // would read the first case's message again in the second and third cases.
        ShadowToast.reset();
        return text;
    }

    /**
     * The wait uses peek, so that it does not consume the intent; the next line then pops it, so a
     * second call returns the start after this one.
     */
    private static Intent started(final Activity from) throws Exception {
        Screens.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Both checks are needed: the started intent proves the screen moved on, and isLoggedIn proves
     * App recorded the session.
     */
    private static void assertMainStarted(Activity from) throws Exception {
        assertEquals(MainActivity.class.getName(), started(from).getComponent().getClassName());
        assertTrue(app().isLoggedIn());
    }

    /** The activity that the host started for a result last. */
    private static ShadowActivity.IntentForResult request(Activity host) {
        // startActivityForResult is recorded both in Robolectric's queue of plain starts and in
        // its queue of starts for a result; popping the plain entry first means a later started()
        // in assertMainStarted sees MainActivity and not the sign-in request.
        shadowOf(host).getNextStartedActivity();
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** Plays the sign-in page of an outside service: hands the started sign-in its result. */
    private static Intent signInPage(Activity host, String action, int result, String account) {
        // receiveResult hands the result to the screen's onActivityResult under the request's own
        // intent, so the screen matches it to the sign-in it started; a null account leaves the
        // extra out.
        ShadowActivity.IntentForResult request = request(host);
        // The action tells which service's page the clicked button asked for, so a button wired to
        // the wrong provider fails here.
        assertEquals(action, request.intent.getAction());
        Intent data = new Intent();
        if (account != null)
            data.putExtra("account", account);
        shadowOf(host).receiveResult(request.intent, result, data);
        return request.intent;
    }

    // J-ACC-1
    @Test
    public void theLandingScreenOpensSignUpAndLogIn() throws Exception {
        AccountActivity account = landing();
        // Waits for the landing form's Log in text, so the buttons exist before they are clicked.
        Screens.waitForText(account, "Log in");
        click(account, R.id.landing_signup_btn);
        assertNotNull(account.findViewById(R.id.signup_signup_btn));
        // Back on the sign-up form returns to the landing form inside the same activity: the
        // sign-up button's view is gone, and the landing log-in button can be clicked next.
        account.onBackPressed();
        assertEquals(null, account.findViewById(R.id.signup_signup_btn));
        click(account, R.id.landing_login_btn);
        assertNotNull(account.findViewById(R.id.login_login_btn));
    }

    // J-ACC-2
    @Test
    public void signUpWithEmailAndPassword() throws Exception {
        AccountActivity account = open(R.id.landing_signup_btn);
        type(account, R.id.signup_firstname, "Sina");
        type(account, R.id.signup_lastname, "Signup");
        type(account, R.id.signup_email, "sina2@example.com");
        // The confirmation differs from the address only in its ending (.org against .com), and
        // the second send succeeds after only this field changes, so the first refusal comes from
        // the mismatch alone.
        type(account, R.id.signup_confirm_email, "sina2@example.org");
        type(account, R.id.signup_password, "secret2");
        click(account, R.id.signup_signup_btn);
        assertEquals("The email addresses do not match.", toast());
        type(account, R.id.signup_confirm_email, "sina2@example.com");
        click(account, R.id.signup_signup_btn);
        assertMainStarted(account);
        assertEquals("sina2@example.com", app().getUsername());
        // An e-mail sign-up is recorded with the provider name website, where the social sign-ins
        // below record Facebook, Twitter, Google and Instagram.
        assertEquals("website", app().getLastLoginProvider());
    }

    // J-ACC-2: what the form and the server refuse
    @Test
    public void signUpRefusesBadEmailsShortPasswordsAndTakenAddresses() throws Exception {
        // The account is made first, so the third case hits an address the server already holds.
        Screens.server().createAccount("taken2@example.com", "secret2", "Taken", "Twice");
        AccountActivity account = open(R.id.landing_signup_btn);
        String[][] cases = {
                {"not-an-email", "secret2", "Please enter a valid email address."},
                {"short2@example.com", "abc", "The password must be at least 6 characters long."},
                {"taken2@example.com", "secret2", "Email already exist."}};
        // The same screen is reused for every case, with the address and its confirmation typed
        // alike, so each send fails only on the rule that case is about.
        for (String[] c : cases) {
            type(account, R.id.signup_email, c[0]);
            type(account, R.id.signup_confirm_email, c[0]);
            type(account, R.id.signup_password, c[1]);
            click(account, R.id.signup_signup_btn);
            assertEquals(c[2], toast());
        }
        // peek leaves the queue as it is; an empty queue proves that none of the refused sends
        // moved on to MainActivity.
        assertTrue(shadowOf(account).peekNextStartedActivity() == null);
    }

    // J-ACC-3
    @Test
    public void signInWithEmailAndPassword() throws Exception {
        Screens.server().createAccount("lena3@example.com", "secret3", "Lena", "Login");
        AccountActivity account = open(R.id.landing_login_btn);
        type(account, R.id.login_username, "lena3@example.com");
        // A wrong password first shows the refusal message and that the form can be sent again
        // afterwards.
        type(account, R.id.login_password, "wrong");
        click(account, R.id.login_login_btn);
        assertEquals("The e-mail or password is not correct.", toast());
        type(account, R.id.login_password, "secret3");
        click(account, R.id.login_login_btn);
        assertMainStarted(account);
        // After success App holds the plain password that was typed, not a value derived from it.
        assertEquals("secret3", app().getPassword());
    }

    // J-ACC-3: a refused sign-in answered after the screen was destroyed (the phone turned)
    @Test
    public void aSignInRefusedAfterTheScreenWasDestroyed() throws Exception {
        // Built through ActivityController rather than Screens.launch, so the test can drive
        // pause, stop and destroy itself.
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class, new Intent(app(), AccountActivity.class)).setup();
        click(account.get(), R.id.landing_login_btn);
        // The spinner is looked up while the screen is alive and checked after it is destroyed.
        View spinner = account.get().findViewById(R.id.loadingSpinner);
        type(account.get(), R.id.login_username, "gone3@example.com");
        type(account.get(), R.id.login_password, "wrong");
        // Clicked without running the looper, unlike click(), so the sign-in is still pending when
        // the screen is destroyed on the next line.
        account.get().findViewById(R.id.login_login_btn).performClick();
        account.pause().stop().destroy();
        // The wait ends only once the late refusal has set the spinner to GONE on the destroyed
        // screen.
        Screens.waitFor(() -> spinner.getVisibility() == View.GONE);
    }

    // J-ACC-4
    @Test
    public void signInWithFacebook() throws Exception {
        AccountActivity account = landing();
        // The Facebook button sits on the landing form itself, so this test needs no open().
        click(account, R.id.login_facebook_btn);
        // An OK result that carries no account is still treated as a failed sign-in and gets the
        // general error toast.
        signInPage(account, "stub.facebook.SIGN_IN", Activity.RESULT_OK, null);
        assertEquals("An error occurred while signing you in, please try again later", toast());
        click(account, R.id.login_facebook_btn);
        signInPage(account, "stub.facebook.SIGN_IN", Activity.RESULT_OK, "fiona4@example.com");
        assertMainStarted(account);
        assertEquals("Facebook", app().getLastLoginProvider());
    }

    // J-ACC-5
    @Test
    public void signInWithTwitter() throws Exception {
        AccountActivity account = open(R.id.landing_login_btn);
        click(account, R.id.signup_twitter_logo);
        // A cancelled Twitter page gives the same general error as Facebook's empty result, while
        // Google has its own cancel message.
        signInPage(account, "stub.twitter.SIGN_IN", Activity.RESULT_CANCELED, null);
        assertEquals("An error occurred while signing you in, please try again later", toast());
        click(account, R.id.signup_twitter_logo);
        signInPage(account, "stub.twitter.SIGN_IN", Activity.RESULT_OK, "tweety5");
        assertMainStarted(account);
        assertEquals("Twitter", app().getLastLoginProvider());
    }

    // J-ACC-6
    @Test
    public void signInWithGoogle() throws Exception {
        // The address is taken beforehand, so the second Google result collides with an existing
        // e-mail account.
        Screens.server().createAccount("gina6@example.com", "secret6", "Gina", "Mail");
        AccountActivity account = open(R.id.landing_signup_btn);
        click(account, R.id.signup_google_logo);
        signInPage(account, "stub.google.SIGN_IN", Activity.RESULT_CANCELED, null);
        assertEquals("Google sign-in was cancelled", toast());
        click(account, R.id.signup_google_logo);
        signInPage(account, "stub.google.SIGN_IN", Activity.RESULT_OK, "gina6@example.com");
        assertEquals("This email is already in use, please login using this email instead.", toast());
        click(account, R.id.signup_google_logo);
        // Only an address the server does not know yet completes the Google sign-in.
        signInPage(account, "stub.google.SIGN_IN", Activity.RESULT_OK, "gus6@example.com");
        assertMainStarted(account);
        assertEquals("Google", app().getLastLoginProvider());
    }

    // J-ACC-7
    @Test
    public void signInWithInstagram() throws Exception {
        AccountActivity account = open(R.id.landing_login_btn);
        click(account, R.id.signup_instagram_logo);
        // Instagram gets no made-up result: the request intent is launched as a real
        // OAuthActivity, whose WebView is driven below.
        ShadowActivity.IntentForResult request = request(account);
        OAuthActivity page = Screens.launch(OAuthActivity.class, request.intent);
        WebView web = (WebView) page.findViewById(R.id.webView);
        // Instagram signs the person in and sends the browser on to the redirect the app gave it
        String redirect = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("redirect_uri");
        // Returning true means the WebViewClient handled the redirect itself instead of loading
        // it; the next line checks that doing so finished the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect + "#access_token=instagram:insta7"));
        assertTrue(page.isFinishing());
        // The page's result code and intent are passed by hand to the account screen, as Android
        // would deliver them when the page finishes.
        shadowOf(account).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertMainStarted(account);
        assertEquals("Instagram", app().getLastLoginProvider());
    }

    // J-ACC-8
    @Test
    public void resetAForgottenPassword() throws Exception {
        Screens.server().createAccount("fay8@example.com", "secret8", "Fay", "Forgot");
        AccountActivity account = open(R.id.landing_login_btn);
        click(account, R.id.login_forgot_password_btn);
        // An unknown address is tried first, and the server refuses it with its own message.
        type(account, R.id.forgot_username, "nobody8@example.com");
        click(account, R.id.account_forgot_btn);
        assertEquals("No account uses that e-mail address.", toast());
        type(account, R.id.forgot_username, "fay8@example.com");
        click(account, R.id.account_forgot_btn);
        assertEquals("We have sent you an email with a link to reset your password.", toast());
        // lastMail reads what the server recorded as sent to the address; any mail there shows
        // that the reset mail went out.
        assertNotNull(StandInServer.lastMail("fay8@example.com"));
        // After success the forgot form is replaced by the log-in form on the same activity.
        assertEquals(null, account.findViewById(R.id.account_forgot_btn));
        assertNotNull(account.findViewById(R.id.login_login_btn));
    }

    // J-ACC-9
    @Test
    public void signOutFromTheMenu() throws Exception {
        Screens.server().createAccount("otto9@example.com", "secret9", "Otto", "Out");
        // The session is made through Screens.signIn, so the home screen starts signed in without
        // passing through AccountActivity.
        Screens.signIn("otto9@example.com", "secret9");
        MainActivity main = Screens.launch(MainActivity.class, new Intent(app(), MainActivity.class));
        click(main, R.id.main_menu_btn);
        // The menu is scrolled to its end first, because a list row out of view may have no view
        // for find to search.
        Screens.scrollToEnd(main);
        tap(main, "Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In this dialog the negative button confirms the sign-out; the checks below would fail if
        // it only closed the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(AccountActivity.class.getName(), started(main).getComponent().getClassName());
        assertFalse(app().isLoggedIn());
        // Sign-out leaves the username and provider as empty strings, not null.
        assertEquals("", app().getUsername());
        assertEquals("", app().getLastLoginProvider());
    }

    /**
     * Signs in, opens Settings with the current user as its user extra and taps Profile Settings;
     * it returns the screen that tap started, after checking its class.
     */
    private static Activity profileSettings(String email, String password) throws Exception {
        Screens.signIn(email, password);
        Intent intent = new Intent(app(), SettingsActivity.class).putExtra("user", User.getCurrentUser(app()));
        SettingsActivity settings = Screens.launch(SettingsActivity.class, intent);
        tap(settings, "Profile Settings");
        Activity profile = Screens.next(settings);
        assertEquals(ProfileSettingsActivity.class, profile.getClass());
        return profile;
    }

    // J-ACC-10
    @Test
    public void changeTheLoginEmailAndPassword() throws Exception {
        Screens.server().createAccount("carl10@example.com", "secret10", "Carl", "Change");
        Activity profile = profileSettings("carl10@example.com", "secret10");
        click(profile, R.id.bChangeLoginDetails);
        // Screens.next yields the activity the profile screen started, here the login-details
        // form.
        Activity details = Screens.next(profile);
        assertEquals(ChangeLoginDetailsActivity.class, details.getClass());
        // Both new values are typed with matching confirmations, so the sends below fail only on
        // the current password.
        type(details, R.id.etEmail, "carl10@example.org");
        type(details, R.id.etEmailVerify, "carl10@example.org");
        type(details, R.id.etPassword, "newsecret10");
        type(details, R.id.etPasswordVerify, "newsecret10");
        click(details, R.id.bRight);
        assertEquals("Please enter your current password", toast());
        type(details, R.id.etCurrentPassword, "wrong");
        click(details, R.id.bRight);
        assertEquals("Your current password is not correct.", toast());
        type(details, R.id.etCurrentPassword, "secret10");
        click(details, R.id.bRight);
        assertEquals("Successfully updated", toast());
        // the next start signs in with the new login
        assertEquals("carl10@example.org", app().getUsername());
        assertEquals("newsecret10", app().getPassword());
        // Signing in again with the new address and password must succeed against the server,
        // which shows the change reached it and not only App.
        Screens.signIn("carl10@example.org", "newsecret10");
    }

    // J-ACC-10: answers that arrive after the person left the screen
    @Test
    public void loginChangesAnsweredAfterLeavingAreShownAndKept() throws Exception {
        Screens.server().createAccount("lea10@example.com", "secret10", "Lea", "Leaving");
        Activity profile = profileSettings("lea10@example.com", "secret10");
        click(profile, R.id.bChangeLoginDetails);
        // The intent is taken once and reused, so each case below builds a fresh details screen
        // from it.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // The second case leaves both e-mail fields empty, so only the password changes.
        String[][] cases = {
                {"wrong", "lea10@example.org", "newsecret10", "Your current password is not correct."},
                {"secret10", "", "newsecret10", "Successfully updated"}};
        for (String[] c : cases) {
            ActivityController<ChangeLoginDetailsActivity> details = Robolectric.buildActivity(ChangeLoginDetailsActivity.class, intent).setup();
            type(details.get(), R.id.etCurrentPassword, c[0]);
            type(details.get(), R.id.etEmail, c[1]);
            type(details.get(), R.id.etEmailVerify, c[1]);
            type(details.get(), R.id.etPassword, c[2]);
            type(details.get(), R.id.etPasswordVerify, c[2]);
            // Clicked without running the looper and destroyed at once, so the server's answer
            // arrives only after the screen is gone.
            details.get().findViewById(R.id.bRight).performClick();
            details.pause().stop().destroy();
            // toast() waits for the message, which must still appear even though its screen was
            // destroyed before the answer.
            assertEquals(c[3], toast());
        }
        // The wrong-password case changed nothing, and the second case's password is stored in App
        // even though its screen had already gone.
        assertEquals("newsecret10", app().getPassword());
    }

    // J-ACC-11
    @Test
    public void editTheProfile() throws Exception {
        Screens.server().createAccount("pia11@example.com", "secret11", "Pia", "Profile");
        Activity profile = profileSettings("pia11@example.com", "secret11");
        // The form opens filled with the signed-in user's first name.
        assertEquals("Pia", ((EditText) profile.findViewById(R.id.etFirstName)).getText().toString());
        type(profile, R.id.etFirstName, "");
        click(profile, R.id.bRight);
        assertEquals("Please enter your first name", toast());
        type(profile, R.id.etFirstName, "Piet");
        type(profile, R.id.etLocation, "Ghent");
        // rbFemale is saved as gender 1, as the last assertion checks.
        click(profile, R.id.rbFemale);
        click(profile, R.id.bRight);
        assertEquals("Updates successfully saved", toast());
        // the form opened again from Settings, and the user the app stores, hold what was saved
        Activity again = Screens.launch(ProfileSettingsActivity.class, profile.getIntent());
        assertEquals("Piet", ((EditText) again.findViewById(R.id.etFirstName)).getText().toString());
        assertEquals("Ghent", ((EditText) again.findViewById(R.id.etLocation)).getText().toString());
        // Clearing what User holds statically means the checks below do not just read back the
        // object this test already had.
        User.clearCurrentUser();
        User user = User.getCurrentUser(app());
        assertEquals("Piet", user.getFirstName());
        assertEquals("Ghent", user.getAddress());
        assertEquals(1, user.getGender());
    }
}
