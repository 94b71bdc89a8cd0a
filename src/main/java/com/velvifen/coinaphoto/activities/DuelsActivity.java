/*
 * Base activity for the duel screens that places each subclass layout inside a shared frame with a
 * toolbar. The toolbar holds a title and optional left and right buttons. setContentView inflates
 * the frame, binds and hides the toolbar views, then inflates the subclass layout into the
 * activity_content container. Subclasses must call setContentView before set or any button method,
 * because the toolbar fields are only assigned there. The title and buttons stay hidden until a
 * subclass calls set or one of the add methods.
 */
package com.velvifen.coinaphoto.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;

public class DuelsActivity extends FragmentActivity {
    protected LinearLayout rootLayout;
    protected Toolbar toolbar;
    private Button bRight;
    private Button bLeft;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The frame is inflated with no parent because it becomes the activity's root view below.
        rootLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_duels_base, null);
        toolbar = (Toolbar) rootLayout.findViewById(R.id.toolbar);

        bRight = (Button) rootLayout.findViewById(R.id.bRight);
        bLeft = (Button) rootLayout.findViewById(R.id.bLeft);
        tvTitle = (TextView) rootLayout.findViewById(R.id.tvTitle);

        styleToolBar();

        FrameLayout activityContainer = (FrameLayout) rootLayout.findViewById(R.id.activity_content);
        // Attaching the subclass layout to the container keeps its views in the activity
        // hierarchy, so subclass findViewById calls still find them.
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        super.setContentView(rootLayout);
    }

    private void styleToolBar() {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.secondary));

        bLeft.setTextColor(Color.WHITE);
        bRight.setTextColor(Color.WHITE);
        tvTitle.setTextColor(Color.WHITE);

        bLeft.setVisibility(View.GONE);
        bRight.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
    }

    /**
     * Shows the title, which styleToolBar hid.
     */
    protected void set(String title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
    }

    protected void addRightButton(String title, View.OnClickListener onClickListener) {
        bRight.setText(title);
        bRight.setOnClickListener(onClickListener);
        bRight.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding keeps the button's text and listener, so showRightButton brings back the same button
     * unchanged.
     */
    protected void hideRightButton() {
        bRight.setVisibility(View.GONE);
    }

    protected void showRightButton() {
        bRight.setVisibility(View.VISIBLE);
    }

    protected void addLeftButton(String title, View.OnClickListener onClickListener) {
        bLeft.setText(title);
        bLeft.setOnClickListener(onClickListener);
        bLeft.setVisibility(View.VISIBLE);
    }

    protected void addLeftCancelButton() {
        addLeftCancelButton("Cancel");
    }

    /**
     * Routes the tap through onBackPressed so subclass overrides, including their exit animations,
     * run as they do for the hardware back key.
     */
    protected void addLeftCancelButton(String title) {
        addLeftButton(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
