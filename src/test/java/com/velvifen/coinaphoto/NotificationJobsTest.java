/*
 * Checks the notifications list and the unread counts in the menu. faysNotices builds the scene:
 * it makes two accounts with a photo each and gives the challenger two tokens. Then, signed in as
 * the challenger, it respects the owner's photo, sends a friend request and sends a duel request,
 * leaving three notifications for the owner. The sign-in, menu and row helpers come from
 * MessagesJobsTest. Each job passes its own prefix so its accounts and their addresses differ from
 * those of the other jobs.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.DuelDetailActivity;
import com.velvifen.coinaphoto.activities.MarketPhotoActivity;
import com.velvifen.coinaphoto.activities.NotificationsActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONObject;
import org.junit.Test;

import static com.velvifen.coinaphoto.MessagesJobsTest.account;
import static com.velvifen.coinaphoto.MessagesJobsTest.ok;
import static com.velvifen.coinaphoto.MessagesJobsTest.openMenu;
import static com.velvifen.coinaphoto.MessagesJobsTest.menuRow;
import static com.velvifen.coinaphoto.MessagesJobsTest.rowTexts;
import static com.velvifen.coinaphoto.MessagesJobsTest.tapMenu;
import static com.velvifen.coinaphoto.MessagesJobsTest.to;
import static com.velvifen.coinaphoto.MessagesJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationJobsTest extends AppTest {

    private static Photo photo(int id) throws Exception {
        // A Photo carrying only its id, built from JSON rather than fetched from the server.
        return new Photo(new JSONObject().put(Photo.PHOTO_ID, String.valueOf(id)));
    }

    /** Fay respects Eve's photo, asks to be her friend and challenges her to a duel. Returns Eve's photo and id. */
    private static int[] faysNotices(String name) throws Exception {
        int eve = account(name + "-eve@example.com", "Eve", name);
        account(name + "-fay@example.com", "Fay", name);
        int evesPhoto = Screens.server().addPhoto(name + "-eve@example.com", "Eve's pier", Screens.png(0x3366cc));
        int faysPhoto = Screens.server().addPhoto(name + "-fay@example.com", "Fay's field", Screens.png(0x33cc66));
        // The challenger is given two tokens, the same amount as the stake passed to the duel
        // request below.
        Screens.server().setTokens(name + "-fay@example.com", 2);
        Screens.signIn(name + "-fay@example.com", "secret1");
        respect(evesPhoto);
        // The connect call with true is the friend request that the list later shows as sent.
        ok(cb -> Backend.connect(user(eve), true, cb));
        Photo challenger = photo(faysPhoto), opponent = photo(evesPhoto);
        ok(cb -> Backend.sendDuelRequest(challenger, opponent, 2, cb));
        // Index 0 is the owner's photo id and index 1 the owner's user id.
        return new int[]{evesPhoto, eve};
    }

    private static void respect(int photoId) throws Exception {
        final boolean[] done = new boolean[1];
        // The "photo" type makes this like a respect of a photo; each call adds another
        // notification for its owner, which J-NOT-3 relies on.
        Backend.like(String.valueOf(photoId), "photo", new Backend.LikeCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                done[0] = true;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        // Blocks until the like has been answered; an error is thrown from inside the callback.
        Screens.waitFor(() -> done[0]);
    }

    private static Activity openNotifications(String name) throws Exception {
        // Opens the menu as the owner and taps Notifications, then waits for the respect row as
        // the sign that the list has loaded.
        Activity notifications = tapMenu(openMenu(name + "-eve@example.com"), "Notifications");
        assertEquals(NotificationsActivity.class, notifications.getClass());
        Screens.waitForText(notifications, "respected your photo");
        return notifications;
    }

    /** The row of the notification list whose text contains the words. */
    private static View row(Activity notifications, String words) {
        ListView list = (ListView) notifications.findViewById(R.id.notification_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse, so rows off screen
            // can be found too and clicks go to this new view's listeners.
            View row = list.getAdapter().getView(i, null, list);
            if (rowTexts(row).contains(words))
                return row;
        }
        // No row on the list contains the words.
        throw new AssertionError("no notification " + words);
    }

    private static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    // J-NOT-1
    @Test
    public void menuNotificationsListsWhatHappenedWithLinkedNames() throws Exception {
        faysNotices("notList");
        Activity notifications = openNotifications("notList");
        String texts = Screens.texts(notifications).toString();
        assertTrue(texts, texts.contains("Fay notList sent you a friend request"));
        assertTrue(texts, texts.contains("Fay notList challenged you to a photo duel"));
        TextView text = (TextView) row(notifications, "respected your photo").findViewById(R.id.tvText);
        Spanned spanned = (Spanned) text.getText();
        // The respect row must hold exactly one link, and it must cover the other user's full
        // name.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("Fay notList", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        String date = ((TextView) row(notifications, "respected your photo").findViewById(R.id.tvDate)).getText().toString();
        // The date text starts with a year, month and day.
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d.*"));
    }

    // J-NOT-2
    @Test
    public void aNotificationOpensItsPersonPhotoOrDuel() throws Exception {
        int photoId = faysNotices("notOpen")[0];
        Activity notifications = openNotifications("notOpen");

        // the name opens the person's profile
        TextView text = (TextView) row(notifications, "sent you a friend request").findViewById(R.id.tvText);
        Spanned spanned = (Spanned) text.getText();
        // Calls the link's click handler directly, as a tap on the name would.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Intent profile = started(notifications);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Fay notOpen", ((User) profile.getSerializableExtra("user")).getFullName());

        // the row of a public photo opens it in the market
        row(notifications, "respected your photo").findViewById(R.id.background).performClick();
        Intent photo = started(notifications);
        assertEquals(MarketPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(String.valueOf(photoId), photo.getStringExtra(MarketPhotoActivity.PHOTO_ID));

        // the row of a duel opens the duel
        row(notifications, "challenged you to a photo duel").findViewById(R.id.background).performClick();
        assertEquals(DuelDetailActivity.class, Screens.next(notifications).getClass());
    }

    private static String badge(Activity main, String title) {
        TextView count = (TextView) menuRow(main, title).findViewById(R.id.tvNotificationCount);
        // A count that is not visible reads as "hidden", so a missing badge can be compared like
        // any other value.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "hidden";
    }

    // J-NOT-3
    @Test
    public void theMenuShowsUnreadCountsAndDuelStats() throws Exception {
        final int[] eve = faysNotices("notCount");
        // One chat message from the challenger gives the owner one unread message.
        ok(cb -> Backend.postChat("Are you there?", to(eve[1]), cb));
        Screens.server().setTokens("notCount-eve@example.com", 17);
        final Activity main = openMenu("notCount-eve@example.com");
        Screens.waitFor(() -> badge(main, "Messages").equals("1"));
        // The three notices from faysNotices give a count of 3, while the wallet shows no badge.
        assertEquals("3", badge(main, "Notifications"));
        assertEquals("hidden", badge(main, "Wallet"));
        View duels = menuRow(main, "");
        assertEquals("17", ((TextView) duels.findViewById(R.id.tvTokensAvailableBottom)).getText().toString());

        // read notifications no longer count; more than nine show as "9+"
        Screens.waitForText(tapMenu(main, "Notifications"), "respected your photo");
        final Activity read = openMenu("notCount-eve@example.com");
        Screens.waitFor(() -> badge(read, "Messages").equals("1"));
        assertEquals("hidden", badge(read, "Notifications"));
        Screens.signIn("notCount-fay@example.com", "secret1");
        // Twenty more respects push the unread count past nine, which the badge shows as "9+".
        for (int i = 0; i < 20; i++)
            respect(eve[0]);
        final Activity many = openMenu("notCount-eve@example.com");
        Screens.waitFor(() -> badge(many, "Notifications").equals("9+"));
    }
}
