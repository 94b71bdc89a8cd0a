/*
 * Checks the comments screen opened from a feed row, from a duel's detail and directly, against
 * the server and the Backend client. Accounts, photos, follows and sign-ins come from helpers in
 * FeedJobsTest and ProfileJobsTest, and data set up without the screens is posted through Backend
 * with await. Each test drives CommentsActivity with post() and reads its list with comments(),
 * waiting on the list or on toasts because sends are answered after the click returns. The screens
 * that opened the comments are checked afterwards, since a posted comment must also change their
 * counts.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.CommentsActivity;
import com.velvifen.coinaphoto.activities.DuelDetailActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Comment;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.Photo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.velvifen.coinaphoto.FeedJobsTest.account;
import static com.velvifen.coinaphoto.FeedJobsTest.email;
import static com.velvifen.coinaphoto.FeedJobsTest.follow;
import static com.velvifen.coinaphoto.FeedJobsTest.photo;
import static com.velvifen.coinaphoto.FeedJobsTest.row;
import static com.velvifen.coinaphoto.FeedJobsTest.text;
import static com.velvifen.coinaphoto.FeedJobsTest.waitForPost;
import static com.velvifen.coinaphoto.Screens.waitForToast;
import static com.velvifen.coinaphoto.ProfileJobsTest.await;
import static com.velvifen.coinaphoto.ProfileJobsTest.signInAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reading and posting comments on photos and duels. */
public class CommentsJobsTest extends AppTest {

    /** The comment texts on the screen's list, newest first. */
    static ArrayList<String> comments(Activity activity) {
        ListView list = activity.findViewById(R.id.comments_list);
        ArrayList<String> texts = new ArrayList<>();
        // The adapter is checked on every pass, so a list that has no adapter yet reads as empty
        // instead of failing; items are read in adapter order and cast to Comment.
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
            texts.add(((Comment) list.getAdapter().getItem(p)).getText());
        }
        return texts;
    }

    /**
     * Sets the message and clicks send without running the looper; callers then wait for the list
     * or a toast, except the empty-text check, whose toast is read at once.
     */
    static void post(Activity comments, String text) {
        ((TextView) comments.findViewById(R.id.comments_message)).setText(text);
        comments.findViewById(R.id.comments_send_btn).performClick();
    }

    static Photo photoOf(int id) throws Exception {
        // Only photo_id is set, as a string; the duel test passes these photos to
        // Backend.sendDuelRequest.
        return new Photo(new JSONObject().put("photo_id", String.valueOf(id)));
    }

    // J-COM-1, J-COM-2
    @Test
    public void commentsOnAFeedPhotoAreReadAndANewOneGoesOnTopAndIntoTheFeedRow() throws Exception {
        int poster = account("comment-poster", "Paula", "Poster");
        int photo = photo("comment-poster", "Pier");
        account("comment-fan", "Fay", "Fan");
        signInAs("comment-fan");
        String id = String.valueOf(photo);
        // The fan comments through Backend before the viewer's account is made, so the viewer's
        // screen has one comment to load.
        await(done -> Backend.postComment("Lovely light", null, "photo", id, "photo", id, null, done));

        account("comment", "Vic", "Viewer");
        signInAs("comment");
        // The viewer follows the poster, so the photo reaches the viewer's home feed.
        follow(poster);
        MainActivity main = FeedJobsTest.openHome();
        ListView home = main.findViewById(R.id.home_list);
        FeedItem item = waitForPost(home, photo);
        // The comment-count text on the photo's row opens the comments for that item.
        row(home, item).findViewById(R.id.tvComments).performClick();
        Activity comments = Screens.next(main);
        assertEquals(CommentsActivity.class, comments.getClass());
        Screens.waitFor(() -> comments(comments).contains("Lovely light"));
        // The commenter's name is shown next to the loaded comment.
        Screens.waitForText(comments, "Fay Fan");

        post(comments, "");
        // An empty message is refused on the click itself, so the toast is read without waiting.
        assertEquals("Please type a comment first", ShadowToast.getTextOfLatestToast());
        post(comments, "Great shot");
        // Two comments means the new one was added to the one already loaded; the next checks put
        // it at position 0 and show the field emptied for the next message.
        Screens.waitFor(() -> comments(comments).size() == 2);
        assertEquals("Great shot", comments(comments).get(0));
        assertEquals("", ((TextView) comments.findViewById(R.id.comments_message)).getText().toString());
        // The feed row behind the comments screen now counts two comments, so posting also updates
        // the feed item.
        assertEquals("2 Comments", text(row(home, item), R.id.tvComments));
    }

    // J-COM-2: a comment posted while the comments could not load
    @Test
    public void aCommentPostedWhenTheCommentsFailedToLoadGoesOnTop() throws Exception {
        account("comment-offline", "Olli", "Offline");
        int photo = photo("comment-offline", "Quay");
        signInAs("comment-offline");
        // The server is down while the screen loads, so loading the comments fails; it is started
        // again in finally, so later tests find it running even if the wait throws.
        Screens.server().stop();
        Activity comments;
        try {
            // Launched directly with a FeedItem whose JSON sets only modelId and modelName.
            comments = Screens.launch(CommentsActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                    .putExtra("feedItem", new FeedItem(new JSONObject().put("modelId", photo).put("modelName", "photo"))));
            waitForToast("Error loading comments, please try again later");
        } finally {
            Screens.server().start();
        }
        // With the server back, the post succeeds and shows in the list even though the list never
        // loaded.
        post(comments, "Still here");
        Screens.waitFor(() -> comments(comments).contains("Still here"));
    }

    // J-COM-3
    @Test
    public void commentingOnADuelFromItsDetailRefreshesTheArenaRow() throws Exception {
        account("duel-bob", "Bob", "Opponent");
        int bobPhoto = photo("duel-bob", "Bob's bay");
        account("duel-amy", "Amy", "Challenger");
        int amyPhoto = photo("duel-amy", "Amy's arch");
        // Both players get one token before the challenge is sent.
        Screens.server().setTokens(email("duel-amy"), 1);
        Screens.server().setTokens(email("duel-bob"), 1);
        signInAs("duel-amy");
        Photo amys = photoOf(amyPhoto), bobs = photoOf(bobPhoto);
        // Amy challenges Bob with her photo against his; Bob then reads his duels and accepts the
        // first one returned.
        await(done -> Backend.sendDuelRequest(amys, bobs, 1, done));
        signInAs("duel-bob");
        final Duel[] pending = new Duel[1];
        Backend.getMyDuels(1, 0, new Backend.OnMyDuelsCallback() {
            @Override
            public void onSuccess(ArrayList<Duel> duels) {
                pending[0] = duels.get(0);
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        Screens.waitFor(() -> pending[0] != null);
        await(done -> Backend.acceptDuel(pending[0].getId(), done));

        // A third account views the arena, so the comment comes from someone who is neither
        // player.
        account("duel-fan", "Fay", "Fan");
        signInAs("duel-fan");
        MainActivity main = Screens.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Screens.waitForText(main, "Home Feed");
        // The duels button switches the main screen to its arena list.
        main.findViewById(R.id.main_photo_duels_btn).performClick();
        ListView arena = main.findViewById(R.id.duelList);
        // Waits until the accepted duel is listed in the arena, found by its id.
        Screens.waitFor(() -> arenaDuel(arena, pending[0].getId()) != null);
        row(arena, arenaDuel(arena, pending[0].getId())).performClick();
        Activity detail = Screens.next(main);
        assertEquals(DuelDetailActivity.class, detail.getClass());
        // The detail's comments button carries the count, which is zero before anything is posted.
        Screens.waitFor(() -> "Comments (0)".equals(((TextView) detail.findViewById(R.id.bDuelComments)).getText().toString()));

        detail.findViewById(R.id.bDuelComments).performClick();
        Activity comments = Screens.next(detail);
        assertEquals(CommentsActivity.class, comments.getClass());
        // The post waits until the list has an adapter, so loading the empty list has finished
        // before the new comment is added.
        Screens.waitFor(() -> ((ListView) comments.findViewById(R.id.comments_list)).getAdapter() != null);
        post(comments, "Amy wins");
        Screens.waitFor(() -> comments(comments).contains("Amy wins"));
        // After the post, both the Duel object behind the arena row and the detail's button show
        // one comment.
        Screens.waitFor(() -> arenaDuel(arena, pending[0].getId()).getNumOfComments() == 1);
        assertEquals("Comments (1)", ((TextView) detail.findViewById(R.id.bDuelComments)).getText().toString());
    }

    /**
     * Scans the arena list, skipping items that are not Duel, and returns the duel with the given
     * id, or null while it is not listed.
     */
    static Duel arenaDuel(ListView arena, String id) {
        for (int p = 0; p < arena.getCount(); p++) {
            Object item = arena.getItemAtPosition(p);
            if (item instanceof Duel && id.equals(((Duel) item).getId())) return (Duel) item;
        }
        return null;
    }

    // error path: comments on something that isn't there
    @Test
    public void commentsOnAPhotoThatIsGoneShowAnErrorAndKeepTheText() throws Exception {
        account("comment-gone", "Gil", "Gone");
        signInAs("comment-gone");
        // 999999 is relied on as an id that no photo on the server holds, so the load is refused.
        Activity comments = Screens.launch(CommentsActivity.class, new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("feedItem", new FeedItem(new JSONObject().put("modelId", 999999).put("modelName", "photo"))));
        waitForToast("Error loading comments, please try again later");
        post(comments, "Hello?");
        // The send fails too; the typed text stays in the field for another try, and the list
        // stays empty.
        waitForToast("We failed to send your comment, please try again later");
        assertEquals("Hello?", ((TextView) comments.findViewById(R.id.comments_message)).getText().toString());
        assertTrue(comments(comments).isEmpty());
    }
}
