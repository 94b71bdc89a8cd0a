/*
 * Reuses FriendAdapter's row binding for plain user lists. It passes the parent a listener that
 * ignores unfriend taps and forwards name taps to OnUserAdapterListener. After the parent binds
 * each row, it hides the unfriend button.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

/**
 * A list of users (search results): FriendAdapter's rows without the unfriend button. Tapping a
 * name reports the user to OnUserAdapterListener.
 */
public class UserAdapter extends FriendAdapter {

    public UserAdapter(Context context, ArrayList<User> users, final OnUserAdapterListener listener) {
        super(context, users, new OnFriendListener() {
            @Override
            public void onUnfriendClicked(User friend) {
            }

            @Override
            public void onUsernameClicked(User friend) {
                listener.onUserClicked(friend);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Runs after the parent has bound the row, on every call, so the button stays gone
        // whatever the parent set on it.
        view.findViewById(R.id.bUnfriend).setVisibility(View.GONE);
        return view;
    }

    public interface OnUserAdapterListener {
        void onUserClicked(User user);
    }
}
