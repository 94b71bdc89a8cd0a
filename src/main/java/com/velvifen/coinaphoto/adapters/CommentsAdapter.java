/*
 * Feeds a ListView of comments from a list it shares with the caller rather than copies. Each row
 * is inflated once, and its views are found once and kept in a ViewHolder on the row's tag. Later
 * draws only rebind text and the writer's photo, which Glide loads with a center crop. insertStart
 * is the one mutator, and it redraws by itself.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Comment;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

/**
 * Comments with the writer's photo and name, the text and the time, newest inserted on top.
 */
public class CommentsAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The same list object the caller passed in; insertStart changes it in place, so the caller
     * sees each added comment too.
     */
    private ArrayList<Comment> comments;

    public CommentsAdapter(Context context, ArrayList<Comment> comments) {
        this.context = context;
        this.comments = comments;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Adds at the top and redraws, since the caller does not notify after it.
     */
    public void insertStart(Comment comment) {
        comments.add(0, comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns 0 when the list is null; getItem and getView need a non-null list.
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Comment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so every row's id shifts by one when a comment is inserted on top.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = comments.get(position);
        final ViewHolder holder;
        // A recycled row already carries its ViewHolder, so findViewById runs only when a row is
        // inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_comment, parent, false);
            holder = new ViewHolder();
            holder.profilePhoto = (ImageView) convertView.findViewById(R.id.profilePhoto);
            holder.tvUsername = (TextView) convertView.findViewById(R.id.tvUsername);
            holder.tvText = (TextView) convertView.findViewById(R.id.tvText);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = comment.getUser();
        // A comment without a user gets its photo and name cleared, so a recycled row does not
        // keep showing the previous writer.
        if (user != null) {
            Glide.with(context)
                    .load(user.getPhotoUrl())
                    .centerCrop()
                    .into(holder.profilePhoto);
            holder.tvUsername.setText(user.getFullName());
        } else {
            holder.profilePhoto.setImageDrawable(null);
            holder.tvUsername.setText("");
        }
        holder.tvText.setText(comment.getText());
        holder.tvDate.setText(comment.getTime());

        return convertView;
    }

    /**
     * Holds the row's views so that rebinding skips the view lookups.
     */
    private static class ViewHolder {
        ImageView profilePhoto;
        TextView tvUsername;
        TextView tvText;
        TextView tvDate;
    }
}
