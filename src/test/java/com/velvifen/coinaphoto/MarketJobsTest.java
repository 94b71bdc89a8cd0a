/*
 * Exercises the market: the recent and popular grids, search by words and category, a photo's
 * page, paid downloads, and selling both a picked photo and an album photo. Tests set up accounts
 * and photos on the server from Screens.server(), sign in, then drive real activities and poll
 * with Screens.waitFor until asynchronous answers reach the views. The helpers read grids through
 * their inner PhotoAdapter, answer multi-choice dialogs, and query the server through Backend, so
 * assertions can check the server's record as well as the screen.
 */
package com.velvifen.coinaphoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.MarketPhotoActivity;
import com.velvifen.coinaphoto.activities.MarketUploadActivity;
import com.velvifen.coinaphoto.activities.MarketdDownloadActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.adapters.PhotoAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.MultiSelectSpinner;
import com.weigan.loopview.LoopView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import standin.StandInServer;

import static com.velvifen.coinaphoto.Screens.text;
import static com.velvifen.coinaphoto.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J-MKT-1 to J-MKT-11: the market grid, search, a photo's page, downloads, uploads and selling. */
public class MarketJobsTest extends AppTest {

    // ---- helpers ----

    /** A new account; its e-mail. */
    static String account(String name) throws Exception {
        // The address is the lower-cased name. The name also becomes the first name, with the last
        // name "Tester", which later assertions read as, for example, "Lena Tester".
        String email = name.toLowerCase() + "@market.example";
        Screens.server().createAccount(email, "secret1", name, "Tester");
        return email;
    }

    static int photo(String email, String title, int rgb) throws Exception {
        // Returns the new photo's id; rgb sets the image's pixels, so photos differ in image as
        // well as title.
        return Screens.server().addPhoto(email, title, Screens.png(rgb));
    }

    static MainActivity mainScreen() throws Exception {
        final MainActivity main = Screens.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The grid exists before the market tab opens. Waiting for its adapter means the screen
        // has finished setting it up.
        Screens.waitFor(() -> grid(main, R.id.market_photos) != null && grid(main, R.id.market_photos).getOriginalAdapter() != null);
        return main;
    }

    static GridViewWithHeaderAndFooter grid(Activity activity, int id) {
        return (GridViewWithHeaderAndFooter) activity.findViewById(id);
    }

    /** The ids of the photos a grid shows, in order. */
    static List<String> ids(GridViewWithHeaderAndFooter grid) {
        List<String> ids = new ArrayList<>();
        // getOriginalAdapter returns the PhotoAdapter without the header and footer wrapper, so
        // index 0 is the first photo.
        PhotoAdapter adapter = (PhotoAdapter) grid.getOriginalAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            ids.add(adapter.getItem(i).getPhotoId());
        return ids;
    }

    static void waitForCount(final GridViewWithHeaderAndFooter grid, final int count) throws Exception {
        // At least count, because more items may arrive between polls.
        Screens.waitFor(() -> grid.getOriginalAdapter().getCount() >= count);
    }

    static MarketPhotoActivity photoPage(int id, String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketPhotoActivity.class)
                .putExtra(MarketPhotoActivity.PHOTO_ID, String.valueOf(id));
        MarketPhotoActivity page = Screens.launch(MarketPhotoActivity.class, intent);
        // The page fills in after the server answers, so the test waits for the title to appear.
        Screens.waitForText(page, title);
        return page;
    }



    static JSONObject serverPhoto(String id) throws Exception {
        final JSONObject[] result = new JSONObject[1];
        // The popular test relies on each of these fetches counting as a view of the photo.
        Backend.image(id, new Backend.ImageCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                result[0] = json;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        Screens.waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Ticks the item of a multi-choice spinner's dialog that has the given text (once it is there), then OK. */
    static void choose(final MultiSelectSpinner spinner, final String item) throws Exception {
        // The dialog is opened anew on each poll because its items load asynchronously. A dialog
        // without the item is dismissed before the next try.
        Screens.waitFor(() -> {
            spinner.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = dialog.getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (item.equals(list.getAdapter().getItem(i).toString())) {
                    // Ticks position i. The view is null because the list handles the click by
                    // position.
                    list.performItemClick(null, i, i);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
            }
            dialog.dismiss();
            return false;
        });
        // Lets the spinner apply the choice made with OK.
        ShadowLooper.idleMainLooper();
    }

    /** The feed row that offers Sell, scrolled into view, or null. */
    static View sellRow(ListView feed) {
        for (int p = 0; p < feed.getCount(); p++) {
            Object item = feed.getItemAtPosition(p);
            // Stops at the first item that canSellPhoto. It returns null if that row's Sell button
            // is hidden, so callers can wait for the button to show, or later to vanish.
            if (item instanceof FeedItem && ((FeedItem) item).canSellPhoto()) {
                feed.setSelection(p);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                View row = feed.getChildAt(p - feed.getFirstVisiblePosition());
                return row.findViewById(R.id.bSell).getVisibility() == View.VISIBLE ? row : null;
            }
        }
        return null;
    }

    static void waitForDialog(final String title) throws Exception {
        // String.valueOf turns a missing title into "null", so equals never throws while the
        // dialog is not there yet.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    // ---- jobs ----

    // J-MKT-1
    @Test
    public void theMarketTabShowsRecentPhotosAndLoadsMoreOnScroll() throws Exception {
        String seller = account("Mira");
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < 13; i++)
            mine.add(0, String.valueOf(photo(seller, "Market shot " + i, 0x336699 + i)));
        Screens.signIn(seller, "secret1");

        MainActivity main = mainScreen();
        main.findViewById(R.id.main_market_btn).performClick();
        GridViewWithHeaderAndFooter grid = grid(main, R.id.market_photos);
        // The first page holds twelve photos; the thirteenth comes only after a scroll.
        waitForCount(grid, 12);
        assertEquals(mine.subList(0, 12), ids(grid).subList(0, 12));
        Screens.scrollToEnd(main);
        waitForCount(grid, 13);
        assertEquals(mine.get(12), ids(grid).get(12));

        // a tap on a thumbnail opens that photo's page
        grid.setSelection(0);
        ShadowLooper.idleMainLooper();
        grid.getChildAt(0).findViewById(R.id.photo).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MarketPhotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ids(grid).get(0), started.getStringExtra(MarketPhotoActivity.PHOTO_ID));
    }

    // J-MKT-2
    @Test
    public void popularShowsTheMostViewedPhotoFirstAndRecentSwitchesBack() throws Exception {
        String seller = account("Pablo");
        int viewed = photo(seller, "Much viewed", 0x884422);
        int fresh = photo(seller, "Brand new", 0x228844);
        Screens.signIn(seller, "secret1");
        // A hundred fetches make the older photo the most viewed.
        for (int i = 0; i < 100; i++)
            serverPhoto(String.valueOf(viewed));

        MainActivity main = mainScreen();
        main.findViewById(R.id.main_market_btn).performClick();
        GridViewWithHeaderAndFooter grid = grid(main, R.id.market_photos);
        waitForCount(grid, 2);
        // Recent is the default tab, so the newer photo leads.
        assertEquals(String.valueOf(fresh), ids(grid).get(0));

        main.findViewById(R.id.market_popular).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.market_popular_indicator).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.market_recent_indicator).getVisibility());
        Screens.waitFor(() -> grid.getOriginalAdapter().getCount() > 0);
        assertEquals(String.valueOf(viewed), ids(grid).get(0));

        main.findViewById(R.id.market_recent).performClick();
        Screens.waitFor(() -> grid.getOriginalAdapter().getCount() > 0);
        assertEquals(String.valueOf(fresh), ids(grid).get(0));
        List<String> recent = ids(grid);

        // back to Recent while Popular's page is on its way: only Recent's page is shown
        main.findViewById(R.id.market_popular).performClick();
        main.findViewById(R.id.market_recent).performClick();
        // Waits a fixed second so that a late Popular answer would have arrived; the grid must
        // still match Recent's ids.
        final long settled = System.currentTimeMillis() + 1000;
        Screens.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(recent, ids(grid));
    }

    // J-MKT-3
    @Test
    public void searchFindsPhotosByWordAndCategoryAndPagesOnScroll() throws Exception {
        String seller = account("Sven");
        List<String> puffins = new ArrayList<>();
        for (int i = 0; i < 13; i++)
            puffins.add(String.valueOf(photo(seller, "Svenpuffin " + i, 0x111111 * (i % 8))));
        Screens.signIn(seller, "secret1");
        HashMap<String, String> animals = new HashMap<>();
        // Form field for the first category; category 3 is set on puffins.get(4) only, so the
        // category search below must return just that photo.
        animals.put("cp_gallerybundle_galleryitem[categories][0]", "3");
        final boolean[] updated = new boolean[1];
        Backend.updatedImage(puffins.get(4), animals, new Backend.UpdateImageCallback() {
            @Override
            public void onSuccess(Boolean ok) {
                updated[0] = ok;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        Screens.waitFor(() -> updated[0]);

        MainActivity main = mainScreen();
        main.findViewById(R.id.main_market_btn).performClick();
        EditText search = (EditText) main.findViewById(R.id.etSearch);
        // Focusing the field must reveal the search options.
        search.requestFocus();
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchOptions).getVisibility());
        search.setText("svenpuffin");
        main.findViewById(R.id.bSearch).performClick();
        GridViewWithHeaderAndFooter results = grid(main, R.id.market_search_photos);
        waitForCount(results, 12);
        Screens.scrollToEnd(main);
        waitForCount(results, 13);
        assertTrue(ids(results).containsAll(puffins));

        // the category picker: a tap on "Animals", two rows below the first one
        main.findViewById(R.id.bCategory).performClick();
        ShadowLooper.idleMainLooper();
        LoopView wheel = (LoopView) main.findViewById(R.id.loopView);
        // The wheel shows five rows, with the selected one in the middle. For a height of 500, row
        // is 100 and y is 250 + 200 = 450, two rows under the centre.
        float row = wheel.getHeight() / 5f;
        float y = wheel.getHeight() / 2f + 2 * row;
        // A down and an up at the same point, 10 ms apart, read as a tap on that row.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, y, 0));
        // A second of looper time lets the wheel settle on the tapped row.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Animals", ((TextView) main.findViewById(R.id.bCategory)).getText().toString());
        main.findViewById(R.id.bSearch).performClick();
        // Exactly one result: the photo given that category.
        Screens.waitFor(() -> results.getOriginalAdapter().getCount() == 1);
        assertEquals(puffins.get(4), ids(results).get(0));

        // a search the server refuses (its session is gone) shows the server's reason
        ((App) App.getAppContext()).setAuthToken("expired");
        main.findViewById(R.id.bSearch).performClick();
        waitForToast("Please sign in first.");
    }

    // J-MKT-4
    @Test
    public void aWebLinkOpensThePhotoAfterASilentTwitterSignIn() throws Exception {
        String seller = account("Lena");
        int id = photo(seller, "Linked lake", 0x2255aa);
        App app = (App) App.getAppContext();
        // With Twitter as the last provider and no session, opening a link first starts that
        // provider's sign-in.
        app.setLastLoginProvider("Twitter");

        // A view intent with the photo id in its path; setClass routes it straight to the photo
        // page.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.coinaphoto.com/photos/" + id + "/linked-lake"));
        link.setClass(app, MarketPhotoActivity.class);
        MarketPhotoActivity page = Screens.launch(MarketPhotoActivity.class, link);
        Intent signIn = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("stub.twitter.SIGN_IN", signIn.getAction());
        // Answers the sign-in as a success carrying an account name, after which the page loads
        // the photo.
        shadowOf(page).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("account", "lenafan"));

        Screens.waitForText(page, "Linked lake");
        assertEquals("Lena Tester", text(page, R.id.market_photo_user_name));
        // A new photo has no respects and no comments.
        assertEquals("0", text(page, R.id.market_photo_user_respect_count));
        assertEquals("0", text(page, R.id.market_photo_user_comments_count));
    }

    // J-MKT-5
    @Test
    public void theFavouriteButtonAddsAndRemovesTheFavourite() throws Exception {
        String seller = account("Fiona");
        int id = photo(seller, "Fond field", 0x55aa22);
        String buyer = account("Fred");
        Screens.signIn(buyer, "secret1");

        MarketPhotoActivity page = photoPage(id, "Fond field");
        TextView favourite = (TextView) page.findViewById(R.id.market_photo_make_favorite);
        // The label before any tap.
        assertEquals("Add to favourites", favourite.getText().toString());
        favourite.performClick();
        Screens.waitFor(() -> favourite.getText().toString().equals("In favourites"));
        // The text colour changes along with the state.
        assertEquals(page.getResources().getColor(R.color.amber_orange), favourite.getCurrentTextColor());

        // the state is the server's: a new visit shows it, and a second tap removes it
        page = photoPage(id, "Fond field");
        TextView again = (TextView) page.findViewById(R.id.market_photo_make_favorite);
        assertEquals("In favourites", again.getText().toString());
        again.performClick();
        Screens.waitFor(() -> again.getText().toString().equals("Add to favourites"));
    }

    // J-MKT-6
    @Test
    public void reportingAPhotoAsksFirstThenShowsTheServersReply() throws Exception {
        String seller = account("Rory");
        int id = photo(seller, "Rude sign", 0xaa2222);
        Screens.signIn(account("Rita"), "secret1");

        MarketPhotoActivity page = photoPage(id, "Rude sign");
        // Opens the report confirmation on this page.
        page.findViewById(R.id.bRight).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to report this photo?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Thank you. The photo has been reported and we will review it.");
    }

    // J-MKT-7
    @Test
    public void theOwnerAnswersTheModelReleaseQuestionsAndTheLabelFollows() throws Exception {
        String owner = account("Olga");
        int id = photo(owner, "Olga's portrait", 0xcc9977);
        Screens.signIn(owner, "secret1");

        MarketPhotoActivity page = photoPage(id, "Olga's portrait");
        // The owner sees the first question.
        assertEquals(View.VISIBLE, page.findViewById(R.id.question1).getVisibility());
        ((CheckBox) page.findViewById(R.id.cbQuestion1)).performClick();
        // Each answer is saved on the server: modelReleaseId goes 1, 2, 3 as the questions are
        // ticked in turn, and falls back to 1 when the second is unticked.
        String notRequired = page.getString(R.string.model_release_standard_not_required);
        assertEquals(notRequired, text(page, R.id.tvPhotoLicense));
        Screens.waitFor(() -> "1".equals(serverPhoto(String.valueOf(id)).getString("modelReleaseId")));
        // a person confirmed, then the person question unchecked: back to not required
        ((CheckBox) page.findViewById(R.id.cbQuestion2)).performClick();
        Screens.waitFor(() -> "2".equals(serverPhoto(String.valueOf(id)).getString("modelReleaseId")));
        ((CheckBox) page.findViewById(R.id.cbQuestion3)).performClick();
        Screens.waitFor(() -> "3".equals(serverPhoto(String.valueOf(id)).getString("modelReleaseId")));
        ((CheckBox) page.findViewById(R.id.cbQuestion2)).performClick();
        assertEquals(notRequired, text(page, R.id.tvPhotoLicense));
        Screens.waitFor(() -> "1".equals(serverPhoto(String.valueOf(id)).getString("modelReleaseId")));

        page = photoPage(id, "Olga's portrait");
        // A fresh page reads the saved answer back from the server.
        assertTrue(((CheckBox) page.findViewById(R.id.cbQuestion1)).isChecked());
        assertEquals(notRequired, text(page, R.id.tvPhotoLicense));

        // another member sees the release, not the questions
        Screens.signIn(account("Otto"), "secret1");
        page = photoPage(id, "Olga's portrait");
        // Another member sees only the release label.
        assertEquals(View.GONE, page.findViewById(R.id.question1).getVisibility());
        assertEquals("Model release not required", text(page, R.id.tvModelRelease));
    }

    // J-MKT-8
    @Test
    public void theLicenceAndModelReleaseRowsExplainThemselves() throws Exception {
        int id = photo(account("Hugo"), "Help me", 0x7777cc);
        Screens.signIn(account("Hanna"), "secret1");

        MarketPhotoActivity page = photoPage(id, "Help me");
        // The licence row shows its description in an alert.
        page.findViewById(R.id.photoLicenseLayout).performClick();
        assertEquals(page.getString(R.string.photo_license_description),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        page.findViewById(R.id.modelReleaseInfoLayout).performClick();
        // The model release row uses a dialog whose message is read from its android.R.id.message
        // view.
        Dialog info = ShadowDialog.getLatestDialog();
        String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("A model release is a legal document"));
    }

    // J-MKT-9
    @Test
    public void downloadingASizePaysItsPriceAndSavesThePngInDownloads() throws Exception {
        String seller = account("Dora");
        StandInServer server = Screens.server();
        // A 2600 by 2000 image. Sizes keep its ratio: 640 × 2000 / 2600 ≈ 492.3 is shown as 492,
        // and 1280 gives 984.6, shown as 985.
        int id = server.addPhoto(seller, "Dunes", Screens.png(0xddbb66, 2600, 2000));
        String buyer = account("Dan");
        // Sixty tokens pay for Small at 25, which leaves 35, too few for Medium at 50.
        server.setTokens(buyer, 60);
        Screens.signIn(buyer, "secret1");
        // Saving to the public Downloads folder needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MarketPhotoActivity page = photoPage(id, "Dunes");
        page.findViewById(R.id.market_photo_download_btn).performClick();
        Activity download = Screens.next(page);
        assertEquals(MarketdDownloadActivity.class, download.getClass());
        List<String> texts = Screens.texts(download);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Small", "25", "640x492")));
        Screens.scrollToEnd(download);
        texts = Screens.texts(download);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Medium", "50", "1280x985")));
        // Only Small and Medium are offered for this image.
        assertFalse(texts.toString(), texts.contains("Large"));

        ListView sizes = (ListView) download.findViewById(R.id.sizesList);
        // Position 0 is Small.
        sizes.performItemClick(null, 0, 0);
        download.findViewById(R.id.bDownload).performClick();
        // The saved file is named after the title and the size, for example Dunes_640x492.png.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Dunes_640x492.png");
        Screens.waitFor(saved::exists);
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(saved);
        assertEquals(640, png.getWidth());
        assertEquals(492, png.getHeight());
        // The app hands the saved file to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));

        // too few tokens for the medium size: the server's refusal, nothing charged
        sizes.performItemClick(null, 1, 1);
        download.findViewById(R.id.bDownload).performClick();
        waitForToast("You don't have enough tokens for this.");
    }

    // J-MKT-10
    @Test
    public void aPickedPhotoGoesToTheMarketWithItsKeywordsCategoryPriceAndChallenge() throws Exception {
        String seller = account("Uma");
        Screens.signIn(seller, "secret1");
        // A content Uri of an image to pick, made by MyImagesJobsTest.
        Uri picked = MyImagesJobsTest.picked("picked", 0x3355ee);

        MainActivity main = mainScreen();
        main.findViewById(R.id.main_take_photo_btn).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.take_photo_gallery_btn).performClick();
        // The gallery button asks for GET_CONTENT with a result. Answering it with the Uri opens
        // the upload screen.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Activity upload = Screens.next(main);
        assertEquals(MarketUploadActivity.class, upload.getClass());

        // keywords from the tagging service
        final EditText keywords = (EditText) upload.findViewById(R.id.keywords);
        // The keywords come from the tagging service, so the test waits for its answer.
        Screens.waitFor(() -> keywords.getText().toString().equals("blue"));

        upload.findViewById(R.id.bUpload).performClick();
        // Checks run in order, so a missing title is reported before a missing category.
        assertEquals("Please enter a title for your photo", ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.title)).setText("Uma blue hour");
        upload.findViewById(R.id.bUpload).performClick();
        assertEquals("Please select at least one category", ShadowToast.getTextOfLatestToast());

        choose((MultiSelectSpinner) upload.findViewById(R.id.categoriesSpinner), "Travel");
        choose((MultiSelectSpinner) upload.findViewById(R.id.challengesSpinner), "Golden Hour");
        ListView prices = (ListView) upload.findViewById(R.id.priceList);
        ((Spinner) prices.getChildAt(0).findViewById(R.id.priceSpinner)).setSelection(1); // 10 tokens
        ShadowLooper.idleMainLooper();
        // The shown price follows the token price chosen in the spinner.
        assertEquals("2", ((TextView) prices.getChildAt(0).findViewById(R.id.tvPrice)).getText().toString());

        upload.findViewById(R.id.bUpload).performClick();
        waitForDialog("Photo Uploaded Successfully!");

        final JSONArray[] found = new JSONArray[1];
        // Searches the server by title, with category "6", first page, to check what the upload
        // stored.
        Backend.searchImages("Uma blue hour", "6", "", 1, new Backend.GalleriesCallback() {
            @Override
            public void onSuccess(JSONArray images) {
                found[0] = images;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        Screens.waitFor(() -> found[0] != null);
        JSONObject sold = found[0].getJSONObject(0);
        // small holds the chosen price of 10 tokens; keys and contestsString hold the keywords and
        // the challenge.
        assertEquals(10, sold.getInt("small"));
        assertEquals("blue", sold.getString("keys"));
        assertEquals("Golden Hour", sold.getString("contestsString"));
    }

    // J-MKT-11
    @Test
    public void sellingAnAlbumPhotoFromTheFeedPutsItOnTheMarket() throws Exception {
        Screens.signIn(account("Selma"), "secret1");
        // A public album with one photo, which the profile feed then offers to sell.
        MyImagesJobsTest.upload(MyImagesJobsTest.album("Selma's trips", "public"), "Selma's trip", 0x44aa66);

        // my own feed: the Menu's name row opens my profile
        Intent mine = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("user", User.getCurrentUser(RuntimeEnvironment.getApplication()));
        final Activity profile = Screens.launch(ProfileActivity.class, mine);
        final ListView feed = (ListView) profile.findViewById(R.id.feed_list);
        // Waits until a row with a visible Sell button is on screen.
        Screens.waitFor(() -> sellRow(feed) != null);
        sellRow(feed).findViewById(R.id.bSell).performClick();
        Activity sell = Screens.next(profile);
        assertEquals(MarketUploadActivity.class, sell.getClass());
        final EditText title = (EditText) sell.findViewById(R.id.title);
        // The sell screen is filled from the feed item, title included, and its button reads Save
        // instead of upload.
        Screens.waitFor(() -> title.getText().toString().equals("Selma's trip"));
        assertEquals("Save", ((TextView) sell.findViewById(R.id.bUpload)).getText().toString());
        ListView prices = (ListView) sell.findViewById(R.id.priceList);
        // Only one size row, Small, is offered for this photo.
        Screens.waitFor(() -> prices.getChildCount() == 1);
        assertEquals("Small", ((TextView) prices.getChildAt(0).findViewById(R.id.tvSize)).getText().toString());
        ((Spinner) prices.getChildAt(0).findViewById(R.id.priceSpinner)).setSelection(1); // 10 tokens
        ShadowLooper.idleMainLooper();

        sell.findViewById(R.id.bUpload).performClick();
        // Here keywords are checked first, since the title is already filled; categories come
        // next.
        assertEquals("Please enter a few keywords for your photo", ShadowToast.getTextOfLatestToast());
        ((EditText) sell.findViewById(R.id.keywords)).setText("green, trip");
        sell.findViewById(R.id.bUpload).performClick();
        assertEquals("Please select at least one category", ShadowToast.getTextOfLatestToast());
        choose((MultiSelectSpinner) sell.findViewById(R.id.categoriesSpinner), "Nature");
        sell.findViewById(R.id.bUpload).performClick();
        waitForDialog("Photo Uploaded Successfully!");

        // the feed row no longer offers Sell, and the photo is on the market
        Screens.waitFor(() -> sellRow(feed) == null);
        // The photo id comes from the feed item the row passed to the sell screen.
        int id = ((FeedItem) sell.getIntent().getSerializableExtra("feedItem")).getPhotoId();
        JSONObject photo = serverPhoto(String.valueOf(id));
        // The server now has the photo in the public library, priced 10 for Small and with no
        // Medium.
        assertEquals(1, photo.getInt("add_to_public_library"));
        JSONObject sizes = photo.getJSONObject("resolutions");
        assertEquals("10", sizes.getJSONObject("Small").getString("price"));
        assertFalse(sizes.has("Medium"));
    }
}
