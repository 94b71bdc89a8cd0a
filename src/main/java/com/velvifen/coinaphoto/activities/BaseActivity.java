/*
 * Wraps each subclass's layout inside a shared frame that holds a toolbar with a back button and a
 * label. It offers helpers to show or hide these parts, swap fragments through FragmentHelper and
 * play paired activity transitions. Subclasses must call setContentView before any toolbar, label
 * or back method, since the toolbar views are bound only there. It also keeps the navigation bar
 * hidden in immersive mode and stores string preferences private to each activity class.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.helpers.FragmentHelper;

/**
 * Base activity that wraps its content in a layout with a shared toolbar
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ImageView btnBack, btnClose;
    private TextView toolbarLabel;
    /**
     * The inflated activity_base root, replaced on each setContentView call.
     */
    RelativeLayout fullLayout;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any subclass sets its content, so every activity built on this class
        // gets the immersive behaviour.
        UiChangeListener();
    }

    public void UiChangeListener()
    {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // The fullscreen bit is clear when the system bars have come back, for example
                // after a swipe, and the handler then hides the navigation bar again with sticky
                // immersive mode.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                }
            }
        });
    }

    public void setPreference(String keyData, String valueData)
    {
        // getPreferences uses a file named after the concrete activity class, so a value set in
        // one subclass is not visible from another.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(keyData, valueData);
        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded; that result is ignored here.
        editor.commit();
    }

    public String getPreference(String keyData,String defaultValues)
    {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        return sp.getString(keyData, defaultValues);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Inflated without a parent so the view can then be added to the shared frame by the View
        // overload, which does the wrapping.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view)
    {
        fullLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout contentLayout = (FrameLayout) fullLayout.findViewById(R.id.content_layout);
        contentLayout.addView(view);
        // Binds the toolbar views from the wrapper before it is installed; toolbar, btnBack and
        // toolbarLabel stay null until this runs.
        initializeControls(fullLayout);
        super.setContentView(fullLayout);
    }

    private void initializeControls(View content){
        toolbar = (Toolbar) content.findViewById(R.id.app_toolbar);
        btnBack = (ImageView) content.findViewById(R.id.toolbar_btn_back);
        toolbarLabel = (TextView) content.findViewById(R.id.toolbar_label);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Show the activity's manifest label in the toolbar, if it has one
        try
        {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
            // An activity with no manifest label has labelRes 0, which makes getString throw; the
            // catch below then leaves the label as the layout defines it.
            String activityLabel = getString(activityInfo.labelRes);
            if(!TextUtils.isEmpty(activityLabel)) {
                toolbarLabel.setVisibility(View.VISIBLE);
                toolbarLabel.setText(activityLabel);
            }
        } catch(Exception err) {}
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public void showBackButton() {
        btnBack.setVisibility(View.VISIBLE);
    }

    public void hideBackButton() {
        btnBack.setVisibility(View.GONE);
    }

    public void setLabel(int resId) {
        setLabel(getString(resId));
    }

    public void setLabel(String textLabel) {
        toolbarLabel.setText(textLabel);
    }

    public void setFragment(Fragment fragment, int layoutId) {
        FragmentHelper.setFragment(getSupportFragmentManager(), fragment, layoutId);
    }

    public void setFragmentWithRightToLeftAnimation(Fragment fragment, int layoutResId, boolean addToBackStack) {
        FragmentHelper.setFragmentWithRightToLeftAnimation(getSupportFragmentManager(), fragment, layoutResId, addToBackStack);
    }

    public void setFragmentWithLeftToRightAnimation(Fragment fragment, int layoutResId, boolean addToBackStack) {
        FragmentHelper.setFragmentWithLeftToRightAnimation(getSupportFragmentManager(), fragment, layoutResId, addToBackStack);
    }

    public void setFragmentWithBottomToTopAnimation(Fragment fragment, int layoutResId, boolean addToBackStack) {
        FragmentHelper.setFragmentWithBottomToTopAnimation(getSupportFragmentManager(), fragment, layoutResId, addToBackStack);
    }

    public void setFragmentWithFadeAnimation(Fragment fragment, int layoutResId, boolean addToBackStack) {
        FragmentHelper.setFragmentWithFadeAnimation(getSupportFragmentManager(), fragment, layoutResId, addToBackStack);
    }

    @Override
    public void onBackPressed() {

        // The back button's visibility selects the exit animation, so hiding that button also
        // changes how back transitions look.
        if(btnBack.getVisibility() == View.VISIBLE)
            onBackPressedWithAnimation();
        else
                super.onBackPressed();
    }

    public void onBackPressedWithAnimation() {
        // Pops the fragment back stack or finishes exactly as the default back would, then
        // replaces the transition with the left-side pair.
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_start_enter_left_side, R.anim.activity_start_exit_left_side);
    }

    /**
     * Called right after startActivity to play the right-side enter and exit animations;
     * animationLeftToRight plays the left-side pair used when going back.
     */
    public static void animationRightToLeft(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_start_enter_right_side, R.anim.activity_start_exit_right_side);
    }

    public static void animationLeftToRight(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_start_enter_left_side, R.anim.activity_start_exit_left_side);
    }

    /**
     * Pairs the bottom enter animation with activity_stay for the outgoing screen;
     * animationUpToDown uses activity_stay with the top exit animation instead.
     */
    public static void animationDownToUp(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_start_enter_bottom, R.anim.activity_stay);
    }

    public static void animationUpToDown(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_stay, R.anim.activity_start_exit_top);
    }
}
