/*
 * Robolectric tests that go from the side menu into the settings screens, SMS verification,
 * invites, groups, the tutorial and the in-app web pages, with the server's answers shaping each
 * screen. Each test makes and signs in its own account through MessagesJobsTest's account and
 * openMenu under a distinct name, then reaches each screen by tapping a menu entry or list row and
 * following it with Screens.next. Screens.waitFor polls until an answer has shown, and dialog and
 * toast state are read through Robolectric shadows.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.AccountActivity;
import com.velvifen.coinaphoto.activities.CommunityActivity;
import com.velvifen.coinaphoto.activities.GroupsActivity;
import com.velvifen.coinaphoto.activities.InviteFriendsActivity;
import com.velvifen.coinaphoto.activities.NotificationSettingsActivity;
import com.velvifen.coinaphoto.activities.PrivacySettingsActivity;
import com.velvifen.coinaphoto.activities.SMSVerifyActivity;
import com.velvifen.coinaphoto.activities.SettingsActivity;
import com.velvifen.coinaphoto.activities.TutorialActivity;
import com.velvifen.coinaphoto.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

import static com.velvifen.coinaphoto.MessagesJobsTest.account;
import static com.velvifen.coinaphoto.MessagesJobsTest.openMenu;
import static com.velvifen.coinaphoto.MessagesJobsTest.tapMenu;
import static com.velvifen.coinaphoto.MessagesJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends AppTest {

    private static Activity menu(String name) throws Exception {
        // Each test passes its own name, so it gets its own account and settings saved by one test
        // are not seen by another.
        account(name + "@example.com", "Hal", name);
        return openMenu(name + "@example.com");
    }

    private static Activity openSettings(String name) throws Exception {
        Activity settings = tapMenu(menu(name), "Settings");
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    private static Activity settingsRow(Activity settings, String title) {
        // The tapped row has to start an activity, otherwise Screens.next fails with an
        // AssertionError.
        tapRow((ListView) settings.findViewById(R.id.settings_list), title);
        return Screens.next(settings);
    }

    // J-SET-1
    @Test
    public void menuSettingsListsTheSettingsAndPages() throws Exception {
        // The rows are checked against the visible texts, so rows laid out off screen would not
        // count.
        Activity settings = openSettings("setOpen");
        List<String> texts = Screens.texts(settings);
        for (String row : new String[]{"Settings", "Profile Settings", "Notification Settings", "Privacy Settings",
                "Terms & Conditions", "Privacy Policy", "Help Center"})
            assertTrue(texts.toString(), texts.contains(row));
    }

    /** The check box of the list row that shows the name. */
    private static CheckBox box(Activity screen, int list, String name) {
        // getView(i, null, rows) inflates a fresh row from the adapter each time. The check box
        // therefore shows the adapter's data, and rows scrolled off screen are found as well.
        ListView rows = (ListView) screen.findViewById(list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // The name must equal the tvName text exactly, without trimming. If no row matches, an
            // AssertionError names the missing row.
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString()))
                return (CheckBox) row.findViewById(R.id.checkBox);
        }
        throw new AssertionError("no row " + name);
    }

    private static Activity notificationSettings(Activity settings, boolean app) throws Exception {
        final Activity screen = settingsRow(settings, "Notification Settings");
        assertEquals(NotificationSettingsActivity.class, screen.getClass());
        // The tests take an enabled bRight as the sign that the tab's settings have loaded.
        Screens.waitFor(() -> screen.findViewById(R.id.bRight).isEnabled());
        if (app) {
            // The screen opens on the tab that the tests call email, and appLayout switches to the
            // app tab, which loads again, so there is a second wait.
            screen.findViewById(R.id.appLayout).performClick();
            Screens.waitFor(() -> screen.findViewById(R.id.bRight).isEnabled());
        }
        return screen;
    }

    // J-SET-2
    @Test
    public void notificationSettingsAreSavedPerTab() throws Exception {
        Activity settings = openSettings("setNotes");
        final Activity screen = notificationSettings(settings, true);
        // The appIndicator shows that the app tab is the selected one.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.appIndicator).getVisibility());
        assertTrue(box(screen, R.id.notificationSettingsList, "Respects on my photos").isChecked());
        // Tapping the row toggles its box. Saving with bRight then closes the screen once it is
        // handled, which isFinishing reports.
        tapRow((ListView) screen.findViewById(R.id.notificationSettingsList), "Respects on my photos");
        screen.findViewById(R.id.bRight).performClick();
        Screens.waitFor(screen::isFinishing);

        // After reopening, only the toggled row on the app tab is unchecked, "New followers" is
        // still checked, and the email tab still has its row checked, so each tab is saved on its
        // own.
        Activity app = notificationSettings(settings, true);
        assertFalse(box(app, R.id.notificationSettingsList, "Respects on my photos").isChecked());
        assertTrue(box(app, R.id.notificationSettingsList, "New followers").isChecked());
        Activity email = notificationSettings(settings, false);
        assertTrue(box(email, R.id.notificationSettingsList, "Respects on my photos").isChecked());

        // the answer for a tab left at once is not shown under the tab picked after it
        email.findViewById(R.id.appLayout).performClick();
        // The app tab's load is started, and idling runs whatever the click posted.
        ShadowLooper.idleMainLooper();
        long end = System.currentTimeMillis() + 10000;
        // The busy-wait lasts until the app tab's answer has been posted and the looper has a task
        // waiting, or until 10 seconds pass.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        email.findViewById(R.id.emailLayout).performClick();
        // runOneTask runs only the oldest queued task, the stale answer for the app tab. The email
        // tab's own answer cannot have run yet.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ListView rows = (ListView) email.findViewById(R.id.notificationSettingsList);
        // The list either has no adapter yet or still shows the email value (checked). The app
        // tab's unchecked value must not show under the email tab.
        assertTrue(rows.getAdapter() == null || box(email, R.id.notificationSettingsList, "Respects on my photos").isChecked());
    }

    private static Activity privacySettings(Activity settings) throws Exception {
        final Activity screen = settingsRow(settings, "Privacy Settings");
        assertEquals(PrivacySettingsActivity.class, screen.getClass());
        // A non-null adapter is the sign that the privacy levels have loaded.
        Screens.waitFor(() -> ((ListView) screen.findViewById(R.id.privacySettingsList)).getAdapter() != null);
        return screen;
    }

    // J-SET-3
    @Test
    public void aChosenPrivacyLevelIsSavedAndKeptOnTheNextSave() throws Exception {
        Activity settings = openSettings("setPrivacy");
        Activity screen = privacySettings(settings);
        // A new account starts on "Everyone can message and follow me".
        assertTrue(box(screen, R.id.privacySettingsList, "Everyone can message and follow me").isChecked());
        tapRow((ListView) screen.findViewById(R.id.privacySettingsList), "Only friends can message me");
        assertTrue(box(screen, R.id.privacySettingsList, "Only friends can message me").isChecked());
        screen.findViewById(R.id.bRight).performClick();
        Screens.waitFor(screen::isFinishing);

        // the saved row is marked, and Save without a tap keeps it
        final Activity again = privacySettings(settings);
        assertTrue(box(again, R.id.privacySettingsList, "Only friends can message me").isChecked());
        // Once a level is chosen and saved, only that row is checked and the default row is not.
        assertFalse(box(again, R.id.privacySettingsList, "Everyone can message and follow me").isChecked());
        again.findViewById(R.id.bRight).performClick();
        Screens.waitFor(again::isFinishing);
        // Robolectric clears toasts between tests, so null means neither save in this test showed
        // a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // A third opening shows that the Save with no tap kept the chosen level.
        assertTrue(box(privacySettings(settings), R.id.privacySettingsList, "Only friends can message me").isChecked());
    }

    private static AlertDialog latestDialog() {
        // This is the most recently shown dialog, or null if there is none. The cast expects an
        // appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The search goes depth-first and returns the first EditText it finds, or null when the tree
     * has none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Types the code into the code prompt and taps Send. */
    private static void sendCode(String code) {
        AlertDialog prompt = latestDialog();
        assertTrue(prompt.isShowing());
        field(prompt.getWindow().getDecorView()).setText(code);
        // The positive button is the Send button of the code prompt.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // J-SET-4
    @Test
    public void aPhoneIsVerifiedWithTheCodeFromTheSms() throws Exception {
        Activity sms = tapMenu(menu("setSms"), "SMS Verification");
        assertEquals(SMSVerifyActivity.class, sms.getClass());
        ((EditText) sms.findViewById(R.id.etCountryCode)).setText("+44");
        ((EditText) sms.findViewById(R.id.etPhoneNumber)).setText("7700900417");
        sms.findViewById(R.id.bVerify).performClick();
        // The prompt shows only once the server has handled the request, hence the wait.
        Screens.waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        // lastSmsCode reads the code that StandInServer recorded for this number.
        String code = StandInServer.lastSmsCode("7700900417");
        sendCode(code);
        // Checking the code takes a server round trip, so the wait lasts until the shown dialog's
        // title is "Success".
        Screens.waitFor(() -> latestDialog().isShowing() && "Success".equals(title(latestDialog())));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog finishes the screen.
        Screens.waitFor(sms::isFinishing);
    }

    private static String title(Dialog dialog) {
        // The title is read from appcompat's alertTitle view, and null is returned when the dialog
        // has no such view.
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void smsVerificationRefusesEmptyFieldsAndAWrongCode() throws Exception {
        Activity sms = tapMenu(menu("setSmsWrong"), "SMS Verification");
        sms.findViewById(R.id.bVerify).performClick();
        // The empty country code is refused at once, before the phone number is checked, so the
        // toast can be read with no wait.
        assertEquals("Please enter a valid country code", ShadowToast.getTextOfLatestToast());
        ((EditText) sms.findViewById(R.id.etCountryCode)).setText("+44");
        sms.findViewById(R.id.bVerify).performClick();
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());

        ((EditText) sms.findViewById(R.id.etPhoneNumber)).setText("7700900418");
        sms.findViewById(R.id.bVerify).performClick();
        Screens.waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        final AlertDialog first = latestDialog();
        String code = StandInServer.lastSmsCode("7700900418");
        // The code sent always differs from the real one: a real "0000" gives "1111", and any
        // other real code gives "0000".
        sendCode(code.equals("0000") ? "1111" : "0000");
        // The wait is for a new dialog instance, the prompt shown again after the refusal,
        // compared by identity with first.
        Screens.waitFor(() -> latestDialog() != first && latestDialog().isShowing());
        assertEquals("The code is not correct.", ShadowToast.getTextOfLatestToast());
        assertEquals("Verification Code", title(latestDialog()));

        // after cancelling the prompt asked again, Verify can send a new SMS
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(sms.findViewById(R.id.bVerify).isEnabled());
    }

    // J-SET-5
    @Test
    public void friendsAreInvitedThroughFacebookGoogleMailAndWhatsApp() throws Exception {
        Activity community = tapMenu(menu("setInvite"), "Community");
        assertEquals(CommunityActivity.class, community.getClass());
        community.findViewById(R.id.bRight).performClick();
        Activity invite = Screens.next(community);
        assertEquals(InviteFriendsActivity.class, invite.getClass());
        // With no WhatsApp package installed, the WhatsApp row is hidden.
        assertEquals(View.GONE, invite.findViewById(R.id.whatsAppInvite).getVisibility());

        invite.findViewById(R.id.facebookInvite).performClick();
        // Each click starts one intent, and getNextStartedActivity takes it off the queue, so the
        // checks that follow see only the next click's intent.
        Intent facebook = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, facebook.getAction());
        // The Facebook share is wrapped in a chooser, so its text is read from the inner intent in
        // EXTRA_INTENT.
        assertEquals("https://fb.me/YOUR_APP_LINK_ID",
                ((Intent) facebook.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        invite.findViewById(R.id.googleInvite).performClick();
        Intent google = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, google.getAction());
        assertEquals("Try CoinaPhoto app https://links.example/invite", google.getStringExtra(Intent.EXTRA_TEXT));

        invite.findViewById(R.id.mailInvite).performClick();
        // The mail invite is a chooser as well, so the SENDTO intent is unwrapped before its
        // mailto scheme is checked.
        Intent mail = (Intent) shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // with WhatsApp on the phone its row shows and shares to it
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Once the package is installed, the invite screen is opened again so that it is built
        // with WhatsApp present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        community.findViewById(R.id.bRight).performClick();
        invite = Screens.next(community);
        invite.findViewById(R.id.whatsAppInvite).performClick();
        Intent share = shadowOf(invite).getNextStartedActivity();
        // The share is aimed at the WhatsApp package rather than going through a chooser.
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Checkout the CoinaPhoto App: https://links.example/invite", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // J-SET-6
    @Test
    public void groupsShowsTheGroupsIBelongTo() throws Exception {
        Activity groups = tapMenu(menu("setGroups"), "Groups");
        assertEquals(GroupsActivity.class, groups.getClass());
        // The group name appears only after the server's answer, so the test waits for it before
        // reading all texts.
        Screens.waitForText(groups, "Newcomers");
        String texts = Screens.texts(groups).toString();
        assertTrue(texts, texts.contains("Groups"));
        assertTrue(texts, texts.contains("Everyone who joined: say hello and share your first photos."));
        // The regular expression requires a member count such as "12 members" somewhere in the
        // joined texts.
        assertTrue(texts, texts.matches(".*\\d+ members.*"));
    }

    private static void assertPage(Activity page, String url, String title) throws Exception {
        assertEquals(WebViewActivity.class, page.getClass());
        // The page title is awaited as visible text before the loaded URL is compared.
        Screens.waitForText(page, title);
        // getLastLoadedUrl gives the URL most recently passed to the WebView's loadUrl.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // J-SET-7
    @Test
    public void menuBlogOpensTheBlogSignedInInsideTheApp() throws Exception {
        Activity page = tapMenu(menu("setBlog"), "Blog");
        // The token comes from the sign-in done by the menu. It must be non-empty, or the expected
        // URL would only carry an empty parameter.
        String token = ((App) App.getAppContext()).getAuthToken();
        assertFalse(token.isEmpty());
        assertPage(page, "https://www.photo-app.example/blog/login?authToken=" + token, "PhotoApp Blog");
    }

    // J-SET-8
    @Test
    public void settingsOpensTermsPrivacyAndHelpInsideTheApp() throws Exception {
        Activity settings = openSettings("setPages");
        assertPage(settingsRow(settings, "Terms & Conditions"), "https://www.coinaphoto.com/pages/terms-of-use", "Terms & Conditions");
        assertPage(settingsRow(settings, "Privacy Policy"), "https://www.coinaphoto.com/pages/privacy-policy", "Privacy Policy");
        assertPage(settingsRow(settings, "Help Center"), "https://www.coinaphoto.com/help-center", "Help Center");

        // the terms link of the sign-up screen
        Activity account = Screens.launch(AccountActivity.class, new Intent(settings, AccountActivity.class));
        account.findViewById(R.id.landing_signup_btn).performClick();
        // Idling lets the sign-up form appear before its terms link is tapped.
        ShadowLooper.idleMainLooper();
        account.findViewById(R.id.signup_terms_link).performClick();
        assertPage(Screens.next(account), "https://www.photomarket.example/pages/terms-of-use", "Terms and Conditions");
    }

    // J-SET-9
    @Test
    public void menuTutorialReplaysThePagesAndClosesBackToTheMenu() throws Exception {
        Activity main = menu("setTutorial");
        Activity tutorial = tapMenu(main, "Tutorial");
        assertEquals(TutorialActivity.class, tutorial.getClass());
        Screens.waitForText(tutorial, "Welcome to CoinAPhoto");
        assertTrue(Screens.texts(tutorial).contains("Close"));
        // The loop runs for page 1, 2 and 3, three taps of Next, which move from the first page to
        // the fourth.
        for (int page = 1; page < 4; page++)
            tutorial.findViewById(R.id.app_tutorial_next_btn).performClick();
        // On the last page the same button reads "Done".
        Screens.waitForText(tutorial, "Done");
        tutorial.findViewById(R.id.app_tutorial_next_btn).performClick();
        assertTrue(tutorial.isFinishing());
        // Done only finishes the tutorial. It starts no activity and leaves the menu screen
        // running.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
