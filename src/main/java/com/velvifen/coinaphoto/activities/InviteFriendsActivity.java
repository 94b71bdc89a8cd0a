/*
 * Full-screen host for the invite-friends fragment declared in the layout, with a fixed title and
 * a back button that slides the screen out the opposite way from how start slid it in.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.InviteFriendsFragment;

public class InviteFriendsActivity extends FragmentActivity {
    private InviteFriendsFragment inviteFriendsFragment;
    private TextView tvTitle;
    private ImageButton bBack;

    static public void start(Activity activity) {
        Intent intent = new Intent(activity, InviteFriendsActivity.class);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        // The fragment comes from the layout and is only looked up here, not created.
        inviteFriendsFragment = (InviteFriendsFragment) getSupportFragmentManager().findFragmentById(R.id.inviteFriendsFragment);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Invite Friends");

        // The left toolbar button serves as back; routing it through onBackPressed applies the
        // same exit animation as the hardware back key.
        bBack = (ImageButton) findViewById(R.id.bLeft);
        bBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }
}
