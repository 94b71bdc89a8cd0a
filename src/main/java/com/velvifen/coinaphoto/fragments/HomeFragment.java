/*
 * Shows the home photo feed in a pull-to-refresh ListView. onViewCreated hands the list, spinner,
 * refresh layout and current user to a FeedHelper, which supplies the adapter, starts the first
 * lazy load and hides the toolbar and tab bar on scroll. The host activity must implement
 * OnHomeFragmentListener and is told once the view is ready. After that it can call showCachedFeed
 * or scrollToTop, which both need the list and adapter that onViewCreated sets up.
 */
package com.velvifen.coinaphoto.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.FeedItemFragment;
import com.velvifen.coinaphoto.adapters.FeedAdapter;
import com.velvifen.coinaphoto.dao.DAO;
import com.velvifen.coinaphoto.helpers.FeedHelper;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class HomeFragment extends FeedItemFragment {


    private ProgressBar progressBar;
    private ProgressBar loadingSpinner;
    private ListView feedList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FeedAdapter feedAdapter;
    private FeedHelper feedHelper;
    private ArrayList<FeedItem> feedItems;

    private int page = 2;
    private boolean isLazyLoadingFeed = false;
    private TextView tvTitle;

    private ImageButton bContests;
    private ImageButton bInvite;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    private OnHomeFragmentListener fragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FacebookSdk.sdkInitialize(getActivity());
        loadingSpinner = Utils.getLoadingSpinner(getContext());

        feedList = (ListView) view.findViewById(R.id.home_list);
        // The footer is added before setAdapter and removed right after so the ListView wraps its
        // adapter in a footer-capable one; on some platform releases a footer can only be added
        // later if one existed when setAdapter ran.
        feedList.addFooterView(loadingSpinner);
        feedList.setAdapter(feedAdapter);
        feedList.removeFooterView(loadingSpinner);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        feedHelper = new FeedHelper(getActivity(), feedList, feedAdapter, swipeRefreshLayout, feedItems, User.getCurrentUser(getActivity()), 0L, FeedHelper.HOME_FEED, R.id.home_fragment, loadingSpinner, isLazyLoadingFeed, progressBar);
        // From here on feedAdapter is the helper's adapter, which showCachedFeed fills.
        feedAdapter = feedHelper.getFeedAdapter();
        feedHelper.lazyLoadFeed();
        feedHelper.enableHidingOnScroll(view.findViewById(R.id.toolbar), Utils.getTabBar(getActivity()));

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("Home Feed");

        // Called last so a listener that calls back into this fragment finds feedHelper and
        // feedAdapter already set.
        if (fragmentListener != null) {
            fragmentListener.onHomeFragmentViewCreated();
        }
    }

    @Override
    public void onFeedItemExternallyUpdated(FeedItem feedItem) {
        feedHelper.onFeedItemUpdated(feedItem);
    }

    /**
     * A null or empty cache leaves the shown feed as it is; otherwise the adapter's data is
     * replaced and the list jumps to the first row without animating.
     */
    public void showCachedFeed() {
        ArrayList<FeedItem> cachedFeed = DAO.getFeed();
        if (cachedFeed != null && cachedFeed.size() > 0) {
            feedAdapter.replaceData(cachedFeed);
            feedAdapter.notifyDataSetChanged();
            feedList.setSelection(0);
        }
    }

    public interface OnHomeFragmentListener {
        void onHomeFragmentViewCreated();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with a RuntimeException when the host does not implement the listener.
        if (!(activity instanceof OnHomeFragmentListener)) {
            throw new RuntimeException(activity.toString() + " must implement OnHomeFragmentListener");
        }
        fragmentListener = (OnHomeFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        fragmentListener = null;

    }


    public void scrollToTop(){
        feedList.smoothScrollToPosition(0);
    }


}
