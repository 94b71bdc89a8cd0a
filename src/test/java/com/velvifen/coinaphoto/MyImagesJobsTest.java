/*
 * Drives the screens for a user's own images end to end against the test server behind
 * Screens.server(): the album tabs, favourites, the search of one's own photos, album creation,
 * album paging, a private photo and the gallery upload. The helpers create accounts and sign in,
 * then seed albums and photos through the app's own Backend client, blocking on Screens.waitFor
 * until a callback has stored its answer. Each job then launches a screen and waits for a text or
 * an exact adapter count before asserting. A sign-in has to come first, because album, upload and
 * me all act for the stored current user.
 */
package com.velvifen.coinaphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvifen.coinaphoto.activities.AlbumActivity;
import com.velvifen.coinaphoto.activities.AlbumPhotoActivity;
import com.velvifen.coinaphoto.activities.AlbumUploadActivity;
import com.velvifen.coinaphoto.activities.CreateAlbumActivity;
import com.velvifen.coinaphoto.activities.MarketPhotoActivity;
import com.velvifen.coinaphoto.activities.MyPhotosActivity;
import com.velvifen.coinaphoto.activities.TakePhotoActivity;
import com.velvifen.coinaphoto.adapters.AlbumAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Album;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J-IMG-1 to J-IMG-7: my albums, favourites and photo search, a new album, an album, a private photo, an album upload. */
public class MyImagesJobsTest extends AppTest {

    // ---- helpers ----

    static String signedIn(String name) throws Exception {
        // Creates the account and signs into it with the same fixed password that account sets, so
        // the two helpers must keep that password in step.
        String email = account(name);
        Screens.signIn(email, "secret1");
        return email;
    }

    static String account(String name) throws Exception {
        // The address is the lowercased name, so two names that differ only in case map to the
        // same account.
        String email = name.toLowerCase() + "@images.example";
        Screens.server().createAccount(email, "secret1", name, "Tester");
        return email;
    }

    static String me() {
        // Reads the id of the user the app stored at sign-in, so it only names the right owner
        // after signedIn or Screens.signIn has run.
        return String.valueOf(User.getCurrentUser(RuntimeEnvironment.getApplication()).getId());
    }

    /** Creates an album of the signed-in user and returns it as the app reads it. */
    static Album album(String title, String type) throws Exception {
        // Holds either the JSONArray of albums or an error string from either callback; the cast
        // further down then fails on an error string, which turns any server error into a test
        // failure.
        final Object[] result = new Object[1];
        Backend.createAlbum(title, type, new Backend.CreateAlbumCallback() {
            @Override
            public void onSuccess() {
                // The creation callback carries no album, so the helper fetches page "1" of the
                // current user's albums of the same type and finds the new one by its title.
                Backend.galleries(type, me(), "1", new Backend.GalleriesCallback() {
                    @Override
                    public void onSuccess(JSONArray albums) {
                        result[0] = albums;
                    }

                    @Override
                    public void onError(String error) {
                        result[0] = error;
                    }
                });
            }

            @Override
            public void onError(String error) {
                result[0] = error;
            }
        });
        // Blocks until one of the three callbacks has filled the slot.
        Screens.waitFor(() -> result[0] != null);
        JSONArray albums = (JSONArray) result[0];
        // The first album on that page with an equal title wins, so a duplicate title returns the
        // older album if the server lists it first.
        for (int i = 0; i < albums.length(); i++) {
            if (albums.getJSONObject(i).getString("album_title").equals(title))
                return new Album(albums.getJSONObject(i));
        }
        // Reached when the title is not on the first page, for example when a user already has
        // more albums than that page holds.
        throw new AssertionError("no album " + title);
    }

    /** A picked image as the gallery hands it over: a file in the app's cache. */
    static Uri picked(String name, int rgb) throws Exception {
        // The file is named after name, so a second call with the same name overwrites the first
        // image; upload passes the photo title here, so titles must also be usable as file names.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Screens.png(rgb));
        }
        return Uri.fromFile(file);
    }

    /** Uploads a photo into one of the signed-in user's albums through the app's client. */
    static void upload(Album album, String title, int rgb) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // The title goes in under the form field name and the album id picks the target album.
        params.put("ed_image_api_form[title]", title);
        params.put("id", album.getAlbumId());
        final String[] result = new String[1];
        // postImage is handed a freshly set-up FragmentActivity rather than a screen under test.
        Backend.postImage(picked(title, rgb), 4, params, Robolectric.buildActivity(FragmentActivity.class).setup().get(),
                new Backend.OnResultCallback() {
                    @Override
                    public void onSuccess(boolean ok) {
                        result[0] = String.valueOf(ok);
                    }

                    @Override
                    public void onError(String error) {
                        result[0] = error;
                    }
                });
        Screens.waitFor(() -> result[0] != null);
        // Only onSuccess(true) yields "true"; onSuccess(false) yields "false" and an error yields
        // its text, and both fail here with that value shown.
        assertEquals("true", result[0]);
    }

    /** A phone that the user touches is in touch mode, where no view takes focus by itself (API 28 and later). */
    static MyPhotosActivity myPhotos() {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Touch mode is switched on before the launch so the screen is already in touch mode when
        // it is created.
        return Screens.launch(MyPhotosActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyPhotosActivity.class));
    }

    static AlbumActivity albumScreen(Album album, String type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("album", album).putExtra("type", type);
        AlbumActivity screen = Screens.launch(AlbumActivity.class, intent);
        // Waiting for the album title makes sure the screen has loaded the album before the caller
        // looks at its grid.
        Screens.waitForText(screen, album.getAlbumTitle());
        return screen;
    }

    static GridViewWithHeaderAndFooter grid(Activity activity, int id) {
        return (GridViewWithHeaderAndFooter) activity.findViewById(id);
    }

    static void waitForCount(final GridViewWithHeaderAndFooter grid, final int count) throws Exception {
        // The original adapter stays null until the screen sets it, and the count must match
        // exactly, so a grid that overshoots keeps the wait going until it gives up.
        Screens.waitFor(() -> grid.getOriginalAdapter() != null && grid.getOriginalAdapter().getCount() == count);
    }

    // ---- jobs ----

    // J-IMG-1
    @Test
    public void myPhotosShowsMyPrivateAndPublicAlbumsOnTheirTabs() throws Exception {
        signedIn("Alba");
        // The private album appears on the default tab, while the public one must stay hidden
        // there.
        album("Alba's secrets", "private");
        Album holidays = album("Alba's holidays", "public");
        // The uploaded photo gives the public album a cover, so its cover thumbnail URL can be
        // checked below.
        upload(holidays, "Beach", 0xeecc88);

        MyPhotosActivity screen = myPhotos();
        Screens.waitForText(screen, "Alba's secrets");
        assertFalse(Screens.texts(screen).contains("Alba's holidays"));

        // Switching to the public tab swaps the list and shows that tab's indicator.
        screen.findViewById(R.id.my_images_public).performClick();
        Screens.waitForText(screen, "Alba's holidays");
        assertFalse(Screens.texts(screen).contains("Alba's secrets"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.my_images_public_indicator).getVisibility());
        // The public tab holds just the one public album, so item 0 is the holidays album.
        Album shown = ((AlbumAdapter) grid(screen, R.id.my_images_photos).getAdapter()).getItem(0);
        assertTrue(shown.getAlbumCoverPhotoThumbUrl(), shown.getAlbumCoverPhotoThumbUrl().endsWith(".png"));
    }

    // J-IMG-2
    @Test
    public void theFavouritesTabShowsMyFavouritePhotos() throws Exception {
        // The photo belongs to a different account, so it can only reach the favourites tab
        // through the favourite call below.
        int tulips = Screens.server().addPhoto(account("Fenna"), "Fenna's tulips", Screens.png(0xcc3366));
        signedIn("Fabian");
        final String[] state = new String[1];
        // The callback's answer is only used to know that the server replied, so an error string
        // also ends the wait.
        Backend.favorite(String.valueOf(tulips), new Backend.FavoriteCallback() {
            @Override
            public void onSuccess(String favourite) {
                state[0] = favourite;
            }

            @Override
            public void onError(String error) {
                state[0] = error;
            }
        });
        Screens.waitFor(() -> state[0] != null);

        MyPhotosActivity screen = myPhotos();
        // The favourites tab loads one photo and hides the search button.
        screen.findViewById(R.id.my_images_favorite).performClick();
        GridViewWithHeaderAndFooter grid = grid(screen, R.id.my_images_photos);
        waitForCount(grid, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.bSearch).getVisibility());
        // Idling the main looper lets the grid lay out its rows so getChildAt(0) returns a view.
        ShadowLooper.idleMainLooper();
        grid.getChildAt(0).findViewById(R.id.photo).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MarketPhotoActivity.class.getName(), started.getComponent().getClassName());
        // The market screen gets the photo id as a string extra.
        assertEquals(String.valueOf(tulips), started.getStringExtra(MarketPhotoActivity.PHOTO_ID));
    }

    // J-IMG-3
    @Test
    public void searchingMyPhotosFindsOnlyMineAndPagesOnScroll() throws Exception {
        String sora = account("Sora");
        // Thirteen matching photos of the searcher, plus one with a matching title from another
        // account that must not show up.
        for (int i = 0; i < 13; i++)
            Screens.server().addPhoto(sora, "Sorakite " + i, Screens.png(0x229955));
        int theirs = Screens.server().addPhoto(account("Soren"), "Sorakite too", Screens.png(0x992255));
        Screens.signIn(sora, "secret1");

        MyPhotosActivity screen = myPhotos();
        EditText search = (EditText) screen.findViewById(R.id.etSearch);
        // Giving the search field focus is what shows the results panel.
        search.requestFocus();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchResults).getVisibility());
        search.setText("sorakite");
        screen.findViewById(R.id.bSearch).performClick();
        GridViewWithHeaderAndFooter results = grid(screen, R.id.market_search_photos);
        // The first page brings 12 results; scrolling to the end loads the 13th.
        waitForCount(results, 12);
        Screens.scrollToEnd(screen);
        waitForCount(results, 13);
        // None of the 13 results may be the other account's photo.
        for (int i = 0; i < 13; i++)
            assertFalse(String.valueOf(theirs).equals(((com.velvifen.coinaphoto.models.Photo) results.getOriginalAdapter().getItem(i)).getPhotoId()));

        // a search that can't reach the server ends its spinner and says why
        Screens.server().stop();
        try {
            screen.findViewById(R.id.bSearch).performClick();
            Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            Screens.server().start();
        }
        // Lets the posted UI work after the failure run, so the spinner's final visibility is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(spinning(results));
    }

    /**
     * Walks the view tree depth first and reports a visible ProgressBar anywhere under a visible
     * path; a hidden group hides its whole subtree, and an empty group returns false.
     */
    static boolean spinning(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && (child instanceof ProgressBar || child instanceof ViewGroup && spinning((ViewGroup) child)))
                return true;
        }
        return false;
    }

    // J-IMG-4
    @Test
    public void thePlusButtonCreatesANamedAlbumOfTheTabsType() throws Exception {
        signedIn("Cara");
        MyPhotosActivity screen = myPhotos();
        // On this screen the button with the search id opens CreateAlbumActivity.
        screen.findViewById(R.id.bSearch).performClick();
        Activity create = Screens.next(screen);
        assertEquals(CreateAlbumActivity.class, create.getClass());

        // With an empty title the screen shows an alert and stays open.
        create.findViewById(R.id.bRight).performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter a title", shadowOf(error).getMessage().toString());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.etTitle)).setText("Cara's cats");
        create.findViewById(R.id.bRight).performClick();
        // The screen only finishes once the album is created, so this waits for the server too.
        Screens.waitFor(create::isFinishing);

        // A fresh list screen shows the new album on its default tab.
        Screens.waitForText(myPhotos(), "Cara's cats");
    }

    // J-IMG-5
    @Test
    public void anAlbumOpensFromItsCoverAndLoadsMorePhotosOnScroll() throws Exception {
        signedIn("Abe");
        Album many = album("Abe's many", "private");
        // Seventeen photos, each with a different colour, are enough for three pages of the album
        // grid.
        for (int i = 0; i < 17; i++)
            upload(many, "Abe " + i, 0x404040 + 0x080808 * i);

        MyPhotosActivity screen = myPhotos();
        Screens.waitForText(screen, "Abe's many");
        // Tapping the cover image of the first album opens that album.
        grid(screen, R.id.my_images_photos).getChildAt(0).findViewById(R.id.image).performClick();
        Activity album = Screens.next(screen);
        assertEquals(AlbumActivity.class, album.getClass());
        Screens.waitForText(album, "Abe's many");
        // pages of 8: the first two fill the screen, the third comes on scrolling
        GridViewWithHeaderAndFooter photos = grid(album, R.id.photos);
        waitForCount(photos, 16);
        Screens.scrollToEnd(album);
        waitForCount(photos, 17);
        ShadowLooper.idleMainLooper();
        // The first photo's warning view is hidden for a photo of the owner's own private album.
        assertEquals(View.GONE, photos.getChildAt(0).findViewById(R.id.warning).getVisibility());
    }

    // J-IMG-6
    @Test
    public void aPrivatePhotoShowsItsTitleAndDateToItsOwnerOnly() throws Exception {
        signedIn("Pia");
        Album box = album("Pia's box", "private");
        // The photo is uploaded into the private album so only its owner should be able to see it.
        upload(box, "Secret sunrise", 0xffaa33);

        AlbumActivity album = albumScreen(box, "private");
        GridViewWithHeaderAndFooter photos = grid(album, R.id.photos);
        // Idling after the count lets the grid lay out the row that is tapped next.
        waitForCount(photos, 1);
        ShadowLooper.idleMainLooper();
        photos.getChildAt(0).findViewById(R.id.photo).performClick();
        Activity photo = Screens.next(album);
        assertEquals(AlbumPhotoActivity.class, photo.getClass());
        Screens.waitForText(photo, "Secret sunrise");
        // The date must start with a year, month and day in the form 2024-01-31, followed by a
        // space and anything else.
        assertTrue(((TextView) photo.findViewById(R.id.tvDate)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));

        // another member gets the server's refusal
        String id = photo.getIntent().getStringExtra(AlbumPhotoActivity.PHOTO_ID);
        signedIn("Paul");
        Screens.launch(AlbumPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlbumPhotoActivity.class)
                .putExtra(AlbumPhotoActivity.PHOTO_ID, id));
        // Another user opening that id gets a toast with the server's refusal text.
        Screens.waitFor(() -> "This photo doesn't exist any more.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // J-IMG-7
    @Test
    public void aPickedPhotoIsUploadedToMyPrivateAlbumWithItsTitle() throws Exception {
        signedIn("Ida");
        Album box = album("Ida's box", "private");

        AlbumActivity album = albumScreen(box, "private");
        // The right toolbar button opens the screen for taking or picking a photo.
        album.findViewById(R.id.toolbarButtonRight).performClick();
        Activity take = Screens.next(album);
        assertEquals(TakePhotoActivity.class, take.getClass());
        Screens.waitForText(take, "Choose one of the options below to upload a photo to your album");
        take.findViewById(R.id.take_photo_gallery_btn).performClick();
        // The gallery button starts a picker for a result; the test answers it with a file in the
        // cache, as a gallery would.
        Intent pick = shadowOf(take).getNextStartedActivityForResult().intent;
        shadowOf(take).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked("cat", 0x886644)));
        Activity upload = Screens.next(take);
        assertEquals(AlbumUploadActivity.class, upload.getClass());
        // The take-photo screen finishes once it has handed the picked image on to the upload
        // screen.
        assertTrue(take.isFinishing());

        upload.findViewById(R.id.bRight).performClick();
        // Without a title the upload is refused with a toast and nothing is sent.
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.title)).setText("Ida's cat");
        upload.findViewById(R.id.bRight).performClick();
        // Waits until the latest alert dialog carries the success title, since the upload answers
        // asynchronously.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Photo Uploaded Successfully!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        final JSONArray[] photos = new JSONArray[1];
        // Reads page "1" of the album straight from the server to check what was stored; the album
        // has only this photo, so it is item 0.
        Backend.loadAlbum(box.getAlbumId(), "1", new Backend.ImagesCallback() {
            @Override
            public void onSuccess(JSONArray json) {
                photos[0] = json;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        Screens.waitFor(() -> photos[0] != null);
        assertEquals("Ida's cat", photos[0].getJSONObject(0).getString("photo_title"));
    }
}
