/*
 * Shows the messages of one Chat as bubbles. Messages from the signed-in user align right with no
 * avatar, and everyone else's align left with the sender's profile photo. The message and
 * participant lists are taken from the Chat at construction, so the adapter and the chat share one
 * message list, and add appends to it. Unlike the other mutators in this package, add calls
 * notifyDataSetChanged itself. Taps on a message background go to the listener.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Chat;
import com.velvifen.coinaphoto.models.ChatMessage;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Context mContext;
    private OnChatMessageAdapterListener adapterListener;
    private ArrayList<ChatMessage> mChatMessages = new ArrayList<>();
    private ArrayList<User> mParticipants = new ArrayList<>();

    public ChatAdapter(Context context, Chat chat, OnChatMessageAdapterListener adapterListener) {
        mContext = context;
        this.adapterListener = adapterListener;
        mChatMessages = chat.getChatMessages();
        mParticipants = chat.getParticipants();

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(ChatMessage message) {
        // A chat with no message list gets a new empty one here, and from then on that list is no
        // longer the Chat's own.
        if (mChatMessages == null) {
            mChatMessages = new ArrayList<>();
        }
        mChatMessages.add(message);
        // Redraws at once, so a new message appears without the caller refreshing the list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mChatMessages == null ? 0 : mChatMessages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return mChatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ChatMessage chatMessage = mChatMessages.get(position);

        final ViewHolder viewHolder;
        String imageUrl;

        // Views are inflated only for new rows; recycled rows reuse the ViewHolder kept in the
        // tag.
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.item_chat_message, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.image = (ImageView) convertView.findViewById(R.id.profilePhoto);
            viewHolder.tvText = (TextView) convertView.findViewById(R.id.tvText);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
            viewHolder.background = (LinearLayout) convertView.findViewById(R.id.background);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener is attached again on each bind so that a recycled row reports its current
        // message.
        viewHolder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterListener != null )
                    adapterListener.onChatMessageClicked(chatMessage);
            }
        });

        // The sender must be non-null, because its name is shown on every row, including the
        // user's own messages.
        viewHolder.tvUsername.setText(chatMessage.getSender().getFullName());

        viewHolder.tvText.setText(chatMessage.getBody());
        viewHolder.tvDate.setText(chatMessage.getCreatedAt());

        // The sender is matched to the current user by id, and User.getCurrentUser is looked up on
        // every bind.
        if (chatMessage.getSender().getId() == User.getCurrentUser(mContext).getId()) {
            viewHolder.layout.setGravity(Gravity.RIGHT);
            // Own messages sit on the right with the avatar hidden.
            viewHolder.image.setVisibility(View.GONE);
        } else {
            viewHolder.layout.setGravity(Gravity.LEFT);
            // An empty photo URL clears whatever Glide had loaded into the recycled view, so a
            // previous sender's photo does not linger.
            imageUrl = chatMessage.getSender().getPhotoUrl();

            // Load profile photo
            if (!imageUrl.isEmpty())
                Glide.with(mContext).load(imageUrl).centerCrop().into(viewHolder.image);
            else
                Glide.clear(viewHolder.image);

            // Visibility is restored here because a recycled row may have held an own message
            // whose avatar was hidden.
            viewHolder.image.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        LinearLayout background;
        LinearLayout layout;
        ImageView image;
        TextView tvText;
        TextView tvDate;
        TextView tvUsername;
    }

    public interface OnChatMessageAdapterListener {
        void onChatMessageClicked(ChatMessage chatMessage);
    }
}
