/*
 * Covers profiles, following, friend requests, the community lists, user reports and the menu's
 * user search against the test server. Accounts, follows and feed rows come from FeedJobsTest
 * helpers, and signInAs switches the signed-in account. Setup actions go through Backend calls
 * wrapped in await, which blocks until the server answers and asserts that the call succeeded.
 * Server state is checked through described, the user record as the signed-in account sees it.
 * Buttons are polled by label and enabled state, because their labels change only after the server
 * answers.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.CommunityActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.activities.ReportUserActivity;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static com.velvifen.coinaphoto.FeedJobsTest.PASSWORD;
import static com.velvifen.coinaphoto.FeedJobsTest.account;
import static com.velvifen.coinaphoto.FeedJobsTest.email;
import static com.velvifen.coinaphoto.FeedJobsTest.follow;
import static com.velvifen.coinaphoto.FeedJobsTest.latestAlert;
import static com.velvifen.coinaphoto.FeedJobsTest.row;
import static com.velvifen.coinaphoto.FeedJobsTest.text;
import static com.velvifen.coinaphoto.FeedJobsTest.user;
import static com.velvifen.coinaphoto.FeedJobsTest.waitForPost;
import static com.velvifen.coinaphoto.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, following, friends, the community lists, reports and the user search. */
public class ProfileJobsTest extends AppTest {

    static void signInAs(String name) throws Exception {
        Screens.signIn(email(name), PASSWORD);
        // Every switch of account in these jobs goes through here, so the stored current user is
        // cleared each time the signed-in account changes.
        User.clearCurrentUser();
    }

    /** Waits for one answer of the app's client: {@code call} gets the callback that stores it. */
    interface Call {
        void run(Backend.OnResultCallback done);
    }

    static void await(Call call) throws Exception {
        // Holds Boolean true or false from onSuccess, or the error text from onError.
        final Object[] result = new Object[1];
        call.run(new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean success) {
                result[0] = success;
            }

            @Override
            public void onError(String error) {
                result[0] = error;
            }
        });
        Screens.waitFor(() -> result[0] != null);
        // Fails on false or on an error and shows which one it got; only a success of true passes.
        assertEquals(true, result[0]);
    }

    /** The user as the server describes them to the signed-in user. */
    static JSONObject described(int id) throws Exception {
        final JSONObject[] result = new JSONObject[1];
        Backend.getUser(String.valueOf(id), new Backend.GetUserCallback() {
            @Override
            public void onSuccess(JSONObject userData) {
                // optJSONObject returns null when the reply has no "user" object, so such a reply
                // keeps the wait going instead of ending it.
                result[0] = userData.optJSONObject("user");
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        Screens.waitFor(() -> result[0] != null);
        return result[0];
    }

    /** ProfileActivity as ProfileActivity.start opens it. */
    static Activity profile(User user) {
        return Screens.launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", user));
    }

    static Button button(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static void waitForLabel(final Activity activity, final int id, final String label) throws Exception {
        // Both the label and the enabled state must hold, so a button that shows the new label
        // while still disabled does not count yet.
        Screens.waitFor(() -> label.equals(button(activity, id).getText().toString()) && button(activity, id).isEnabled());
    }

    static Callable<Boolean> shows(final ListView list, final String name) {
        // Returned as a Callable so it can be handed to waitFor or checked once with call(); only
        // User items with an equal full name match, and other items are skipped.
        return () -> {
            for (int p = 0; p < list.getCount(); p++) {
                Object item = list.getItemAtPosition(p);
                if (item instanceof User && name.equals(((User) item).getFullName())) return true;
            }
            return false;
        };
    }

    static View userRow(ListView list, String name) throws Exception {
        // Waits for the name to show up first, then finds that same item again to get its row.
        Screens.waitFor(shows(list, name));
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof User && name.equals(((User) item).getFullName())) return row(list, item);
        }
        throw new AssertionError(name);
    }

    // J-PRO-1
    @Test
    public void aNameInTheFeedOpensThatUsersProfileAndFeed() throws Exception {
        int poster = account("view-poster", "Paula", "Poster");
        int photo = FeedJobsTest.photo("view-poster", "Pier");
        account("view", "Vic", "Viewer");
        signInAs("view");
        // Following the poster puts the poster's photo on the viewer's home feed.
        follow(poster);
        MainActivity main = FeedJobsTest.openHome();
        ListView home = main.findViewById(R.id.home_list);
        // Tapping the name on the post opens the poster's profile.
        row(home, waitForPost(home, photo)).findViewById(R.id.tvUsername).performClick();

        Activity profile = Screens.next(main);
        assertEquals(ProfileActivity.class, profile.getClass());
        // The second button reads "Unfollow" because the viewer already follows the poster, and
        // the first button offers a message.
        waitForLabel(profile, R.id.bSecond, "Unfollow");
        Screens.waitFor(() -> "Paula Poster".equals(((TextView) profile.findViewById(R.id.tvUsername)).getText().toString()));
        assertEquals("Message", button(profile, R.id.bFirst).getText().toString());
        ListView feed = profile.findViewById(R.id.feed_list);
        // The profile's own feed lists the poster's photo under the poster's name.
        assertEquals("Paula Poster", text(row(feed, waitForPost(feed, photo)), R.id.tvUsername));
    }

    // J-PRO-2
    @Test
    public void changingMyProfilePhotoAndCoverUploadsThePickedImage() throws Exception {
        int me = account("pic", "Pia", "Picture");
        signInAs("pic");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Screens.png(0xcc3333));
        }
        Activity profile = profile(User.getCurrentUser(RuntimeEnvironment.getApplication()));
        // The first button changes the profile photo and the second the cover; both go through the
        // same picker and upload.
        for (int id : new int[]{R.id.bFirst, R.id.bSecond}) {
            // Toasts are cleared each round, so the wait below sees this round's toast and not the
            // one from the first round.
            ShadowToast.reset();
            profile.findViewById(id).performClick();
            // Runs the click's posted work so that the picker has been started before it is looked
            // up.
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            // Answers the picker with the cached file, as a gallery would.
            shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            waitForToast("Your photo was updated successfully");
        }
        assertEquals("Change photo", button(profile, R.id.bFirst).getText().toString());
        JSONObject mine = described(me);
        // After both uploads the server reports an http URL for the photo and for the cover.
        assertTrue(mine.getString("photo_url").startsWith("http://"));
        assertTrue(mine.getString("cover_url").startsWith("http://"));
    }

    // J-PRO-3
    @Test
    public void followingFromAProfileFlipsTheButtonAndAPrivateUserGetsARequest() throws Exception {
        int open = account("follow-open", "Olga", "Open");
        int shy = account("follow-shy", "Sam", "Shy");
        signInAs("follow-shy");
        // Sets this account's privacy setting; following it later asks for approval and shows
        // "Cancel Request".
        await(done -> Backend.savePrivacySetting(2, done));
        int viewer = account("follow", "Vic", "Viewer");
        signInAs("follow");

        Activity profile = profile(user(open));
        waitForLabel(profile, R.id.bSecond, "Follow");
        // both fetches of the user have answered before the first tap (a later one would reset it)
        Screens.waitFor(() -> "user".equals(Screens.text(profile, R.id.tvUserType)));
        profile.findViewById(R.id.bSecond).performClick();
        waitForLabel(profile, R.id.bSecond, "Unfollow");
        // An accepted follow reads 1 and no follow reads 0 for the viewer; the third tap checks
        // that following again works after unfollowing.
        assertEquals(1, described(open).getInt("following"));
        profile.findViewById(R.id.bSecond).performClick();
        waitForLabel(profile, R.id.bSecond, "Follow");
        assertEquals(0, described(open).getInt("following"));
        profile.findViewById(R.id.bSecond).performClick();
        waitForLabel(profile, R.id.bSecond, "Unfollow");
        assertEquals(1, described(open).getInt("following"));

        Activity shyProfile = profile(user(shy));
        waitForLabel(shyProfile, R.id.bSecond, "Follow");
        Screens.waitFor(() -> "user".equals(Screens.text(shyProfile, R.id.tvUserType)));
        shyProfile.findViewById(R.id.bSecond).performClick();
        waitForLabel(shyProfile, R.id.bSecond, "Cancel Request");
        // The pending request reads 2, and tapping again withdraws it back to 0.
        assertEquals(2, described(shy).getInt("following"));
        shyProfile.findViewById(R.id.bSecond).performClick();
        waitForLabel(shyProfile, R.id.bSecond, "Follow");
        assertEquals(0, described(shy).getInt("following"));

        // the profile is left before the answer comes (one who asked to be friends, so the answer redraws the first button)
        int asker = account("follow-asker", "Ada", "Asker");
        User vic = user(viewer);
        signInAs("follow-asker");
        await(done -> Backend.savePrivacySetting(2, done));
        // The asker sends a friend request to the viewer, so the viewer sees "Requested" on the
        // first button.
        await(done -> Backend.connect(vic, true, done));
        signInAs("follow");
        ActivityController<ProfileActivity> left = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", user(asker))).setup();
        waitForLabel(left.get(), R.id.bFirst, "Requested");
        left.get().findViewById(R.id.bSecond).performClick();
        // The profile is paused, stopped and destroyed right after the tap, before the follow is
        // answered.
        left.pause().stop().destroy();
        // The request still reaches the server; settle then lets the late answer arrive after the
        // screen is gone.
        Screens.waitFor(() -> described(asker).getInt("following") == 2);
        settle();
    }

    // J-PRO-4
    @Test
    public void aFriendRequestFromAProfileIsAcceptedThenUnfriended() throws Exception {
        int ann = account("friend-ann", "Ann", "Asker");
        int ben = account("friend-ben", "Ben", "Buddy");
        // Both accounts get the same privacy setting before the friend request is made.
        for (String name : new String[]{"friend-ann", "friend-ben"}) {
            signInAs(name);
            await(done -> Backend.savePrivacySetting(2, done));
        }

        signInAs("friend-ann");
        Activity bens = profile(user(ben));
        waitForLabel(bens, R.id.bFirst, "Connect");
        bens.findViewById(R.id.bFirst).performClick();
        // The negative button of the confirmation cancels, so the first button stays "Connect" on
        // both the screen and the server.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForLabel(bens, R.id.bFirst, "Connect");
        assertEquals("Connect", described(ben).getString("connection_status"));
        bens.findViewById(R.id.bFirst).performClick();
        // The positive button sends the request, so the sender sees "Pending".
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLabel(bens, R.id.bFirst, "Pending");
        Screens.waitFor(() -> "Pending".equals(described(ben).getString("connection_status")));

        signInAs("friend-ben");
        Activity anns = profile(user(ann));
        // The receiver sees "Requested"; the dialog that the receiver's profile shows is accepted
        // with its positive button.
        waitForLabel(anns, R.id.bFirst, "Requested");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the request is accepted, both the screen and the server say "Unfriend".
        waitForLabel(anns, R.id.bFirst, "Unfriend");
        Screens.waitFor(() -> "Unfriend".equals(described(ann).getString("connection_status")));

        anns.findViewById(R.id.bFirst).performClick();
        // Confirming the unfriend returns both sides to "Connect".
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLabel(anns, R.id.bFirst, "Connect");
        Screens.waitFor(() -> "Connect".equals(described(ann).getString("connection_status")));
    }

    // J-PRO-5
    @Test
    public void communityTabsListRequestsFollowersAndFollowingAndPageOnScroll() throws Exception {
        int me = account("community", "Cora", "Community");
        account("community-fan", "Fay", "Fan");
        signInAs("community-fan");
        // One follower of the main account, then the main account follows 21 others, which is more
        // than a first page holds.
        follow(me);
        signInAs("community");
        for (int i = 0; i < 21; i++) follow(account("community-" + i, "Followed", "Number" + i));

        Activity community = Screens.launch(CommunityActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("user", User.getCurrentUser(RuntimeEnvironment.getApplication())));
        // The requests tab shows this empty message when there are no requests.
        Screens.waitForText(community, "You don't have any requests. Start searching for people or invite them");
        ListView list = community.findViewById(R.id.communityListView);

        community.findViewById(R.id.tvFollowing).performClick();
        Screens.waitFor(shows(list, "Followed Number0"));
        // Number20 is not on the first page; only scrolling to the end loads it.
        assertFalse(shows(list, "Followed Number20").call());
        Screens.scrollToEnd(community);
        Screens.waitFor(shows(list, "Followed Number20"));
        // A second scroll asks for a page past the end, and its empty answer ends paging for this
        // tab.
        Screens.scrollToEnd(community);
        settle();

        community.findViewById(R.id.tvFollowers).performClick();
        Screens.waitFor(shows(list, "Fay Fan"));
        settle();

        // each tab pages again after another tab reached its end
        community.findViewById(R.id.tvFollowing).performClick();
        Screens.waitFor(shows(list, "Followed Number0"));
        Screens.scrollToEnd(community);
        Screens.waitFor(shows(list, "Followed Number20"));

        // two tabs tapped at once: the list and its paging are those of the last one
        community.findViewById(R.id.tvRequests).performClick();
        community.findViewById(R.id.tvFollowing).performClick();
        Screens.waitFor(shows(list, "Followed Number0"));
        Screens.scrollToEnd(community);
        Screens.waitFor(shows(list, "Followed Number20"));

        // a follow answered after another tab was tapped
        userRow(list, "Followed Number0").findViewById(R.id.bFollow).performClick();
        community.findViewById(R.id.tvRequests).performClick();
        Screens.waitForText(community, "You don't have any requests. Start searching for people or invite them");
        settle();
    }

    /** Lets the answers to the list's end-of-list requests arrive (an empty page ends paging). */
    static void settle() throws Exception {
        // Waits 300 ms of real time for answers that are still on their way, then runs what they
        // posted on the main looper.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    // J-PRO-6
    @Test
    public void friendRequestsAreAcceptedOrIgnoredFromTheCommunity() throws Exception {
        int me = account("requests", "Rhea", "Requested");
        int ari = account("requests-ari", "Ari", "Accepted");
        int iggy = account("requests-iggy", "Iggy", "Ignored");
        User rhea = user(me);
        for (String name : new String[]{"requests-ari", "requests-iggy"}) {
            signInAs(name);
            // Both accounts ask the main account to be friends, so two requests are waiting on the
            // requests tab.
            await(done -> Backend.connect(rhea, true, done));
        }
        signInAs("requests");
        Activity community = Screens.launch(CommunityActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .putExtra("user", User.getCurrentUser(RuntimeEnvironment.getApplication())));
        ListView list = community.findViewById(R.id.communityListView);

        userRow(list, "Ari Accepted").findViewById(R.id.bAccept).performClick();
        // The accepted row leaves the list at once, before the server answers, so this check does
        // not wait.
        assertFalse(shows(list, "Ari Accepted").call());
        // On the server the accepted user becomes a friend, shown as "Unfriend".
        Screens.waitFor(() -> "Unfriend".equals(described(ari).getString("connection_status")));

        userRow(list, "Iggy Ignored").findViewById(R.id.bIgnore).performClick();
        // Ignoring the request leaves the other user at "Connect", and with both requests gone the
        // empty message returns.
        Screens.waitFor(() -> "Connect".equals(described(iggy).getString("connection_status")));
        Screens.waitForText(community, "You don't have any requests. Start searching for people or invite them");
    }

    // J-PRO-7
    @Test
    public void reportingAUserSendsTheReasonAndShowsTheReply() throws Exception {
        int troll = account("report-troll", "Tom", "Troll");
        account("report", "Rex", "Reporter");
        signInAs("report");
        Activity profile = profile(user(troll));
        profile.findViewById(R.id.bReport).performClick();
        Activity report = Screens.next(profile);
        assertEquals(ReportUserActivity.class, report.getClass());

        report.findViewById(R.id.bRight).performClick();
        // An empty reason is refused with a toast and nothing is sent.
        assertEquals("Please enter a reason first", ShadowToast.getTextOfLatestToast());

        ((EditText) report.findViewById(R.id.etDescription)).setText("Rude comments");
        report.findViewById(R.id.bRight).performClick();
        String reply = "Thank you. Your report has been sent and we will look into it.";
        waitForToast(reply);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The server's reply shows both as a toast and in a dialog.
        assertTrue(FeedJobsTest.texts(dialog.getWindow().getDecorView()).contains(reply));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog finishes the report screen.
        assertTrue(report.isFinishing());
    }

    // J-PRO-8
    @Test
    public void searchingUsersFromTheMenuListsMatchesThatOpenProfiles() throws Exception {
        account("search-target", "Zebulon", "Searchable");
        account("search", "Sue", "Seeker");
        signInAs("search");
        MainActivity main = Screens.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Screens.waitForText(main, "Home Feed");
        main.findViewById(R.id.main_menu_btn).performClick();
        // Runs the click's posted work so the menu page has been shown.
        ShadowLooper.idleMainLooper();
        // the menu page (the market page has views of the same ids)
        View menu = main.findViewById(R.id.menu_list);
        while (menu.findViewById(R.id.etSearch) == null) menu = (View) menu.getParent();
        EditText search = menu.findViewById(R.id.etSearch);
        search.requestFocus();

        search.setText("Zeb");
        menu.findViewById(R.id.bSearch).performClick();
        // "Zeb" has three letters, below the minimum of four, so a toast refuses the search.
        assertEquals("The minimum search term length is 4 letters", ShadowToast.getTextOfLatestToast());

        search.setText("Zebulon");
        menu.findViewById(R.id.bSearch).performClick();
        ListView users = menu.findViewById(R.id.user_list);
        // Waits for the match in the user list, then taps the name to open that profile.
        userRow(users, "Zebulon Searchable").findViewById(R.id.tvUsername).performClick();
        Activity profile = Screens.next(main);
        assertEquals(ProfileActivity.class, profile.getClass());
        Screens.waitForText(profile, "Zebulon Searchable");
    }
}
