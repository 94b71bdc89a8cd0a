/*
 * Shows a list of Notification objects in a ListView using one shared row layout, split into four
 * view types: photo, duel, admin note and plain info. getItemViewType classifies each
 * notification, and getView creates or reuses a view and holder of the matching type. The
 * type-specific setup methods bind the common content through setupBase and then add that type's
 * row click. Taps on a row or on the sender's name go to an optional OnNotificationListener, which
 * is read at tap time and so can be set after rows are shown.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Notification;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    /**
     * View type codes; they must stay 0 to 3 to match getViewTypeCount.
     */
    private final int TYPE_INFO = 0;
    private final int TYPE_PHOTO = 1;
    private final int TYPE_DUEL = 2;
    private final int TYPE_ADMIN = 3;

    private final Context context;
    private LayoutInflater inflater;
    private OnNotificationListener onNotificationListener;

    /**
     * The empty list is replaced by whatever the constructor receives, which may be null; getCount
     * treats null as no rows.
     */
    private ArrayList<Notification> notifications = new ArrayList<>();

    public NotificationAdapter(Context context, ArrayList<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return notifications == null ? 0 : notifications.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in a fixed order and the first match wins, so a notification whose object
        // type is "photo" is a photo row even if its subgroup is "duel". Reaching the second check
        // needs a non-null subgroup. Anything matching none of the three stays TYPE_INFO.
        int type = TYPE_INFO;
        Notification notification = notifications.get(position);

        if(notification.getObjectType() != null && notification.getObjectType().equals("photo")) {
            type = TYPE_PHOTO;
        } else if(notification.getSubgroup().equals("duel")) {
            type = TYPE_DUEL;
        } else if(notification.getNoiceName() != null && notification.getNoiceName().equals("adminNote")) {
            type = TYPE_ADMIN;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnNotificationListener(OnNotificationListener onNotificationListener) {
        this.onNotificationListener = onNotificationListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoViewHolder photoViewHolder;
        DuelViewHolder duelViewHolder;
        InfoViewHolder infoViewHolder;
        AdminViewHolder adminViewHolder;

        Notification notification = notifications.get(position);

        // All four types inflate the same layout; the separate view types and holder classes stop
        // ListView from reusing a duel row's view, with its duel click handler, for an info row,
        // and make each getTag cast match.
        int type = getItemViewType(position);
        switch(type) {
            case TYPE_PHOTO:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.item_notification, parent, false);
                    photoViewHolder = new PhotoViewHolder();
                    set(photoViewHolder, convertView);
                    convertView.setTag(photoViewHolder);
                } else {
                    photoViewHolder = (PhotoViewHolder)convertView.getTag();
                }

                setup(photoViewHolder, notification);
                break;
            case TYPE_DUEL:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.item_notification, parent, false);
                    duelViewHolder = new DuelViewHolder();
                    set(duelViewHolder, convertView);
                    convertView.setTag(duelViewHolder);
                } else {
                    duelViewHolder = (DuelViewHolder)convertView.getTag();
                }

                setup(duelViewHolder, notification);
                break;
            case TYPE_ADMIN:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.item_notification, parent, false);
                    adminViewHolder = new AdminViewHolder();
                    set(adminViewHolder, convertView);
                    convertView.setTag(adminViewHolder);
                } else {
                    adminViewHolder = (AdminViewHolder)convertView.getTag();
                }

                setup(adminViewHolder, notification);
                break;
            default:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.item_notification, parent, false);
                    infoViewHolder = new InfoViewHolder();
                    set(infoViewHolder, convertView);
                    convertView.setTag(infoViewHolder);
                } else {
                    infoViewHolder = (InfoViewHolder)convertView.getTag();
                }

                setup(infoViewHolder, notification);
                break;
        }

        return convertView;
    }

    /**
     * Info rows get no click handler; since views are only reused within their own type, none is
     * left over from another type.
     */
    private void setup(InfoViewHolder viewHolder, Notification notification) {
        setupBase(viewHolder, notification);
    }

    private void setup(final DuelViewHolder viewHolder, final Notification notification) {
        setupBase(viewHolder, notification);
        viewHolder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens when the notification has no duel id, either null or empty, even
                // with a listener set.
                if(onNotificationListener != null && notification.getModelId() != null && !notification.getModelId().isEmpty()) {
                    onNotificationListener.onDuelClicked(notification.getModelId());
                }
            }
        });
    }

    private void setup(final PhotoViewHolder viewHolder, final Notification notification) {
        setupBase(viewHolder, notification);
        viewHolder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onNotificationListener != null) {
                    // Both branches pass the object's model id; the public flag alone picks which
                    // callback receives it.
                    if(notification.isObjectPublic()) {
                        onNotificationListener.onMarketPhotoClicked(notification.getObjectModelId());
                    } else {
                        onNotificationListener.onPrivatePhotoClicked(notification.getObjectModelId());
                    }
                }
            }
        });
    }

    private void setup(AdminViewHolder viewHolder, final Notification notification){
        setupBase(viewHolder, notification);
        viewHolder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onNotificationListener != null) {
                    // Passes the notification's url as is, with no check on it.
                    onNotificationListener.onNewsClicked(notification.getUrl());
                }
            }
        });
    }

    private void setupBase(ViewHolder viewHolder, Notification notification) {
        viewHolder.tvDate.setText(notification.getCreatedAt());

        // Without a user the row shows the plain full text and the app logo. Glide.clear cancels
        // any load still pending from the view's previous row, which would otherwise replace the
        // logo when it finished.
        if(notification.getUser() == null) {
            viewHolder.tvText.setText(notification.getFullText());
            Glide.clear(viewHolder.profilePicture);
            viewHolder.profilePicture.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.app_logo));
        } else {
            final User user = notification.getUser();
            // Glide ties the request to this image view, so a newer load for a reused view
            // replaces the older one.
            Glide.with(context).load(user.getPhotoUrl()).centerCrop().into(viewHolder.profilePicture);

            //link color for the clickable full name
            int linkColor = ContextCompat.getColor(context, R.color.hyperlink_text);

            String username = user.getFullName();
            if (username != null) {
                // Prefixes the name so the spans can cover it: with a 4-character name and text T,
                // fullText is the name, a space, then T, and both spans cover indexes 0 to 3,
                // leaving the space and T plain.
                String fullText = username + " " + notification.getText();
                SpannableString ss = new SpannableString(fullText);

                // Tapping the name reports the user; underlining is turned off so only the colour
                // marks the name as a link.
                ClickableSpan usernameClickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        if(onNotificationListener != null) {
                            onNotificationListener.onUsernameClicked(user);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };

                ss.setSpan(usernameClickableSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(linkColor), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvText.setText(ss);
            } else {
                // With no name there is nothing to make clickable, so the full text is shown
                // unchanged.
                viewHolder.tvText.setText(notification.getFullText());
            }
            // LinkMovementMethod is what lets the TextView pass taps to the ClickableSpan; the
            // highlight colour is set to the link colour so the pressed name is tinted in that
            // colour rather than the default.
            viewHolder.tvText.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.tvText.setHighlightColor(linkColor);
        }
    }

    /**
     * Looks up the four views shared by every row type; background is kept as a plain View because
     * only its click listener is used.
     */
    private void set(ViewHolder viewHolder, View convertView) {
        viewHolder.profilePicture = (ImageView) convertView.findViewById(R.id.profilePhoto);
        viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
        viewHolder.tvText = (TextView) convertView.findViewById(R.id.tvText);
        viewHolder.background = convertView.findViewById(R.id.background);
    }

    /**
     * Base holder with the views setupBase fills; the empty subclasses below exist only so each
     * view type's tag has its own class.
     */
    private static class ViewHolder {
        ImageView profilePicture;
        TextView tvDate;
        TextView tvText;
        View background;
    }

    private static class InfoViewHolder extends ViewHolder {}
    private static class PhotoViewHolder extends ViewHolder {}
    private static class DuelViewHolder extends ViewHolder {}
    private static class AdminViewHolder extends ViewHolder {}

    /**
     * Callbacks for row and name taps; each is called only when a listener was set through
     * setOnNotificationListener.
     */
    public interface OnNotificationListener{
        void onUsernameClicked(User user);
        void onMarketPhotoClicked(String photoId);
        void onPrivatePhotoClicked(String photoId);
        void onDuelClicked(String duelId);
        void onNewsClicked(String url);
    }
}
