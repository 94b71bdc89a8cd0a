/*
 * Opens the message composer with a sender and a list of recipients. start() packs both into
 * Serializable extras, and onCreate unpacks them and hands them to a CreateMessageFragment
 * declared in the layout.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.CreateMessageFragment;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class CreateMessageActivity extends FragmentActivity {
    private User user;
    private ArrayList<User> recipients;
    CreateMessageFragment createMessageFragment;

    // static constructor
    public static void start(Activity activity, User user, ArrayList<User> recipients) {
        // create intent
        Intent intent = new Intent(activity, CreateMessageActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("recipients", recipients);

        // start activity
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_message);

        createMessageFragment = (CreateMessageFragment) getSupportFragmentManager().findFragmentById(R.id.createMessageFragment);

        // Assumes the extras bundle exists; start() always puts both "user" and "recipients" into
        // it.
        user = (User) getIntent().getExtras().getSerializable("user");
        // The cast is unchecked: the ArrayList is stored as Serializable, and its element type is
        // not verified here.
        recipients = (ArrayList<User>) getIntent().getExtras().getSerializable("recipients");

        // Must run after the fragment lookup and after both extras are read, otherwise the
        // fragment or its data would be null.
        createMessageFragment.set(user, recipients);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
