/*
 * Shows four fixed pages in a ViewPager tied to a TabLayout, with Skip and Next buttons whose
 * labels depend on the page and on isOnboarding. Page changes, set and the Next button all lead
 * through updateButtons, and both buttons end in finishTutorial.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.AccountActivity;

/**
 * The app's tutorial: a few pages in a pager with tab dots. As onboarding (first run) it leads on
 * to the account screen; opened later from the menu it only closes.
 */
public class TutorialFragment extends BaseFragment {

    /**
     * Parallel tables indexed by page position; getCount and every last-page check use
     * PAGE_TITLES.length, so the three must stay the same length.
     */
    private static final int[] PAGE_IMAGES = {R.mipmap.app_logo, R.drawable.add_new_photo, R.drawable.duel_grey, R.drawable.contests};
    private static final int[] PAGE_TITLES = {R.string.tutorial_title_welcome, R.string.tutorial_title_market, R.string.tutorial_title_duels, R.string.tutorial_title_challenges};
    private static final int[] PAGE_TEXTS = {R.string.tutorial_text_welcome, R.string.tutorial_text_market, R.string.tutorial_text_duels, R.string.tutorial_text_challenges};

    /**
     * Defaults to true, so until set is called the fragment behaves as onboarding.
     */
    private boolean isOnboarding = true;

    private ViewPager viewPager;
    private Button bSkip;
    private Button bNext;

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_app_tutorial, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideToolbar();

        viewPager = (ViewPager) view.findViewById(R.id.app_tutorial_pager);
        bSkip = (Button) view.findViewById(R.id.app_tutorial_skip_btn);
        bNext = (Button) view.findViewById(R.id.app_tutorial_next_btn);

        viewPager.setAdapter(new TutorialPagerAdapter());
        ((TabLayout) view.findViewById(R.id.app_tutorial_tabs)).setupWithViewPager(viewPager);
        // Swipes as well as Next change the page, so the labels are refreshed here rather than in
        // the click handler.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        bSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTutorial();
            }
        });

        bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With four pages, Next on positions 0 to 2 moves one page on; on position 3 it
                // finishes instead.
                if (viewPager.getCurrentItem() < PAGE_TITLES.length - 1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    finishTutorial();
                }
            }
        });
    }

    /**
     * Must run after onViewCreated (TutorialActivity calls it after setContentView).
     */
    public void set(boolean isOnboarding) {
        this.isOnboarding = isOnboarding;
        // Starting from the first page gives the labels a known position; updateButtons is called
        // directly because the labels also depend on isOnboarding, which just changed even if the
        // page did not.
        viewPager.setCurrentItem(0);
        updateButtons();
    }

    private void updateButtons() {
        // Example with four pages: on position 3 Skip becomes INVISIBLE, keeping its space, and
        // Next reads get-started during onboarding or done otherwise; on the other pages Next
        // reads next.
        boolean lastPage = viewPager.getCurrentItem() == PAGE_TITLES.length - 1;
        bSkip.setText(isOnboarding ? R.string.tutorial_skip : R.string.tutorial_close);
        bSkip.setVisibility(lastPage ? View.INVISIBLE : View.VISIBLE);
        if (lastPage) {
            bNext.setText(isOnboarding ? R.string.tutorial_get_started : R.string.tutorial_done);
        } else {
            bNext.setText(R.string.tutorial_next);
        }
    }

    /**
     * Onboarding goes on to the account screen (the tutorial is the root of a fresh task, so it is
     * replaced); view-only mode just closes.
     */
    private void finishTutorial() {
        if (isOnboarding) {
            AccountActivity.start(getActivity());
            getActivity().finish();
        } else {
            // The fade replaces the default closing animation and has to come right after finish
            // to take effect.
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private class TutorialPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and then added by hand, because instantiateItem
            // must add the view to the container itself; the returned view is also the key
            // isViewFromObject compares.
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.item_tutorial_page, container, false);
            ((ImageView) page.findViewById(R.id.tutorial_page_image)).setImageResource(PAGE_IMAGES[position]);
            ((TextView) page.findViewById(R.id.tutorial_page_title)).setText(PAGE_TITLES[position]);
            ((TextView) page.findViewById(R.id.tutorial_page_text)).setText(PAGE_TEXTS[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
