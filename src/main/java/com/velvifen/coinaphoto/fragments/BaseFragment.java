/*
 * Wraps each subclass's content view in a shared layout that has a toolbar on top. onCreateView
 * inflates the base layout, asks the subclass for its content through onCreateFragmentContentView,
 * puts that view into the content frame, and then looks up and caches the toolbar and its label
 * and buttons. The show, hide, label and listener methods work only on those cached views. They
 * must therefore be called after onCreateView has returned; before that the fields are still null.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;

public abstract class BaseFragment extends Fragment {

    // Listener

    public interface BaseFragmentListener {
        void onBackButtonClicked();
        void onCloseButtonClicked();
    }

    // Views

    private Toolbar toolbar;
    private TextView toolbarLabel;
    private ImageView toolbarBackBtn;
    private ImageView toolbarInviteBtn;
    private TextView toolbarCloseBtn;
    private ImageView toolbarContestsBtn;
    private ImageView toolbarFlagBtn;

    // Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's own layout_ attributes are not
        // turned into layout params; the fragment system attaches the returned view itself.
        RelativeLayout fullLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_base, null);
        FrameLayout contentLayout = (FrameLayout) fullLayout.findViewById(R.id.content_layout);
        // The subclass hook runs before initializeToolbar, so the subclass cannot call any toolbar
        // method from inside onCreateFragmentContentView, because the fields are still null at
        // that point.
        View contentView = onCreateFragmentContentView();
        contentLayout.addView(contentView);
        initializeToolbar(fullLayout);
        return fullLayout;
    }

    /**
     * The toolbar is found in the whole layout, and every button and the label is then searched
     * for only inside the toolbar, so those ids must be children of it.
     */
    private void initializeToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbarLabel = (TextView) toolbar.findViewById(R.id.base_toolbar_label);

        toolbarBackBtn = (ImageView) toolbar.findViewById(R.id.base_toolbar_back_btn);

        toolbarInviteBtn = (ImageView) toolbar.findViewById(R.id.base_toolbar_invite_btn);

        toolbarCloseBtn = (TextView) toolbar.findViewById(R.id.base_toolbar_close_btn);

        toolbarContestsBtn = (ImageView) toolbar.findViewById(R.id.base_toolbar_contests_btn);

        toolbarFlagBtn = (ImageView) toolbar.findViewById(R.id.base_toolbar_flag_btn);
    }

    /**
     * The returned view must not already have a parent, because it is added to the content frame
     * with addView, which throws if the child is already attached elsewhere.
     */
    abstract public View onCreateFragmentContentView();

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        // GONE rather than INVISIBLE, so the toolbar also gives up its space in the layout.
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Hides all five buttons but leaves the label; callers then show just the buttons a screen
     * needs. Only the contests button also has its own hide method.
     */
    public void hideToolbarButtons() {
        toolbarBackBtn.setVisibility(View.GONE);
        toolbarInviteBtn.setVisibility(View.GONE);
        toolbarCloseBtn.setVisibility(View.GONE);
        toolbarContestsBtn.setVisibility(View.GONE);
        toolbarFlagBtn.setVisibility(View.GONE);
    }

    public void setToolbarLabelText(String string) {
        toolbarLabel.setText(string);
    }

    public void showToolbarBackButton() {
        toolbarBackBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Listeners are set separately from visibility, so a hidden button keeps its listener and
     * works again as soon as it is shown.
     */
    public void setToolbarBackButtonOnClickListener(View.OnClickListener clickListener) {
        toolbarBackBtn.setOnClickListener(clickListener);
    }

    public void showToolbarInviteButton() {
        toolbarInviteBtn.setVisibility(View.VISIBLE);
    }

    public void setToolbarInviteButtonOnClickListener(View.OnClickListener clickListener) {
        toolbarInviteBtn.setOnClickListener(clickListener);
    }

    public void showToolbarCloseButton() {
        toolbarCloseBtn.setVisibility(View.VISIBLE);
    }

    public void setToolbarCloseButtonOnClickListener(View.OnClickListener clickListener) {
        toolbarCloseBtn.setOnClickListener(clickListener);
    }

    public void showToolbarFlagButton() {
        toolbarFlagBtn.setVisibility(View.VISIBLE);
    }

    public void setToolbarFlagButtonOnClickListener(View.OnClickListener clickListener) {
        toolbarFlagBtn.setOnClickListener(clickListener);
    }

    public void showToolbarContestsButton() {
        toolbarContestsBtn.setVisibility(View.VISIBLE);
    }

    public void hideToolbarContestsButton() {
        toolbarContestsBtn.setVisibility(View.GONE);
    }

    public void setToolbarContestsButtonOnClickListener(View.OnClickListener clickListener) {
        toolbarContestsBtn.setOnClickListener(clickListener);
    }
}
