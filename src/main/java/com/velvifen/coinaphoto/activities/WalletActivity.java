/*
 * Shows the user's wallet. start passes a User as the "user" extra with a right-to-left slide.
 * onCreate gives that user to the wallet fragment declared in the layout, then wires the header
 * back button, a redeem-tokens button and a history button that opens TransactionsActivity for the
 * same user. A back press plays the reverse slide.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.fragments.WalletFragment;
import com.velvifen.coinaphoto.models.User;

public class WalletActivity extends FragmentActivity {

    private WalletFragment walletFragment;
    private Button bRedeem;
    private Button bTransactions;
    private TextView tvTitle;
    private ImageButton bBack;

    private User user;

  public static void start(Activity activity,User user){
    Intent intent = new Intent(activity, WalletActivity.class);
        intent.putExtra("user",user);
    activity.startActivity(intent);
    BaseActivity.animationRightToLeft(activity);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wallet);


      walletFragment = (WalletFragment) getSupportFragmentManager().findFragmentById(R.id.walletFragment);

      // When no "user" extra is present, user stays null and the fragment receives null.
      if(getIntent()!=null){
        user = (User)getIntent().getSerializableExtra("user");
      }

      // The fragment is looked up from the layout, so it exists only after setContentView.
      walletFragment.set(user);

      tvTitle = (TextView)findViewById(R.id.tvTitle);
      tvTitle.setText("Wallet");

      bBack = (ImageButton)findViewById(R.id.bLeft);
      bBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back));
      bBack.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              onBackPressed();
          }
      });

      bRedeem = (Button) findViewById(R.id.wallet_redeem_tokens_btn);
      bRedeem.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // The redeem screen is started without the user.
              RedeemTokensActivity.start(WalletActivity.this);
          }
      });


      bTransactions = (Button) findViewById(R.id.wallet_history_btn);

      bTransactions.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Passes along the same user object this screen received.
              TransactionsActivity.start(WalletActivity.this,user);
          }
      });

  }


@Override
public void onBackPressed() {
    super.onBackPressed();
    // Paired with the right-to-left slide in start, this slide runs as the screen closes.
    BaseActivity.animationLeftToRight(this);
}

}
