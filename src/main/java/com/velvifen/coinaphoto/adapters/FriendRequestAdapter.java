/*
 * Lists incoming friend requests with accept and ignore buttons, or a single empty-state row when
 * there are none. When the list is null or empty, getCount reports 1 and getView builds a sentence
 * whose words "searching" and "invite" are clickable links to the listener. Otherwise each row
 * binds a request and passes accept, ignore and name clicks to OnFriendRequestListener. Binding
 * the last row calls onEndOfList. The listener is called without a null check, and add and remove
 * change the shared list without notifying the view.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class FriendRequestAdapter extends CommunityAdapter {
    /**
     * Held by reference from the constructor. getCount and getView treat null as empty, but add
     * and remove need a non-null list.
     */
    private ArrayList<User> friendRequests = new ArrayList<>();
    private LayoutInflater inflater;
    private OnFriendRequestListener onFriendRequestListener;
    private final Context context;

    public FriendRequestAdapter(Context context, ArrayList<User> friendRequests, OnFriendRequestListener onFriendRequestListener) {
        this.context = context;
        this.friendRequests = friendRequests;
        this.onFriendRequestListener = onFriendRequestListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Empty or null gives 1 row for the empty-state message; three requests give 3.
        return isEmptyState() ? 1
                : friendRequests.size();
    }

    public void remove(User friendRequest) {
        friendRequests.remove(friendRequest);
    }

    @Override
    public void add(ArrayList<User> friendRequests) {
        this.friendRequests.addAll(friendRequests);
    }

    @Override
    public Object getItem(int position) {
        // Only valid outside the empty state, because the single empty-state row has no request
        // behind it.
        return friendRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (isEmptyState()) {
            // A fresh view is inflated for every bind here and convertView is ignored. The
            // empty-state view never gets a tag, which the request branch checks for.
            convertView = inflater.inflate(R.layout.item_friend_request_empty_state, parent, false);

            String text1 = "You don't have any requests. Start ";
            String text2 = "searching";
            String text4 = " for people or ";
            String text5 = "invite";
            String text6 = " them";
            // Built from pieces so the link offsets below can be worked out from the piece
            // lengths, not hard-coded.
            String finalText = text1 + text2 + text4 + text5 + text6;

            int mColor = ContextCompat.getColor(context, R.color.hyperlink_text);
            SpannableString ss = new SpannableString(finalText);

            // Calls the listener when the span is tapped. Turning off the underline leaves the
            // ForegroundColorSpan colour as the only link styling.
            ClickableSpan searchClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    onFriendRequestListener.onSearchClicked();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };

            ClickableSpan inviteClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    onFriendRequestListener.onInviteFriendsClicked();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };

            // The offsets work out as start1 = 35, start2 = 35 + 9 = 44, start4 = 44 + 15 = 59 and
            // start5 = 59 + 6 = 65. They cover "searching" [35,44) and "invite" [59,65) in the
            // 70-character text.
            int start1 = text1.length();
            int start2 = start1 + text2.length();
            int start4 = start2 + text4.length();
            int start5 = start4 + text5.length();

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps each span from growing over text inserted at its
            // edges.
            ss.setSpan(searchClickableSpan, start1, start2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(inviteClickableSpan, start4, start5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(mColor), start1, start2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(mColor), start4, start5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView tvText = (TextView)convertView.findViewById(R.id.tvText);
            tvText.setText(ss);
            // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans.
            tvText.setMovementMethod(LinkMovementMethod.getInstance());
            // Sets the colour briefly drawn behind a link while it is pressed.
            tvText.setHighlightColor(ContextCompat.getColor(context,R.color.accent));

        } else {
            final User friendRequest = friendRequests.get(position);
            final ViewHolder holder;

            // The empty-state view carries no holder, so it is not reused for a request row.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.item_friend_request, parent, false);
                holder = new ViewHolder();
                holder.profilePicture = (ImageView) convertView.findViewById(R.id.profilePhoto);
                holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
                holder.bIgnore = (Button) convertView.findViewById(R.id.bIgnore);
                holder.bAccept = (Button) convertView.findViewById(R.id.bAccept);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Glide.with(context)
                    .load(friendRequest.getPhotoUrl())
                    .centerCrop()
                    .into(holder.profilePicture);
            holder.tvUsername.setText(friendRequest.getFullName());

            holder.bAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFriendRequestListener.onAcceptRequestClicked(friendRequest);
                }
            });

            holder.bIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFriendRequestListener.onIgnoreRequestClicked(friendRequest);
                }
            });

            holder.tvUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFriendRequestListener.onUsernameClicked(friendRequest);
                }
            });

            // Only reached when requests exist, so the empty-state row never triggers loading
            // more.
            if(position == getCount() - 1) {
                onFriendRequestListener.onEndOfList();
            }
        }

        return convertView;
    }

    private boolean isEmptyState() {
        // Both null and an empty list count as empty, which keeps getCount and getView consistent
        // with each other.
        return friendRequests == null || friendRequests.size() == 0;
    }

    /**
     * Stored only on request rows. An absent tag marks the empty-state view.
     */
    private static class ViewHolder {
        ImageView profilePicture;
        TextView tvUsername;
        Button bAccept;
        Button bIgnore;
    }

    public interface OnFriendRequestListener {
        void onAcceptRequestClicked(User friendRequest);
        void onIgnoreRequestClicked(User friendRequest);
        void onSearchClicked();
        void onInviteFriendsClicked();
        void onUsernameClicked(User friendRequest);
        void onEndOfList();
    }
}
