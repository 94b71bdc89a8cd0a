/*
 * Robolectric tests that drive the messaging screens end to end, plus helpers shared with the
 * other jobs tests. Each test makes accounts through Screens, switches the signed-in user with
 * Screens.signIn, and seeds data with Backend calls that ok waits on. It then opens screens
 * through openMenu, tapMenu and the row-tapping helpers and asserts on views that adapters draw
 * fresh. The signed-in user is state shared by every Backend call and screen, so the order of
 * sign-ins decides who posts, who reads and who is looking at the screen.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.ChatActivity;
import com.velvifen.coinaphoto.activities.CreateMessageActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.MessagesActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Message;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.UserCompletionView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesJobsTest extends AppTest {

    // ---- shared by the jobs tests of messages, notifications, wallet and settings ----

    /** A new account on the stand-in server (password "secret1"); returns its id. */
    static int account(String email, String first, String last) throws Exception {
        // The fixed password is the one every Screens.signIn call in these tests passes, so any
        // account made here can be signed into by the other helpers.
        return Screens.server().createAccount(email, "secret1", first, last);
    }

    /**
     * Builds a User from JSON holding only the id, which is all the Backend calls here are given.
     * The checked JSONException from put is rethrown as an AssertionError, so callers need no
     * throws clause.
     */
    static User user(int id) {
        try {
            return new User(new JSONObject().put("id", id));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps a single recipient in the list form that Backend.postChat takes.
     */
    static ArrayList<User> to(int id) {
        ArrayList<User> to = new ArrayList<>();
        to.add(user(id));
        return to;
    }

    /** Runs a Backend call as the signed-in user and waits for its success. */
    static void ok(Consumer<Backend.OnResultCallback> call) throws Exception {
        // The one-slot array lets the anonymous callback write a value the enclosing method can
        // read; null means no answer yet. onSuccess stores "true" or "false" and onError stores
        // the error text, so a failing assert shows which of these came back.
        final String[] result = new String[1];
        call.accept(new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean b) {
                result[0] = String.valueOf(b);
            }

            @Override
            public void onError(String error) {
                result[0] = error;
            }
        });
        Screens.waitFor(() -> result[0] != null);
        assertEquals("true", result[0]);
    }

    /** Signs in, opens the main screen and taps the Menu tab (pager page 4). */
    static Activity openMenu(String email) throws Exception {
        // The sign-in comes first, so the main screen and the menu it opens belong to that user.
        Screens.signIn(email, "secret1");
        final Activity main = Screens.launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Screens.waitForText(main, "Home Feed");
        main.findViewById(R.id.main_menu_btn).performClick();
        Screens.waitFor(() -> main.findViewById(R.id.menu_list) != null);
        // Runs the tasks queued on the main looper, so work posted when the tab switched is done
        // before the caller reads the menu list.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The menu row with that title, as the menu's list draws it. */
    static View menuRow(Activity main, String title) {
        // Each adapter item is a Pair whose second element is the row title. getView with a null
        // convertView inflates a new row that is not attached to the list, and the click listeners
        // come from that call.
        ListView list = (ListView) main.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Pair<?, ?>) list.getAdapter().getItem(i)).second))
                return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no menu row " + title);
    }

    /** Taps the menu row with that title and starts the screen it opens. */
    static Activity tapMenu(Activity main, String title) {
        menuRow(main, title).findViewById(R.id.background).performClick();
        return Screens.next(main);
    }

    /** Taps the row of a list whose drawn texts contain the text. */
    static void tapRow(ListView list, String text) {
        // Rows are rebuilt with getView, and the first row whose joined texts contain the text as
        // a substring wins. For example, "Hello" matches a row that reads "Bea msgList Hello from
        // Bea ".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (rowTexts(row).contains(text)) {
                // Rows without a background view take the click on the row itself.
                View background = row.findViewById(R.id.background);
                (background != null ? background : row).performClick();
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /**
     * Depth-first join of every TextView's text, each followed by a space. Views that neither show
     * text nor hold children add nothing. A group with TextViews "Ann" and "hi" yields "Ann hi ".
     */
    static String rowTexts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                texts.append(rowTexts(group.getChildAt(i)));
        }
        return texts.toString();
    }

    // ---- the jobs ----

    /** Bea writes to Ann and Ann answers, so Ann has one thread with both; Ann is signed in after. */
    private static Activity annsMessages(String name) throws Exception {
        // Emails carry the test's name, so each test gets its own users on the shared server. Bea
        // must be signed in while she posts, and openMenu then switches to Ann.
        int ann = account(name + "-ann@example.com", "Ann", name);
        int bea = account(name + "-bea@example.com", "Bea", name);
        Screens.signIn(name + "-bea@example.com", "secret1");
        ok(cb -> Backend.postChat("Hello from Bea", to(ann), cb));
        Activity menu = openMenu(name + "-ann@example.com");
        Activity messages = tapMenu(menu, "Messages");
        assertEquals(MessagesActivity.class, messages.getClass());
        Screens.waitForText(messages, "Hello from Bea");
        return messages;
    }

    /**
     * Tapping the row starts the chat, which Screens.next hands back. The wait for Bea's text
     * means the thread has loaded before the caller looks at it.
     */
    private static Activity openThread(Activity messages) throws Exception {
        tapRow((ListView) messages.findViewById(R.id.messagesList), "Hello from Bea");
        Activity chat = Screens.next(messages);
        assertEquals(ChatActivity.class, chat.getClass());
        Screens.waitForText(chat, "Hello from Bea");
        return chat;
    }

    // J-MSG-1
    @Test
    public void menuMessagesListsMyThreads() throws Exception {
        Activity messages = annsMessages("msgList");
        assertTrue(Screens.texts(messages).contains("Bea msgList"));
    }

    // J-MSG-2
    @Test
    public void aThreadShowsItsMessagesWithMyOwnOnTheRight() throws Exception {
        Activity messages = annsMessages("msgRead");
        // The first chat is opened only to read the thread id from its "message" extra. Ann then
        // posts into that thread, and a second chat is opened so it loads both messages. Bea's
        // message is at row 0 and Ann's at row 1.
        String thread = ((Message) openThread(messages).getIntent().getSerializableExtra("message")).getThreadId();
        ok(cb -> Backend.postMessage("Hi Bea, Ann here", thread, cb));
        Activity chat = openThread(messages);
        Screens.waitForText(chat, "Hi Bea, Ann here");
        ListView list = (ListView) chat.findViewById(R.id.messagesList);
        View theirs = list.getAdapter().getView(0, null, list);
        View mine = list.getAdapter().getView(1, null, list);
        // The mask keeps only the horizontal bits, so a vertical gravity also set on the layout
        // cannot change the result.
        assertEquals(Gravity.LEFT, ((LinearLayout) theirs.findViewById(R.id.layout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.profilePhoto).getVisibility());
        assertEquals(Gravity.RIGHT, ((LinearLayout) mine.findViewById(R.id.layout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.GONE, mine.findViewById(R.id.profilePhoto).getVisibility());
    }

    // J-MSG-3
    @Test
    public void aReplyIsAppendedAsNowAndReachesTheThread() throws Exception {
        Activity messages = annsMessages("msgReply");
        Activity chat = openThread(messages);
        EditText text = (EditText) chat.findViewById(R.id.etMessage);
        text.setText("Thanks, Bea");
        chat.findViewById(R.id.bSend).performClick();
        // "now" is the time label the chat shows for the reply just sent.
        Screens.waitForText(chat, "now");
        assertTrue(Screens.texts(chat).contains("Thanks, Bea"));
        assertEquals("", text.getText().toString());
        // A freshly opened chat reloads the thread, so seeing the reply there shows it reached the
        // server.
        Screens.waitForText(openThread(messages), "Thanks, Bea");

        // an empty reply is refused on the phone
        chat.findViewById(R.id.bSend).performClick();
        // The earlier send cleared the field, so this second click sends an empty reply and gets
        // the toast.
        assertEquals("Please type a maessage first", ShadowToast.getTextOfLatestToast());
    }

    // J-MSG-3: a reply sent while the thread could not load, and a refused reply answered after leaving
    @Test
    public void aReplyIsSentWhenTheThreadFailedToLoadOrTheChatWasLeft() throws Exception {
        Activity messages = annsMessages("msgOffline");
        tapRow((ListView) messages.findViewById(R.id.messagesList), "Hello from Bea");
        // The intent is taken without starting the activity, so the chat can be built by hand
        // while the server is down.
        Intent intent = shadowOf(messages).getNextStartedActivity();
        Screens.server().stop();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent);
        try {
            // setup runs create, start and resume, so the thread load happens during the outage
            // and fails; the hidden progress bar marks that the failure was handled.
            chat.setup();
            Screens.waitFor(() -> chat.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        } finally {
            // Restarting in finally brings the server back even when the wait fails, so the rest
            // of the test and later tests have it.
            Screens.server().start();
        }
        EditText text = (EditText) chat.get().findViewById(R.id.etMessage);
        text.setText("Back online");
        chat.get().findViewById(R.id.bSend).performClick();
        // An emptied field shows that the send went through once the server was back.
        Screens.waitFor(() -> text.getText().length() == 0);
        Screens.waitForText(openThread(messages), "Back online");

        // spaces pass the phone's check and the server refuses them
        View progress = chat.get().findViewById(R.id.progressBar);
        // A single space is not empty, so it passes the phone's check and goes to the server.
        text.setText(" ");
        chat.get().findViewById(R.id.bSend).performClick();
        // The chat is destroyed before the server answers. The wait then uses the progress view
        // fetched earlier, which gets hidden only once that late answer is handled.
        chat.pause().stop().destroy();
        Screens.waitFor(() -> progress.getVisibility() == View.GONE);
    }

    /** Cid and Dan are friends; Cid is signed in. Returns Dan's id. */
    private static int friends(String name) throws Exception {
        // Each side connects to the other while signed in as itself, and the helper ends with Cid
        // signed in for the caller.
        int cid = account(name + "-cid@example.com", "Cid", name);
        int dan = account(name + "-dan@example.com", "Dan", name);
        Screens.signIn(name + "-cid@example.com", "secret1");
        ok(cb -> Backend.connect(user(dan), true, cb));
        Screens.signIn(name + "-dan@example.com", "secret1");
        ok(cb -> Backend.connect(user(cid), true, cb));
        Screens.signIn(name + "-cid@example.com", "secret1");
        return dan;
    }

    /**
     * Signs in as that user, which stays the current user for whatever runs next.
     */
    private static ArrayList<Message> messagesOf(String email) throws Exception {
        Screens.signIn(email, "secret1");
        final ArrayList<Message> result = new ArrayList<>();
        final boolean[] done = new boolean[1];
        Backend.getMessages(new Backend.GetMessagesCallback() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                result.addAll(messages);
                done[0] = true;
            }

            @Override
            public void onError(String error) {
                // An error also ends the wait and leaves the list empty, so callers get an empty
                // list in that case too.
                done[0] = true;
            }
        });
        Screens.waitFor(() -> done[0]);
        return result;
    }

    // J-MSG-4
    @Test
    public void aNewConversationGoesToTheFriendChosenInTo() throws Exception {
        friends("msgNew");
        Activity menu = openMenu("msgNew-cid@example.com");
        Activity messages = tapMenu(menu, "Messages");
        // bRight on the messages screen opens the screen for writing a new message.
        messages.findViewById(R.id.bRight).performClick();
        final Activity create = Screens.next(messages);
        assertEquals(CreateMessageActivity.class, create.getClass());
        final UserCompletionView to = (UserCompletionView) create.findViewById(R.id.userCompletionView);
        // The completion list is filled asynchronously; Dan, Cid's only friend, should be its
        // single entry.
        Screens.waitFor(() -> to.getAdapter() != null && to.getAdapter().getCount() == 1);
        assertEquals("Dan msgNew", to.getAdapter().getItem(0).toString());

        // Typing "Dan" into the focused field and forcing completion turns the suggestion into a
        // chosen token, which getObjects then holds.
        to.requestFocus();
        to.append("Dan");
        to.performCompletion();
        Screens.waitFor(() -> to.getObjects().size() == 1);
        ((EditText) create.findViewById(R.id.etMessage)).setText("Coffee tomorrow?");
        create.findViewById(R.id.bSend).performClick();
        // The screen finishing is the sign that the send went through.
        Screens.waitFor(create::isFinishing);

        // Reading as Dan proves the message went to the chosen recipient and shows Cid's name.
        ArrayList<Message> dans = messagesOf("msgNew-dan@example.com");
        assertEquals(1, dans.size());
        assertEquals("Coffee tomorrow?", dans.get(0).getMessage());
        assertEquals("Cid msgNew", dans.get(0).getFullname());
    }

    @Test
    public void aRemovedRecipientGetsNoMessageAndEmptyFieldsAreRefused() throws Exception {
        int dan = friends("msgRemove");
        // the profile's Message button opens the screen with the profile's user as recipient
        Activity main = openMenu("msgRemove-cid@example.com");
        // Opening Dan's profile puts a Message button on it, and that button fills in the
        // recipient.
        ProfileActivity.start(main, user(dan));
        Activity profile = Screens.next(main);
        Screens.waitForText(profile, "Message");
        tapText(profile, "Message");
        final Activity create = Screens.next(profile);
        final UserCompletionView to = (UserCompletionView) create.findViewById(R.id.userCompletionView);
        Screens.waitFor(() -> to.getObjects().size() == 1);

        // The recipient is set but the text is empty, so the empty-text check is what answers.
        create.findViewById(R.id.bSend).performClick();
        assertEquals("Please type a message first", ShadowToast.getTextOfLatestToast());

        // With the only token removed and text entered, the missing recipient is now the only
        // fault left.
        to.removeObject(to.getObjects().get(0));
        Screens.waitFor(() -> to.getObjects().isEmpty());
        ((EditText) create.findViewById(R.id.etMessage)).setText("Not for Dan");
        create.findViewById(R.id.bSend).performClick();
        assertEquals("Please choose a recipient", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // Dan's empty list confirms that nothing was posted to him.
        assertTrue(messagesOf("msgRemove-dan@example.com").isEmpty());
    }

    /** Clicks the visible view that shows exactly that text. */
    static void tapText(Activity activity, String text) {
        // Starts from the decor view, so anything drawn in the window can be found.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null)
            throw new AssertionError("no " + text + " on " + activity.getClass().getSimpleName());
        view.performClick();
    }

    private static View find(View view, String text) {
        // A view that is not visible is skipped along with all its children, so text under a
        // hidden parent is never matched. Children are searched in order and the first exact match
        // is returned.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
