/*
 * Shows the user's images in three tabs (private albums, public albums and favourite photos) in
 * one grid, plus a search panel that pages its results into a second grid. Each tab setter resets
 * the shared paging state (mPage, mLastPhotoCount, mLastPhotoId, mStopLoading), clears the DAO
 * photos of its type, swaps the grid's adapter and calls loadPhotos to fetch page 1 from
 * Backend.galleries. The adapters call onEndOfList when scrolled to their end, which fetches the
 * next page of either the tab or the search, depending on whether the search results panel is
 * visible. The same visibility decides whether bSearch runs a search or opens album creation.
 * onViewCreated binds every view before calling setup, whose listeners and tab setters all use
 * them.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.AlbumActivity;
import com.velvifen.coinaphoto.activities.CreateAlbumActivity;
import com.velvifen.coinaphoto.adapters.AlbumAdapter;
import com.velvifen.coinaphoto.adapters.PhotoAdapter;
import com.velvifen.coinaphoto.dao.DAO;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.helpers.ToastHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Album;
import com.velvifen.coinaphoto.models.Category;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.PickerView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment shows the user's private and public albums and favourite photos.
 */
public class MyImagesFragment extends Fragment implements PhotoAdapter.OnPhotoAdapterListener, AlbumAdapter.OnAlbumAdapterListener {
    private ProgressBar loadingSpinner;
    private GridViewWithHeaderAndFooter galleryPhotoGrid;
    private GridViewWithHeaderAndFooter searchPhotoGrid;
    /**
     * Adapter for the favourites tab; it holds Photo items saved through DAO, while the two album
     * tabs use AlbumAdapter instances.
     */
    private PhotoAdapter photoAdapter;
    /**
     * Null until the first search; search replaces it with a new empty adapter each time, which is
     * why the focus listener checks for null before reading its count.
     */
    private PhotoAdapter searchPhotoAdapter;
    private AlbumAdapter privateAlbumAdapter;
    private AlbumAdapter publicAlbumAdapter;
    private RelativeLayout myImagesPrivate;
    private RelativeLayout myImagesPublic;
    private RelativeLayout myImagesFavorites;
    private TextView tvPrivate;
    private TextView tvPublic;
    private TextView tvFavorites;
    private View mPrivateIndicator;
    private View mPublicIndicator;
    private View mFavoriteIndicator;
    private EditText etSearch;
    private EditText etUser;
    private LinearLayout searchOptions;
    private LinearLayout searchResults;
    private Button bCancel;
    private Button bCategory;
    private ProgressBar searchLoadingSpinner;
    private ImageButton bSearch;
    /**
     * Next page number of the current tab, starting at 1; reset to 1 on every tab switch and
     * advanced only after a non-empty page has been added.
     */
    private int mPage = 1;
    /**
     * Adapter item count at the last end-of-list fetch; onEndOfList fetches only when the count
     * has grown past it.
     */
    private int mLastPhotoCount = 0;
    /**
     * photo_id of the last item of the last favourites page added; a new page ending in the same
     * id sets mStopLoading instead of being added.
     */
    private int mLastPhotoId = 0;
    /**
     * True while a tab request is in flight, so onEndOfList does not start a second request for
     * the same page.
     */
    private boolean mLoadingPhotos = false;
    /**
     * Set only by the favourites repeat check; it blocks further tab fetches until the next tab
     * switch clears it.
     */
    private boolean mStopLoading = false;
    /**
     * Current tab, one of "private", "public" or "favourite"; it is the type sent to Backend and
     * DAO and passed to CreateAlbumActivity and AlbumActivity.
     */
    private String mType = "private";
    private PickerView categoryPicker;
    /**
     * Index chosen in categoryPicker, or -1 while no category has been picked, in which case the
     * search is sent without a category id.
     */
    private int selectedCategoryIndex = -1;
    /**
     * Search counterparts of mPage, mLastPhotoCount and mLoadingPhotos; search resets the page and
     * count for each new query.
     */
    private int mSearchPage = 1;
    private int mLastSearchPhotoCount = 0;
    private boolean mLoadingSearchPhotos = false;

    public static MyImagesFragment newInstance() {
        return new MyImagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_images, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        galleryPhotoGrid = (GridViewWithHeaderAndFooter) view.findViewById(R.id.my_images_photos);
        searchPhotoGrid = (GridViewWithHeaderAndFooter) view.findViewById(R.id.market_search_photos);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
        photoAdapter = new PhotoAdapter(getActivity(), DAO.getPhotos("private"), this);
        galleryPhotoGrid.setAdapter(privateAlbumAdapter);
        // Both album adapters start empty; each tab switch clears its own adapter again before
        // loading page 1.
        publicAlbumAdapter = new AlbumAdapter(getActivity(), new ArrayList<>(), this);
        privateAlbumAdapter = new AlbumAdapter(getActivity(), new ArrayList<>(), this);
        myImagesPrivate = (RelativeLayout) view.findViewById(R.id.my_images_private);
        myImagesPublic = (RelativeLayout) view.findViewById(R.id.my_images_public);
        myImagesFavorites = (RelativeLayout) view.findViewById(R.id.my_images_favorite);
        mPrivateIndicator = view.findViewById(R.id.my_images_private_indicator);
        mPublicIndicator = view.findViewById(R.id.my_images_public_indicator);
        mFavoriteIndicator = view.findViewById(R.id.my_images_favorite_indicator);
        tvPrivate = (TextView) view.findViewById(R.id.my_images_private_text);
        tvPublic = (TextView) view.findViewById(R.id.my_images_public_text);
        tvFavorites = (TextView) view.findViewById(R.id.my_images_favorite_text);
        searchOptions = (LinearLayout) view.findViewById(R.id.searchOptions);
        searchResults = (LinearLayout) view.findViewById(R.id.searchResults);
        bCancel = (Button) view.findViewById(R.id.bCancel);
        bCategory = (Button) view.findViewById(R.id.bCategory);
        bSearch = (ImageButton) view.findViewById(R.id.bSearch);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        etUser = (EditText) view.findViewById(R.id.etUser);
        categoryPicker = (PickerView) view.findViewById(R.id.categoryPicker);

        // The user filter field stays hidden; its focus handler only shows a not-implemented
        // toast.
        etUser.setVisibility(View.GONE);

        setup();
    }

    /**
     * Wires the tab and search listeners, then reloads the tab stored in mType; any value other
     * than "private" or "public" falls through to favourites. Because mType is a field, a
     * recreated view reopens the tab last chosen rather than always the private one.
     */
    public void setup() {
        setupTabButtons();
        setupSearch();

        switch (mType) {
            case "private":
                setPrivate();
                break;
            case "public":
                setPublic();
                break;
            default:
                setFavorites();
                break;
        }
    }

    public void setupTabButtons() {
        myImagesPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPrivate();
            }
        });

        myImagesPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPublic();
            }
        });

        myImagesFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavorites();
            }
        });
    }

    /**
     * Sets up data and views when private details are clicked
     */
    private void setPrivate() {
        // mType must be set first, because DAO.deletePhotos and loadPhotos both read it. The
        // counters are reset because the cleared adapter counts from zero again: after 40 items in
        // another tab, a stale mLastPhotoCount of 40 would block the end-of-list trigger at 20
        // items, while 0 lets it fetch page 2.
        mType = "private";
        DAO.deletePhotos(mType);
        mLastPhotoCount = 0;
        mLastPhotoId = 0;
        mStopLoading = false;
        privateAlbumAdapter.clearAllData();
        privateAlbumAdapter.notifyDataSetChanged();
        // The cleared adapter is attached before loading, so the previous tab's items are not
        // shown while page 1 is requested.
        galleryPhotoGrid.setAdapter(privateAlbumAdapter);
        mPrivateIndicator.setVisibility(View.VISIBLE);
        mPublicIndicator.setVisibility(View.GONE);
        mFavoriteIndicator.setVisibility(View.GONE);
        mPage = 1;
        // On the album tabs the button is shown so it can open album creation for this tab's type.
        bSearch.setVisibility(View.VISIBLE);
        loadPhotos();
    }

    /**
     * Setup data and views when public Details are clicked
     */
    private void setPublic() {
        // Same reset and load sequence as setPrivate, applied to the public album adapter.
        mType = "public";
        DAO.deletePhotos(mType);
        mLastPhotoCount = 0;
        mLastPhotoId = 0;
        mStopLoading = false;
        publicAlbumAdapter.clearAllData();
        publicAlbumAdapter.notifyDataSetChanged();
        galleryPhotoGrid.setAdapter(publicAlbumAdapter);
        mPrivateIndicator.setVisibility(View.GONE);
        mPublicIndicator.setVisibility(View.VISIBLE);
        mFavoriteIndicator.setVisibility(View.GONE);
        mPage = 1;
        bSearch.setVisibility(View.VISIBLE);
        loadPhotos();
    }

    /**
     * Same reset sequence as the album tabs but using photoAdapter. The add/search button is
     * hidden here, and hideSearchOptions hides it again on this tab after a search is closed.
     */
    private void setFavorites() {
        mType = "favourite";
        DAO.deletePhotos(mType);
        mLastPhotoCount = 0;
        mLastPhotoId = 0;
        mStopLoading = false;
        photoAdapter.clearAllData();
        photoAdapter.notifyDataSetChanged();
        galleryPhotoGrid.setAdapter(photoAdapter);
        mPrivateIndicator.setVisibility(View.GONE);
        mPublicIndicator.setVisibility(View.GONE);
        mFavoriteIndicator.setVisibility(View.VISIBLE);
        mPage = 1;
        bSearch.setVisibility(View.GONE);
        loadPhotos();
    }

    /**
     * Connects the search panel: focusing the query field opens it, Cancel closes it, the category
     * button shows the picker, and bSearch either searches or opens album creation.
     */
    public void setupSearch() {
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearchOptions();
                    categoryPicker.setVisibility(View.GONE);
                }

                // The results panel gets the light_grey_3 background only when a previous search
                // left items in the adapter, and transparent_black when the adapter is null or
                // empty.
                if (searchPhotoAdapter != null && searchPhotoAdapter.getCount() > 0) {
                    searchResults.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey_3));
                }
                else {
                    searchResults.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent_black));
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.clearFocus();
                hideSearchOptions();
                searchResults.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent_black));
                categoryPicker.setVisibility(View.GONE);
                Utils.hideKeyboard(getActivity(), etSearch);
            }
        });

        // The button starts with the add-album icon; showSearchOptions swaps in the search icon
        // and hideSearchOptions swaps it back.
        bSearch.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.add_new_album));

        bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSearching reads the results panel's visibility, so while the panel is open the
                // button runs a search, and otherwise it opens CreateAlbumActivity for the current
                // tab type.
                if (isSearching()) {
                    search();
                }
                else {
                    CreateAlbumActivity.start(getActivity(), mType);
                }
            }
        });

        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // TODO: add user search
                    Toast.makeText(getActivity(), "This feature hasn't been implemented yet", Toast.LENGTH_LONG).show();
                    categoryPicker.setVisibility(View.GONE);
                }
            }
        });

        // Null categories are skipped when collecting names, so picker indices are positions in
        // categoryNames; loadSearchImages maps them back through a fresh Category.getCategories
        // list.
        final ArrayList<String> categoryNames = new ArrayList<>();
        final ArrayList<Category> categories = Category.getCategories(getActivity());
        for (Category category : categories) {
            if (category != null) {
                categoryNames.add(category.name);
            }
        }

        categoryPicker.setItems(categoryNames);
        categoryPicker.setOnPickerListener(new PickerView.OnPickerListener() {
            @Override
            public void onItemSelected(int index) {
                // Records the choice and shows its name on the category button; the picker stays
                // open until Done is pressed.
                selectedCategoryIndex = index;
                bCategory.setText(categoryNames.get(index));
            }

            @Override
            public void onDoneButtonClicked() {
                categoryPicker.setVisibility(View.GONE);
            }
        });

        bCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity(), etSearch);
                categoryPicker.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hiding the results panel also makes isSearching false, so bSearch and onEndOfList return to
     * their tab behaviour.
     */
    public void hideSearchOptions() {
        bCancel.setVisibility(View.GONE);
        searchOptions.setVisibility(View.GONE);
        searchResults.setVisibility(View.GONE);
        bSearch.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.add_new_album));
        if (mType == "favourite") {
            bSearch.setVisibility(View.GONE);
        }
    }

    /**
     * The button is shown on every tab here, including favourites where it is otherwise hidden,
     * because it now runs the search.
     */
    public void showSearchOptions() {
        bCancel.setVisibility(View.VISIBLE);
        searchOptions.setVisibility(View.VISIBLE);
        searchResults.setVisibility(View.VISIBLE);
        bSearch.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.search));
        bSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a new search from page 1: a new spinner footer and a new empty adapter replace the
     * previous ones, so earlier results are dropped rather than appended to.
     */
    public void search() {
        mSearchPage = 1;
        mLastSearchPhotoCount = 0;
        // The old footer is removed first so spinners do not pile up across searches; on the first
        // search there is none to remove.
        if (searchLoadingSpinner != null) {
            searchPhotoGrid.removeFooterView(searchLoadingSpinner);
        }
        searchLoadingSpinner = Utils.getLoadingSpinner(getActivity());
        searchPhotoAdapter = new PhotoAdapter(getActivity(), new ArrayList<Photo>(), this);
        searchPhotoGrid.addFooterView(searchLoadingSpinner);
        searchPhotoGrid.setAdapter(searchPhotoAdapter);
        categoryPicker.setVisibility(View.GONE);
        Utils.hideKeyboard(getActivity(), etSearch);

        loadSearchImages();
    }

    /**
     * Requests page mSearchPage for the query text, the optional category id and the current
     * user's id. On success the results are saved through DAO under the current tab type, appended
     * to the search adapter and the page counter advanced. The loading flag is cleared on both
     * outcomes so onEndOfList can fire again, but only while the fragment is attached.
     */
    public void loadSearchImages() {
        final String query = etSearch.getText().toString();

        String categoryId = "";
        if (selectedCategoryIndex != -1) {
            // The picker index is looked up in a newly fetched category list to get the id to
            // send.
            categoryId = String.valueOf(Category.getCategories(getActivity()).get(selectedCategoryIndex).id);
        }

        // Search uses User.getCurrentUser, while loadPhotos reads the id from the stored user JSON.
        String userId = String.valueOf(User.getCurrentUser(getActivity()).getId());

        mLoadingSearchPhotos = true;
        searchLoadingSpinner.setVisibility(View.VISIBLE);
        Backend.searchImages(query, categoryId, userId, mSearchPage, new Backend.GalleriesCallback() {
            @Override
            public void onSuccess(JSONArray images) {
                if (getActivity() != null) {
                    ArrayList<Photo> photos = DAO.savePhotos(images, mType);
                    mSearchPage++;
                    searchPhotoAdapter.addData(photos);
                    searchPhotoAdapter.notifyDataSetChanged();
                    searchLoadingSpinner.setVisibility(View.GONE);
                    searchResults.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey_3));
                    mLoadingSearchPhotos = false;

                    // The search event is tracked only after a successful response, with the query
                    // text and an incremented counter.
                    AnalyticsHelper.with(getActivity(), "Photos searched")
                            .track("Search term", query)
                            .increment("# of photos searches")
                            .pushToMixPanel();
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    searchLoadingSpinner.setVisibility(View.GONE);
                    ToastHelper.showErrorToast(getActivity(), error);
                    mLoadingSearchPhotos = false;
                }
            }
        });
    }

    /**
     * Fetches the current page of photos of the selected type for the stored user
     * from the API
     */
    public void loadPhotos() {
        // Set before the user id is read, so the flag is already up even when no request ends up
        // being made; the else branch at the end clears it in that case.
        mLoadingPhotos = true;

        String userId = "";
        // If the user JSON is empty, is malformed JSON or lacks "id", userId stays empty and no request
        // is made.
        try {
            App app = (App) App.getAppContext();
            if (!TextUtils.isEmpty(app.getUserJson())) {
                JSONObject userJson = new JSONObject(app.getUserJson());
                userId = userJson.getString("id");
            }
        } catch (JSONException e) {
        }

        // The spinner is shown only when a request is actually sent.
        if (!TextUtils.isEmpty(userId)) {
            loadingSpinner.setVisibility(View.VISIBLE);
            Backend.galleries(mType, userId, String.valueOf(mPage), new Backend.GalleriesCallback() {
                @Override
                public void onSuccess(JSONArray images) {
                    if (getActivity() != null) {
                        loadingSpinner.setVisibility(View.GONE);
                        // A null or empty page adds nothing and leaves mPage unchanged; the
                        // adapter count then does not grow, so onEndOfList will not request again
                        // until it does.
                        if (images != null) {
                            try {
                                if (images.length() > 0) {
                                    // Album tabs turn the page into Album objects via setGallery;
                                    // the favourites tab saves it as Photo objects through DAO.
                                    if (mType == "public") {
                                        setGallery(images, publicAlbumAdapter);
                                        mPage++;
                                    }
                                    else if (mType == "private") {
                                        setGallery(images, privateAlbumAdapter);
                                        mPage++;
                                    }
                                    else {
                                        /*  An image with the attribute 'photo_id' repeats every time new images are fetched, causing the set to
                                        join two identical ids. Here the photo_id is checked to ensure it hasn't already been added to the set */
                                        JSONObject lastImage = images.getJSONObject(images.length() - 1);
                                        // For example, if page 1 ended with photo_id 57 and page 2
                                        // also ends with 57, page 2 is discarded, mPage stays at 2
                                        // and no further tab fetches happen until a tab switch.
                                        if (lastImage.getInt("photo_id") == mLastPhotoId) {
                                            mStopLoading = true;    // Prevent an endless loop of api calls
                                        } else {
                                            mLastPhotoId = lastImage.getInt("photo_id");
                                            final ArrayList<Photo> photos = DAO.savePhotos(images, mType);
                                            mPage++;
                                            photoAdapter.addData(photos);
                                            photoAdapter.notifyDataSetChanged();
                                            galleryPhotoGrid.setAdapter(photoAdapter);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                        // Cleared after any response received while attached, including null,
                        // empty or unparseable pages.
                        mLoadingPhotos = false;
                    }
                }

                @Override
                public void onError(String error) {
                    // A callback arriving after the fragment is detached is ignored, which also
                    // leaves mLoadingPhotos set.
                    if (getActivity() != null) {
                        loadingSpinner.setVisibility(View.GONE);
                        ToastHelper.showErrorToast(getActivity(), error);
                        mLoadingPhotos = false;
                    }
                }
            });
        }
        else {
            // Without a stored user id no request is made, so the flag is cleared to let a later
            // end-of-list trigger try again.
            mLoadingPhotos = false;
        }
    }

    /**
     * Adds the gallery photos to display them in the GridView
     *
     * @param gallery JSONArray of gallery photos
     */
    public void setGallery(JSONArray gallery, AlbumAdapter albumAdapter) {
        // Each entry is parsed on its own; an entry that fails to parse is skipped and the rest of
        // the page is still added.
        ArrayList<Album> albums = new ArrayList<>();
        for (int i = 0; i < gallery.length(); i++) {
            try {
                JSONObject albumJson = gallery.getJSONObject(i);
                Album album = new Album(albumJson);
                albums.add(album);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // New albums are appended to whatever the adapter already holds, then the adapter is
        // reattached and the grid redrawn.
        albumAdapter.addData(albums);
        galleryPhotoGrid.setAdapter(albumAdapter);
        albumAdapter.notifyDataSetChanged();
        galleryPhotoGrid.invalidate();
    }

    /**
     * Adapters call this at the end of their list with their current item count. A page loads only
     * if the count grew since the last trigger. For example, two calls at 20 items fetch once; a
     * call at 40 fetches again.
     */
    @Override
    public void onEndOfList(int photoCount) {
        // Search mode is chosen by the results panel's visibility; the search branch does not
        // consult mStopLoading, which only the favourites tab sets.
        if (isSearching()) {
            if (!mLoadingSearchPhotos && photoCount > mLastSearchPhotoCount) {
                mLastSearchPhotoCount = photoCount;
                loadSearchImages();
            }
        }
        else {
            if (!mStopLoading && !mLoadingPhotos) {
                if (photoCount > mLastPhotoCount) {
                    mLastPhotoCount = photoCount;
                    loadPhotos();
                }
            }
        }
    }

    @Override
    public void onAlbumClicked(Album album) {
        // The current tab type goes along with the clicked album.
        AlbumActivity.start(getActivity(), album, mType);
    }

    /**
     * Search mode means the results panel is visible, which showSearchOptions and
     * hideSearchOptions toggle.
     */
    private boolean isSearching() {
        return searchResults.getVisibility() == View.VISIBLE;
    }
}
