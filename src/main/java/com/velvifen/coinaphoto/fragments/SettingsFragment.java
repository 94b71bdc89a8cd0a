/*
 * Settings screen that builds six fixed rows, each an icon and a title, hands them to
 * SettingsAdapter and receives its callbacks here. Three rows open settings activities for the
 * user resolved by getUser. The other three open WebViewActivity on a page under the host named by
 * the web_host string resource.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.activities.NotificationSettingsActivity;
import com.velvifen.coinaphoto.activities.PrivacySettingsActivity;
import com.velvifen.coinaphoto.activities.ProfileSettingsActivity;
import com.velvifen.coinaphoto.activities.WebViewActivity;
import com.velvifen.coinaphoto.adapters.SettingsAdapter;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

/**
 * The settings list (SettingsAdapter rows). The titles must equal the adapter's, which routes a
 * click by its title.
 */
public class SettingsFragment extends BaseFragment implements SettingsAdapter.SettingsAdapterListener {

    private ListView settingsList;

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_settings, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideToolbarButtons();
        setToolbarLabelText(getString(R.string.settings_title));
        showToolbarBackButton();
        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Each row pairs an icon drawable id with its title.
        ArrayList<Pair<Integer, String>> items = new ArrayList<>();
        items.add(Pair.create(R.drawable.menu_user, "Profile Settings"));
        items.add(Pair.create(R.drawable.menu_notifications, "Notification Settings"));
        items.add(Pair.create(R.drawable.menu_settings, "Privacy Settings"));
        items.add(Pair.create(R.drawable.menu_blog, "Terms & Conditions"));
        items.add(Pair.create(R.drawable.menu_blog, "Privacy Policy"));
        items.add(Pair.create(R.drawable.menu_tutorial, "Help Center"));

        settingsList = (ListView) view.findViewById(R.id.settings_list);
        settingsList.setAdapter(new SettingsAdapter(getActivity(), items, this));
    }

    /**
     * The user SettingsActivity was started with, else the signed-in user.
     */
    private User getUser() {
        // Looked up again from the intent on every click, not stored. A missing extra falls back
        // to User.getCurrentUser.
        User user = (User) getActivity().getIntent().getSerializableExtra("user");
        return user != null ? user : User.getCurrentUser(getActivity());
    }

    private String webPage(String path) {
        return "https://" + getString(R.string.web_host) + path;
    }

    @Override
    public void onProfileClicked() {
        // The same user goes to all three settings screens.
        ProfileSettingsActivity.start(getActivity(), getUser());
    }

    @Override
    public void onNotificationsClicked() {
        NotificationSettingsActivity.start(getActivity(), getUser());
    }

    @Override
    public void onPrivacyClicked() {
        PrivacySettingsActivity.start(getActivity(), getUser());
    }

    @Override
    public void onTermsClicked() {
        // The title passed as the WebViewActivity title is the same text as the row's label.
        WebViewActivity.start(getActivity(), webPage("/pages/terms-of-use"), "Terms & Conditions");
    }

    @Override
    public void onPrivacyPolicyClicked() {
        WebViewActivity.start(getActivity(), webPage("/pages/privacy-policy"), "Privacy Policy");
    }

    @Override
    public void onHelpClicked() {
        WebViewActivity.start(getActivity(), webPage("/help-center"), "Help Center");
    }
}
