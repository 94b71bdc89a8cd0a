/*
 * Lists users as rows with a photo, a name and a follow button. The button's label and style come
 * from the user's isFollowing value through set. Clicks on the button and on the name, and binding
 * of the last row, are passed to OnFollowListener. The listener is called without a null check, so
 * it must be non-null. The add method appends to the held list without notifying, so the caller
 * refreshes the view afterwards.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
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

public class FollowerAdapter extends CommunityAdapter {
    /**
     * Held by reference from the constructor. getCount treats null as empty, but add and getView
     * need a non-null list.
     */
    private ArrayList<User> followers = new ArrayList<>();
    private LayoutInflater inflater;
    private OnFollowListener onFollowListener;
    private final Context context;

    public FollowerAdapter(Context context, ArrayList<User> followers, OnFollowListener listener) {
        this.context = context;
        this.followers = followers;
        this.onFollowListener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return followers == null ? 0 : followers.size();
    }

    @Override
    public void add(ArrayList<User> followers) {
        // Appends in place after existing rows, so positions already shown stay unchanged.
        this.followers.addAll(followers);
    }

    @Override
    public Object getItem(int position) {
        return followers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final User follower = followers.get(position);
        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_follow, parent, false);
            holder = new ViewHolder();
            holder.profilePicture = (ImageView) convertView.findViewById(R.id.profilePhoto);
            holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
            holder.bFollow = (Button) convertView.findViewById(R.id.bFollow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Loaded on every bind, so a recycled row's image is replaced with this user's photo.
        Glide.with(context)
                .load(follower.getPhotoUrl())
                .centerCrop()
                .into(holder.profilePicture);
        holder.tvUsername.setText(follower.getFullName());
        set(holder.bFollow, follower.isFollowing());

        holder.bFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button itself is passed along, so the listener can restyle it, for example
                // by calling set, without waiting for a rebind.
                onFollowListener.onFollowClicked(follower, holder.bFollow);
            }
        });

        holder.tvUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFollowListener.onUsernameClicked(follower);
            }
        });

        // Fires each time the last row is bound, which can happen repeatedly while scrolling.
        if (position == getCount() - 1) {
            onFollowListener.onEndOfList();
        }

        return convertView;
    }

    /**
     * Maps the following value to a button state: 0 gives white FOLLOW, 1 gives grey unfollow, and
     * any other value, such as 2, gives grey CANCEL REQUEST.
     */
    public void set(Button bFollow, int following) {
        if (following == 0) {
            bFollow.setText("FOLLOW");
            bFollow.setTextColor(Color.WHITE);
            bFollow.setBackgroundResource(R.drawable.btn_secondary_border);
        } else if (following == 1) {
            bFollow.setText("unfollow");
            bFollow.setTextColor(ContextCompat.getColor(context, R.color.grey_3));
            bFollow.setBackgroundResource(R.drawable.btn_grey_border);
        } else {
            bFollow.setText("CANCEL REQUEST");
            bFollow.setTextColor(ContextCompat.getColor(context, R.color.grey_3));
            bFollow.setBackgroundResource(R.drawable.btn_grey_border);
        }
    }

    /**
     * Stored in the row's tag so the child lookups run only when a row is inflated.
     */
    private static class ViewHolder {
        ImageView profilePicture;
        TextView tvUsername;
        Button bFollow;
    }

    public interface OnFollowListener {
        void onFollowClicked(User follower, Button bFollow);
        void onUsernameClicked(User follower);
        void onEndOfList();
    }
}
