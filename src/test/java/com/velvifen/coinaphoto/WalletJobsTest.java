/*
 * Robolectric tests of the wallet screens. openWallet creates an account with helpers from
 * MessagesJobsTest, sets its token count on the server and opens Wallet from the menu. From there
 * the tests reach the balance, the redeem page and the transaction history. turn fakes taps near
 * the edges of a picker's wheels, and after each tap it gives the looper a second. pickTwoYearsAgo
 * and the day-wheel test use it to steer the history's date pickers.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.RedeemTokensActivity;
import com.velvifen.coinaphoto.activities.TransactionsActivity;
import com.velvifen.coinaphoto.activities.WalletActivity;
import com.velvifen.coinaphoto.activities.WebViewActivity;
import com.velvifen.coinaphoto.loaders.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static com.velvifen.coinaphoto.MessagesJobsTest.account;
import static com.velvifen.coinaphoto.MessagesJobsTest.openMenu;
import static com.velvifen.coinaphoto.MessagesJobsTest.rowTexts;
import static com.velvifen.coinaphoto.MessagesJobsTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalletJobsTest extends AppTest {

    /**
     * name is used both as the e-mail's local part and as the last name, so "walHistory" shows in
     * history rows as "Gil walHistory". The tokens are set after the menu opens but before Wallet
     * is tapped, so the wallet screen has to read the new count.
     */
    private static Activity openWallet(String name, int tokens) throws Exception {
        account(name + "@example.com", "Gil", name);
        Activity main = openMenu(name + "@example.com");
        Screens.server().setTokens(name + "@example.com", tokens);
        Activity wallet = tapMenu(main, "Wallet");
        assertEquals(WalletActivity.class, wallet.getClass());
        return wallet;
    }

    // J-WAL-1
    @Test
    public void menuWalletShowsTheBalanceWithRedeemAndHistory() throws Exception {
        Activity wallet = openWallet("walOpen", 25);
        Screens.waitForText(wallet, "25 tokens");
        // 25 tokens must show as "$5.00", which fixes the rate at 20 cents a token.
        assertEquals("$5.00", ((TextView) wallet.findViewById(R.id.wallet_value)).getText().toString());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.wallet_redeem_tokens_btn).getVisibility());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.wallet_history_btn).getVisibility());
    }

    // J-WAL-2
    @Test
    public void redeemOpensTheHelpCenterInTheApp() throws Exception {
        Activity wallet = openWallet("walRedeem", 5);
        wallet.findViewById(R.id.wallet_redeem_tokens_btn).performClick();
        Activity redeem = Screens.next(wallet);
        assertEquals(RedeemTokensActivity.class, redeem.getClass());
        redeem.findViewById(R.id.bRedeem).performClick();
        Activity page = Screens.next(redeem);
        assertEquals(WebViewActivity.class, page.getClass());
        Screens.waitForText(page, "Redeem Tokens");
        WebView web = (WebView) page.findViewById(R.id.webView);
        // The help-center URL is compared as an exact string with the last URL the WebView shadow
        // recorded.
        assertEquals("https://www.coinaphoto.com/help-center", shadowOf(web).getLastLoadedUrl());
    }

    /** Taps a wheel of the picker at its top (two items back) or its bottom (two on), as often as given. */
    private static void turn(View picker, int wheelId, boolean down, int taps) {
        View wheel = picker.findViewById(wheelId);
        // Taps one pixel inside the top or bottom edge. This needs the wheel to be laid out: with
        // a height of 0, a bottom tap would land at y = -1.
        float y = down ? wheel.getHeight() - 1 : 1;
        for (int i = 0; i < taps; i++) {
            long now = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
            // A DOWN and an UP at the same point, 50 ms apart, make a tap rather than a drag.
            wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
            // One second of looper time lets the wheel's scroll settle before the next tap.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Opens a date picker with its button and taps the top of its year wheel, two years back. */
    private static void pickTwoYearsAgo(Activity screen, int button, int picker) {
        screen.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        View picked = screen.findViewById(picker);
        turn(picked, R.id.yearsLoopView, false, 1);
        // Done closes the picker and writes the chosen date into the button's text.
        picked.findViewById(R.id.bDone).performClick();
    }

    // J-WAL-3
    @Test
    public void historyListsTransfersInTheChosenDates() throws Exception {
        Activity wallet = openWallet("walHistory", 5);
        account("walPoster@example.com", "Pia", "walPoster");
        int photo = Screens.server().addPhoto("walPoster@example.com", "Pia's pond", Screens.png(0x3366cc));
        final String[] gifted = new String[1];
        // The gift goes straight through Backend, not the UI, to make exactly one transfer. The
        // array lets the anonymous callback hand back likeCount, and onError fails the test with
        // the error text.
        Backend.giftToken(String.valueOf(photo), "photo", new Backend.GiftTokenCallback() {
            @Override
            public void onSuccess(String message, String likeCount) {
                gifted[0] = likeCount;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        Screens.waitFor(() -> gifted[0] != null);
        wallet.findViewById(R.id.wallet_history_btn).performClick();
        final Activity history = Screens.next(wallet);
        assertEquals(TransactionsActivity.class, history.getClass());
        final ListView list = (ListView) history.findViewById(R.id.transactionsList);
        // Waits both for the adapter and for exactly one row, the gift just made.
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        String row = rowTexts(list.getAdapter().getView(0, null, list));
        assertTrue(row, row.contains("Gil walHistory") && row.contains("Pia walPoster") && row.contains("Token gift"));

        // Two years before today, by the device calendar, where a tap at the top of each year
        // wheel is expected to land.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2);
        pickTwoYearsAgo(history, R.id.bFromDate, R.id.fromDatePicker);
        pickTwoYearsAgo(history, R.id.bToDate, R.id.toDatePicker);
        assertTrue(Screens.texts(history).toString(), rowTexts(history.findViewById(R.id.bToDate)).trim().endsWith(year));
        history.findViewById(R.id.bFind).performClick();
        // Both dates now lie two years back, so today's gift falls outside the range and the list
        // must become empty.
        Screens.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.GONE, history.findViewById(R.id.toDatePicker).getVisibility());
    }

    // J-WAL-3: the month wheel ends at December, and the day wheel offers the days of the chosen month
    @Test
    public void theDayWheelFollowsTheChosenMonth() throws Exception {
        Activity wallet = openWallet("walDays", 5);
        wallet.findViewById(R.id.wallet_history_btn).performClick();
        Activity history = Screens.next(wallet);
        history.findViewById(R.id.bFromDate).performClick();
        ShadowLooper.idleMainLooper();
        View picker = history.findViewById(R.id.fromDatePicker);
        // Holds today's date until it is set to 1 February of the same year below.
        Calendar february = Calendar.getInstance();
        int year = february.get(Calendar.YEAR);
        // Six bottom taps move the month wheel 12 steps on, enough to reach December from any
        // month. Sixteen taps move the day wheel 32 steps, past day 31. The button then reads
        // "31-12-<year>".
        turn(picker, R.id.monthsLoopView, true, 6);
        turn(picker, R.id.daysLoopView, true, 16);
        assertEquals("31-12-" + year, Screens.text(history, R.id.bFromDate));

        // Going 32 days back reaches day 1, and 10 months back from December gives February. Then
        // 32 days on stop at February's last day, 28 or 29, as getActualMaximum gives for this
        // year.
        turn(picker, R.id.daysLoopView, false, 16);
        turn(picker, R.id.monthsLoopView, false, 5);
        turn(picker, R.id.daysLoopView, true, 16);
        february.set(year, Calendar.FEBRUARY, 1);
        assertEquals(february.getActualMaximum(Calendar.DAY_OF_MONTH) + "-02-" + year, Screens.text(history, R.id.bFromDate));
    }
}
