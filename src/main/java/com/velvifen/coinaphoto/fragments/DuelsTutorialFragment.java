/*
 * Shows a swipeable tutorial: onViewCreated hides the toolbar, fills a ViewPager from
 * DuelsViewPagerAdapter starting at the first page, and ties a TabLayout to it as the page
 * indicator. The close button and hide() hand dismissal to MainActivity, and onCreate records this
 * class as the last fragment shown through PreferencesHelper.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.adapters.DuelsViewPagerAdapter;
import com.velvifen.coinaphoto.helpers.PreferencesHelper;

public class DuelsTutorialFragment extends BaseFragment {

    /**
     * Page positions in the pager, from 0 to 3; reset() uses PAGE_WELCOME to return to the first
     * page.
     */
    public static final int PAGE_WELCOME    = 0;
    public static final int PAGE_FOLLOW     = 1;
    public static final int PAGE_EARN       = 2;
    public static final int PAGE_UPLOAD     = 3;


    private int pageScrolledCount;
    private boolean lastPageSwiped;
    private boolean isOnboarding = false;

    private ViewPager viewPager;
    private DuelsViewPagerAdapter pagerAdapter;
    private TextView closeBtn;

    public static DuelsTutorialFragment newInstance(boolean isOnboarding) {
        DuelsTutorialFragment fragment = new DuelsTutorialFragment();
        // Kept only in the field, not in the fragment arguments.
        fragment.isOnboarding = isOnboarding;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesHelper.setLastFragment(getActivity(), DuelsTutorialFragment.class.getName());

    }

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_tutorial, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideToolbar();
        closeBtn = (TextView) view.findViewById(R.id.tutorial_close_btn);
        viewPager = (ViewPager) view.findViewById(R.id.tutorial_pager);


        pagerAdapter = new DuelsViewPagerAdapter(getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(PAGE_WELCOME);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tutorial_tab_layout);
        // setupWithViewPager builds one tab per adapter page and keeps the selected tab in step
        // with swipes.
        tabLayout.setupWithViewPager(viewPager);



        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

    }


    public void reset(){
        viewPager.setCurrentItem(PAGE_WELCOME);
    }

    /**
     * Does nothing when the host activity is not MainActivity or the fragment is detached, since
     * getActivity() is then null and fails the instanceof test.
     */
    public void hide(){
        if (getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).hideDuelsTutorial();
        }
    }


}
