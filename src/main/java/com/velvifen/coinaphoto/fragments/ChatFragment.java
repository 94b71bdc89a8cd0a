/*
 * Shows one message thread and lets the user reply to it. onViewCreated binds the views and calls
 * setup to wire the back and send buttons. The caller then has to call set with the user and the
 * message; set loads the thread from the backend through the message's thread URL and fills the
 * list through a ChatAdapter. sendMessage posts the typed text under the message's thread id. On
 * success it adds a local ChatMessage to the adapter instead of loading the thread again. Loading
 * and sending share one progress bar.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.adapters.ChatAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Chat;
import com.velvifen.coinaphoto.models.ChatMessage;
import com.velvifen.coinaphoto.models.Message;
import com.velvifen.coinaphoto.models.User;

public class ChatFragment extends Fragment {

    // Data

    private User user;
    private Message message;
    private Chat chat;
    private ChatAdapter chatAdapter;

    // Views

    private ProgressBar progressBar;
    private TextView tvTitle;
    private ImageButton bBack;
    private ListView messagesList;
    private EditText etMessage;
    private Button bSend;

    public ChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messagesList = (ListView) view.findViewById(R.id.messagesList);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        bSend = (Button) view.findViewById(R.id.bSend);

        setup();
    }

    public void setup() {
        tvTitle.setText("Chat");

        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.back));

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    /**
     * Must be called after onViewCreated, because it uses progressBar, and with a non-null
     * message. sendMessage also reads the stored message, so this has to run before the first
     * send.
     */
    public void set(User user, Message message) {
        this.user = user;
        this.message = message;

        progressBar.setVisibility(View.VISIBLE);

        Backend.getChat(message.getThreadUrl(), new Backend.GetChatCallback() {
            @Override
            public void onSuccess(Chat chat) {
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);

                    // The loaded Chat is kept on the fragment and is also handed to the new
                    // adapter.
                    ChatFragment.this.chat = chat;

                    chatAdapter = new ChatAdapter(getActivity(), chat, new ChatAdapter.OnChatMessageAdapterListener() {
                        @Override
                        public void onChatMessageClicked(ChatMessage chatMessage) {

                        }
                    });

                    messagesList.setAdapter(chatAdapter);
                    chatAdapter.notifyDataSetChanged();
                }
            }

            // On failure only the spinner is hidden; the list stays empty and the error text is
            // not shown.
            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void sendMessage() {
        // This local shadows the message field, which is why the thread id below is read through
        // this.message.
        final String message = etMessage.getText().toString();

        if (message.isEmpty()) {
            Toast.makeText(getActivity(), "Please type a maessage first", Toast.LENGTH_LONG).show();
        } else {
            setSendingMessage(true);

            Backend.postMessage(message, this.message.getThreadId(), new Backend.OnResultCallback() {
                @Override
                public void onSuccess(boolean result) {
                    if (getActivity() != null) {
                        setSendingMessage(false);

                        if (result) {
                            // The new entry is built on this side with the stored user as author
                            // and "now" as its time label, rather than taken from the backend.
                            ChatMessage chatMessage = new ChatMessage(user, message, "now");
                            etMessage.setText("");
                            // Without a loaded thread there is no list to append to.
                            if (chatAdapter != null) {
                                chatAdapter.add(chatMessage);
                                // After the add, the count is at least 1, so the index is valid
                                // and the list scrolls to the newest entry.
                                messagesList.smoothScrollToPosition(chatAdapter.getCount() - 1);
                            }
                        } else {
                            Toast.makeText(getActivity(), "Failed to send your message, please try again later", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // Unlike the success path, the sending state is reset before the attached
                    // check, so the button is re-enabled even after the screen was left.
                    setSendingMessage(false);

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Shares progressBar with the thread load in set, so finishing a send hides the spinner even
     * while the thread is still loading.
     */
    public void setSendingMessage(boolean sendingMessage) {
        if (sendingMessage) {
            bSend.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            bSend.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
