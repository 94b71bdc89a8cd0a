/*
 * Shows three tabs of users: incoming friend requests, followers and people followed. Each tab is
 * fetched page by page from its own backend path, picked by getUrl. Choosing a tab moves the
 * highlight strip under it, resets paging to page 1 and loads that page. Scrolling to the end
 * appends further pages until an empty page arrives. The mode and page fields are shared by both
 * loaders, and each answer is checked against them so that results from an old tab or page are
 * dropped. Follow, unfriend, accept and ignore actions come back from the adapters through the
 * listener interfaces and are sent to the backend.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.InviteFriendsActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.adapters.CommunityAdapter;
import com.velvifen.coinaphoto.adapters.FollowerAdapter;
import com.velvifen.coinaphoto.adapters.FriendAdapter;
import com.velvifen.coinaphoto.adapters.FriendRequestAdapter;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

/**
 * Acts as the listener for all three adapter types, so every row action calls back into this
 * fragment.
 */
public class CommunityFragment extends Fragment implements FollowerAdapter.OnFollowListener, FriendAdapter.OnFriendListener, FriendRequestAdapter.OnFriendRequestListener {

    private TextView tvFollowers, tvRequest, tvFollowing;
    private View tabStrip;
    private ListView listView;
    /**
     * One adapter per tab is kept, so a later page can be appended to the tab's existing rows. The
     * two follow tabs share the FollowerAdapter type.
     */
    private FollowerAdapter followingAdapter, followersAdapter;
    private FriendAdapter friendAdapter;
    private FriendRequestAdapter friendRequestAdapter;
    private User user;
    private ImageButton bBack, bInviteFriends;
    private ProgressBar progressBar;
    private TextView tvTitle;

    /**
     * Next page to request. set(int) resets it to 1 before any load, and it rises by one after
     * each non-empty answer.
     */
    private int page = 2;
    /**
     * Becomes false after a page comes back empty or null, which stops onEndOfList from asking
     * again. It resets on each tab change.
     */
    private boolean canLoadMore = true;

    /**
     * Values are passed to set(int), compared in load and mapped to a path in getUrl.
     */
    private final int MODE_FRIEND_REQUEST = 0, MODE_FOLLOWERS = 1, MODE_FOLLOWING = 2;
    private int mode;

    public CommunityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvFollowers = (TextView) view.findViewById(R.id.tvFollowers);
        tvRequest = (TextView) view.findViewById(R.id.tvRequests);
        tvFollowing = (TextView) view.findViewById(R.id.tvFollowing);
        listView = (ListView) view.findViewById(R.id.communityListView);
        tabStrip = view.findViewById(R.id.tabStrip);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("Community");
        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        bInviteFriends = (ImageButton) view.findViewById(R.id.bRight);
        bInviteFriends.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.invite));
        bInviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteFriendsActivity.start(getActivity());
            }
        });

        // Must run after the views above are looked up, because setup uses them.
        setup();
    }

    public void setup() {
        // Tab widths are 0 until layout, so the strip is sized from a global layout listener. It
        // is removed after the first pass, since resizing the strip lays the screen out again.
        tvRequest.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tvRequest.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupTabStrip();
            }
        });
        set(MODE_FRIEND_REQUEST);
    }

    /**
     * Uses the width of the requests tab for the strip under every tab. The tab click listeners
     * are attached only here, after the first layout pass.
     */
    public void setupTabStrip() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabStrip.getLayoutParams();
        int tabWidth = tvRequest.getWidth();
        params.width = tabWidth;
        tabStrip.setLayoutParams(params);

        tvRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set(MODE_FRIEND_REQUEST);
            }
        });

        tvFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set(MODE_FOLLOWERS);
            }
        });

        tvFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set(MODE_FOLLOWING);
            }
        });
    }

    /**
     * Moves the highlight strip by giving it a left margin equal to the tab's x position and a
     * bottom margin of 2.
     */
    public void set(View tabStrip, View tab) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabStrip.getLayoutParams();
        params.setMargins((int)tab.getX(), 0, 0, 2);
        tabStrip.setLayoutParams(params);
    }

    public void set(User user) {
        this.user = user;
    }

    /**
     * Clears paging state before the load, so the first answer for the new tab creates a new
     * adapter instead of appending to an old one.
     */
    public void set(int mode) {
        this.mode = mode;
        this.page = 1;
        this.canLoadMore = true;
        switch (mode) {
            case MODE_FRIEND_REQUEST:
                set(tabStrip, tvRequest);
                break;
            case MODE_FOLLOWERS:
                set(tabStrip, tvFollowers);
                break;
            case MODE_FOLLOWING:
                set(tabStrip, tvFollowing);
                break;
        }

        load(mode, page);
    }

    /**
     * Clears the list while loading, so the previous tab's rows are not shown under the spinner.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            listView.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUsernameClicked(User user) {
        ProfileActivity.start(getActivity(), user);
    }

    @Override
    public void onFollowClicked(final User user, final Button bFollow) {
        progressBar.setVisibility(View.VISIBLE);
        bFollow.setEnabled(false);

        Backend.follow(user, new Backend.OnFollowCallback() {
            @Override
            public void onSuccess(boolean success, int newStatus) {
                if (getActivity() != null) {
                    bFollow.setEnabled(true);
                    progressBar.setVisibility(View.GONE);

                    String fTxt = "Follow";
                    int drawable = R.drawable.btn_follow_border;
                    // Button text follows the status before the change. If the user was followed
                    // (1), or nextStatus is 0, it shows "Follow". Otherwise nextStatus 1 shows
                    // "Unfollow" and any other value shows "Cancel Request". Example: isFollowing
                    // 0 with nextStatus 1 shows "Unfollow", and following then becomes 1.
                    int nextStatus = user.getNextStatus();
                    if (!(user.isFollowing() == 1 || nextStatus == 0)) {
                        if (nextStatus == 1) {
                            fTxt = "Unfollow";
                            drawable = R.drawable.btn_grey_border;
                        } else {
                            fTxt = "Cancel Request";
                            drawable = R.drawable.btn_grey_border;
                        }
                    }

                    bFollow.setText(fTxt);
                    bFollow.setBackground(ContextCompat.getDrawable(getActivity(), drawable));

                    // The old nextStatus becomes the current status, and the server's newStatus
                    // becomes the status the next tap will move to.
                    user.setFollowing(nextStatus);
                    user.setNextStatus(newStatus);

                    // After a switch to the requests tab, or while a tab loads, the list shows no
                    // FollowerAdapter and the button's row is gone.
                    if (listView.getAdapter() instanceof FollowerAdapter) {
                        ((FollowerAdapter) listView.getAdapter()).set(bFollow, user.isFollowing());
                    }

                    AnalyticsHelper.with(getActivity(), "Followed User").pushToAppsFlyer();
                    AnalyticsHelper.with(getActivity(), "follow")
                            .track("Follower User ID", User.getCurrentUser(getActivity()).getId())
                            .track("Followee User ID", user.getId())
                            .increment("Total # of Follows")
                            .pushToMixPanel();
                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    bFollow.setEnabled(true);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onUnfriendClicked(final User friend) {
        // The row is removed before the server answers. On error only a toast is shown.
        friendAdapter.remove(friend);
        friendAdapter.notifyDataSetChanged();

        //set is connected to false
        Backend.connect(friend, false, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (getActivity() != null) {

                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onIgnoreRequestClicked(final User user) {
        // The request row is removed at once, and the ignore is then sent as a connect with false.
        friendRequestAdapter.remove(user);
        friendRequestAdapter.notifyDataSetChanged();

        Backend.connect(user, false, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (getActivity() != null) {

                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onAcceptRequestClicked(final User user) {
        // The request row is removed at once, and the accept is then sent as a connect with true.
        friendRequestAdapter.remove(user);
        friendRequestAdapter.notifyDataSetChanged();

        Backend.connect(user, true, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean success) {
                if (getActivity() != null) {

                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * mode and page are captured for the callback. The page counter that is incremented is the
     * field, not this parameter. An answer is dropped once another tab was chosen or an answer of
     * the same tab already came.
     */
    private void load(final int mode, final int page) {
        String url = getUrl(mode);
        setLoading(true);
        Backend.getUsersFrom(page, url, new Backend.GetUsersCallback() {
            @Override
            public void onSuccess(ArrayList<User> users) {
                // Example: load(MODE_FOLLOWERS, 1) is sent, then the user picks Following. The
                // mode field becomes 2, so the followers answer is discarded.
                if (getActivity() != null && mode == CommunityFragment.this.mode && page == CommunityFragment.this.page) {
                    setLoading(false);
                    CommunityAdapter adapter;
                    if (mode == MODE_FRIEND_REQUEST) {
                        // Page 1 always builds a new adapter, which replaces rows left over from
                        // an earlier visit to this tab.
                        if (friendRequestAdapter == null || page == 1) {
                            friendRequestAdapter = new FriendRequestAdapter(getActivity(), users, CommunityFragment.this);
                        } else {
                            friendRequestAdapter.add(users);
                        }
                        adapter = friendRequestAdapter;
                    } else if (mode == MODE_FOLLOWERS) {
                        if (followersAdapter == null || page == 1) {
                            followersAdapter = new FollowerAdapter(getActivity(), users, CommunityFragment.this);
                        } else {
                            followersAdapter.add(users);
                        }
                        adapter = followersAdapter;
                    } else {
                        if (followingAdapter == null || page == 1) {
                            followingAdapter = new FollowerAdapter(getActivity(), users, CommunityFragment.this);
                        } else {
                            followingAdapter.add(users);
                        }
                        adapter = followingAdapter;
                    }
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // An empty or null page means the list is finished. Any other answer moves the
                    // shared page counter forward.
                    if (users != null && !users.isEmpty()) {
                        CommunityFragment.this.page++;
                    } else {
                        canLoadMore = false;
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (getActivity() != null && mode == CommunityFragment.this.mode && page == CommunityFragment.this.page) {
                    setLoading(false);
                    // Only the requests tab gets an empty adapter on failure. The other tabs keep
                    // the null adapter set by setLoading.
                    if (mode == MODE_FRIEND_REQUEST) {
                        if (friendRequestAdapter == null) {
                            friendRequestAdapter = new FriendRequestAdapter(getActivity(), new ArrayList<User>(), CommunityFragment.this);
                        }
                        listView.setAdapter(friendRequestAdapter);
                        friendRequestAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onInviteFriendsClicked() {
        InviteFriendsActivity.start(getActivity());
    }

    @Override
    public void onSearchClicked() {
        getActivity().onBackPressed();
    }

    /**
     * Appends to the current adapter without setLoading, so existing rows stay visible. Uses the
     * page and mode fields as they are at call time, and drops the answer if they have changed
     * since (another tab, or the same page already added).
     */
    @Override
    public void onEndOfList() {
        if (canLoadMore) {
            // The values at call time are captured to check the answer against. Example: a call
            // for page 3 succeeds only if page is still 3, so a second scroll event for the same
            // page cannot add its rows twice.
            final int listMode = mode, listPage = page;
            Backend.getUsersFrom(page, getUrl(mode), new Backend.GetUsersCallback() {
                @Override
                public void onSuccess(ArrayList<User> users) {
                    if (getActivity() != null && listMode == mode && listPage == page) {
                        CommunityAdapter adapter = (CommunityAdapter) listView.getAdapter();
                        if (adapter == null) {
                            // Logs the case where the list has no adapter when the answer arrives.
                            Crashlytics.log("Null adapter for " + page + " with mode " + mode);
                        } else {
                            adapter.add(users);
                            adapter.notifyDataSetChanged();
                            if (users != null && !users.isEmpty()) {
                                page++;
                            } else {
                                canLoadMore = false;
                            }
                        }
                    }
                }

                @Override
                public void onError(String message) {

                }
            });
        }
    }

    /**
     * Maps a mode to its backend path. Any value other than followers or following falls back to
     * the friend-requests path.
     */
    public String getUrl(int mode) {
        String url = "rest/get-friend-requests";
        if (mode == MODE_FOLLOWERS) {
            url = "rest/get-followers";
        } else if (mode == MODE_FOLLOWING) {
            url = "rest/get-following";
        }
        return url;
    }
}
