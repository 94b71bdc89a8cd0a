/*
 * Drives a paged, pull-to-refresh feed list and handles every action a feed row reports through
 * the adapter listener. Pages are fetched with a timestamp cursor: a refresh asks for timestamp 0
 * and replaces the adapter's data, while reaching the end of the list asks for the stored
 * timestamp and appends, with isLazyLoadingFeed and isEndOfFeed deciding whether another request
 * may start. The mode picks the home feed or one user's feed for both paths. Respect and follow
 * update the row at once, then call Backend and undo their toggle on error, while gifting waits
 * for the server. Changed items go out in a local "feedItemUpdated" broadcast, and
 * onFeedItemUpdated writes such items back into the adapter.
 */
package com.velvifen.coinaphoto.helpers;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.CommentsActivity;
import com.velvifen.coinaphoto.activities.ContestActivity;
import com.velvifen.coinaphoto.activities.ContestEntriesActivity;
import com.velvifen.coinaphoto.activities.DuelDetailActivity;
import com.velvifen.coinaphoto.activities.MarketPhotoActivity;
import com.velvifen.coinaphoto.activities.MarketUploadActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.activities.SMSVerifyActivity;
import com.velvifen.coinaphoto.activities.WebViewActivity;
import com.velvifen.coinaphoto.adapters.FeedAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Blog;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.GamificationNotification;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedHelper implements FeedAdapter.OnFeedAdapterListener {

    private final boolean instantUpdate = true;

    private FragmentActivity activity;
    /**
     * Paging cursor for the next lazy-load request; every successful response replaces it with the
     * returned timestamp, and 0 asks for the first page.
     */
    private long timestamp;
    private ArrayList<FeedItem> feedItems;
    private ListView feedList;
    private FeedAdapter feedAdapter;
    /**
     * Set once a lazy-loaded page comes back empty, which stops onEndOfList from requesting more
     * until a refresh clears it.
     */
    private boolean isEndOfFeed = false;

    public static final int HOME_FEED = 0;
    public static final int USER_FEED = 1;

    /**
     * HOME_FEED selects Backend.feed; any other value, such as USER_FEED, loads
     * Backend.feedFor(user).
     */
    private int mode = HOME_FEED;
    private ProgressBar loadingSpinner;
    private User user;
    private int layoutId;
    private ProgressBar toolbarProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * True while a lazy-load request is in flight, so repeated end-of-list events start only one
     * request; both callbacks of a lazy load set it back to false.
     */
    private boolean isLazyLoadingFeed;

    public FeedHelper(FragmentActivity activity, ListView feedList, FeedAdapter feedAdapter, SwipeRefreshLayout swipeRefreshLayout,
                      ArrayList<FeedItem> feedItems, User user, long timestamp, int mode,
                      int layoutId, ProgressBar loadingSpinner, boolean isLazyLoadingFeed, ProgressBar toolbarProgressBar) {

        this.activity = activity;
        this.timestamp = timestamp;
        this.feedList = feedList;
        this.feedAdapter = feedAdapter;
        this.mode = mode;
        this.user = user;
        this.loadingSpinner = loadingSpinner;
        this.feedItems = feedItems;
        this.layoutId = layoutId;
        this.toolbarProgressBar = toolbarProgressBar;
        this.isLazyLoadingFeed = isLazyLoadingFeed;
        this.swipeRefreshLayout = swipeRefreshLayout;
        // Moves the pull-to-refresh spinner's start and end positions down to 200 and 300 pixels.
        this.swipeRefreshLayout.setProgressViewOffset(false, 200, 300);
        // setup runs last because it reads the list, adapter, spinner and refresh layout assigned
        // above.
        setup();
    }

    public FeedAdapter getFeedAdapter() {
        return feedAdapter;
    }

    private void setup() {

        // A null list or adapter is replaced here, so a caller may pass an existing adapter to
        // keep its rows.
        if (feedItems == null) {
            feedItems = new ArrayList<>();
        }

        if (feedAdapter == null) {
            feedAdapter = new FeedAdapter(activity, feedItems, this, mode);
        }

        // Adding a footer before setAdapter makes ListView wrap the adapter in one that supports
        // footers; removing it at once hides the spinner but still lets lazyLoadFeed add and
        // remove it later.
        feedList.addFooterView(loadingSpinner);
        feedList.setAdapter(feedAdapter);
        feedList.removeFooterView(loadingSpinner);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });
    }

    @Override
    public void viewContest(String slug) {
        ContestActivity.start(activity, slug);
    }

    @Override
    public void viewEntries(String slug) {
        ContestEntriesActivity.start(activity, slug);
    }

    @Override
    public void onBlogClicked(Blog blog) {
        App app = (App) App.getAppContext();
        // The auth token is added as the query string so the page opened in the web view receives
        // it.
        String url = blog.getUrl() + "?authToken=" + app.getAuthToken();
        WebViewActivity.start(activity, url, blog.getTitle());
    }

    @Override
    public void onImageClicked(FeedItem feedItem, User user, int position) {
        MarketPhotoActivity.start(activity, String.valueOf(feedItem.getPhotoId()), feedItem);
    }

    @Override
    public void onRespectClicked(final FeedItem feedItem, User user, final int position, final ImageView respectIcon, final TextView tvRespect) {

        // When getCurrentUser returns "1" the action is refused with a toast before any state
        // changes.
        if (user.getCurrentUser().equals("1")) {
            Toast.makeText(activity, "Sorry you can't do that for your own photos", Toast.LENGTH_LONG).show();
            return;
        }

        final int likeId = feedItem.getIdForLike();
        final String likeClass = feedItem.getLikeClass();

        // The row is toggled before the request so it changes at once; on error the same call
        // toggles it back, since updateRespect flips whatever state it finds.
        updateRespect(feedItem, respectIcon, tvRespect);

        Backend.like(likeId + "", likeClass, new Backend.LikeCallback() {
            @Override
            public void onSuccess(JSONObject object) {

                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String message) {
                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    updateRespect(feedItem, respectIcon, tvRespect);
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onGiftClicked(final FeedItem feedItem, final User user, final int position, final TextView tvToken) {

        // Only the positive button reaches giftToken; Cancel leaves everything unchanged.
        new AlertDialog.Builder(activity)
                .setMessage("Are you sure you want to gift a token?")
                .setPositiveButton("Gift Token", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        giftToken(feedItem, user, position, tvToken);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing...
                    }
                })
                .show();
    }

    public void giftToken(final FeedItem feedItem, final User user, final int position, final TextView tvToken) {

        if (user.getCurrentUser().equals("1")) {
            Toast.makeText(activity, "Sorry you can't do that for your own photos", Toast.LENGTH_LONG).show();
            return;
        }

        final String likeId = feedItem.getIdForLike() + "";
        final String likeClass = feedItem.getLikeClass();

        // Gifting shows progress and changes the row only after the server answers.
        toolbarProgressBar.setVisibility(View.VISIBLE);

        Backend.giftToken(likeId, likeClass, new Backend.GiftTokenCallback() {
            @Override
            public void onSuccess(String message, String likeCount) {
                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    // The server's likeCount becomes the shown and stored silver count, so it must
                    // be a decimal integer string: "12" sets silver to 12.
                    tvToken.setText(likeCount);
                    feedItem.setSilver(Integer.valueOf(likeCount));
                    broadcastFeedItemUpdated(feedItem);
                    AnalyticsHelper.with(activity, "Gifted Token").pushToAppsFlyer();
                }
            }

            @Override
            public void onError(String message) {
                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onShareClicked(FeedItem feedItem, User user, int position) {
        ShareHelper.share(feedItem, activity);
    }

    @Override
    public void onUsernameClicked(FeedItem feedItem, User user, int position) {

        if (mode == USER_FEED) {
        }

        ProfileActivity.start(activity, user);
    }

    @Override
    public void onCommentsClicked(final FeedItem feedItem, final User user, int position) {
        CommentsActivity.start(activity, feedItem);
    }

    @Override
    public void onFollowClicked(final User user, final Button btnFollow) {
        // Flips the button and following flag before the request; onError calls updateFollow
        // again, which flips them back because it reads the button text it just set.
        updateFollow(user, btnFollow);
        Backend.follow(user, new Backend.OnFollowCallback() {
            @Override
            public void onSuccess(boolean isSuccess, int newNextStatus) {
                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    // On success only the server's next status is stored, since the button already
                    // shows the new state.
                    user.setNextStatus(newNextStatus);
                }
            }

            @Override
            public void onError(String message) {
                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    updateFollow(user, btnFollow);
                    Toast.makeText(activity, "An unexpected error occurred, please try again later", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onMenuClicked(final FeedItem feedItem, User user, final int position) {

        // Removal runs only after confirmation, and the position captured here is the one delete
        // later removes from the adapter.
        new AlertDialog.Builder(activity)
                .setMessage("Would you like to remove this from your feed")
                .setPositiveButton("Remove from Feed", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete(feedItem, position);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing...
                    }
                })
                .show();
    }

    @Override
    public void onSellClicked(FeedItem feedItem, User user, int position) {
        MarketUploadActivity.start(activity, feedItem, null, null, null);
    }

    @Override
    public void onGamificationNotificationClick(final GamificationNotification gamificationNotification) {

        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle(gamificationNotification.getName());
        alertBuilder.setMessage(gamificationNotification.getInfo());
        alertBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a notification whose name contains "SMS verify" leads anywhere:
                        // confirming it opens SMS verification for the helper's user, while any
                        // other name just closes the dialog.
                        if(gamificationNotification.getName().contains("SMS verify")){
                            SMSVerifyActivity.start(activity, user);
                        }
                    }
                });
        android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    public void onFeedItemUpdated(FeedItem feedItem) {

        // the adapter's rows, which the cached feed (HomeFragment.showCachedFeed) may have replaced
        feedItems = feedAdapter.getFeedItems();
        // Items are matched by feedItemId, not by reference, so a copy received through the
        // broadcast replaces the stored row; only the first match is replaced, and with no match
        // nothing is redrawn.
        for (int i = 0; i < feedItems.size(); i++) {
            int feedItemId = feedItems.get(i).getFeedItemId();
            if (feedItemId == feedItem.getFeedItemId()) {
                feedItems.set(i, feedItem);
                feedAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void delete(FeedItem feedItem, final int position) {

        toolbarProgressBar.setVisibility(View.VISIBLE);

        // The row leaves the adapter only when the server answers with isSuccess true; a false
        // result and an error both keep it and show the same toast.
        Backend.delete(feedItem, new Backend.OnResultCallback() {
            @Override
            public void onSuccess(boolean isSuccess) {

                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    if (isSuccess) {
                        feedAdapter.remove(position);
                        feedAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity, "We failed to remove this from your feed, please try again later", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(String message) {
                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    Toast.makeText(activity, "We failed to remove this from your feed, please try again later", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDuelClicked(Duel duel) {
        DuelDetailActivity.start(activity, "Close", duel);
    }

    @Override
    public void onEndOfList() {

        // Ignored while a page is loading or after an empty page marked the end, so scrolling past
        // the bottom again and again starts at most one request.
        if (!isEndOfFeed && !isLazyLoadingFeed) {
            isLazyLoadingFeed = true;
            lazyLoadFeed();
        }
    }

    /**
     * The spinner footer stays on the list until the request's callback removes it, on success or
     * on error.
     */
    public void lazyLoadFeed() {
        feedList.addFooterView(loadingSpinner);
        if (mode == HOME_FEED) {
            lazyLoadHomeFeed(timestamp);
        } else {
            lazyLoadUserFeed(timestamp);
        }
    }


    /**
     * The parameter hides the field: the callback compares the parameter, the cursor this request
     * was sent with, to 0, and writes the new cursor to the field through FeedHelper.this.
     */
    private void lazyLoadHomeFeed(final long timestamp) {

        Backend.feed(timestamp, new Backend.FeedCallback() {
            @Override
            public void onSuccess(JSONObject response, long newTimestamp) {

                if (activity != null) {
                    // Only a first-page request (timestamp 0) lets Utils.getFeedItems add the
                    // feature item, so later pages never add it again.
                    boolean shouldAddFeatureItem = timestamp == 0;

                    FeedHelper.this.timestamp = newTimestamp;
                    addToFeed(response, shouldAddFeatureItem);
                    isLazyLoadingFeed = false;
                    feedList.removeFooterView(loadingSpinner);
                }
            }

            @Override
            public void onError(String message) {
                // On error the cursor is left unchanged, so the next end-of-list event asks for
                // the same page again.
                if (activity != null) {
                    isLazyLoadingFeed = false;
                    feedList.removeFooterView(loadingSpinner);
                }
            }
        });
    }

    private void lazyLoadUserFeed(long timestamp) {
        Backend.feedFor(user, timestamp, new Backend.FeedCallback() {
            @Override
            public void onSuccess(JSONObject response, long newTimestamp) {
                if (activity != null) {
                    FeedHelper.this.timestamp = newTimestamp;
                    // User feeds never include the feature item.
                    addToFeed(response, false);
                    isLazyLoadingFeed = false;
                    feedList.removeFooterView(loadingSpinner);
                }
            }

            @Override
            public void onError(String message) {
                if (activity != null) {
                    isLazyLoadingFeed = false;
                    feedList.removeFooterView(loadingSpinner);
                }
            }
        });
    }

    private void refreshFeed() {
        if (mode == HOME_FEED) {
            refreshHomeFeed();
        } else {
            refreshUserFeed();
        }
    }

    /**
     * Always starts from timestamp 0, so the result replaces the adapter's data instead of
     * appending, and isEndOfFeed is cleared so paging can resume from the new cursor.
     */
    private void refreshHomeFeed() {

        Backend.feed(0, new Backend.FeedCallback() {
            @Override
            public void onSuccess(JSONObject response, long newTimestamp) {

                if (activity != null) {

                    toolbarProgressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);

                    FeedHelper.this.timestamp = newTimestamp;
                    // The first home page is parsed with the feature item, as lazyLoadHomeFeed
                    // does when its timestamp is 0.
                    feedItems = Utils.getFeedItems(response, true);
                    isEndOfFeed = false;
                    feedAdapter.replaceData(feedItems);
                    feedAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String message) {
                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void refreshUserFeed() {
        // Same steps as refreshHomeFeed, but for the helper's user and without the feature item.
        Backend.feedFor(user, 0, new Backend.FeedCallback() {
            @Override
            public void onSuccess(JSONObject response, long newTimestamp) {
                if (activity != null) {

                    toolbarProgressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);

                    FeedHelper.this.timestamp = newTimestamp;
                    feedItems = Utils.getFeedItems(response, false);
                    isEndOfFeed = false;

                    feedAdapter.replaceData(feedItems);
                    feedAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String message) {
                if (activity != null) {
                    toolbarProgressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Appends one parsed page to the adapter; an empty page marks the end of the feed, which stops
     * onEndOfList, and is still passed to addData.
     */
    private void addToFeed(JSONObject response, boolean shouldAddFeatureItem) {

        ArrayList<FeedItem> fetchedFeedItems = Utils.getFeedItems(response, shouldAddFeatureItem);

        if (fetchedFeedItems.size() == 0) {
            isEndOfFeed = true;
        }

        feedAdapter.addData(fetchedFeedItems);
    }

    /**
     * Toggles respectedByMe between "1" and "0", swaps the icon and moves the count by one: a
     * count of 5 not yet respected becomes "1" and 6, and a second call brings it back to "0" and
     * 5. The analytics event fires only when respect is turned on.
     */
    private void updateRespect(FeedItem feedItem, ImageView respectIcon, TextView tvRespect) {

        Bitmap respect;
        int offset;

        if (feedItem.getRespectedByMe().equals("1")) {
            feedItem.setRespectedByMe("0");
            respect = BitmapFactory.decodeResource(activity.getResources(), R.drawable.respect);

            offset = -1;

        } else {
            feedItem.setRespectedByMe("1");
            respect = BitmapFactory.decodeResource(activity.getResources(), R.drawable.respected);

            offset = 1;
            AnalyticsHelper.with(activity, "Liked Photo").pushToAppsFlyer();
        }

        int respectCount = feedItem.getRespect() + offset;

        feedItem.setRespect(respectCount);
        tvRespect.setText(String.valueOf(respectCount));
        respectIcon.setImageBitmap(respect);

        // Other screens holding this item get its new state through the broadcast.
        broadcastFeedItemUpdated(feedItem);
    }

    /**
     * The button's text is the only state read: "UNFOLLOW" becomes "FOLLOW" with following set to
     * 0, and any other text becomes "UNFOLLOW" with following set to 1.
     */
    private void updateFollow(User user, Button btnFollow) {

        String newStatus;

        if (btnFollow.getText().toString().equals("UNFOLLOW")) {
            newStatus = "FOLLOW";
        } else {
            newStatus = "UNFOLLOW";
        }

        // Reads the text again before setText changes it, so the flag agrees with the newStatus
        // picked above.
        int isFollowing = btnFollow.getText().toString().equals("UNFOLLOW") ? 0 : 1;

        btnFollow.setText(newStatus);

        user.setFollowing(isFollowing);
    }

    public void broadcastFeedItemUpdated(FeedItem feedItem) {
        // Receivers match the action "feedItemUpdated" and read the item from the "feedItem"
        // extra; LocalBroadcastManager keeps the broadcast inside this app's process.
        Intent intent = new Intent("feedItemUpdated");
        intent.putExtra("feedItem", feedItem);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    public void enableHidingOnScroll(View header, View footer) {
        Utils.hideBannersOnScroll(feedList, header, footer);
    }

}
