package com.velvifen.coinaphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.CommentsActivity;
import com.velvifen.coinaphoto.activities.DuelChallengerActivity;
import com.velvifen.coinaphoto.activities.DuelDetailActivity;
import com.velvifen.coinaphoto.activities.DuelRequestActivity;
import com.velvifen.coinaphoto.activities.DuelStartActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.MyDuelsActivity;
import com.velvifen.coinaphoto.activities.MyDuelsRecordActivity;
import com.velvifen.coinaphoto.activities.WalletActivity;
import com.velvifen.coinaphoto.fragments.PhotoDuelsFragment;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import standin.StandInServer;

import static com.velvifen.coinaphoto.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo duels: the arena, the tutorial, a duel's page, starting duels, my duels and my record. */
public class DuelJobsTest extends AppTest {

    // ---- the server's state, made as other members would make it ----

    /** A member with one public photo ("<first>'s photo"); the e-mail is first@duels.example.com. */
    private static String member(String first, String last) throws Exception {
        // Every member gets the same password, 20 tokens and exactly one photo, so `photoOf` can
        // take the first photo of the list and the tests can reason from a starting balance of 20.
        String email = first.toLowerCase() + "@duels.example.com";
        StandInServer server = Screens.server();
        server.createAccount(email, "secret1", first, last);
        server.setTokens(email, 20);
        // The mask keeps the low 24 bits of the name's hash, so the argument is never negative and
        // usually differs from one first name to another.
        server.addPhoto(email, first + "'s photo", Screens.png(first.hashCode() & 0xffffff));
        return email;
    }

    /** A request to the stand-in server as that member; answers the "data" of the reply. */
    private static Object api(String email, String method, Object... keyValues) throws Exception {
        // Each call opens its own connection and sends that member's token from the server, so no
        // app session is involved and any member can act while another is signed into the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + Screens.PORT + "/api/" + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Auth-Token", Screens.server().tokenFor(email));
        StringBuilder form = new StringBuilder();
        // The arguments alternate key, value, key, value. Only values are URL-encoded, so keys
        // such as "cp_gallerybundle_galleryitem[categories][0]" go out exactly as written. An odd
        // count of arguments ends in an index error on the missing value.
        for (int i = 0; i < keyValues.length; i += 2)
            form.append(i > 0 ? "&" : "").append(keyValues[i]).append('=').append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), "UTF-8"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // Error statuses put their body on the error stream, so the JSON is read from there and
        // its "error" still becomes the assertion message.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        // A reply with an "error" fails the test at once and names the API method, so a broken
        // setup step doesn't show up later as a confusing screen assertion.
        if (answer.has("error"))
            throw new AssertionError(method + ": " + answer.getString("error"));
        return answer.get("data");
    }

    /**
     * The first entry of the member's start photos, which is the single photo `member` added.
     */
    private static String photoOf(String email) throws Exception {
        return ((JSONArray) api(email, "getDuelsStartPhotos", "page", 1)).getJSONObject(0).getString("photo_id");
    }

    /** The challenger asks the opponent for a duel with a stake; answers the new duel's id. */
    private static String duel(String challenger, String opponent, int stake) throws Exception {
        // The stake is taken from the challenger by the server; the tests later read balances such
        // as 20 − 7 = 13 from this.
        api(challenger, "sendDuelRequest", "selectedPhotoId", photoOf(challenger), "opponentPhotoId", photoOf(opponent), "tokens", stake);
        // Reads back the first entry of the challenger's type-2 list, which the tests treat as the
        // request just sent. The id therefore depends on that list putting the newest request
        // first.
        return ((JSONArray) api(challenger, "getMyDuels", "page", 1, "type", 2)).getJSONObject(0).getString("id");
    }

    private static String activeDuel(String challenger, String opponent) throws Exception {
        // Every running duel of these tests has a stake of 2, and only the opponent's accept turns
        // the request into a running duel.
        String id = duel(challenger, opponent, 2);
        api(opponent, "acceptDuel", "duelId", id);
        return id;
    }

    // ---- the app's screens ----

    private static FragmentActivity host() {
        // An empty, set-up activity used as the caller for the static `start` methods, so that
        // `started(host, …)` can pick up the screen they launch.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The main screen of a signed-in member, as a stored session opens it. */
    private static MainActivity main(String email) throws Exception {
        // Signing in first stores the session the main screen opens with; idling the main looper
        // afterwards lets its posted start-up work run before the test looks at it.
        Screens.signIn(email, "secret1");
        MainActivity main = Screens.launch(MainActivity.class, new Intent());
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps a tab of the main screen and lets the pagers' scrolls run to their end. */
    private static void tab(MainActivity main, int button) {
        // A tab tap scrolls the main pager smoothly, and the page isn't in place until `frames`
        // has run the scroll to its end.
        main.findViewById(button).performClick();
        frames(main);
    }

    /** Lets the pagers' smooth scrolls run to their end, as frames drawn would. */
    private static void frames(Activity activity) {
        // Sixty steps of 16 ms, about one second of looper time. After each step every `ViewPager`
        // in the window gets `computeScroll`, which moves a smooth scroll forward as a drawn frame
        // would.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            for (View view : all(activity.getWindow().getDecorView()))
                if (view instanceof ViewPager)
                    view.computeScroll();
        }
    }

    /** The arena page of the main screen. */
    private static View arena(MainActivity main) {
        // The arena is a child fragment of the fragment in `R.id.mainFragment`; the first
        // `PhotoDuelsFragment` found is used. If it is there but its view isn't made yet, the
        // result is null rather than an error.
        for (Fragment page : main.getSupportFragmentManager().findFragmentById(R.id.mainFragment).getChildFragmentManager().getFragments())
            if (page instanceof PhotoDuelsFragment)
                return page.getView();
        throw new AssertionError("no arena");
    }

    /** The duel on the list's row at this position of the data, scrolled to the top. */
    private static Duel row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.duelList);
        // Positions count data rows only, so the header count is added. `setSelection` brings the
        // row to the top, and the idle lets the list lay it out before its texts are read.
        list.setSelection(list.getHeaderViewsCount() + position);
        ShadowLooper.idleMainLooper();
        // The item at that position, or null while the list doesn't hold that many rows yet;
        // `waitFor` conditions rely on this returning null instead of failing.
        return (Duel) list.getItemAtPosition(list.getHeaderViewsCount() + position);
    }

    /** Taps the row at the top of the list (the one row() brought there). */
    private static void tapTopRow(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.duelList);
        // Child 0 is the first view laid out, which is the wanted row only after `row` has
        // scrolled it to the top.
        list.getChildAt(0).performClick();
    }

    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Fails the test when the screen started next is of another class; otherwise answers it
        // cast to that class.
        Activity next = Screens.next(from);
        assertEquals(cls, next.getClass());
        return cls.cast(next);
    }


    // J-DUEL-1
    @Test
    public void duelArenaListsTheRunningDuelsWithMyRecord() throws Exception {
        // Ada's running duel is the one the arena must list; Vic, who signs in, has no duels,
        // which gives the record of 0 won and 0 lost.
        String ada = member("Ada", "Arena"), bob = member("Bob", "Arena");
        activeDuel(ada, bob);
        MainActivity main = main(member("Vic", "Arena"));
        tab(main, R.id.main_photo_duels_btn);
        Screens.waitForText(main, "Ending");
        String banner = Screens.texts(main).toString();
        // The banner texts in order: the title, the start button, Vic's 20 tokens, then 0 won and
        // 0 lost.
        assertTrue(banner, banner.contains("Photo Duel Arena, Start, 20, 0, Won, 0, Lost"));
        // Scrolling the first duel into view makes its row's texts part of the window, so the
        // second read includes them.
        row(main, 0);
        String texts = Screens.texts(main).toString();
        assertTrue(texts, texts.contains("Ada's photo, Ada Arena, 0, Bob's photo, Bob Arena, 0"));
    }

    // J-DUEL-2
    @Test
    public void duelArenaFiltersByCategory() throws Exception {
        String cat = member("Cat", "Filter"), dan = member("Dan", "Filter");
        // Gives Cat's photo category 3, so the duel made next is the only one in that category;
        // the Eve–Fay duel stays without one.
        api(cat, "updatedImage", "photoId", photoOf(cat), "cp_gallerybundle_galleryitem[categories][0]", 3);
        String animals = activeDuel(cat, dan);
        // Made after the Cat–Dan duel, and the test expects it first in the unfiltered list, so
        // the newest duel is at the top.
        activeDuel(member("Eve", "Filter"), member("Fay", "Filter"));
        MainActivity main = main(member("Gil", "Filter"));
        tab(main, R.id.main_photo_duels_btn);
        final Spinner categories = (Spinner) arena(main).findViewById(R.id.categorySpinner);
        // The spinner has more than one entry only after its categories have come from the server;
        // before that, picks would be lost.
        Screens.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1);
        assertEquals("Eve's photo", row(main, 0).getChallengerPhotoName());

        // a second pick while the first one's page is on its way: the list shows the second
        AdapterView.OnItemSelectedListener pick = categories.getOnItemSelectedListener();
        // Calls the listener directly, twice and with no wait between, so the reply for the first
        // pick is still pending when the second is made. The list must end empty, which shows the
        // later reply for pick 3 doesn't replace pick 4's rows.
        pick.onItemSelected(categories, null, 3, 3);
        pick.onItemSelected(categories, null, 4, 4); // "Architecture", which has no duels
        final ListView list = (ListView) main.findViewById(R.id.duelList);
        // The list wraps its adapter to add headers and footers, so the unwrapped adapter's count
        // is the number of duels shown.
        Screens.waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 0);

        categories.setSelection(3); // "Animals" after "All categories"
        // Row 0 must become Cat's duel, the only one in "Animals"; `row` may be null while the
        // list is still empty.
        Screens.waitFor(() -> row(main, 0) != null && animals.equals(row(main, 0).getId()));
        Screens.waitForText(main, "Cat's photo");
        // Goes over every position, headers included, and checks only the `Duel` items, so the Eve
        // duel outside the category is not anywhere in the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getItemAtPosition(i) instanceof Duel)
                assertFalse(((Duel) list.getItemAtPosition(i)).getChallengerPhotoName().equals("Eve's photo"));

        // the arena's view is made anew on coming back: its filters list each entry once, and it lists all duels again
        int entries = categories.getAdapter().getCount();
        // Going to another tab and back rebuilds the arena's view, so the spinner and list below
        // are new objects found again.
        tab(main, R.id.main_home_btn);
        tab(main, R.id.main_photo_duels_btn);
        final Spinner again = (Spinner) arena(main).findViewById(R.id.categorySpinner);
        final ListView shown = (ListView) main.findViewById(R.id.duelList);
        // Waits until both the categories and an unfiltered page have arrived, since they load on
        // their own.
        Screens.waitFor(() -> again.getAdapter() != null && ((HeaderViewListAdapter) shown.getAdapter()).getWrappedAdapter().getCount() > 0);
        // Same count as before: the rebuilt spinner doesn't append the categories a second time.
        assertEquals(entries, again.getAdapter().getCount());
        // The Eve duel back at the top shows the filter returned to all categories.
        assertEquals("Eve's photo", row(main, 0).getChallengerPhotoName());
    }

    // J-DUEL-3
    @Test
    public void duelsTutorialShowsOnTheFirstVisitAndCloses() throws Exception {
        // A new member, so this is the first visit to the arena and the tutorial is expected to
        // open on its own.
        MainActivity main = main(member("Hal", "Tutor"));
        tab(main, R.id.main_photo_duels_btn);
        assertTrue(main.isDuelsTutorialShowing());
        Screens.waitForText(main, "Welcome to Photo Duels");
        ((ViewPager) main.findViewById(R.id.tutorial_pager)).setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        // The text of that fourth page.
        Screens.waitForText(main, "Upload and challenge");
        main.findViewById(R.id.tutorial_close_btn).performClick();
        // Closing must hide the tutorial, and the next visit then checks that it stays hidden.
        assertFalse(main.isDuelsTutorialShowing());

        // the next visit doesn't show it; the menu replays it from its first page
        tab(main, R.id.main_home_btn);
        tab(main, R.id.main_photo_duels_btn);
        assertFalse(main.isDuelsTutorialShowing());
        // Index 14 scrolls the menu far enough that the replay row is laid out and shown;
        // `clickText` only taps shown text.
        tab(main, R.id.main_menu_btn);
        ((ListView) main.findViewById(R.id.menu_list)).setSelection(14); // scrolled down to the row
        ShadowLooper.idleMainLooper();
        clickText(main, "Replay duels tutorial");
        // The replay moves a pager, so its scroll is run to its end before checking which page
        // shows.
        frames(main);
        assertTrue(main.isDuelsTutorialShowing());
        // The replay opens on the first page again.
        Screens.waitForText(main, "Welcome to Photo Duels");
    }

    // J-DUEL-4
    @Test
    public void aDuelFromTheArenaTakesMyVote() throws Exception {
        String ian = member("Ian", "Vote"), jan = member("Jan", "Vote");
        // A running duel with no votes yet; Kit is a third member, so Kit may vote on it.
        String id = activeDuel(ian, jan);
        String me = member("Kit", "Vote");
        MainActivity main = main(me);
        tab(main, R.id.main_photo_duels_btn);
        // Waits until the top row is this duel, so the tap below opens the right one.
        Screens.waitFor(() -> id.equals(row(main, 0).getId()));
        tapTopRow(main);
        DuelDetailActivity detail = started(main, DuelDetailActivity.class);
        Screens.waitForText(detail, "Tap the photo you like best to vote");
        // The detail screen shows where it was opened from, here the arena's title.
        assertTrue(Screens.texts(detail).contains("Photo Duel Arena")); // the way back

        detail.findViewById(R.id.challengerPhoto).performClick();
        // Tapping the challenger's photo votes for Ian; the challenger's count becomes 1 from 0.
        Screens.waitForText(detail, "You voted for Ian Vote");
        assertEquals("1", text(detail, R.id.tvChallengerTokens));
        // The server's copy agrees: `userVotedFor` is 1, the same value the record test posts as
        // `votedFor` for the challenger side.
        JSONObject duel = (JSONObject) api(me, "getDuel", "duelId", id);
        assertEquals(1, duel.getInt("userVotedFor"));

        // a second tap is no second vote
        detail.findViewById(R.id.opponentPhoto).performClick();
        // Only one vote per member; the second tap is refused with a toast and sends no vote.
        assertEquals("You can't vote in this duel", ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.bDuelComments).performClick();
        // `getNextStartedActivity` takes the started intent off the queue, so only its class is
        // checked here.
        assertEquals(CommentsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    // J-DUEL-4: the opponent accepts or declines a request, the challenger cancels one
    @Test
    public void aDuelRequestIsAcceptedDeclinedOrCancelled() throws Exception {
        String lou = member("Lou", "Request"), max = member("Max", "Request");
        // One host starts all three detail screens; each `started(host, …)` takes the screen
        // started last.
        FragmentActivity host = host();

        // The app is signed in as Max, the opponent, so the detail screen offers accept and
        // decline; the requests themselves are made through the API as Lou.
        Screens.signIn(max, "secret1");
        String accepted = duel(lou, max, 4);
        DuelDetailActivity.start(host, "Notifications", accepted);
        DuelDetailActivity detail = started(host, DuelDetailActivity.class);
        Screens.waitForText(detail, "Lou Request challenged you");
        detail.findViewById(R.id.bAcceptDuel).performClick();
        Screens.waitForText(detail, "This duel is in progress");
        // An accepted duel sets this result for the screen that opened it; the my-duels test shows
        // that screen acting on it.
        assertEquals(DuelDetailActivity.RESULT_ACCEPTED_DUEL, shadowOf(detail).getResultCode());

        // A second request with another stake, so it is a separate duel with its own id.
        String declined = duel(lou, max, 3);
        DuelDetailActivity.start(host, "Notifications", declined);
        detail = started(host, DuelDetailActivity.class);
        Screens.waitForText(detail, "Lou Request challenged you");
        detail.findViewById(R.id.bDeclineDuel).performClick();
        // Declining asks for confirmation first; only the dialog's positive button declines and
        // closes the screen.
        confirm();
        DuelDetailActivity declining = detail;
        Screens.waitFor(declining::isFinishing);
        assertEquals("Duel declined", ShadowToast.getTextOfLatestToast());

        // Now signed in as Lou, the challenger, whose own request shows the waiting text, hides
        // accept and offers cancel.
        Screens.signIn(lou, "secret1");
        String cancelled = duel(lou, max, 5);
        DuelDetailActivity.start(host, "Notifications", cancelled);
        detail = started(host, DuelDetailActivity.class);
        Screens.waitForText(detail, "Waiting for Max Request to accept your duel");
        assertEquals(View.GONE, detail.findViewById(R.id.bAcceptDuel).getVisibility());
        detail.findViewById(R.id.bCancelDuel).performClick();
        confirm();
        DuelDetailActivity cancelling = detail;
        Screens.waitFor(cancelling::isFinishing);
        assertEquals("Duel cancelled", ShadowToast.getTextOfLatestToast());
        // A cancelled request sets its own result code before the screen finishes.
        assertEquals(DuelDetailActivity.RESULT_CANCELLED_DUEL, shadowOf(detail).getResultCode());
    }

    // J-DUEL-4: accepting with too few tokens offers the wallet
    @Test
    public void acceptingWithTooFewTokensOffersTheWallet() throws Exception {
        String ned = member("Ned", "Poor"), oli = member("Oli", "Poor");
        // The stake of 10 is more than the 3 tokens Oli is left with after the next line.
        String id = duel(ned, oli, 10);
        Screens.server().setTokens(oli, 3);
        Screens.signIn(oli, "secret1");
        FragmentActivity host = host();
        DuelDetailActivity.start(host, "Notifications", id);
        DuelDetailActivity detail = started(host, DuelDetailActivity.class);
        Screens.waitForText(detail, "Ned Poor challenged you");
        detail.findViewById(R.id.bAcceptDuel).performClick();
        // The refusal comes back from the server, so the test waits for the dialog instead of
        // expecting it at once.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You don't have enough tokens for this.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button opens the wallet, and the accept button stays shown so the
        // member can accept after topping up.
        assertEquals(WalletActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bAcceptDuel).getVisibility());
    }

    // J-DUEL-5
    @Test
    public void challengeWithMyPhotoInThreeSteps() throws Exception {
        String pat = member("Pat", "Start");
        // Quy only has to exist, so that there is a photo to challenge.
        member("Quy", "Start");
        MainActivity main = main(pat);
        tab(main, R.id.main_photo_duels_btn);
        arena(main).findViewById(R.id.bRight).performClick();
        DuelStartActivity start = started(main, DuelStartActivity.class);
        // Two cells: the quick duel tile at position 0 and Pat's own photo at position 1.
        Screens.waitFor(() -> photos(start).getCount() == 2); // the quick duel tile and my photo
        tapPhoto(start, 1);
        assertEquals("Pat's photo", ((Photo) photos(start).getItem(1)).getPhotoTitle());
        start.findViewById(R.id.bRight).performClick();

        DuelChallengerActivity challenger = started(start, DuelChallengerActivity.class);
        Screens.waitFor(() -> photos(challenger).getCount() > 0);
        Screens.waitForText(challenger, "CHOOSE CHALLENGER");
        // Kept so its title can be matched against the request the server stores.
        Photo theirs = (Photo) photos(challenger).getItem(0);
        tapPhoto(challenger, 0);
        challenger.findViewById(R.id.bRight).performClick();

        DuelRequestActivity request = started(challenger, DuelRequestActivity.class);
        Screens.waitForText(request, "Step 3");
        ((Spinner) request.findViewById(R.id.priceSpinner)).setSelection(6);
        ShadowLooper.idleMainLooper();
        assertEquals("The winner of this duel takes 7 coins", text(request, R.id.tvDuelText));
        assertEquals("1.4", text(request, R.id.tvPrice));
        request.findViewById(R.id.bSendRequest).performClick();
        Screens.waitFor(request::isFinishing);
        assertEquals("Photo duel request sent", ShadowToast.getTextOfLatestToast());
        // 20 starting tokens − 7 staked = 13.
        assertEquals(13, Screens.server().tokens(pat));
        JSONObject sent = ((JSONArray) api(pat, "getMyDuels", "page", 1, "type", 2)).getJSONObject(0);
        assertEquals(theirs.getPhotoTitle(), sent.getString("opponentPhoto"));
        assertEquals(7, sent.getInt("price"));

        // each step closes when the duel is made
        shadowOf(challenger).receiveResult(shadowOf(challenger).getNextStartedActivityForResult().intent,
                shadowOf(request).getResultCode(), null);
        assertTrue(challenger.isFinishing());
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent,
                shadowOf(challenger).getResultCode(), null);
        assertTrue(start.isFinishing());
    }

    // J-DUEL-5: too few tokens for the stake: the refusal offers the wallet
    @Test
    public void aStakeAboveMyTokensOffersTheWallet() throws Exception {
        String rae = member("Rae", "Short"), sid = member("Sid", "Short");
        // Two tokens, below the stake picked below.
        Screens.server().setTokens(rae, 2);
        Screens.signIn(rae, "secret1");
        // Both photos are built from the server's list, as the request screen expects `Photo`
        // objects.
        Photo mine = new Photo(((JSONArray) api(rae, "getDuelsStartPhotos", "page", 1)).getJSONObject(0));
        Photo theirs = new Photo(((JSONArray) api(sid, "getDuelsStartPhotos", "page", 1)).getJSONObject(0));
        FragmentActivity host = host();
        DuelRequestActivity.start(host, User.getCurrentUser(host), mine, theirs, 200);
        DuelRequestActivity request = started(host, DuelRequestActivity.class);
        ((Spinner) request.findViewById(R.id.priceSpinner)).setSelection(4);
        ShadowLooper.idleMainLooper();
        request.findViewById(R.id.bSendRequest).performClick();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You don't have enough tokens for this.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WalletActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
        // The request screen stays open behind the wallet, so the member can send again.
        assertFalse(request.isFinishing());
        // The refused request left no duel in Rae's type-2 list.
        assertEquals(0, ((JSONArray) api(rae, "getMyDuels", "page", 1, "type", 2)).length());
    }

    // J-DUEL-6
    @Test
    public void quickDuelPairsMyPhotoWithAnotherAndSends() throws Exception {
        String tom = member("Tom", "Quick");
        member("Uma", "Quick");
        MainActivity main = main(tom);
        tab(main, R.id.main_photo_duels_btn);
        arena(main).findViewById(R.id.bRight).performClick();
        DuelStartActivity start = started(main, DuelStartActivity.class);
        // The same two cells as in the three-step test: the quick duel tile and Tom's photo.
        Screens.waitFor(() -> photos(start).getCount() == 2);
        // The quick duel tile goes straight to the request screen, skipping the challenger step.
        cell(start, 0).performClick(); // the quick duel tile

        DuelRequestActivity request = started(start, DuelRequestActivity.class);
        // The send button is off until a pair of photos has been found, so it is waited for again
        // after the reset below.
        Screens.waitFor(() -> request.findViewById(R.id.bSendRequest).isEnabled());
        Screens.waitForText(request, "Quick Duel");
        Screens.waitForText(request, "Tom's photo");
        // The reset picks a new pair; Tom's photo stays on the challenger's side, since it is his
        // only one.
        request.findViewById(R.id.bResetQuickDuel).performClick();
        Screens.waitFor(() -> request.findViewById(R.id.bSendRequest).isEnabled());
        Screens.waitForText(request, "Tom's photo");
        request.findViewById(R.id.bSendRequest).performClick();
        Screens.waitFor(request::isFinishing);
        assertEquals("Photo duel request sent", ShadowToast.getTextOfLatestToast());
        // 20 starting tokens − 19 left = the 1 token a quick duel is expected to take.
        assertEquals(19, Screens.server().tokens(tom));
        assertEquals("Tom's photo", ((JSONArray) api(tom, "getMyDuels", "page", 1, "type", 2)).getJSONObject(0).getString("challengerPhoto"));
    }

    // J-DUEL-6: without a public photo of my own there is no quick duel
    @Test
    public void quickDuelWithoutMyOwnPhotoExplainsAndCloses() throws Exception {
        // An account made without `member`, so it has no photo and no tokens set.
        Screens.server().createAccount("vin@duels.example.com", "secret1", "Vin", "Empty");
        Screens.signIn("vin@duels.example.com", "secret1");
        FragmentActivity host = host();
        DuelRequestActivity.startQuickDuel(host, User.getCurrentUser(host));
        DuelRequestActivity request = started(host, DuelRequestActivity.class);
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share a public photo first to start a duel.", shadowOf(dialog).getMessage().toString());
        // With no photo of Vin's own, sending is never enabled.
        assertFalse(request.findViewById(R.id.bSendRequest).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button closes the request screen.
        assertTrue(request.isFinishing());
    }

    // J-DUEL-7
    @Test
    public void myDuelsListsActivePendingAndSent() throws Exception {
        String wes = member("Wes", "Mine"), xia = member("Xia", "Mine"), yan = member("Yan", "Mine");
        // Three duels for Wes: one running with Xia, one from Yan waiting for Wes, and one Wes
        // sent to Yan.
        activeDuel(wes, xia);
        duel(yan, wes, 3);
        duel(wes, yan, 2);
        MainActivity main = main(wes);
        tab(main, R.id.main_photo_duels_btn);
        arena(main).findViewById(R.id.bLeft).performClick();
        MyDuelsActivity mine = started(main, MyDuelsActivity.class);
        // The list opens on the active tab, which holds only the duel with Xia.
        Screens.waitForText(mine, "Xia's photo");
        assertEquals(1, count(mine));
        mine.findViewById(R.id.pending).performClick();
        Screens.waitForText(mine, "Yan's photo");
        assertEquals(1, count(mine));
        assertEquals("Yan's photo", row(mine, 0).getChallengerPhotoName());
        mine.findViewById(R.id.sent).performClick();
        // In the sent tab Wes is the challenger, so Yan's photo is on the opponent side.
        Screens.waitFor(() -> count(mine) == 1 && "Yan's photo".equals(row(mine, 0).getOpponentPhotoName()));

        // a pending duel accepted on its page moves to the active tab
        mine.findViewById(R.id.pending).performClick();
        Screens.waitFor(() -> count(mine) == 1);
        tapTopRow(mine);
        // Peeked, not taken, so `started` below still finds the same screen; the intent is needed
        // to hand back the detail's result.
        Intent opened = shadowOf(mine).peekNextStartedActivityForResult().intent;
        DuelDetailActivity detail = started(mine, DuelDetailActivity.class);
        Screens.waitForText(detail, "Yan Mine challenged you");
        detail.findViewById(R.id.bAcceptDuel).performClick();
        Screens.waitForText(detail, "This duel is in progress");
        // Handing the detail's result to the my-duels screen moves the accepted duel: the pending
        // tab empties and the active tab then holds two duels, with Yan's at the top.
        shadowOf(mine).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(0, count(mine));
        mine.findViewById(R.id.active).performClick();
        Screens.waitFor(() -> count(mine) == 2 && "Yan's photo".equals(row(mine, 0).getChallengerPhotoName()));
    }

    // J-DUEL-8
    @Test
    public void myDuelRecordListsWonAndLostDuels() throws Exception {
        String zed = member("Zed", "Record"), abe = member("Abe", "Record"), bea = member("Bea", "Record");
        // Zed is the challenger in the won duel and the opponent in the lost one.
        String won = activeDuel(zed, abe), lost = activeDuel(bea, zed);
        for (String voter : new String[]{"Cy", "Di", "Ed"}) {
            String email = member(voter, "Voter");
            // All three voters pick the challenger's side (`votedFor` 1) in both duels, so Zed
            // wins the first and loses the second, one each.
            api(email, "voteDuel", "duelId", won, "votedFor", 1);
            api(email, "voteDuel", "duelId", lost, "votedFor", 1);
        }
        MainActivity main = main(zed);
        tab(main, R.id.main_photo_duels_btn);
        final View arena = arena(main);
        // The won count comes from the server, so it is waited for; the lost count is read after
        // it.
        Screens.waitFor(() -> "1".equals(((TextView) arena.findViewById(R.id.dvWon).findViewById(R.id.tvDataValue)).getText().toString()));
        assertEquals("1", ((TextView) arena.findViewById(R.id.dvLost).findViewById(R.id.tvDataValue)).getText().toString());
        // Tapping the won figure opens the record on its won tab.
        arena.findViewById(R.id.dvWon).performClick();
        MyDuelsRecordActivity record = started(main, MyDuelsRecordActivity.class);
        Screens.waitForText(record, "Abe's photo");
        assertEquals(1, count(record));
        assertEquals(won, row(record, 0).getId());
        record.findViewById(R.id.lost).performClick();
        Screens.waitForText(record, "Bea's photo");
        assertEquals(1, count(record));

        // a duel of the record opens on its page
        tapTopRow(record);
        DuelDetailActivity detail = started(record, DuelDetailActivity.class);
        Screens.waitForText(detail, "This duel has ended");
        // An ended duel shows its stats.
        assertTrue(Screens.texts(detail).contains("Stats"));
    }

    // J-DUEL-8: the next page of won duels is added below the rows, which stay where they were scrolled to
    @Test
    public void theNextPageOfTheRecordKeepsTheScrollPosition() throws Exception {
        String me = member("Paige", "Record");
        // 13 duels at a stake of 2 take 26 tokens, more than the usual 20.
        Screens.server().setTokens(me, 100);
        String[] voters = {member("Vo", "Voter"), member("Vu", "Voter"), member("Va", "Voter")};
        // Each duel is won by 3 votes, giving 13 won duels: one more than the 12 the record shows
        // at first.
        for (int i = 0; i < 13; i++) {
            String duel = activeDuel(me, member("Pa" + i, "Record"));
            for (String voter : voters)
                api(voter, "voteDuel", "duelId", duel, "votedFor", 1);
        }
        Screens.signIn(me, "secret1");
        MyDuelsRecordActivity record = Screens.launch(MyDuelsRecordActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyDuelsRecordActivity.class));
        // The first page holds 12 rows; scrolling to the end loads the 13th.
        Screens.waitFor(() -> count(record) == 12);
        Screens.scrollToEnd(record);
        Screens.waitFor(() -> count(record) == 13);
        // One frame lets the list lay out the added row before its position is read.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // a frame
        // Still scrolled down after the page is added, so appending didn't reset the list to the
        // top.
        assertTrue(((ListView) record.findViewById(R.id.duelList)).getFirstVisiblePosition() > 0);
    }

    private static int count(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.duelList);
        // Data rows only: headers and footers are left out of the list's count.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static ListAdapter photos(Activity activity) {
        // The grid's own adapter, without the wrapper that adds its header and footer.
        return ((GridViewWithHeaderAndFooter) activity.findViewById(R.id.photosList)).getOriginalAdapter();
    }

    /** The grid's cell at this position, scrolled into view once the grid has laid it out. */
    private static View cell(Activity activity, int position) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.photosList);
        // Repeats until the grid has laid out a child for that position. The child index is
        // relative to the first visible position, so the same sum finds it once it exists.
        Screens.waitFor(() -> {
            grid.setSelection(position);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // a frame
            return grid.getChildAt(position - grid.getFirstVisiblePosition()) != null;
        });
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Taps the photo at this grid position. */
    private static void tapPhoto(Activity activity, int position) throws Exception {
        // The click goes to the cell's photo view inside the cell.
        cell(activity, position).findViewById(R.id.photo).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the "yes" of the confirmation dialog. */
    private static void confirm() {
        // Takes the dialog shown last; if none has been shown, this fails with a null pointer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the visible text (or the row that holds it). */
    private static void clickText(Activity activity, String text) {
        // Only the first shown view whose whole text equals the given text is tapped.
        for (View view : all(activity.getWindow().getDecorView()))
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
                View target = view;
                // Climbs to the nearest ancestor with a click listener, so a row's text taps its
                // row. With none on the way, it stops at the root view and taps that.
                while (!target.hasOnClickListeners() && target.getParent() instanceof View)
                    target = (View) target.getParent();
                target.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        // Reached when no shown view has exactly this text.
        throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
    }

    /**
     * The view and all its descendants, depth first, each parent before its children.
     */
    private static java.util.List<View> all(View view) {
        java.util.List<View> views = new java.util.ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views.addAll(all(((ViewGroup) view).getChildAt(i)));
        return views;
    }
}
