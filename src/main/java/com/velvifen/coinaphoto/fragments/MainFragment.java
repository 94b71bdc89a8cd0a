/*
 * Hosts the app's five main pages in a ViewPager with a bottom tab bar of icon and label pairs.
 * onViewCreated only looks up the views. setup() must run afterwards to attach
 * MainViewPagerAdapter, pick the start page, wire page-change highlighting and tab clicks, and
 * send login analytics. Each page switch resets every tab to the inactive colour and then tints
 * the selected one. Other code steers it through public methods such as setTakePhoto,
 * setShowMarket, goToDuels and callShowCachedFeed, and activity results are passed on to the page
 * fragment the adapter reports as current.
 */
package com.velvifen.coinaphoto.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.adapters.MainViewPagerAdapter;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.helpers.PreferencesHelper;
import com.velvifen.coinaphoto.helpers.SignInHelper;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class MainFragment extends Fragment {

    /**
     * Pager positions; they match the indexes of imageViews and buttonView, which onViewCreated
     * fills in the same order.
     */
    public static final int PAGE_HOME               = 0;
    public static final int PAGE_MARKET             = 1;
    public static final int PAGE_TAKE_PHOTO         = 2;
    public static final int PAGE_PHOTO_DUELS        = 3;
    public static final int PAGE_MENU               = 4;

    private TextView tvHome;
    private TextView tvMarket;
    private TextView tvUpload;
    private TextView tvPhotoDuels;
    private TextView tvMenu;
    /**
     * Both arrays are filled in onViewCreated and read by setup, resetTabIcons and the show
     * methods, so those must not run before the view exists.
     */
    private ImageView[] imageViews = new ImageView[5];
    private View[] buttonView = new View[5];

    private ViewPager viewPager;
    private MainViewPagerAdapter pagerAdapter;

    public LinearLayout tabBar;

    /**
     * Start page set by newInstance; setup replaces it with the argument value when arguments
     * exist.
     */
    public int mStartPage = 0;
    private OnMainFragmentListener fragmentListener;
    private SignInHelper signInHelper;

    public int mCurrentPage;
    public String mTitle;

    public interface OnMainFragmentListener {
        void onBackButtonClick();
    }

    public static MainFragment newInstance(int startPage) {
        MainFragment fragment = new MainFragment();
        fragment.mStartPage = startPage;
        // Kept in the arguments too, so a fragment the system makes again starts on the same page.
        Bundle args = new Bundle();
        args.putInt("startPage", startPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabBar = (LinearLayout) view.findViewById(R.id.main_buttons);

        imageViews[0] = (ImageView) view.findViewById(R.id.main_home_img);
        imageViews[1] = (ImageView) view.findViewById(R.id.main_market_img);
        imageViews[2] = (ImageView) view.findViewById(R.id.main_profile_img);
        imageViews[3] = (ImageView) view.findViewById(R.id.main_photo_duels_img);
        imageViews[4] = (ImageView) view.findViewById(R.id.main_menu_img);

        buttonView[0] = view.findViewById(R.id.main_home_btn);
        buttonView[1] = view.findViewById(R.id.main_market_btn);
        buttonView[2] = view.findViewById(R.id.main_take_photo_btn);
        buttonView[3] = view.findViewById(R.id.main_photo_duels_btn);
        buttonView[4] = view.findViewById(R.id.main_menu_btn);

        tvHome = (TextView) view.findViewById(R.id.tvHome);
        tvMarket = (TextView) view.findViewById(R.id.tvMarket);
        tvUpload = (TextView) view.findViewById(R.id.tvUpload);
        tvPhotoDuels = (TextView) view.findViewById(R.id.tvPhotoDuels);
        tvMenu = (TextView) view.findViewById(R.id.tvMenu);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

    }

    /**
     * Precondition: onViewCreated has run, since viewPager and buttonView are used without null
     * checks. Calling it a second time would add a second page-change listener.
     */
    public void setup() {

        pagerAdapter = new MainViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A missing startPage key reads as 0, which is PAGE_HOME.
        if (getArguments() != null) {
            mStartPage = getArguments().getInt("startPage");
        }
        viewPager.setCurrentItem(mStartPage);

        // The listener is added below, after setCurrentItem, so it does not see the start page;
        // only PAGE_HOME gets its tab highlighted here.
        switch (mStartPage) {
            case PAGE_HOME:
                showHome();
                break;
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i("PAGES", String.valueOf(position));
                // Fires for swipes and for setCurrentItem calls alike whenever the page actually
                // changes, so tab clicks and the public go-to methods update the highlight through
                // this one place.
                switch (position) {
                    case PAGE_HOME:
                        showHome();
                        break;
                    case PAGE_MARKET:
                        showMarket();
                        break;
                    case PAGE_TAKE_PHOTO:
                        showTakePhoto();
                        break;
                    case PAGE_PHOTO_DUELS:
                        showPhotoDuels();
                        break;
                    case PAGE_MENU:
                        showMenu();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        buttonView[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        // getCurrentItem is checked before setCurrentItem, so only a tap on the
                        // tab already shown scrolls its list to the top; from another page the tap
                        // just switches.
                        if (viewPager.getCurrentItem() == PAGE_HOME){scrollHomeFeedToTop(); }
                        viewPager.setCurrentItem(PAGE_HOME);

            }
        });

        buttonView[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() == PAGE_MARKET){scrollMarketToTop(); }
                viewPager.setCurrentItem(PAGE_MARKET);

            }
        });

        buttonView[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(PAGE_TAKE_PHOTO);
            }
        });
        buttonView[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() == PAGE_PHOTO_DUELS){scrollPhotoDuelsToTop(); }
                // The tutorial check runs on every tap of this tab, but once the App flag is set
                // the tutorial is not shown again.
                handleShowDuelsTutorial();
                viewPager.setCurrentItem(PAGE_PHOTO_DUELS);
            }
        });

        buttonView[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(PAGE_MENU);
            }
        });

        // setup dereferences the returned user without a null check, so a signed-in user must
        // exist before it runs.
        User currentUser = User.getCurrentUser(getActivity());

        AnalyticsHelper.with(getActivity(), "Logged In")
                .pushToAppsFlyer();

        // Each setup call sends another login event and asks for the Login count property to be
        // incremented.
        AnalyticsHelper.with(getActivity(), "Log In")
                .track("First Name", currentUser.getFirstName())
                .track("Last Name", currentUser.getLastName())
                .track("Email", currentUser.getEmail())
                .increment("Login count")
                .pushToMixPanel();

        AnalyticsHelper.updateUserDetails(getActivity(),
                currentUser.getFirstName(),
                currentUser.getLastName(),
                currentUser.getFullName(),
                currentUser.getEmail());
    }

    public void showHome() {
        mCurrentPage = PAGE_HOME;
        tabBar.setVisibility(View.VISIBLE);
        resetTabIcons();
        setHighlightTab(imageViews[0], tvHome);
    }

    private void showMarket() {
        tabBar.setVisibility(View.VISIBLE);
        resetTabIcons();
        setHighlightTab(imageViews[1], tvMarket);
    }

    public void showTakePhoto() {
        tabBar.setVisibility(View.VISIBLE);
        resetTabIcons();
        setHighlightTab(imageViews[2], tvUpload);
    }

    /**
     * The photo details are stored on the adapter fields before the page switch. showTakePhoto
     * highlights the tab even if the pager is already on that page and fires no onPageSelected.
     */
    public void setTakePhoto(String albumId, String type, ArrayList<String> challengeNames, ArrayList<Uri> imageUris) {
        showTakePhoto();
        pagerAdapter.albumId = albumId;
        pagerAdapter.challengeNames = challengeNames;
        pagerAdapter.type = type;
        pagerAdapter.imageUris = imageUris;
        viewPager.setCurrentItem(PAGE_TAKE_PHOTO);
    }

    public void setShowMarket() {
        showMarket();
        viewPager.setCurrentItem(PAGE_MARKET);
    }

    private void showPhotoDuels() {
        tabBar.setVisibility(View.VISIBLE);
        resetTabIcons();
        setHighlightTab(imageViews[3], tvPhotoDuels);
    }

    /**
     * Unlike the other show methods it leaves tabBar visibility as it is.
     */
    public void showMenu() {

        resetTabIcons();
        setHighlightTab(imageViews[4], tvMenu);
    }

    public void callShowCachedFeed() {
        // Uses the tag format FragmentPagerAdapter gives the fragment it adds for a position, so
        // it finds nothing until the Home page fragment has been created; both failure cases only
        // log.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + PAGE_HOME);
        if (fragment != null) {
            if (fragment instanceof HomeFragment) {
                Log.d("MainActivity", "MainFragment.callShowCachedFeed success");
                ((HomeFragment) fragment).showCachedFeed();
            } else {
                Log.d("MainActivity", "MainFragment.callShowCachedFeed -> fragment not instanceof HomeFragment");
            }
        } else {
            Log.d("MainActivity", "MainFragment.callShowCachedFeed -> fragment == null");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with a RuntimeException when the host does not implement
        // OnMainFragmentListener.
        if (!(activity instanceof OnMainFragmentListener)) {
            throw new RuntimeException(activity.toString() + " must implement OnMainFragmentListener");
        }
        fragmentListener = (OnMainFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        fragmentListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferencesHelper.deleteFragment(getActivity());
    }

    /**
     * Puts all five icons and labels in the inactive colour; callers run it before setHighlightTab
     * so exactly one tab ends up tinted.
     */
    public void resetTabIcons() {
        int inactiveColor = ContextCompat.getColor(getActivity(), R.color.dim_grey);
        imageViews[0].setColorFilter(inactiveColor);
        imageViews[1].setColorFilter(inactiveColor);
        imageViews[2].setColorFilter(inactiveColor);
        imageViews[3].setColorFilter(inactiveColor);
        imageViews[4].setColorFilter(inactiveColor);

        tvHome.setTextColor(inactiveColor);
        tvMarket.setTextColor(inactiveColor);
        tvUpload.setTextColor(inactiveColor);
        tvPhotoDuels.setTextColor(inactiveColor);
        tvMenu.setTextColor(inactiveColor);
    }

    /**
     * Tints the given icon with a colour filter and sets the label to the same active colour; it
     * does not clear the other tabs.
     */
    public void setHighlightTab(ImageView view, TextView textView) {
        int activeColor = ContextCompat.getColor(getActivity(), R.color.secondary);
        view.setColorFilter(activeColor);
        textView.setTextColor(activeColor);
    }

    /**
     * Relies on setup having created pagerAdapter.
     */
    public Fragment getCurrentViewPagerFragment() {
        return pagerAdapter.getCurrentFragment();
    }

    public void goToHomeFragment(){
        viewPager.setCurrentItem(PAGE_HOME);
    }

    /**
     * Results reaching this fragment are passed to the adapter's current fragment only. Nothing is
     * forwarded before setup creates the adapter or when the adapter reports no current fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pagerAdapter != null)
            if (pagerAdapter.getCurrentFragment() != null)
                pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The instanceof check skips the call when the adapter's current fragment is not a
     * HomeFragment, including when it is null.
     */
    private void scrollHomeFeedToTop(){
        if (getCurrentViewPagerFragment() instanceof HomeFragment) {
            HomeFragment homeFragment = (HomeFragment) getCurrentViewPagerFragment();
            homeFragment.scrollToTop();
        }

    }

    private void scrollMarketToTop(){
        if (getCurrentViewPagerFragment() instanceof MarketFragment) {
            MarketFragment marketFragment = (MarketFragment) getCurrentViewPagerFragment();
            marketFragment.scrollToTop();
        }

    }

    private void scrollPhotoDuelsToTop(){
        if (getCurrentViewPagerFragment() instanceof PhotoDuelsFragment) {
            PhotoDuelsFragment photoDuelFragment = (PhotoDuelsFragment) getCurrentViewPagerFragment();
            photoDuelFragment.scrollToTop();
        }

    }

    /**
     * Shows the tutorial only when the App flag is unset and the host is MainActivity. The flag is
     * set right after showing and stays unset if the host is some other activity, so a later tap
     * can still show it.
     */
    private void handleShowDuelsTutorial(){
        App app = (App) App.getAppContext();
        if (!app.hasSeenDuelsTutorial()){
            if (getActivity() instanceof MainActivity){
                ((MainActivity)getActivity()).showDuelsTutorial();
                app.setHasSeenDuelsTutorial();
            }
        }
    }

    /**
     * onPageSelected highlights the duels tab, but unlike that tab's button this skips the
     * tutorial check.
     */
    public void goToDuels(){
        viewPager.setCurrentItem(PAGE_PHOTO_DUELS);
    }

}
