/*
 * Opens the messages screen for one user. start() passes the user as a serializable extra with a
 * right-to-left transition, onCreate hands the user to the layout's messages fragment, and back
 * plays the opposite slide.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.MessagesFragment;
import com.velvifen.coinaphoto.models.User;

public class MessagesActivity extends FragmentActivity {

    private MessagesFragment messagesFragment;
    private User user;


    public MessagesActivity() {

    }

    public static void start(Activity activity, User user) {
        Intent intent = new Intent(activity, MessagesActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentById(R.id.messagesFragment);

        // user stays null if the intent lacks the extra, and the fragment is set with it either
        // way.
        if (getIntent() != null) {
            user = (User) getIntent().getSerializableExtra("user");
        }
        messagesFragment.set(user);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }


}
