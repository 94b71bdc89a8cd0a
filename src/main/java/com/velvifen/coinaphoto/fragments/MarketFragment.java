/*
 * Shows the market feed as a paged photo grid with two tabs, recent ("new") and popular
 * ("viewed"), plus a search panel with its own paged grid. Both adapters call onEndOfList when
 * scrolled to the end. The fragment then extends the search grid if the search results are
 * visible, and the feed grid otherwise. Each list keeps its own page number, in-flight flag and
 * last-seen count, and these stop a request from being repeated. Photos from each response are
 * stored through DAO under the current feed type before they are added to a grid.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.adapters.PhotoAdapter;
import com.velvifen.coinaphoto.dao.DAO;
import com.velvifen.coinaphoto.helpers.ToastHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Category;
import com.velvifen.coinaphoto.models.Photo;
import com.velvifen.coinaphoto.views.PickerView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import org.json.JSONArray;

public class MarketFragment extends Fragment implements PhotoAdapter.OnPhotoAdapterListener {

    /**
     * Feed grid; its footer is loadingSpinner.
     */
    private GridViewWithHeaderAndFooter marketPhotoGrid;
    private PhotoAdapter photoAdapter;
    private ProgressBar loadingSpinner;
    private View mRecentIndicator;
    private View mPopularIndicator;

    private LinearLayout searchOptions;
    private LinearLayout searchResults;

    /**
     * Search result grid, shown inside searchResults; its footer is searchLoadingSpinner.
     */
    private GridViewWithHeaderAndFooter searchPhotoGrid;
    private PhotoAdapter searchPhotoAdapter;

    private Button bCategory;
    private Button bCancel;
    private ImageButton bSearch;

    private PickerView categoryPicker;

    private EditText etSearch;
    private EditText etUser;

    /**
     * Next feed page to request, starting at 1. It advances only when a response for that page is
     * accepted, so after an error the next load asks for the same page again.
     */
    private int mPage   = 1;
    /**
     * Photo count at which the last end-of-list load started. onEndOfList loads more only once the
     * list has grown past it.
     */
    private int mLastPhotoCount  = 0;
    /**
     * True while a feed request is in flight. It blocks further end-of-list loads until the
     * response or error is handled.
     */
    private boolean mLoadingPhotos = false;

    /**
     * The search grid's counterparts of the three feed fields above, reset by search().
     */
    private int mSearchPage   = 1;
    private int mLastSearchPhotoCount  = 0;
    private boolean mLoadingSearchPhotos = false;

    /**
     * Current feed: "new" for the Recent tab or "viewed" for Popular. It is sent to Backend and is
     * the key under which DAO stores photos.
     */
    private String mType = "new";
    /**
     * Position picked in the category picker, or -1 when none is picked, in which case
     * loadSearchImages sends an empty category id.
     */
    private int selectedCategoryIndex = -1;

    private ProgressBar searchLoadingSpinner;

    public MarketFragment() {
    }

    public static MarketFragment newInstance() {
        return new MarketFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //find grid of photos
        marketPhotoGrid = (GridViewWithHeaderAndFooter) view.findViewById(R.id.market_photos);
        searchPhotoGrid = (GridViewWithHeaderAndFooter) view.findViewById(R.id.market_search_photos);

        //add progress bar
        loadingSpinner = Utils.getLoadingSpinner(getActivity());
        // Both grids use this fragment as their listener, so onEndOfList has to work out which
        // grid reached its end.
        photoAdapter = new PhotoAdapter(getActivity(), new ArrayList<Photo>(), this);
        marketPhotoGrid.addFooterView(loadingSpinner);
        marketPhotoGrid.setAdapter(photoAdapter);

        //search init
        searchLoadingSpinner = Utils.getLoadingSpinner(getActivity());
        searchPhotoAdapter = new PhotoAdapter(getActivity(), new ArrayList<Photo>(), this);
        searchPhotoGrid.addFooterView(searchLoadingSpinner);
        searchPhotoGrid.setAdapter(searchPhotoAdapter);
        // The search footer stays hidden until a search starts loading.
        searchLoadingSpinner.setVisibility(View.GONE);

        //handle initial load
        loadMarketPhotos();

        mRecentIndicator = view.findViewById(R.id.market_recent_indicator);
        mPopularIndicator = view.findViewById(R.id.market_popular_indicator);

        RelativeLayout recent = (RelativeLayout) view.findViewById(R.id.market_recent);
        recent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to Recent deletes the stored photos of that type, empties the grid and
                // restarts at page 1. The new mType and mPage make any older response fail the
                // check in loadMarketPhotos.
                mType = "new";
                DAO.deletePhotos(mType);
                mLastPhotoCount = 0;
                photoAdapter.clearAllData();
                photoAdapter.notifyDataSetChanged();
                mRecentIndicator.setVisibility(View.VISIBLE);
                mPopularIndicator.setVisibility(View.GONE);
                mPage = 1;
                loadMarketPhotos();
            }
        });

        RelativeLayout popular = (RelativeLayout) view.findViewById(R.id.market_popular);
        popular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same reset as the Recent tab, for the "viewed" feed.
                mType = "viewed";
                DAO.deletePhotos(mType);
                mLastPhotoCount = 0;
                photoAdapter.clearAllData();
                photoAdapter.notifyDataSetChanged();
                mRecentIndicator.setVisibility(View.GONE);
                mPopularIndicator.setVisibility(View.VISIBLE);
                mPage = 1;
                loadMarketPhotos();
            }
        });


        //search
        searchOptions = (LinearLayout) view.findViewById(R.id.searchOptions);
        searchResults = (LinearLayout) view.findViewById(R.id.searchResults);
        bCancel = (Button) view.findViewById(R.id.bCancel);
        bCategory = (Button) view.findViewById(R.id.bCategory);
        bSearch = (ImageButton) view.findViewById(R.id.bSearch);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        etUser = (EditText) view.findViewById(R.id.etUser);
        categoryPicker = (PickerView) view.findViewById(R.id.categoryPicker);
        setupSearch();
    }

    /**
     * Requests page mPage of feed mType. The type and page are captured so the callback can tell
     * whether it is still current. Example: page 2 of "new" is in flight when Popular is tapped;
     * mType becomes "viewed" and mPage 1, so the late response is dropped.
     */
    public void loadMarketPhotos() {
        mLoadingPhotos = true;
        loadingSpinner.setVisibility(View.VISIBLE);
        final String type = mType;
        final int page = mPage;
        Backend.images(mType, String.valueOf(mPage), new Backend.ImagesCallback() {
            @Override
            public void onSuccess(JSONArray images) {
                // Responses that arrive after the fragment has been detached, or after a tab switch
                // has started the list again, are dropped.
                if (getActivity() != null && type.equals(mType) && page == mPage) {
                    ArrayList<Photo> photos = DAO.savePhotos(images, mType);
                    mPage++;
                    photoAdapter.addData(photos);
                    photoAdapter.notifyDataSetChanged();
                    loadingSpinner.setVisibility(View.GONE);
                    mLoadingPhotos = false;
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null && type.equals(mType) && page == mPage) {
                    loadingSpinner.setVisibility(View.GONE);
                    ToastHelper.showErrorToast(getActivity(), error);
                    mLoadingPhotos = false;
                }
            }
        });
    }

    @Override
    public void onEndOfList(int photoCount) {
        if (isSearching()) {
            if (!mLoadingSearchPhotos && photoCount > mLastSearchPhotoCount) {
                mLastSearchPhotoCount = photoCount;
                loadSearchImages();
            }
        } else {
            if (!mLoadingPhotos && photoCount > mLastPhotoCount) {
                mLastPhotoCount = photoCount;
                loadMarketPhotos();
            }
        }
    }

    public void setupSearch() {
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus opens the search panel. The results background is dark while the search
                // grid is empty and light grey once it holds photos.
                if (hasFocus) {
                    showSearchOptions();
                }
                if (searchPhotoAdapter == null || searchPhotoAdapter.getCount() <= 0) {
                    searchResults.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent_black));
                } else {
                    searchResults.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey_3));
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding searchResults makes isSearching() false, so end-of-list events go to the
                // feed again. The search results stay in their adapter.
                etSearch.clearFocus();
                hideSearchOptions();
                searchResults.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent_black));
                categoryPicker.setVisibility(View.GONE);
                Utils.hideKeyboard(getActivity(), etSearch);
            }
        });

        bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // Focusing the user field only shows a notice, but loadSearchImages still reads and sends
        // its text.
        etUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Toast.makeText(getActivity(), "This feature hasn't been implemented yet", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Names of the non-null categories, in order. The picker shows these names and reports the
        // position the user picks.
        final ArrayList<String> categoryNames = new ArrayList<>();
        for (Category category : Category.getCategories(getActivity())) {
            if (category != null) {
                categoryNames.add(category.name);
            }
        }
        categoryPicker.setItems(categoryNames);
        categoryPicker.setOnPickerListener(new PickerView.OnPickerListener() {
            @Override
            public void onItemSelected(int index) {
                // The picked position is kept for loadSearchImages, and the category name is shown
                // on the button.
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
                // The keyboard is hidden so the picker is not covered.
                Utils.hideKeyboard(getActivity(), etSearch);
                categoryPicker.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideSearchOptions() {
        bCancel.setVisibility(View.GONE);
        searchOptions.setVisibility(View.GONE);
        searchResults.setVisibility(View.GONE);
    }

    public void showSearchOptions() {
        bCancel.setVisibility(View.VISIBLE);
        searchOptions.setVisibility(View.VISIBLE);
        searchResults.setVisibility(View.VISIBLE);
    }

    /**
     * A new search restarts paging from page 1 with a count of 0 and an empty grid, then loads the
     * first page.
     */
    public void search() {
        mSearchPage = 1;
        mLastSearchPhotoCount = 0;
        categoryPicker.setVisibility(View.GONE);
        Utils.hideKeyboard(getActivity(), etSearch);
        searchPhotoAdapter.clearAllData();
        searchPhotoAdapter.notifyDataSetChanged();
        loadSearchImages();
    }

    /**
     * The query, category and user fields are read on every call, so a later page uses whatever
     * the fields hold at that moment.
     */
    public void loadSearchImages() {
        String query = etSearch.getText().toString();
        String categoryId = "";
        if (selectedCategoryIndex != -1) {
            categoryId = String.valueOf(Category.getCategories(getActivity()).get(selectedCategoryIndex).id);
        }
        String userId = etUser.getText().toString();
        mLoadingSearchPhotos = true;
        searchLoadingSpinner.setVisibility(View.VISIBLE);
        Backend.searchImages(query, categoryId, userId, mSearchPage, new Backend.GalleriesCallback() {
            @Override
            public void onSuccess(JSONArray images) {
                if (getActivity() != null) {
                    // Search results are stored through DAO under the current feed type mType. A
                    // response is dropped only when the fragment is detached.
                    ArrayList<Photo> photos = DAO.savePhotos(images, mType);
                    mSearchPage++;
                    searchPhotoAdapter.addData(photos);
                    searchPhotoAdapter.notifyDataSetChanged();
                    searchLoadingSpinner.setVisibility(View.GONE);
                    // The results background turns light grey as soon as a page arrives.
                    searchResults.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_grey_3));
                    mLoadingSearchPhotos = false;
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
     * Search mode is defined by the visibility that showSearchOptions and hideSearchOptions set,
     * not by a separate flag.
     */
    private boolean isSearching() {
        return searchResults.getVisibility() == View.VISIBLE;
    }

    /**
     * Scrolls only the feed grid, not the search results.
     */
    public void scrollToTop() {
        marketPhotoGrid.smoothScrollToPosition(0);
    }
}
