/*
 * Each bind reuses a recycled row if one is given, loads the friend's photo with Glide and sets
 * the name. remove deletes from the list this adapter shares with its caller, and getFriends
 * exposes that same list, so edits through either one show up in the other. Neither method
 * notifies the view, so the caller must call notifyDataSetChanged.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

/**
 * Lists friends with an unfriend button and reports clicks on the button or the name to
 * OnFriendListener.
 */
public class FriendAdapter extends BaseAdapter {
    /**
     * Held by reference from the constructor. getCount treats null as empty, but remove, getItem
     * and getView need a non-null list.
     */
    private ArrayList<User> friends = new ArrayList<>();
    private LayoutInflater inflater;
    private OnFriendListener onFriendListener;
    private final Context context;

    public FriendAdapter(Context context, ArrayList<User> friends, OnFriendListener listener) {
        this.context = context;
        this.friends = friends;
        this.onFriendListener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return friends == null ? 0 : friends.size();
    }

    public void remove(User friend) {
        // ArrayList.remove(Object) drops only the first element equal to friend under User.equals
        // and does nothing if there is no match.
        friends.remove(friend);
    }

    public ArrayList<User> getFriends() {
        // Returns the live list, not a copy.
        return friends;
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final User friend = friends.get(position);
        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_friend, parent, false);
            holder = new ViewHolder();
            holder.profilePicture = (ImageView) convertView.findViewById(R.id.profilePhoto);
            holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
            holder.bUnfriend = (Button) convertView.findViewById(R.id.bUnfriend);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Loaded on every bind, so a recycled row's image is replaced with this friend's photo.
        Glide.with(context)
                .load(friend.getPhotoUrl())
                .centerCrop()
                .into(holder.profilePicture);
        holder.tvUsername.setText(friend.getFullName());

        // Handlers are rebound on every bind because rows are recycled. onFriendListener is used
        // without a null check and must be non-null.
        holder.bUnfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFriendListener.onUnfriendClicked(friend);
            }
        });

        holder.tvUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFriendListener.onUsernameClicked(friend);
            }
        });

        return convertView;
    }

    /**
     * Stored in the row's tag so the child lookups run only when a row is inflated.
     */
    private static class ViewHolder {
        ImageView profilePicture;
        TextView tvUsername;
        Button bUnfriend;
    }

    public interface OnFriendListener {
        void onUnfriendClicked(User friend);
        void onUsernameClicked(User friend);
    }
}
