/*
 * Opens a chat screen. start() puts a User and a Message in the intent with a right-to-left
 * transition, and onCreate passes both to the ChatFragment declared in the layout. Going back
 * plays the left-to-right transition.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.ChatFragment;
import com.velvifen.coinaphoto.models.Message;
import com.velvifen.coinaphoto.models.User;

public class ChatActivity extends FragmentActivity {

    private ChatFragment chatFragment;
    private Message message;
    private User user;

    public static void start(Activity activity, User tmpUser, Message tmpMessage) {
        Intent i = new Intent(activity, ChatActivity.class);
        i.putExtra("user", tmpUser);
        i.putExtra("message", tmpMessage);

        activity.startActivity(i);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragment);

        // Either extra may be absent, and the fragment then receives null for that argument.
        if(getIntent() != null) {
            user = (User) getIntent().getSerializableExtra("user");
            message = (Message) getIntent().getSerializableExtra("message");
        }

        chatFragment.set(user, message);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }
}
