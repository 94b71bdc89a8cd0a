/*
 * Wraps FragmentTransaction so a screen swap in a container takes one call: each public variant
 * picks four animation resources and passes them to the private setFragment, which replaces
 * whatever fragment the container holds and can record the swap on the back stack.
 */
package com.velvifen.coinaphoto.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velvifen.coinaphoto.R;

/**
 * Replaces the fragment in a container, with the app's screen animations. A fragment put on the
 * back stack comes back with the reverse animation.
 */
public class FragmentHelper {

    public static void setFragment(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        // No animations, and the replaced fragment is not put on the back stack.
        fragmentManager.beginTransaction().replace(containerId, fragment).commit();
    }

    public static void setFragmentWithRightToLeftAnimation(FragmentManager fragmentManager, Fragment fragment, int containerId, boolean addToBackStack) {
        // Arguments go enter, exit, popEnter, popExit; the pop pair is the forward pair of
        // setFragmentWithLeftToRightAnimation, so going back plays that variant's animations.
        setFragment(fragmentManager, fragment, containerId, addToBackStack,
                R.anim.activity_start_enter_right_side, R.anim.activity_start_exit_right_side,
                R.anim.activity_start_enter_left_side, R.anim.activity_start_exit_left_side);
    }

    public static void setFragmentWithLeftToRightAnimation(FragmentManager fragmentManager, Fragment fragment, int containerId, boolean addToBackStack) {
        // Mirror of the right-to-left variant: its forward pair is that variant's pop pair and the
        // other way round.
        setFragment(fragmentManager, fragment, containerId, addToBackStack,
                R.anim.activity_start_enter_left_side, R.anim.activity_start_exit_left_side,
                R.anim.activity_start_enter_right_side, R.anim.activity_start_exit_right_side);
    }

    public static void setFragmentWithBottomToTopAnimation(FragmentManager fragmentManager, Fragment fragment, int containerId, boolean addToBackStack) {
        // The outgoing fragment and, on back, the returning one use activity_stay, so only the
        // fragment on top animates in both directions.
        setFragment(fragmentManager, fragment, containerId, addToBackStack,
                R.anim.fragment_slide_top_enter, R.anim.activity_stay,
                R.anim.activity_stay, R.anim.fragment_slide_bottom_exit);
    }

    public static void setFragmentWithFadeAnimation(FragmentManager fragmentManager, Fragment fragment, int containerId, boolean addToBackStack) {
        setFragment(fragmentManager, fragment, containerId, addToBackStack,
                R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
    }

    private static void setFragment(FragmentManager fragmentManager, Fragment fragment, int containerId, boolean addToBackStack,
                                    int enter, int exit, int popEnter, int popExit) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // setCustomAnimations affects only operations added after it, so it must come before
        // replace.
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        transaction.replace(containerId, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }
}
