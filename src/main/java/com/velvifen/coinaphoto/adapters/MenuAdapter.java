/*
 * Feeds a drawer ListView from a list of (icon resource id, title) pairs, turning each pair into
 * one of three row kinds: a heading, a tappable item or a duels summary block. getItemViewType
 * picks the kind from the pair alone, and getView inflates or reuses a view for that kind and
 * binds it. ItemHolder fills item rows, shows the unread badge and wires clicks. Taps go to the
 * one MenuAdapterListener given at construction, item taps by matching the row's title against the
 * title constants. Badge counts and duels data come from the values last passed to the constructor
 * or to set.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.DuelsInfo;
import com.velvifen.coinaphoto.models.NotificationsCount;
import com.velvifen.coinaphoto.views.DuelsDataOverView;
import com.velvifen.coinaphoto.views.DuelsDataView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
    /**
     * setListener matches these titles by exact, case-sensitive string equality; an item row whose
     * title equals none of them is routed to onProfileClicked.
     */
    private static final String MENU_TITLE_BLOG = "Blog";
    private static final String MENU_TITLE_COMMUNITY = "Community";
    private static final String MENU_TITLE_GROUPS = "Groups";
    private static final String MENU_TITLE_MESSAGES = "Messages";
    private static final String MENU_TITLE_NOTIFICATIONS = "Notifications";
    private static final String MENU_TITLE_WALLET = "Wallet";
    private static final String MENU_TITLE_SETTINGS = "Settings";
    private static final String MENU_MY_PHOTOS = "My Photos";
    private static final String MENU_TITLE_REPLAY_TUTORIAL = "Tutorial";
    private static final String MENU_MY_DUELS = "My duels";
    private static final String MENU_PHOTO_DUELS = "Photoduels";
    private static final String MENU_PHOTO_CHALLENGES = "Photo Challenges";
    private static final String MENU_DUELS_TUTORIAL = "Replay duels tutorial";
    private static final String MENU_TITLE_SIGN_OUT = "Sign out";
    private static final String MENU_TITLE_SMS_VERIFY = "SMS Verification";

    /**
     * Row kinds returned by getItemViewType; they must stay 0, 1 and 2 because ListView requires
     * view types to lie between 0 and getViewTypeCount minus one.
     */
    public static final int MENU_TYPE_HEADING = 0;
    public static final int MENU_TYPE_ITEM = 1;
    public static final int MENU_TYPE_DUELS = 2;

    private final Context context;
    /**
     * Each pair holds a drawable resource id and a title; an id of 0 marks a heading, and an id of
     * 0 with an empty title marks the duels block. May be null, which getCount reports as an empty
     * menu.
     */
    private ArrayList<Pair<Integer, String>> items;
    private MenuAdapterListener menuAdapterListener;
    /**
     * Read when an item row titled Notifications or Messages is bound, so it must be non-null
     * whenever such a row is shown.
     */
    private NotificationsCount notificationsCount;
    private DuelsInfo duelsInfo;
    private LayoutInflater inflater;

    public MenuAdapter(Context context, ArrayList<Pair<Integer, String>> items, NotificationsCount notificationsCount, DuelsInfo duelsInfo, MenuAdapterListener menuAdapterListener) {
        this.context = context;
        this.items = items;
        this.notificationsCount = notificationsCount;
        this.duelsInfo = duelsInfo;

        this.menuAdapterListener = menuAdapterListener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only replaces the stored values; rows already on screen keep their old badge and duels data
     * until the list binds them again, for example after notifyDataSetChanged.
     */
    public void set(NotificationsCount notificationsCount, DuelsInfo duelsInfo) {
        this.notificationsCount = notificationsCount;
        this.duelsInfo = duelsInfo;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Pair itself; unlike getCount this assumes items is non-null.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        HeadingHolder headingHolder;
        ItemHolder itemHolder;
        DuelsDataOverView duelsOverView;

        int menuIcon = items.get(position).first;
        String menuTitle = items.get(position).second;
        View view = null;

        // The kind decides the layout and what convertView can be: ListView only hands back a
        // recycled view created for the same view type, which is what makes the casts of getTag
        // and of convertView below hold.
        int type = getItemViewType(position);
        switch (type) {
            case MENU_TYPE_HEADING:
                // A new heading view stores its holder as the tag so later reuses skip
                // findViewById.
                if (convertView == null) {
                    headingHolder = new HeadingHolder();
                    convertView = inflater.inflate(R.layout.item_menu_heading, parent, false);
                    headingHolder.title = (TextView) convertView.findViewById(R.id.menu_title);
                    convertView.setTag(headingHolder);
                } else {
                    headingHolder = (HeadingHolder) convertView.getTag();
                }
                headingHolder.title.setText(menuTitle);
                break;
            case MENU_TYPE_ITEM:
                if (convertView == null) {
                    itemHolder = new ItemHolder();
                    convertView = inflater.inflate(R.layout.item_menu, parent, false);
                    itemHolder.icon = (ImageView) convertView.findViewById(R.id.menu_icon);
                    itemHolder.title = (TextView) convertView.findViewById(R.id.menu_title);
                    itemHolder.tvNotificationCount = (TextView) convertView.findViewById(R.id.tvNotificationCount);
                    itemHolder.background = (LinearLayout) convertView.findViewById(R.id.background);
                    convertView.setTag(itemHolder);
                } else {
                    itemHolder = (ItemHolder) convertView.getTag();
                }
                // Rebinds icon, title, badge and click handler on every call, since a recycled
                // view still shows the previous row's data.
                itemHolder.set(items.get(position));

                break;
            case MENU_TYPE_DUELS:
                // The duels block is a view built in code with no holder; a recycled one is reused
                // directly and rebound with the current duelsInfo.
                if (convertView == null) {
                    duelsOverView = new DuelsDataOverView(context);
                    view = duelsOverView;

                } else {
                    duelsOverView = (DuelsDataOverView) convertView;
                    view = duelsOverView;
                }
                // The listener forwards taps to menuAdapterListener, checked for null at tap time;
                // every data-view tap, whatever its type, maps to onDuelDataClicked.
                duelsOverView.set(duelsInfo, true, new DuelsDataOverView.OnDuelsListener() {
                    @Override
                    public void onQuickDuelClicked() {
                        if (menuAdapterListener != null) {
                            menuAdapterListener.onQuickDuelClicked();
                        }
                    }

                    @Override
                    public void onBeginDuelClicked() {
                        if (menuAdapterListener != null) {
                            menuAdapterListener.onBeginDuelClicked();
                        }
                    }

                    @Override
                    public void onDataViewClicked(DuelsDataView.Type type) {
                        if (menuAdapterListener != null) {
                            menuAdapterListener.onDuelDataClicked();
                        }
                    }
                });
                // Returns here because this branch keeps its view in view rather than in
                // convertView.
                return view;
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        int menuIcon = items.get(position).first;
        String menuTitle = items.get(position).second;

        // Decides from the pair alone, testing the duels case first because it is a narrower form
        // of the heading case. For example (0, "") gives MENU_TYPE_DUELS, (0, "Account") gives
        // MENU_TYPE_HEADING and any non-zero id gives MENU_TYPE_ITEM whatever its title. A zero id
        // needs a non-null title, since isEmpty is called on it.
        int menuType = 0;
        if (menuIcon == 0 && menuTitle.isEmpty()) {
            menuType = MENU_TYPE_DUELS;
        } else if (menuIcon == 0) {
            menuType = MENU_TYPE_HEADING;
        } else {
            menuType = MENU_TYPE_ITEM;
        }
        return menuType;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of kinds getItemViewType can return, so ListView keeps one recycle
        // pool per kind.
        return 3;
    }

    private static class HeadingHolder {
        TextView title;
    }

    /**
     * Non-static so it can read the adapter's context, listener and notification counts.
     */
    private class ItemHolder {
        ImageView icon;
        TextView title;
        ImageView indicator;
        TextView tvNotificationCount;
        LinearLayout background;

        public void set(Pair<Integer, String> item) {
            int menuIcon = item.first;
            String menuTitle = item.second;

            icon.setImageResource(menuIcon);
            // Tints every item icon with the hyperlink colour, so all drawables show in one colour
            // whatever their own.
            icon.setColorFilter(ContextCompat.getColor(context, R.color.hyperlink_text));
            title.setText(menuTitle);

            setNotificationsCount(menuTitle);
            setListener(menuTitle);
        }

        /**
         * The handler is attached only when a listener was given at construction; the title is
         * captured on each bind, so a recycled row dispatches for the row it now shows.
         */
        public void setListener(final String menuTitle) {
            if (menuAdapterListener != null) {
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (menuTitle) {
                            case MENU_TITLE_NOTIFICATIONS:
                                menuAdapterListener.onNotificationsClicked();
                                break;
                            case MENU_TITLE_MESSAGES:
                                menuAdapterListener.onMessagesClicked();
                                break;
                            case MENU_TITLE_REPLAY_TUTORIAL:
                                menuAdapterListener.onReplayTutorialClicked();
                                break;
                            case MENU_MY_PHOTOS:
                                menuAdapterListener.onMyPhotosClicked();
                                break;
                            case MENU_TITLE_WALLET:
                                menuAdapterListener.onWalletClicked();
                                break;
                            case MENU_TITLE_GROUPS:
                                menuAdapterListener.onGroupsClicked();
                                break;
                            case MENU_TITLE_COMMUNITY:
                                menuAdapterListener.onCommunityClicked();
                                break;
                            case MENU_TITLE_SIGN_OUT:
                                menuAdapterListener.onSignOutClicked();
                                break;
                            case MENU_TITLE_SETTINGS:
                                menuAdapterListener.onSettingsClicked();
                                break;
                            case MENU_TITLE_BLOG:
                                menuAdapterListener.onBlogClicked();
                                break;
                            case MENU_PHOTO_CHALLENGES:
                                menuAdapterListener.onPhotoChallengesClicked();
                                break;
                            case MENU_PHOTO_DUELS:
                                menuAdapterListener.onPhotoDuelsClicked();
                                break;
                            case MENU_DUELS_TUTORIAL:
                                menuAdapterListener.onReplayDuelsTutorialClicked();
                                break;
                            case MENU_MY_DUELS:
                                menuAdapterListener.onMyDuelsClicked();
                                break;
                            case MENU_TITLE_SMS_VERIFY:
                                menuAdapterListener.onSMSVerifyClicked();
                                break;
                            // Catches every other title, including any title added to the list
                            // without a matching constant.
                            default:
                                menuAdapterListener.onProfileClicked();
                                break;
                        }
                    }
                });
            }
        }


        /**
         * Only the Notifications and Messages rows show a badge; every other row hides it so a
         * recycled view does not keep a stale count.
         */
        public void setNotificationsCount(String menuTitle) {
            if(menuTitle.equals(MENU_TITLE_NOTIFICATIONS)) {
                set(tvNotificationCount, notificationsCount.getNotificationsCount());
            } else if(menuTitle.equals(MENU_TITLE_MESSAGES)) {
                set(tvNotificationCount, notificationsCount.getMessagesCount());
            } else {
                tvNotificationCount.setVisibility(View.GONE);
            }
        }

        /**
         * Hides the badge for 0 and caps the shown text at two characters: 3 shows "3", 9 shows
         * "9", 12 shows "9+". Visibility is set in both branches because an earlier bind may have
         * hidden the view.
         */
        public void set(TextView tvNotificationCount, int notificationsNumber) {
            if(notificationsNumber == 0) {
                tvNotificationCount.setVisibility(View.GONE);
            } else {
                if(notificationsNumber > 9) {
                    tvNotificationCount.setText("9+");
                } else {
                    tvNotificationCount.setText(String.valueOf(notificationsNumber));
                }

                tvNotificationCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Click callbacks for the drawer. The quick duel, begin duel and duel data callbacks come from
     * the duels row, and the rest from item rows by title.
     */
    public interface MenuAdapterListener {
        void onProfileClicked();
        void onNotificationsClicked();
        void onMessagesClicked();
        void onWalletClicked();
        void onGroupsClicked();
        void onCommunityClicked();
        void onBlogClicked();
        void onMyPhotosClicked();
        void onReplayTutorialClicked();
        void onSignOutClicked();
        void onSettingsClicked();
        void onPhotoChallengesClicked();
        void onPhotoDuelsClicked();
        void onReplayDuelsTutorialClicked();
        void onMyDuelsClicked();

        /**
         * Raised from the duels block rather than from item rows; onDuelDataClicked carries
         * nothing about which data view was tapped.
         */
        void onQuickDuelClicked();
        void onBeginDuelClicked();
        void onDuelDataClicked();
        /**
         * Comes from an item row titled SMS Verification, not from the duels block.
         */
        void onSMSVerifyClicked();
    }
}
