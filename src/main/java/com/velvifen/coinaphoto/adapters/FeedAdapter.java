/*
 * Backs the home and profile feed ListView with mixed rows, picking one of six row types from each
 * FeedItem. Contest and featured-duel rows are drawn by a ContestsAdapter and a DuelsAdapter. Each
 * of these reads a one-element list that is cleared and refilled just before it draws. Reward and
 * suggestion rows host horizontal RecyclerViews. Posts use a ViewHolder, and every control they
 * hold calls back into OnFeedAdapterListener. Drawing the last row reports onEndOfList for lazy
 * loading. replaceData first rebuilds rows that came back from the cache with only their JSON.
 */
package com.velvifen.coinaphoto.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.helpers.FeedHelper;
import com.velvifen.coinaphoto.models.Blog;
import com.velvifen.coinaphoto.models.Contest;
import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.models.FeedItem;
import com.velvifen.coinaphoto.models.GamificationNotification;
import com.velvifen.coinaphoto.models.Slot;
import com.velvifen.coinaphoto.models.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The home and profile feed. One row per FeedItem, drawn by its item type: reward cards, the
 * featured contest, the featured blog post, the featured duel, follow suggestions and user posts.
 * Every control is handed to OnFeedAdapterListener.
 */
public class FeedAdapter extends BaseAdapter {
    /**
     * Values 0 to 5 must stay below getViewTypeCount, because ListView uses them as indexes into
     * its pools of recycled views.
     */
    private static final int TYPE_GAMIFICATION = 0;
    private static final int TYPE_CONTEST = 1;
    private static final int TYPE_BLOG = 2;
    private static final int TYPE_DUEL = 3;
    private static final int TYPE_SUGGESTIONS = 4;
    private static final int TYPE_POST = 5;

    private final FragmentActivity activity;
    private final LayoutInflater inflater;
    private ArrayList<FeedItem> feedItems;
    private final OnFeedAdapterListener listener;
    /**
     * Compared with FeedHelper.HOME_FEED to decide whether post rows offer a follow button.
     */
    private final int mode;

    /**
     * One-element lists behind the contest and duel rows, which are drawn by the existing adapters.
     */
    private final ArrayList<Contest> contests = new ArrayList<>();
    /**
     * Each is refilled with the current row's item before its adapter draws, so the inner adapter
     * only ever draws index 0.
     */
    private final ArrayList<Duel> duels = new ArrayList<>();
    private final ContestsAdapter contestsAdapter;
    private final DuelsAdapter duelsAdapter;

    public FeedAdapter(FragmentActivity activity, ArrayList<FeedItem> feedItems, final OnFeedAdapterListener listener, int mode) {
        this.activity = activity;
        this.feedItems = feedItems;
        this.listener = listener;
        this.mode = mode;
        inflater = LayoutInflater.from(activity);
        // The feed listener passes straight through, since OnFeedAdapterListener extends the
        // contest card's listener.
        contestsAdapter = new ContestsAdapter(activity, contests, listener);
        // Only duel taps are forwarded. The inner list always holds one duel, so its end-of-list
        // report is ignored, and this adapter reports its own end.
        duelsAdapter = new DuelsAdapter(activity, duels, new DuelsAdapter.OnDuelAdapterListener() {
            @Override
            public void onDuelClicked(Duel duel) {
                listener.onDuelClicked(duel);
            }

            @Override
            public void onEndOfList(int numberOfItems) {
            }
        });
    }

    public void replaceData(ArrayList<FeedItem> feedItems) {
        // Works on the caller's list in place and does not notify; the caller must call
        // notifyDataSetChanged.
        this.feedItems = fromCache(feedItems);
    }

    /**
     * Rows read back from the local cache (DAO.getFeed) keep only their JSON (getData), so their
     * contest or post is rebuilt from it.
     */
    private ArrayList<FeedItem> fromCache(ArrayList<FeedItem> items) {
        // Contest rows get their contest set in place. User rows are swapped for a FeedItem
        // rebuilt from JSON, which then carries over the cached row's position, type and raw data.
        for (int i = 0; i < items.size(); i++) {
            FeedItem item = items.get(i);
            try {
                if ("contest".equals(item.getItemType()) && item.getContest() == null) {
                    item.setContest(new Contest(new JSONObject(item.getData())));
                } else if ("user".equals(item.getItemType()) && item.getUser() == null) {
                    FeedItem rebuilt = new FeedItem(new JSONObject(item.getData()));
                    rebuilt.setPos(item.getPos());
                    rebuilt.setItemType(item.getItemType());
                    rebuilt.setData(item.getData());
                    items.set(i, rebuilt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Appends and redraws, since the lazy loader does not notify after it.
     */
    public void addData(ArrayList<FeedItem> feedItems) {
        // Appends to whichever list is current, which may be the caller's own list object from the
        // constructor or replaceData.
        this.feedItems.addAll(feedItems);
        notifyDataSetChanged();
    }

    public ArrayList<FeedItem> getFeedItems() {
        return feedItems;
    }

    /**
     * Does not notify; the caller redraws afterwards.
     */
    public void remove(int position) {
        feedItems.remove(position);
    }

    @Override
    public int getCount() {
        return feedItems == null ? 0 : feedItems.size();
    }

    @Override
    public FeedItem getItem(int position) {
        return feedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after remove or replaceData.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of TYPE_ constants above.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // The type strings are checked first, so an item of type "blog" that also has slots draws
        // as a blog. Any other type with slots becomes a suggestions row, and everything else,
        // "user" included, draws as a post.
        FeedItem item = feedItems.get(position);
        String type = item.getItemType();
        if ("gamification_notification".equals(type)) return TYPE_GAMIFICATION;
        if ("contest".equals(type)) return TYPE_CONTEST;
        if ("blog".equals(type)) return TYPE_BLOG;
        if ("featured_duel".equals(type)) return TYPE_DUEL;
        if (item.getSlots() != null) return TYPE_SUGGESTIONS;
        return TYPE_POST;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FeedItem item = feedItems.get(position);

        switch (getItemViewType(position)) {
            case TYPE_GAMIFICATION:
                convertView = getGamificationView(item, convertView, parent);
                break;
            case TYPE_CONTEST:
                contests.clear();
                contests.add(item.getContest());
                // ListView passes only a convertView of the same view type, so the contest card's
                // recycled row comes back to the contest adapter.
                convertView = contestsAdapter.getView(0, convertView, parent);
                break;
            case TYPE_BLOG:
                convertView = getBlogView(item.getBlog(), convertView, parent);
                break;
            case TYPE_DUEL:
                duels.clear();
                duels.add(item.getDuel());
                convertView = duelsAdapter.getView(0, convertView, parent);
                break;
            case TYPE_SUGGESTIONS:
                convertView = getSuggestionsView(item, position, convertView, parent);
                break;
            default:
                convertView = getPostView(item, position, convertView, parent);
        }

        // Fires every time the last row is drawn, including after scrolling back to it. For
        // example, with 20 items it fires each time position 19 is drawn, so the listener must
        // tolerate repeated calls.
        if (position == getCount() - 1) {
            listener.onEndOfList();
        }

        return convertView;
    }

    private View getGamificationView(FeedItem item, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_feed_list, parent, false);
        }
        RecyclerView recyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // A new adapter is built on every draw, so a recycled row always shows the current item's
        // notifications.
        GamificationNotificationAdapter adapter = new GamificationNotificationAdapter(activity, item.getGamificationNotifications(), recyclerView);
        adapter.setGamificationNotificationListener(new GamificationNotificationAdapter.OnGamificationNotificationListener() {
            @Override
            public void onClicked(GamificationNotification gamificationNotification) {
                listener.onGamificationNotificationClick(gamificationNotification);
            }
        });
        recyclerView.setAdapter(adapter);
        return convertView;
    }

    private View getBlogView(final Blog blog, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_feed_blog, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(blog.getTitle());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBlogClicked(blog);
            }
        });
        return convertView;
    }

    /**
     * SuggestToFollowAdapter reads the list's width when built, so it is built after layout.
     */
    private View getSuggestionsView(final FeedItem item, final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_feed_list, parent, false);
        }
        final RecyclerView recyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Until this runnable runs, a recycled row may still show the adapter from an earlier
        // item.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                SuggestToFollowAdapter adapter = new SuggestToFollowAdapter(activity, item.getSlots(), recyclerView);
                adapter.setOnSuggestionListener(new SuggestToFollowAdapter.OnSuggestionListener() {
                    @Override
                    public void onFollowClicked(Slot slot, Button bFollow) {
                        listener.onFollowClicked(slot.getAsUser(), bFollow);
                    }

                    @Override
                    public void onUsernameClicked(Slot slot) {
                        // The captured position is the one from the draw that posted the runnable.
                        listener.onUsernameClicked(item, slot.getAsUser(), position);
                    }
                });
                recyclerView.setAdapter(adapter);
            }
        });
        return convertView;
    }

    private View getPostView(final FeedItem item, final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_feed_post, parent, false);
            holder = new ViewHolder();
            holder.profilePhoto = (ImageView) convertView.findViewById(R.id.profilePhoto);
            holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.bFollow = (Button) convertView.findViewById(R.id.bFollow);
            holder.bMenu = (Button) convertView.findViewById(R.id.bMenu);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.tvText = (TextView) convertView.findViewById(R.id.tvText);
            holder.respectIcon = (ImageView) convertView.findViewById(R.id.respectIcon);
            holder.tvRespect = (TextView) convertView.findViewById(R.id.tvRespect);
            holder.giftIcon = (ImageView) convertView.findViewById(R.id.giftIcon);
            holder.tvToken = (TextView) convertView.findViewById(R.id.tvToken);
            holder.tvComments = (TextView) convertView.findViewById(R.id.tvComments);
            // The token icon is the same for every post, so it is set only when the row is
            // inflated.
            holder.giftIcon.setImageResource(R.drawable.token_feed);
            holder.bShare = (Button) convertView.findViewById(R.id.bShare);
            holder.bSell = (Button) convertView.findViewById(R.id.bSell);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final User user = item.getUser();
        // A post without a user gets its name and photo cleared, so a recycled row does not keep
        // the previous poster.
        if (user != null) {
            holder.tvUsername.setText(user.getFullName());
            Glide.with(activity).load(user.getPhotoUrl()).centerCrop().into(holder.profilePhoto);
        } else {
            holder.tvUsername.setText("");
            holder.profilePhoto.setImageDrawable(null);
        }
        holder.tvTime.setText(item.getTime());
        holder.tvText.setText(item.getText());

        // photoUrl2 wins when it is non-empty; otherwise the big photo is used. For example, with
        // photoUrl2 empty and bigPhotoUrl set, the big photo loads; when both are empty, the image
        // is hidden.
        String photoUrl = item.getPhotoUrl2() == null || item.getPhotoUrl2().isEmpty() ? item.getBigPhotoUrl() : item.getPhotoUrl2();
        if (photoUrl == null || photoUrl.isEmpty()) {
            holder.photo.setVisibility(View.GONE);
        } else {
            holder.photo.setVisibility(View.VISIBLE);
            Glide.with(activity).load(photoUrl).into(holder.photo);
        }

        // Only the string "1" counts as respected; null or any other value shows the plain icon.
        holder.respectIcon.setImageResource("1".equals(item.getRespectedByMe()) ? R.drawable.respected : R.drawable.respect);
        holder.tvRespect.setText(String.valueOf(item.getRespect()));
        holder.tvToken.setText(String.valueOf(item.getSilver()));
        holder.tvComments.setText(item.getNumOfComments() + " Comments");

        // Only someone else's posts in the home feed offer follow; a profile feed is one user's.
        if (mode == FeedHelper.HOME_FEED && user != null && !"1".equals(user.getCurrentUser())) {
            holder.bFollow.setVisibility(View.VISIBLE);
            // isFollowing 0 shows FOLLOW; any other value shows UNFOLLOW.
            holder.bFollow.setText(user.isFollowing() == 0 ? "FOLLOW" : "UNFOLLOW");
        } else {
            holder.bFollow.setVisibility(View.GONE);
        }
        // The sell button shows only when canSellPhoto() is true for this item.
        holder.bSell.setVisibility(item.canSellPhoto() ? View.VISIBLE : View.GONE);

        // Listeners are set again on every draw, so a recycled row reports the current item, user
        // and position.
        View.OnClickListener usernameClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUsernameClicked(item, user, position);
            }
        };
        holder.tvUsername.setOnClickListener(usernameClick);
        holder.profilePhoto.setOnClickListener(usernameClick);
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onImageClicked(item, user, position);
            }
        });
        holder.respectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and count views are passed so the listener can update the row in place
                // without a redraw.
                listener.onRespectClicked(item, user, position, holder.respectIcon, holder.tvRespect);
            }
        });
        holder.giftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGiftClicked(item, user, position, holder.tvToken);
            }
        });
        holder.tvComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentsClicked(item, user, position);
            }
        });
        holder.bShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareClicked(item, user, position);
            }
        });
        holder.bMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClicked(item, user, position);
            }
        });
        holder.bSell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSellClicked(item, user, position);
            }
        });
        holder.bFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user is non-null whenever this button is visible, since the visibility check
                // above requires it.
                listener.onFollowClicked(user, holder.bFollow);
            }
        });

        return convertView;
    }

    /**
     * Holds the post row's views so rebinding skips the lookups; it is used only by post rows.
     */
    private static class ViewHolder {
        ImageView profilePhoto;
        TextView tvUsername;
        TextView tvTime;
        Button bFollow;
        Button bMenu;
        ImageView photo;
        TextView tvText;
        ImageView respectIcon;
        TextView tvRespect;
        ImageView giftIcon;
        TextView tvToken;
        TextView tvComments;
        Button bShare;
        Button bSell;
    }

    /**
     * viewContest and viewEntries come from the contest card's listener.
     */
    public interface OnFeedAdapterListener extends ContestsAdapter.OnContestsAdapterListener {
        void onBlogClicked(Blog blog);
        void onImageClicked(FeedItem feedItem, User user, int position);
        void onRespectClicked(FeedItem feedItem, User user, int position, ImageView respectIcon, TextView tvRespect);
        void onGiftClicked(FeedItem feedItem, User user, int position, TextView tvToken);
        void onShareClicked(FeedItem feedItem, User user, int position);
        void onUsernameClicked(FeedItem feedItem, User user, int position);
        void onCommentsClicked(FeedItem feedItem, User user, int position);
        void onFollowClicked(User user, Button btnFollow);
        void onMenuClicked(FeedItem feedItem, User user, int position);
        void onSellClicked(FeedItem feedItem, User user, int position);
        void onGamificationNotificationClick(GamificationNotification gamificationNotification);
        void onDuelClicked(Duel duel);
        /**
         * Called from getView each time the last row is drawn, not once per page of data.
         */
        void onEndOfList();
    }
}
