/*
 * Inflates a fixed layout for the launch screen and hides the inherited toolbar once the view
 * exists; it keeps no state and takes no arguments, so newInstance just calls the constructor.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.view.View;

import com.velvifen.coinaphoto.R;

/**
 * The launch screen's content: the app's logo and name, shown by SplashScreenActivity while it
 * waits before opening the next screen.
 */
public class SplashScreenFragment extends BaseFragment {

    public static SplashScreenFragment newInstance() {
        return new SplashScreenFragment();
    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_splash_screen, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideToolbar();
    }
}
