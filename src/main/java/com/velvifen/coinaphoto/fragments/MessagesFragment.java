/*
 * Shows the user's message threads in a list, with a back button and a Create button in the
 * toolbar. onViewCreated finds the views and wires the buttons through setup, but loading happens
 * only when the host calls set(user). set shows a progress bar, fetches the messages from Backend
 * and installs a new adapter whose item clicks open ChatActivity.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.ChatActivity;
import com.velvifen.coinaphoto.activities.CreateMessageActivity;
import com.velvifen.coinaphoto.adapters.MessagesAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Message;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class MessagesFragment extends Fragment {

    /**
     * Stays null until set is called. The Create button passes it on as is, so tapping Create
     * before set passes null.
     */
    private User user;
    private ImageButton bBack;
    private TextView tvTitle;
    private Button bCreate;
    private ListView messagesList;
    private ProgressBar progressBar;
    private ArrayList<Message> messages;
    private MessagesAdapter messagesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messagesList = (ListView) view.findViewById(R.id.messagesList);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        bCreate = (Button) view.findViewById(R.id.bRight);
        // Ties the toolbar's visibility to the list's scrolling.
        Utils.hideHeaderOnScroll(messagesList, view.findViewById(R.id.toolbar));
        setup();
    }

    public void setup() {
        tvTitle.setText("Messages");

        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        bCreate.setText("Create");
        bCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateMessageActivity.start(getActivity(), user, null);
            }
        });
    }

    /**
     * The view must already exist, because this method touches progressBar straight away. Every
     * call refetches the full message list and rebuilds the adapter.
     */
    public void set(final User user) {
        this.user = user;

        progressBar.setVisibility(View.VISIBLE);
        Backend.getMessages(new Backend.GetMessagesCallback() {
            @Override
            public void onSuccess(ArrayList<Message> loadedMessages) {
                // The fetch can finish after the fragment has detached, when getActivity() is
                // null.
                if (getActivity() == null) return;

                progressBar.setVisibility(View.GONE);
                messages = loadedMessages;
                // The click listener captures the user passed to set, not the field, so chats open
                // with the user from this particular load.
                messagesAdapter = new MessagesAdapter(getActivity(), messages, new MessagesAdapter.OnMessageAdapterListener() {
                    @Override
                    public void onMessageClicked(Message message) {
                        ChatActivity.start(getActivity(), user, message);
                    }
                });

                messagesList.setAdapter(messagesAdapter);
                messagesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null) return;

                // A failed load only hides the spinner and leaves any earlier list in place.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
