/*
 * Builds the side menu from a string-array of titles paired with a parallel icon table, and lets
 * the same screen switch to a user search list. onViewCreated loads the current user, builds the
 * menu rows and wires the search controls. onStart then fetches notification counts and duel info
 * from Backend and pushes them into the menu adapter. Click callbacks from MenuAdapter and
 * UserAdapter open other activities, and most of them pass the user loaded in onViewCreated.
 * Search mode swaps which of the two lists is visible.
 */
package com.velvifen.coinaphoto.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.AccountActivity;
import com.velvifen.coinaphoto.activities.CommunityActivity;
import com.velvifen.coinaphoto.activities.ContestsActivity;
import com.velvifen.coinaphoto.activities.DuelRequestActivity;
import com.velvifen.coinaphoto.activities.DuelStartActivity;
import com.velvifen.coinaphoto.activities.GroupsActivity;
import com.velvifen.coinaphoto.activities.MainActivity;
import com.velvifen.coinaphoto.activities.MessagesActivity;
import com.velvifen.coinaphoto.activities.MyDuelsActivity;
import com.velvifen.coinaphoto.activities.MyDuelsRecordActivity;
import com.velvifen.coinaphoto.activities.MyPhotosActivity;
import com.velvifen.coinaphoto.activities.NotificationsActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.activities.SMSVerifyActivity;
import com.velvifen.coinaphoto.activities.SettingsActivity;
import com.velvifen.coinaphoto.activities.TutorialActivity;
import com.velvifen.coinaphoto.activities.WalletActivity;
import com.velvifen.coinaphoto.activities.WebViewActivity;
import com.velvifen.coinaphoto.adapters.MenuAdapter;
import com.velvifen.coinaphoto.adapters.UserAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.DuelsInfo;
import com.velvifen.coinaphoto.models.NotificationsCount;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class MenuFragment extends Fragment implements
        MenuAdapter.MenuAdapterListener, UserAdapter.OnUserAdapterListener {

    /**
     * Loaded in onViewCreated and passed to most target activities, so it stays null until the
     * view has been created.
     */
    private User currentUser;
    private ListView menuList;
    private MenuAdapter menuAdapter;
    private ImageButton bSearch;
    private EditText etSearch;
    private Button bCancel;
    /**
     * Occupies the same area as menuList; showUserSearch and hideUserSearch keep exactly one of
     * the two visible.
     */
    private ListView usersList;
    //Entries of 0 have no icon
    private static final int[] menuIcons = {
            0,
            R.drawable.contests,
            R.drawable.duel_grey,
            R.drawable.menu_wallet,
            0,
            R.drawable.menu_blog,
            R.drawable.menu_message,
            R.drawable.menu_community,
            R.drawable.menu_groups,
            R.drawable.menu_notifications,
            R.drawable.menu_tutorial,
            0,
            R.drawable.menu_user,
            R.drawable.private_photos_grey,
            R.drawable.sms_verify,
            R.drawable.menu_tutorial,
            R.drawable.menu_settings,
            R.drawable.menu_sign_out};

    public MenuFragment() {
    }

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Titles are matched to menuIcons by position, so the order of this array must follow the
        // icon table.
        String[] menuTitles = getResources().getStringArray(R.array.options_list);
        ArrayList<Pair<Integer, String>> menuItems = new ArrayList<>();

        currentUser = User.getCurrentUser(getActivity());

        // The loop runs over the title count and indexes menuIcons with the same i. The icon table
        // has 18 entries, so a string array longer than that throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < menuTitles.length; i++) {
            // The row is picked by its icon, not its index. menu_user appears once in the table
            // (position 12), so only that row shows the user's first name in place of its resource
            // title. Rows with the repeated tutorial icon keep their own titles.
            if (menuIcons[i] == R.drawable.menu_user) {
                String name = currentUser.getFirstName();
                menuItems.add(Pair.create(menuIcons[i], name));
            } else {
                menuItems.add(Pair.create(menuIcons[i], menuTitles[i]));
            }
        }

        menuList = (ListView) view.findViewById(R.id.menu_list);
        // The adapter starts with empty NotificationsCount and DuelsInfo objects, and
        // setupNotificationsCount replaces them once the backend answers.
        menuAdapter = new MenuAdapter(getActivity(), menuItems, new NotificationsCount(), new DuelsInfo(), this);
        menuList.setAdapter(menuAdapter);

        bSearch = (ImageButton) view.findViewById(R.id.bSearch);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        bCancel = (Button) view.findViewById(R.id.bCancel);
        usersList = (ListView) view.findViewById(R.id.user_list);

        // Must run after the findViewById calls above, because it attaches listeners to those
        // views.
        setupSearch();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the fragment becomes visible, so the badges are refetched
        // whenever the user returns from another screen.
        setupNotificationsCount();
    }

    public void setupSearch() {
        // Search mode opens only when the field gains focus, not when it loses it.
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showUserSearch();
                }
            }
        });

        bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchTerm = etSearch.getText().toString();

                // The term must have at least 4 characters. For example, "ann" shows the toast and
                // sends no request, while "anna" is searched.
                if (searchTerm.length() < 4) {
                    Toast.makeText(getActivity(), "The minimum search term length is 4 letters",
                            Toast.LENGTH_LONG).show();
                } else {
                    search(searchTerm);
                }
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideUserSearch();
            }
        });
    }

    /**
     * Hiding the menu with GONE rather than INVISIBLE lets the users list take its full space.
     */
    public void showUserSearch() {
        bCancel.setVisibility(View.VISIBLE);
        usersList.setVisibility(View.VISIBLE);
        menuList.setVisibility(View.GONE); //Hide menu

    }

    private void hideUserSearch() {
        bCancel.setVisibility(View.GONE);
        usersList.setVisibility(View.GONE);
        menuList.setVisibility(View.VISIBLE);

        // Dropping focus is what lets the focus listener fire again. If the field kept focus,
        // tapping it later would not reopen search mode.
        etSearch.clearFocus();
        Utils.hideKeyboard(getActivity(), etSearch);
    }

    /**
     * Each successful result replaces the whole users adapter instead of updating the previous
     * one.
     */
    public void search(String term) {
        Backend.getUsers(term, new Backend.GetUsersCallback() {
            @Override
            public void onSuccess(ArrayList<User> users) {
                // The callback can arrive after the fragment has detached, when getActivity() is
                // null and no adapter can be built.
                if (getActivity() == null) return;
                UserAdapter userAdapter = new UserAdapter(getActivity(), users, MenuFragment.this);
                usersList.setAdapter(userAdapter);
                userAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                // Errors only pass the detach guard and leave the current list as it was.
                if (getActivity() == null) return;
            }
        });
    }

    public void setupNotificationsCount() {
        Backend.getNotificationsCount(new Backend.NotificationsCountCallback() {
            @Override
            public void onSuccess(NotificationsCount notificationsCount, DuelsInfo duelsInfo) {
                if (getActivity() == null) return;
                // Hands the fetched counts to the adapter, which redraws its rows on the following
                // notifyDataSetChanged.
                menuAdapter.set(notificationsCount, duelsInfo);
                menuAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;
            }
        });
    }

    @Override
    public void onNotificationsClicked() {
        NotificationsActivity.start(getActivity());
    }

    @Override
    public void onWalletClicked() {
        WalletActivity.start(getActivity(), currentUser);
    }

    @Override
    public void onMessagesClicked() {
        MessagesActivity.start(getActivity(), currentUser);
    }

    @Override
    public void onCommunityClicked() {
        CommunityActivity.start(getActivity(), currentUser);
    }

    @Override
    public void onGroupsClicked() {
        GroupsActivity.start(getActivity(), currentUser);
    }

    @Override
    public void onBlogClicked() {
        // Reads the stored auth token from the application object and appends it as a query
        // parameter. The blog page then opens in WebViewActivity with that token in its URL.
        App application = (App) App.getAppContext();
        String authToken = application.getAuthToken();
        String url = "https://www.photo-app.example/blog/login?authToken=" + authToken;
        WebViewActivity.start(getActivity(), url, "PhotoApp Blog");
    }

    @Override
    public void onReplayTutorialClicked() {
        TutorialActivity.start(getActivity(), false);
    }

    @Override
    public void onSMSVerifyClicked() {
        SMSVerifyActivity.start(getActivity(), currentUser);
    }

    @Override
    public void onProfileClicked() {
        ProfileActivity.start(getActivity(), currentUser);
    }

    @Override
    public void onMyPhotosClicked() {
        MyPhotosActivity.start(getActivity());
    }

    @Override
    public void onSettingsClicked() {
        SettingsActivity.start(getActivity(), currentUser);
    }

    @Override
    public void onSignOutClicked() {
        // Only the dialog's negative button, labelled "Sign Out", calls signOut. The positive
        // button does nothing beyond closing the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("Sign out?")
                .setMessage("You will need to re-enter your details to Sign In again")
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("Sign Out", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        signOut();
                    }
                }).show();
    }

    @Override
    public void onUserClicked(User user) {
        ProfileActivity.start(getActivity(), user);
    }

    /**
     * Credentials are cleared before AccountActivity starts. Finishing the host activity keeps
     * Back from returning to the signed-in screen.
     */
    private void signOut() {
        Utils.clearCredentials();
        AccountActivity.start(getActivity());
        getActivity().finish();
    }

    @Override
    public void onDuelDataClicked() {
        MyDuelsRecordActivity.start(getActivity());
    }

    @Override
    public void onQuickDuelClicked() {
        DuelRequestActivity.startQuickDuel(getActivity(), currentUser);
    }

    @Override
    public void onBeginDuelClicked() {
        DuelStartActivity.start(getActivity(), currentUser);
    }

    @Override
    public void onMyDuelsClicked() {
        MyDuelsActivity.start(getActivity());
    }

    @Override
    public void onReplayDuelsTutorialClicked() {
        // Only a MainActivity host can show the duels tutorial; in any other host the click does
        // nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showDuelsTutorial();
        }
    }

    @Override
    public void onPhotoDuelsClicked() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).goToDuels();
        }
    }

    @Override
    public void onPhotoChallengesClicked() {
        ContestsActivity.start(getActivity());
    }
}
