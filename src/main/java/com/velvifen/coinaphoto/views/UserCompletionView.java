/*
 * Renders each chosen User as a TextView token holding the full name, and turns text that was
 * typed without picking a match into a new User carrying only that name.
 */
package com.velvifen.coinaphoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.User;

/**
 * The "To:" field of a new message: each recipient is a token showing the user's full name.
 */
public class UserCompletionView extends TokenCompleteTextView<User> {

    public UserCompletionView(Context context) {
        super(context);
    }

    public UserCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(User user) {
        // With a null parent, the root layout parameters of the token layout are not applied; a
        // fresh view is built for every token.
        TextView token = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.user_token, null);
        token.setText(user.getFullName());
        return token;
    }

    /**
     * Typed text that matches no friend: a user with id 0 and the text as name, which the message
     * screen refuses.
     */
    @Override
    protected User defaultObject(String completionText) {
        // Only the name is set; every other field keeps what the no-argument constructor leaves.
        User user = new User();
        user.setFullName(completionText);
        return user;
    }
}
