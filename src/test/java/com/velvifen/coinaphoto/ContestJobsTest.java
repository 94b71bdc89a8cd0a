/*
 * Checks the photo challenges: the list of challenges, a challenge's page, its grid of entries,
 * and entering a photo through the take-photo and upload screens. A bare FragmentActivity from
 * host() is the screen each test starts from, and ContestActivity, ContestsActivity and
 * ContestEntriesActivity are opened through their static start methods, keyed by a challenge slug.
 * Entries are made either through the upload screens or directly through Backend.postImage, using
 * an image file written into the app's cache. Tests that stop the server restart it in finally, so
 * later tests find it running.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvifen.coinaphoto.activities.ContestActivity;
import com.velvifen.coinaphoto.activities.ContestEntriesActivity;
import com.velvifen.coinaphoto.activities.ContestsActivity;
import com.velvifen.coinaphoto.activities.MarketUploadActivity;
import com.velvifen.coinaphoto.activities.TakePhotoActivity;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.views.MultiSelectSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static com.velvifen.coinaphoto.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo challenges: the list, a challenge's page, its entries, entering a photo. */
public class ContestJobsTest extends AppTest {

    /**
     * A plain FragmentActivity taken through setup, used only as the context the start methods are
     * called on; Screens.next reads what it started.
     */
    private static FragmentActivity host() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Every account gets the same password and names; only the address differs, so each test uses
     * its own account.
     */
    private static void signedIn(String email) throws Exception {
        Screens.server().createAccount(email, "secret1", "Cora", "Contest");
        Screens.signIn(email, "secret1");
    }

    /** A picked image as a gallery hands it over: a file in the app's cache. */
    static Uri pickedImage(int rgb) throws Exception {
        // The file name carries the colour, so different colours give different files and the same
        // colour rewrites the same file.
        File file = new File(App.getAppContext().getCacheDir(), "picked-" + rgb + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Screens.png(rgb));
        }
        return Uri.fromFile(file);
    }


    /** Submit photo on the Golden Hour challenge's page: the screen that takes the entry. */
    private static Activity submitPhoto(FragmentActivity host) throws Exception {
        // Opens the Golden Hour page, waits for its title so the button is ready, then clicks
        // Submit photo.
        ContestActivity.start(host, "golden-hour");
        Activity contest = Screens.next(host);
        Screens.waitForText(contest, "Golden Hour");
        contest.findViewById(R.id.contest_submit_photo_btn).performClick();
        return Screens.next(contest);
    }

    private static GridViewWithHeaderAndFooter grid(Activity entries) {
        return (GridViewWithHeaderAndFooter) entries.findViewById(R.id.contest_entries);
    }

    /**
     * getOriginalAdapter counts only the entries, without the rows the grid adds for its header
     * and footer.
     */
    private static int entryCount(Activity entries) {
        return grid(entries).getOriginalAdapter().getCount();
    }

    /** Enters a picked image in the Golden Hour challenge through the app's client. */
    private static void enter(FragmentActivity host, String title, int rgb) throws Exception {
        // The params are the upload form's fields: the title, and one challenge in contests[0].
        HashMap<String, String> params = new HashMap<>();
        params.put("cp_gallerybundle_galleryitem[title]", title);
        params.put("cp_gallerybundle_galleryitem[contests][0]", "1");
        final boolean[] posted = new boolean[1];
        // posted is set only by a true success, so onSuccess(false) keeps the wait below running.
        Backend.postImage(pickedImage(rgb), 3, params, host, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean b) {
                posted[0] = b;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        Screens.waitFor(() -> posted[0]);
    }

    // J-CON-1
    @Test
    public void photoChallengesListsTheChallenges() throws Exception {
        signedIn("con1@example.com");
        FragmentActivity host = host();
        ContestsActivity.start(host);
        Activity contests = Screens.next(host);
        // The card titles show in capitals, while the challenge's own page shows the name as
        // Golden Hour.
        Screens.waitForText(contests, "GOLDEN HOUR");
        assertTrue(Screens.texts(contests).contains("500 tokens"));
        assertTrue(Screens.texts(contests).contains("Photo Challenges"));
        // The second card is scrolled into view before its title is waited for.
        Screens.scrollToEnd(contests);
        Screens.waitForText(contests, "CITY LINES");
        assertFalse(Screens.texts(contests).contains("200 tokens")); // only the first card shows its prize

        // the challenge button opens the challenge's page, keyed by its slug
        ListView list = (ListView) contests.findViewById(R.id.contests_list);
        // Scrolls back to the top and runs the looper so the first card is laid out again;
        // getChildAt counts only the rows on screen, so child 0 is then the Golden Hour card.
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).findViewById(R.id.contest_challenge_btn).performClick();
        Intent started = shadowOf(contests).getNextStartedActivity();
        assertEquals(ContestActivity.class.getName(), started.getComponent().getClassName());
        // The page is keyed by the slug, not by the title.
        assertEquals("golden-hour", started.getStringExtra("slug"));
    }

    // J-CON-2
    @Test
    public void challengePageShowsItsDetails() throws Exception {
        signedIn("con2@example.com");
        FragmentActivity host = host();
        ContestActivity.start(host, "golden-hour");
        Activity contest = Screens.next(host);
        Screens.waitForText(contest, "Show us the light of the hour before sunset.");
        // The screen's texts are joined into one string, so a failed assertion's message shows
        // them all.
        String texts = Screens.texts(contest).toString();
        assertTrue(texts, texts.contains("Theme: Golden Hour"));
        // Dates show the month name, a two-digit day, the year and a 24-hour time.
        assertTrue(texts, texts.contains("January 01, 2024 09:00"));
        Screens.scrollToEnd(contest);
        assertEquals("Open for entries", text(contest, R.id.contest_dates));
        assertTrue(text(contest, R.id.contest_content).contains("warm light of the hour before sunset"));
        assertEquals("First prize: 500 tokens. Runners-up: 100 tokens each.", text(contest, R.id.contest_prizes));
        assertEquals("Winners are picked by votes", text(contest, R.id.contest_winners));

        // a challenge published in the afternoon
        ContestActivity.start(host, "city-lines");
        // 15:30 rather than 03:30 shows that the hour keeps its 24-hour form after noon.
        Screens.waitForText(Screens.next(host), "March 01, 2023 15:30");
    }

    // J-CON-2: the sign-in fails after the challenge's page was destroyed (the phone turned)
    @Test
    public void aSignInFailingAfterTheChallengePageWasDestroyed() throws Exception {
        // The page signs in by itself from what App stores; the address and password set here make
        // that sign-in fail.
        App app = (App) App.getAppContext();
        app.setUsername("gone@example.com");
        app.setPassword("wrong");
        app.setLastLoginProvider("website");
        ActivityController<ContestActivity> contest = Robolectric.buildActivity(ContestActivity.class,
                new Intent(app, ContestActivity.class).putExtra("slug", "golden-hour"));
        Screens.server().stop();
        // Closing the socket when the try ends breaks the held connection, so the sign-in fails
        // only after the page was paused, stopped and destroyed.
        try (ServerSocket held = new ServerSocket(Screens.PORT)) { // takes the sign-in and holds its answer
            contest.setup().pause().stop().destroy();
        } finally {
            Screens.server().start();
        }
        // The progress bar is looked up on the destroyed page; the wait ends once the late failure
        // has hidden it.
        View progress = contest.get().findViewById(R.id.progressBar);
        Screens.waitFor(() -> progress.getVisibility() == View.GONE);
    }

    // J-CON-3
    @Test
    public void challengeEntriesShowsTheEntriesAndTheirCount() throws Exception {
        signedIn("con3@example.com");
        FragmentActivity host = host();
        // One entry is made through Backend before the pages open, so the grid has at least this
        // one.
        enter(host, "Sunset pier", 0xE8A33D);

        ContestActivity.start(host, "golden-hour");
        Activity contest = Screens.next(host);
        Screens.waitForText(contest, "Golden Hour");
        contest.findViewById(R.id.contest_entries_btn).performClick();
        Activity entries = Screens.next(contest);
        assertEquals(ContestEntriesActivity.class, entries.getClass());
        Screens.waitFor(() -> entryCount(entries) > 0);
        // The entry just made is at position 0.
        assertEquals("Sunset pier", ((Photo) grid(entries).getOriginalAdapter().getItem(0)).getPhotoTitle());
        // The count text is parsed as a whole number; anything else fails the test with a
        // NumberFormatException.
        int count = Integer.parseInt(text(entries, R.id.contest_entries_count));
        assertTrue(count >= entryCount(entries)); // the grid's first page, newest first
    }

    // J-CON-3: a page of entries that failed to load loads when the list's end is reached again
    @Test
    public void aFailedPageOfEntriesLoadsAtTheNextEndOfTheList() throws Exception {
        signedIn("con6@example.com");
        FragmentActivity host = host();
        // Thirteen entries, each with its own colour and file: the first page holds 12, as the
        // wait below expects, which leaves at least one for a second page.
        for (int i = 0; i < 13; i++) enter(host, "Entry " + i, 0x112233 * i);
        ContestEntriesActivity.start(host, "golden-hour");
        Activity entries = Screens.next(host);
        Screens.waitFor(() -> entryCount(entries) == 12);
        Screens.server().stop();
        try {
            // Reaching the end asks for the next page while the server is down; any toast is taken
            // as the sign that the load failed.
            Screens.scrollToEnd(entries);
            Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            Screens.server().start();
        }
        // Going back to the top and down again reaches the end of the list anew, which must ask
        // for the failed page once more.
        grid(entries).setSelection(0);
        ShadowLooper.idleMainLooper();
        Screens.scrollToEnd(entries);
        // More than 12 shows the second page loaded on the retry.
        Screens.waitFor(() -> entryCount(entries) > 12);
    }

    // J-CON-4
    @Test
    public void enterAPhotoInAChallenge() throws Exception {
        signedIn("con4@example.com");
        FragmentActivity host = host();
        Activity take = submitPhoto(host);
        assertEquals(TakePhotoActivity.class, take.getClass());
        Screens.waitForText(take, "Upload a photo to enter the challenge");

        take.findViewById(R.id.take_photo_gallery_btn).performClick();
        // The gallery button starts a pick for a result with ACTION_GET_CONTENT, which the test
        // answers with the Uri of a file in the cache.
        Intent pick = shadowOf(take).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(take).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedImage(0x336699)));
        Activity upload = Screens.next(take);
        assertEquals(MarketUploadActivity.class, upload.getClass());
        // The take-photo screen finishes once it has handed the image on to the upload screen.
        assertTrue(take.isFinishing());

        final MultiSelectSpinner challenges = (MultiSelectSpinner) upload.findViewById(R.id.challengesSpinner);
        // The challenges spinner is waited on until Golden Hour is selected, since the screen was
        // reached from that challenge's page.
        Screens.waitFor(() -> challenges.getSelectedStrings().contains("Golden Hour"));
        ((EditText) upload.findViewById(R.id.title)).setText("Evening harbour");
        ((EditText) upload.findViewById(R.id.keywords)).setText("harbour, evening");
        ((MultiSelectSpinner) upload.findViewById(R.id.categoriesSpinner)).setSelection(Arrays.asList("Nature"));
        // The title, keywords and one category are filled in before the upload.
        upload.findViewById(R.id.bUpload).performClick();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Success shows as an alert dialog, whose title is read through its shadow.
        assertEquals("Photo Uploaded Successfully!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // the entry is in the challenge
        ContestEntriesActivity.start(host, "golden-hour");
        Activity entries = Screens.next(host);
        Screens.waitFor(() -> entryCount(entries) > 0);
        // The new entry is first in the challenge's grid.
        assertEquals("Evening harbour", ((Photo) grid(entries).getOriginalAdapter().getItem(0)).getPhotoTitle());
    }

    // J-CON-4: a cancelled pick uploads nothing
    @Test
    public void aCancelledPickUploadsNothing() throws Exception {
        signedIn("con5@example.com");
        FragmentActivity host = host();
        Activity take = submitPhoto(host);

        take.findViewById(R.id.take_photo_gallery_btn).performClick();
        // The cancelled pick comes back with no data.
        shadowOf(take).receiveResult(shadowOf(take).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The pick was recorded in both of Robolectric's queues; the plain queue's next entry
        // being the pick itself shows that no upload screen was started after it.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(take).getNextStartedActivity().getAction()); // nothing after the pick
        assertFalse(take.isFinishing());
    }
}
