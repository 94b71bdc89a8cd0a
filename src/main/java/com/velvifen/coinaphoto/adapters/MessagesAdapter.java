/*
 * Binds a list of Message objects to item_message rows, loading each sender's photo through Glide
 * and reusing row views through a ViewHolder kept in the view tag. Each bind installs a new click
 * listener that captures that row's message, so a recycled row reports the message it now shows.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Message;

import java.util.ArrayList;

/**
 * Message threads: the other person's photo and name, the last message and its date. Unread
 * threads show in bold. A tap reports the thread to OnMessageAdapterListener.
 */
public class MessagesAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList<Message> messages;
    private OnMessageAdapterListener listener;

    public MessagesAdapter(Context context, ArrayList<Message> messages, OnMessageAdapterListener listener) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list shows as empty. getItem and getView read the list without a null check, and
        // the list view only asks for positions below this count.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = messages.get(position);
        final ViewHolder holder;
        // A row is inflated only when there is no view to recycle. The holder stored in the tag
        // saves repeating findViewById when the row is bound again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_message, parent, false);
            holder = new ViewHolder();
            holder.profilePhoto = (ImageView) convertView.findViewById(R.id.profilePhoto);
            holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
            holder.tvText = (TextView) convertView.findViewById(R.id.tvText);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Glide ties the load to the context's lifecycle and replaces any load still pending on
        // the recycled ImageView, so an older photo does not land on a reused row.
        Glide.with(context)
                .load(message.getPhotoUrl())
                .centerCrop()
                .into(holder.profilePhoto);
        holder.tvUsername.setText(message.getFullname());
        holder.tvText.setText(message.getMessage());
        holder.tvDate.setText(message.getCreatedAt());
        // The typeface is set on every bind, not only for unread messages, so a recycled row from
        // an unread thread does not stay bold.
        holder.tvText.setTypeface(null, message.getIsRead() ? Typeface.NORMAL : Typeface.BOLD);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a tap does nothing.
                if (listener != null) {
                    listener.onMessageClicked(message);
                }
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        ImageView profilePhoto;
        TextView tvUsername;
        TextView tvText;
        TextView tvDate;
    }

    public interface OnMessageAdapterListener {
        void onMessageClicked(Message message);
    }
}
