/*
 * Shows the redeem-tokens layout with a title bar and a back arrow. Its Redeem button opens the
 * site's help-centre page in WebViewActivity under the title "Redeem Tokens". The arrow and the
 * system back key both leave through onBackPressed, so they share the left-to-right slide.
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

public class RedeemTokensActivity extends FragmentActivity {

    /**
     * View models
     */
    private TextView tvTitle;
    private ImageButton bBack;
    private Button bRedeem;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, RedeemTokensActivity.class);
        activity.startActivity(intent);

        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_token);

        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Redeem Tokens");

        this.bBack = (ImageButton) findViewById(R.id.bLeft);
        // The back arrow image is set in code. ContextCompat resolves the drawable consistently
        // across API levels.
        this.bBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back));
        this.bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so the button and the system back key share the exit
                // animation.
                onBackPressed();
            }
        });

        this.bRedeem = (Button) findViewById(R.id.bRedeem);
        this.bRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a web page inside the app instead of doing any redemption here. This
                // screen is not finished, so it stays underneath the web page.
                WebViewActivity.start(RedeemTokensActivity.this, "https://www.coinaphoto.com/help-center", "Redeem Tokens");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        BaseActivity.animationLeftToRight(this);
    }

}
