/*
 * Shows a paged list of photo duels under a summary banner, with category and country filters and
 * toolbar shortcuts to other duel screens. onViewCreated binds the views and calls setup, which
 * adds the banner and filter headers, wires the toolbar and pull-to-refresh, attaches the adapter
 * and fetches page 1, then asks the backend for filter options. The paging state in page, hasMore,
 * isLoading and requests is shared by loadDuels, refreshDuels and the adapter's end-of-list
 * callback. Filter changes and pull-to-refresh restart from page 1. A local broadcast receiver is
 * registered once on resume, removed on destroy, and passes updated duels to the adapter.
 */
package com.velvifen.coinaphoto.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.DuelDetailActivity;
import com.velvifen.coinaphoto.activities.DuelRequestActivity;
import com.velvifen.coinaphoto.activities.DuelStartActivity;
import com.velvifen.coinaphoto.activities.MyDuelsActivity;
import com.velvifen.coinaphoto.activities.MyDuelsRecordActivity;
import com.velvifen.coinaphoto.adapters.DuelsAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Category;
import com.velvifen.coinaphoto.models.Country;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.DuelsInfo;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.DuelsDataOverView;
import com.velvifen.coinaphoto.views.DuelsDataView;

import java.util.ArrayList;

public class PhotoDuelsFragment extends Fragment {

    private User user;
    private LinearLayout filtersLayout;
    private Spinner categorySpinner, countrySpinner;
    /**
     * Spinner labels. Index 0 holds the "select" prompt, and each later index matches the same
     * index in categories or countries, which get a null at 0 for that prompt.
     */
    private ArrayList<String> categoriesString = new ArrayList<String>();
    private ArrayList<String> countriesString = new ArrayList<String>();
    private ArrayList<Country> countries;
    private ArrayList<Category> categories;
    private Button bLeft, bRight;
    private TextView tvTitle;
    protected Toolbar toolbar;
    private Category selectedCategory;
    private Country selectedCountry;
    private ProgressBar loadingSpinner;
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Handed to the adapter when it is built; loaded pages reach the adapter through replaceData
     * and addData, not through this field.
     */
    private ArrayList<Duel> duels = new ArrayList<Duel>();
    private ListView duelList;
    private DuelsAdapter adapter;
    /**
     * Next page to request. It starts at 1, grows by one after each accepted success, and goes
     * back to 1 on refresh or a new view.
     */
    private int page = 1;
    /**
     * Set to false by an empty page or an error; while false, loadDuels does nothing.
     */
    private boolean hasMore = true;
    private boolean isLoading = false;
    /**
     * Counts issued requests. Each request keeps its own number, and its response is used only
     * while that number is still the latest.
     */
    private int requests = 0;
    private DuelsDataOverView duelsDataOverView;

    /**
     * Created in onResume only while null, so the fragment registers at most one receiver.
     */
    DuelUpdatedReceiver duelUpdatedReceiver;


    public static PhotoDuelsFragment newInstance() {
        return new PhotoDuelsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_duels, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        duelList = (ListView) view.findViewById(R.id.duelList);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        bRight = (Button) view.findViewById(R.id.bRight);
        bLeft = (Button) view.findViewById(R.id.bLeft);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        filtersLayout = (LinearLayout) view.findViewById(R.id.filtersLayout);

        user = User.getCurrentUser(getActivity());
        loadingSpinner = Utils.getLoadingSpinner(getActivity());

        setup();
    }


    private void setup(){

        // Runs before setupDuels, so both header views are added before setAdapter; on older
        // platform versions ListView accepts headers only before an adapter is set.
        setupPhotoDuelBanner();
        setupToolBar();
        setupRefresh();
        setupDuels();
        // Runs after the first page request is sent; the filter options arrive separately and
        // enableFilters then shows the filters header.
        setupFilters();

    }

    private void setupRefresh() {
        // Waits for the first layout so the list's screen position is known, then sets the refresh
        // indicator to start at the list's top and end 100 pixels lower; a list top at y=240 gives
        // 240 to 340.
        duelList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        duelList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Get the item's top position :
                        int[] location = new int[2];
                        duelList.getLocationOnScreen(location);
                        int top = location[1];

                        // Set the end position according to the item's top position :
                        swipeRefreshLayout.setProgressViewOffset(false, top, top + 100);
                    }
                });
    }

    private void setupDuels() {
        adapter = new DuelsAdapter(getActivity(), duels, new DuelsAdapter.OnDuelAdapterListener() {
            @Override
            public void onEndOfList(int lastPosition) {
                // Can fire repeatedly as the user reaches the last row; loadDuels ignores calls
                // while a page is loading or after the last page.
                loadDuels();
            }

            @Override
            public void onDuelClicked(Duel duelData) {
                DuelDetailActivity.start(getActivity(), getString(R.string.photo_duel_arena), duelData);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDuels();
            }
        });
        // The footer, like the headers, goes on before setAdapter; it is hidden until a request is
        // in flight.
        duelList.addFooterView(loadingSpinner);
        duelList.setAdapter(adapter);
        loadingSpinner.setVisibility(View.GONE);
        // A view made again starts like the first one: no filter, paging on, no request pending.
        page = 1;
        hasMore = true;
        isLoading = false;
        selectedCategory = null;
        selectedCountry = null;
        loadDuels();
    }

    private void setupFilters() {
        Backend.getDuelsFilters(getActivity(), new Backend.OnDuelsFiltersCallback() {
            @Override
            public void onSuccess(ArrayList<Category> filterCategories, ArrayList<Country> filterCountries) {
                if(getActivity() == null){

                }else{

                    // A view made again fills the lists afresh.
                    countriesString.clear();
                    categoriesString.clear();
                    countriesString.add(getString(R.string.duels_country_select));
                    // Inserting null at 0 keeps indices aligned with the prompt label. For
                    // categories [A, B] this gives [null, A, B] and labels [prompt, A, B], so
                    // spinner position 2 selects B.
                    filterCountries.add(0,null);
                    categoriesString.add(getString(R.string.duels_category_select));
                    filterCategories.add(0,null);
                    categories = filterCategories;
                    countries = filterCountries;
                    for(Country country:filterCountries){
                        if(country != null){
                            countriesString.add(country.name);
                        }
                    }
                    for(Category category:filterCategories){
                        if(category != null){
                            categoriesString.add(category.name);
                        }
                    }
                    enableFilters();

                }
            }

            @Override
            public void onError(String error) {
                if(getActivity() == null){

                }else{

                }
            }
        });
    }

    private void enableFilters() {
        filtersLayout.setVisibility(View.VISIBLE);

        categorySpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                categoriesString));

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first selection callback after the listener is set only clears this flag, so the
            // initial selection does not trigger a reload.
            boolean isInitialization = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(getActivity() != null) {
                    if (isInitialization) {
                        isInitialization = false;
                    } else {
                        if (position == 0) {
                            selectedCategory = null;
                            refreshDuels();
                        } else {
                            // Works because the position indexes both the label list and this
                            // list, which share the leading placeholder.
                            selectedCategory = categories.get(position);
                            refreshDuels();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Clears the filter without reloading; the list keeps showing the last results
                // until the next refresh.
                selectedCategory = null;
            }
        });

        countrySpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                countriesString));

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean isInitialization = true;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(getActivity() != null) {
                    if (isInitialization) {
                        isInitialization = false;
                    } else {
                        if (position == 0) {
                            selectedCountry = null;
                            refreshDuels();
                        } else{
                            selectedCountry = countries.get(position);
                            refreshDuels();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                selectedCountry = null;
            }
        });
        setColor(categorySpinner);
        setColor(countrySpinner);
    }

    private void setColor(Spinner spinner) {
        // Selecting with the animate flag lays the spinner out at once, so getSelectedView below
        // returns the prompt row that gets the grey text.
        spinner.setSelection(0, true);
        View v = spinner.getSelectedView();
        ((TextView)v).setTextColor(ContextCompat.getColor(getActivity(), R.color.light_grey_4));
    }

    /**
     * A request still in flight is left unread, and page 1 is asked for at once with the current
     * filters.
     */
    private void refreshDuels(){
        // For example, if request 1 is in flight and a filter changes, this clears isLoading, and
        // loadDuels sends request 2 for page 1. The later response of request 1 fails the requests
        // check and is dropped.
        page = 1;
        hasMore = true;
        isLoading = false;
        loadDuels();
    }

    private void loadDuels(){
        // This guard stops repeated end-of-list callbacks from sending overlapping requests. Once
        // hasMore is false, only refreshDuels or a new view can turn paging back on.
        if(hasMore && !isLoading){
            isLoading = true;
            // Captured per call so the callbacks can tell whether a newer request has superseded
            // this one.
            final int request = ++requests;
            loadingSpinner.setVisibility(View.VISIBLE);
            Backend.getDuels(page, selectedCategory, selectedCountry, new Backend.OnDuelsCallback() {
                @Override
                public void onSuccess(ArrayList<Duel> duels, DuelsInfo duelsInfo) {
                    // The response can arrive after the fragment has been detached. UI work is
                    // skipped then, and isLoading stays true. A response to a request that a
                    // refresh has replaced is skipped too.
                    if(getActivity() == null || request != requests){

                    }else{
                        setDuelsData(duelsInfo);

                        // An empty page ends paging. On page 1 it still goes through replaceData,
                        // so a filter with no duels empties the list.
                        if(duels.size() == 0){
                            hasMore = false;
                        }
                        // Page 1 replaces the current rows, which covers both the first load and
                        // any refresh; later pages append.
                        if(page == 1){
                            adapter.replaceData(duels);
                        }else{
                            adapter.addData(duels);
                        }
                        adapter.notifyDataSetChanged();
                        // Advanced only here, after an accepted success, so a failed or ignored
                        // response leaves the next request asking for the same page.
                        page += 1;
                        isLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        loadingSpinner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(String error) {
                    if(getActivity() == null || request != requests){

                    }else{
                        // An error stops paging until a refresh or a new view resets hasMore.
                        hasMore = false;
                        isLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        loadingSpinner.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void setupToolBar() {
        toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.secondary));
        bLeft.setTextColor(Color.WHITE);
        bRight.setTextColor(Color.WHITE);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setText(R.string.photo_duel_arena);
        bRight.setText(R.string.start);
        bRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same screen as the banner's begin-duel action in setDuelsData, passing
                // the user loaded in onViewCreated.
                DuelStartActivity.start(getActivity(), user);
            }
        });
        bLeft.setText(R.string.my_duels);
        bLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDuelsActivity.start(getActivity());
            }
        });
    }


    public void setupPhotoDuelBanner(){

        duelsDataOverView = new DuelsDataOverView(getActivity());
        // Fills the banner with an empty DuelsInfo until the first page response supplies real
        // data.
        setDuelsData(new DuelsInfo());
        duelList.addHeaderView(duelsDataOverView, null , false);

        // Replaces the filtersLayout found in onViewCreated with this inflated header, so
        // enableFilters later shows this copy. Passing the list as parent without attaching gives
        // the header layout params suited to the list.
        filtersLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.filters, duelList, false);
        categorySpinner = (Spinner) filtersLayout.findViewById(R.id.categorySpinner);
        countrySpinner = (Spinner) filtersLayout.findViewById(R.id.countrySpinner);
        duelList.addHeaderView(filtersLayout, null , false);
    }


    private void setDuelsData(DuelsInfo duelsInfo) {
        // Called for the initial placeholder and again on every accepted page, each time with a
        // new listener.
        duelsDataOverView.set(duelsInfo, false,  new DuelsDataOverView.OnDuelsListener() {
                    @Override
                    public void onQuickDuelClicked() {
                        DuelRequestActivity.startQuickDuel(getActivity(), user);
                    }

                    @Override
                    public void onBeginDuelClicked() {
                        DuelStartActivity.start(getActivity(), user);
                    }

                    @Override
                    public void onDataViewClicked(DuelsDataView.Type type) {
                        MyDuelsRecordActivity.start(getActivity());
                    }
                });
    }

    public void scrollToTop(){
        duelList.smoothScrollToPosition(0);
    }



    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on every return to the fragment; the null check prevents registering a
        // second receiver.
        if(duelUpdatedReceiver == null){
            duelUpdatedReceiver = new DuelUpdatedReceiver();
            // The receiver is created and registered once. It listens for local "duelUpdated"
            // broadcasts only.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(duelUpdatedReceiver, new IntentFilter("duelUpdated"));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the single registration in onResume and tied to the fragment's life, not the
        // view's.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(duelUpdatedReceiver);
    }

    public class DuelUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a duelItem extra are ignored; otherwise the duel goes to the
            // adapter without reloading any page.
            Duel duel = (Duel) intent.getSerializableExtra("duelItem");
            if(duel != null){
                adapter.update(duel);
            }
        }

    }


}
