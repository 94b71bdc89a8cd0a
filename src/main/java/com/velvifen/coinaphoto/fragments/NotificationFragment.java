/*
 * Shows the user's notifications in a list and opens the screen each notification points to. setup
 * fetches them once through Backend.getNotifications and keeps them in the notifications field, so
 * a recreated view rebuilds the list from that field without a second request. set builds a new
 * adapter for the list and routes its click callbacks to the profile, duel, market photo, album
 * photo or web view activities.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.AlbumPhotoActivity;
import com.velvifen.coinaphoto.activities.DuelDetailActivity;
import com.velvifen.coinaphoto.activities.MarketPhotoActivity;
import com.velvifen.coinaphoto.activities.ProfileActivity;
import com.velvifen.coinaphoto.activities.WebViewActivity;
import com.velvifen.coinaphoto.adapters.NotificationAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Notification;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

/**
 * Fragment that shows notifications the user has received
 */
public class NotificationFragment extends Fragment {
    private TextView tvTitle;
    private ImageButton bBack;
    private ProgressBar progressBar;
    private ListView notificationList;
    /**
     * Null until the first successful fetch; once set, setup reuses it, while a failed fetch
     * leaves it null so the next setup requests again.
     */
    private ArrayList<Notification> notifications;
    private NotificationAdapter notificationAdapter;
    private boolean endOfUserFeed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notificationList = (ListView) view.findViewById(R.id.notification_list);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("Notifications");
        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The toolbar is hidden and shown as the notification list scrolls.
        Utils.hideHeaderOnScroll(notificationList, view.findViewById(R.id.toolbar));

        setup();
    }

    public void setup() {
        if (notifications != null) {
            set(notifications);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            Backend.getNotifications(new Backend.NotificationsCallback() {
                @Override
                public void onSuccess(ArrayList<Notification> notifications) {
                    // A result arriving after the fragment has lost its context is dropped, and
                    // the field stays unset so the next setup fetches again.
                    if (getContext() != null) {
                        progressBar.setVisibility(View.GONE);
                        NotificationFragment.this.notifications = notifications;
                        set(notifications);
                    }
                }

                @Override
                public void onError(String error) {
                    if (getContext() != null) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Builds a new adapter on every call, so the list always reflects the given list. The listener
     * is attached right after the adapter is set, and each callback starts the activity for one
     * kind of notification.
     */
    public void set(ArrayList<Notification> notifications) {
        notificationAdapter = new NotificationAdapter(getActivity(), notifications);
        notificationList.setAdapter(notificationAdapter);
        notificationAdapter.notifyDataSetChanged();
        notificationAdapter.setOnNotificationListener(new NotificationAdapter.OnNotificationListener() {
            @Override
            public void onUsernameClicked(User user) {
                ProfileActivity.start(getActivity(), user);
            }

            @Override
            public void onDuelClicked(String modelId) {
                DuelDetailActivity.start(getActivity(), "Notifications", modelId);
            }

            @Override
            public void onMarketPhotoClicked(String imageId) {
                MarketPhotoActivity.start(getActivity(), imageId, null);
            }

            @Override
            public void onPrivatePhotoClicked(String imageId) {
                AlbumPhotoActivity.start(getActivity(), imageId, null);
            }

            @Override
            public void onNewsClicked(String url) {
                WebViewActivity.start(getActivity(), url, "");
            }
        });
    }
}
