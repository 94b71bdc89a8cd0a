/*
 * Drives the home feed, the profile feed and the loading service end to end under Robolectric,
 * against the server from Screens.server() and the app's own Backend client. Each test first
 * creates its accounts and photos on that server, signs in, and only then launches a screen,
 * because the feed depends on whom the signed-in user follows and on what the loading service has
 * cached. The static helpers find rows by identity in a ListView, scroll them into view, and poll
 * with Screens.waitFor until asynchronous answers land. viewerAndPoster gives most tests a viewer
 * who follows one poster with one photo, and several assertions read DAO directly to tell cached
 * data from fresh loads.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.ContestsActivity;
import com.velvifen.coinaphoto.activities.FeedItemFragment;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.activities.SMSVerifyActivity;
import com.velvifen.coinaphoto.activities.WebViewActivity;
import com.velvifen.coinaphoto.dao.DAO;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.services.LoadingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.velvifen.coinaphoto.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed, its row controls and the loading service's preloads. */
public class FeedJobsTest extends AppTest {

    /**
     * Every account made here shares this password, so signing in needs only the e-mail built from
     * the account's name.
     */
    static final String PASSWORD = "secret1";
    /**
     * Text of the feed row for a new photo; post() matches on it so that other rows carrying the
     * same photo id are skipped.
     */
    static final String POSTED = "posted a new photo";

    // ---- shared helpers of these tests ----

    static String email(String name) {
        // The address comes from the name alone, so each test's distinct names, for example
        // "cache" and "cache-poster", keep its accounts apart.
        return name + "@jobs14.example";
    }

    /** A new account; its e-mail holds the given name. */
    static int account(String name, String first, String last) throws Exception {
        // Returns the server's id for the new user, which follow() and viewerAndPoster pass on.
        return Screens.server().createAccount(email(name), PASSWORD, first, last);
    }

    static int photo(String name, String title) throws Exception {
        // Returns the new photo's id, the key that post() and waitForPost match feed rows on.
        // Every photo made here has the same image, so tests tell photos apart only by id.
        return Screens.server().addPhoto(email(name), title, Screens.png(0x3366cc));
    }

    static User user(int id) throws Exception {
        // Only the id is set on the JSON; follow() hands this User to Backend.follow.
        return new User(new JSONObject().put("id", id));
    }

    /** The signed-in user follows another, through the app's client. */
    static void follow(int id) throws Exception {
        // One-element array so the anonymous callback can set a flag that the lambda below reads;
        // captured locals must be effectively final, but an array's slot can still change.
        final boolean[] done = new boolean[1];
        Backend.follow(user(id), new Backend.OnFollowCallback() {
            @Override
            public void onSuccess(boolean success, int newNextStatus) {
                done[0] = true;
            }

            @Override
            public void onError(String message) {
                // A failed follow throws here instead of setting done.
                throw new AssertionError(message);
            }
        });
        // Blocks until the server has answered, so the follow is recorded before any feed is
        // loaded.
        Screens.waitFor(() -> done[0]);
    }

    /** The main screen of a signed-in user, once the loading service has shown the cached feed. */
    static MainActivity openHome() throws Exception {
        MainActivity main = Screens.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // A non-empty contest list in DAO is taken as the sign that the loading service has filled
        // the cache; the feed tests read rows only after this.
        Screens.waitFor(() -> !DAO.getContests().isEmpty());
        return main;
    }

    static List<FeedItem> items(ListView list) {
        List<FeedItem> items = new ArrayList<>();
        // Walks every adapter position, headers and footers included, and keeps only FeedItem
        // entries in list order, so get(0) is the top item.
        for (int p = 0; p < list.getCount(); p++) {
            if (list.getItemAtPosition(p) instanceof FeedItem) items.add((FeedItem) list.getItemAtPosition(p));
        }
        return items;
    }

    /** The row of the photo's post, or null. */
    static FeedItem post(ListView list, int photoId) {
        for (FeedItem item : items(list)) {
            // Both the id and the text must match. The first such row is returned, or null while
            // none is loaded.
            if (item.getPhotoId() == photoId && POSTED.equals(item.getText())) return item;
        }
        return null;
    }

    static FeedItem waitForPost(final ListView list, final int photoId) throws Exception {
        // Polls until the row is in the adapter, then looks it up again because the lambda cannot
        // hand the item back.
        Screens.waitFor(() -> post(list, photoId) != null);
        return post(list, photoId);
    }

    /** The row view that shows the item, scrolled into view as a person would. */
    static View row(ListView list, Object item) {
        for (int p = 0; p < list.getCount(); p++) {
            // Compares by identity, so the item must be the very object the adapter holds, as
            // post() and items() return it.
            if (list.getItemAtPosition(p) == item) {
                // A ListView only has child views for visible positions. Selecting p and running
                // the main looper for 100 ms lets it lay that row out first.
                list.setSelection(p);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // The child index is the adapter position minus the first visible one; for
                // example, position 14 with position 10 at the top is child 4.
                return list.getChildAt(p - list.getFirstVisiblePosition());
            }
        }
        // An item no longer in the adapter fails the test here.
        throw new AssertionError("no row for " + item);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A pull down on the list, as SwipeRefreshLayout reports it. */
    static void pullDown(View list) throws Exception {
        // Climbs from the list to its nearest SwipeRefreshLayout ancestor. A list with no such
        // ancestor reaches a null parent and throws.
        ViewParent parent = list.getParent();
        while (!(parent instanceof SwipeRefreshLayout)) parent = parent.getParent();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) parent;
        // The refresh listener has no public getter, so it is read reflectively from
        // SwipeRefreshLayout's private mListener field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting refreshing first mirrors a real pull, so the app has a spinner to clear when the
        // load ends, and tests can poll isRefreshing to know when the reload has finished.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first collection of every non-empty TextView text under view, in child order.
        // Buttons and EditTexts count too, because they are TextView subclasses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }


    static AlertDialog latestAlert() {
        // Robolectric's most recently shown alert, cast because the row dialogs here are framework
        // AlertDialogs.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A signed-in viewer who follows a poster with one photo; returns {poster id, photo id}. */
    private int[] viewerAndPoster(String test) throws Exception {
        // The poster and photo exist before the viewer follows, so the followed account already
        // has a photo when the feed first loads.
        int poster = account(test + "-poster", "Paula", "Poster");
        int photo = photo(test + "-poster", "Pier");
        account(test, "Vic", "Viewer");
        // Signing in as the viewer makes follow() act on the viewer's behalf.
        Screens.signIn(email(test), PASSWORD);
        follow(poster);
        return new int[]{poster, photo};
    }

    // ---- jobs ----

    // J-FEED-1
    @Test
    public void homeFeedShowsFollowedPostsAndLoadsMoreOnScroll() throws Exception {
        int poster = account("browse-poster", "Bea", "Browse");
        int first = photo("browse-poster", "First");
        int last = first;
        // Twelve more photos after "First", thirteen in all. last ends up holding the newest id,
        // so the first page of the feed shows last but not first.
        for (int i = 0; i < 12; i++) last = photo("browse-poster", "Photo " + i);
        account("browse", "Vic", "Viewer");
        Screens.signIn(email("browse"), PASSWORD);
        follow(poster);

        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        assertEquals("Bea Browse", text(row(list, waitForPost(list, last)), R.id.tvUsername));
        assertTrue(Screens.texts(main).contains("Home Feed"));
        // The oldest photo lies past the first page until the list is scrolled.
        assertEquals(null, post(list, first));

        // Reaching the end of the list triggers the next page, which must bring the oldest photo.
        Screens.scrollToEnd(main);
        waitForPost(list, first);

        // the cached feed keeps the server's order, newest first, past its tenth item
        List<Integer> cached = new ArrayList<>();
        // Only rows of type "user" are kept, which drops contest and other rows, and each is
        // reduced to its photo id.
        for (FeedItem item : DAO.getFeed()) if ("user".equals(item.getItemType())) cached.add(item.getPhotoId());
        List<Integer> newestFirst = new ArrayList<>(cached);
        // The test takes higher photo ids as newer, so descending id order means newest first.
        // Equality with the cache shows that the server's order was kept.
        newestFirst.sort(java.util.Collections.reverseOrder());
        // More than ten items shows that the cache also holds items from the second page.
        assertTrue(cached.toString(), cached.size() > 10);
        assertEquals(newestFirst, cached);
    }

    // J-BG-1
    @Test
    public void loadingServicePreloadsTheFeedAndTheHomeShowsItFromTheCache() throws Exception {
        int[] ids = viewerAndPoster("cache");
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        FeedItem row = waitForPost(list, ids[1]);
        assertEquals("Paula Poster", text(row(list, row), R.id.tvUsername));
        // the cache holds the featured contest at position "1" (a fresh load puts it at "2")
        assertEquals("1", DAO.getFeed().get(0).getPos());
        // The first adapter item must be the featured contest row, shown with its cached pos.
        FeedItem contest = items(list).get(0);
        assertEquals("contest", contest.getItemType());
        assertEquals("1", contest.getPos());
    }

    // J-BG-2, J-BG-3, J-BG-4
    @Test
    public void loadingServicePreloadsContestsAndRecentMarketPhotos() throws Exception {
        int[] ids = viewerAndPoster("preload");
        openHome();
        Screens.waitFor(() -> {
            // The Photo model holds the id as a string while the server returned an int, hence the
            // conversion. Polls the "new" list in DAO until the poster's photo is preloaded.
            for (Photo p : DAO.getPhotos("new")) if (String.valueOf(ids[1]).equals(p.getPhotoId())) return true;
            return false;
        });
        // Photo Challenges opens from the cache, before any answer of the server
        Activity contests = Screens.launch(ContestsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContestsActivity.class));
        assertTrue(Screens.texts(contests).toString(), Screens.texts(contests).contains("GOLDEN HOUR"));
        // message 106 (popular photos) has no handler: nothing is preloaded for it
        assertTrue(DAO.getPhotos("viewed").isEmpty());
    }

    // J-FEED-2
    @Test
    public void pullingDownTheHomeFeedShowsTheNewestPosts() throws Exception {
        viewerAndPoster("refresh");
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        // Added after the home screen has loaded, so it is absent until a refresh.
        int newer = photo("refresh-poster", "Later");
        assertEquals(null, post(list, newer));

        pullDown(list);
        waitForPost(list, newer);
        // The reload must also clear the refreshing state that pullDown set.
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    // J-FEED-2, J-FEED-1: a feed scrolled to its end, then pulled down, loads more on scroll again
    @Test
    public void afterTheEndOfTheFeedAPullDownLoadsMoreOnScrollAgain() throws Exception {
        int[] ids = viewerAndPoster("ended");
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        waitForPost(list, ids[1]);
        Screens.scrollToEnd(main);
        // No footer left is read as the feed having reached its end, with no more pages to load.
        Screens.waitFor(() -> list.getFooterViewsCount() == 0);
        int newest = 0;
        // Fourteen newer photos push the followed photo off the first page of the reloaded feed.
        for (int i = 0; i < 14; i++) newest = photo("ended-poster", "Photo " + i);

        pullDown(list);
        waitForPost(list, newest);
        // The pull-down replaced the list, so the old photo is gone. Finding it again after a
        // scroll shows that the end-of-feed state was reset.
        assertEquals(null, post(list, ids[1]));
        Screens.scrollToEnd(main);
        waitForPost(list, ids[1]);
    }

    // J-FEED-3
    @Test
    public void respectingAPhotoTurnsTheIconAndCountsIt() throws Exception {
        int[] ids = viewerAndPoster("respect");
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        View row = row(list, waitForPost(list, ids[1]));
        row.findViewById(R.id.respectIcon).performClick();
        // The count changes on the tap itself, before the server answers.
        assertEquals("1", text(row, R.id.tvRespect));

        // the server counts it: pulled down until the answer to the respect has arrived
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // Each poll either finds the respect counted by the server in a reloaded row, or starts
        // another pull when none is running, so reloads never overlap.
        Screens.waitFor(() -> {
            FeedItem post = post(list, ids[1]);
            if (post != null && post.getRespect() == 1 && "1".equals(post.getRespectedByMe())) return true;
            if (!swipe.isRefreshing()) pullDown(list);
            return false;
        });
    }

    // J-FEED-4
    @Test
    public void giftingATokenShowsTheServerMessageAndTheNewCount() throws Exception {
        int[] ids = viewerAndPoster("gift");
        // Five tokens so the gift can be paid; the refusal test below sets zero.
        Screens.server().setTokens(email("gift"), 5);
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        View row = row(list, waitForPost(list, ids[1]));
        row.findViewById(R.id.giftIcon).performClick();
        // Confirms the gift. The server's message then appears in a later alert, read below
        // through its decor view.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls the row's token count, which changes once the server answers.
        Screens.waitFor(() -> "1".equals(text(row, R.id.tvToken)));
        assertTrue(texts(latestAlert().getWindow().getDecorView()).contains("You gifted a token to Paula Poster."));
    }

    // J-FEED-5
    @Test
    public void sharingAPhotoOffersFacebookGoogleAndTwitter() throws Exception {
        int[] ids = viewerAndPoster("share");
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        View row = row(list, waitForPost(list, ids[1]));
        String page = post(list, ids[1]).getSingleFeedPage();
        // The share texts below are checked against this page link.
        assertTrue(page, page.startsWith("http://"));

        row.findViewById(R.id.bShare).performClick();
        // Item 0 of the share dialog starts an intent that wraps another in EXTRA_INTENT; the
        // wrapped one carries text ending with the page link.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent facebook = shadowOf(main).getNextStartedActivity();
        Intent send = facebook.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(page));

        row.findViewById(R.id.bShare).performClick();
        // Item 1 opens the app's own WebViewActivity rather than another app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent google = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), google.getComponent().getClassName());

        row.findViewById(R.id.bShare).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 sends the bare page link as the text of an ACTION_SEND.
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals(page, tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    // J-FEED-6
    @Test
    public void removingAnItemTakesItOutOfMyFeed() throws Exception {
        int[] ids = viewerAndPoster("remove");
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        View row = row(list, waitForPost(list, ids[1]));
        row.findViewById(R.id.bMenu).performClick();
        // The positive button of the menu's alert confirms the removal.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> post(list, ids[1]) == null);

        // A reload after the removal must not bring the row back, which shows the server dropped
        // it too.
        pullDown(list);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        Screens.waitFor(() -> !swipe.isRefreshing());
        assertEquals(null, post(list, ids[1]));
    }

    // J-FEED-7
    @Test
    public void aRewardNoticeOpensItsDialogAndSmsVerification() throws Exception {
        viewerAndPoster("reward");
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        // The pull-down fetches a fresh feed whose first item must be the reward notice.
        pullDown(list);
        Screens.waitFor(() -> !items(list).isEmpty() && "gamification_notification".equals(items(list).get(0).getItemType()));
        View row = row(list, items(list).get(0));
        RecyclerView cards = row.findViewById(R.id.recyclerView);
        // The notice row holds a RecyclerView of cards that lays out after the row itself, so the
        // test waits for its first card.
        Screens.waitFor(() -> cards.getChildCount() > 0);
        cards.getChildAt(0).findViewById(R.id.layout).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("SMS verify"));
        assertTrue(shown.contains("Verify your phone number by SMS and get 5 tokens."));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued start of the next activity before Screens.next reads it.
        ShadowLooper.idleMainLooper();
        assertEquals(SMSVerifyActivity.class, Screens.next(main).getClass());
    }

    // J-FEED-8
    @Test
    public void aRespectOnTheProfileFeedReachesTheHomeFeed() throws Exception {
        int[] ids = viewerAndPoster("step");
        MainActivity main = openHome();
        ListView home = main.findViewById(R.id.home_list);
        View homeRow = row(home, waitForPost(home, ids[1]));
        // A tap on the poster's name opens that user's profile.
        homeRow.findViewById(R.id.tvUsername).performClick();
        Activity profile = Screens.next(main);
        assertEquals(ProfileActivity.class, profile.getClass());

        ListView feed = profile.findViewById(R.id.feed_list);
        row(feed, waitForPost(feed, ids[1])).findViewById(R.id.respectIcon).performClick();
        // With no reload, the respect given on the profile must reach the home screen's item and
        // its row through the main looper alone.
        ShadowLooper.idleMainLooper();
        assertEquals(1, post(home, ids[1]).getRespect());
        assertEquals("1", text(row(home, post(home, ids[1])), R.id.tvRespect));
    }

    // rules: no respect or gift for one's own photo; a gift needs a token
    @Test
    public void ownPhotosAndTooFewTokensAreRefused() throws Exception {
        int[] ids = viewerAndPoster("refuse");
        int mine = photo("refuse", "Mine");
        Activity profile = Screens.launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("user", User.getCurrentUser(RuntimeEnvironment.getApplication())));
        ListView feed = profile.findViewById(R.id.feed_list);
        View own = row(feed, waitForPost(feed, mine));
        own.findViewById(R.id.respectIcon).performClick();
        assertEquals("Sorry you can't do that for your own photos", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(own, R.id.tvRespect));

        Screens.server().setTokens(email("refuse"), 0);
        MainActivity main = openHome();
        ListView list = main.findViewById(R.id.home_list);
        View row = row(list, waitForPost(list, ids[1]));
        row.findViewById(R.id.giftIcon).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("You don't have enough tokens for this.");
        assertEquals("0", text(row, R.id.tvToken));
    }

    /** A screen that shows feed items, as the home and profile screens do; counts the updates it hears of. */
    public static class ItemScreen extends FeedItemFragment {
        /**
         * Number of onFeedItemExternallyUpdated calls heard so far.
         */
        int updates;

        @Override
        public void onFeedItemExternallyUpdated(FeedItem feedItem) {
            updates++;
        }
    }

    // rules: a screen that paused and resumed hears of each change once
    @Test
    public void aScreenResumedAgainHearsOfAChangeOnce() throws Exception {
        // A bare FragmentActivity host, so only FeedItemFragment's own pause and resume handling
        // is exercised.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ItemScreen screen = new ItemScreen();
        host.get().getSupportFragmentManager().beginTransaction().add(screen, "items").commitNow();
        // Two pause and resume cycles; the expected count of one below shows that repeated resumes
        // do not multiply the updates heard.
        host.pause().resume().pause().resume();
        // A feed item for photo model 1, broadcast by the screen itself, which is also a listener.
        screen.broadcastFeedItemUpdated(new FeedItem(new JSONObject().put("modelId", 1).put("modelName", "photo")));
        ShadowLooper.idleMainLooper();
        assertEquals(1, screen.updates);
    }

    // rules: a request that waits for the loading service stops waiting when the main screen is gone
    @Test
    public void aRequestWaitingForTheServiceEndsWithTheMainScreen() throws Exception {
        viewerAndPoster("unbound");
        Application app = RuntimeEnvironment.getApplication();
        // Binding to LoadingService now fails, so any request that waits for the service never
        // gets it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, LoadingService.class));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A zero next task time means nothing is left scheduled on the main looper, so no request
        // keeps waiting after the activity is destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
