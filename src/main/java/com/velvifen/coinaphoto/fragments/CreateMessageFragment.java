/*
 * Composes a new chat for the signed-in user. onViewCreated binds the views and sets up the token
 * field. set() takes the sender and starting recipients, fetches page 1 of friends and then builds
 * the autocomplete list and prefilled tokens. The recipients list is shared state: the token
 * listener adds and removes users from it, and createChat sends it with the typed message. While a
 * send is pending the send button is disabled.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.helpers.AnalyticsHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.UserCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;

public class CreateMessageFragment extends Fragment
{
    private Button bBack, bSend;
    private TextView tvTitle;
    private EditText etMessage;
    private ProgressBar progressBar;
    private User user;
    /**
     * recipients is the list passed to set(), not a copy, so token changes also change the
     * caller's list.
     */
    private ArrayList<User> recipients, friends;
    private ArrayAdapter<User> friendsAdapter;
    private ListView userList;
    private UserCompletionView userCompletionView;

    public CreateMessageFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_create_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        userList = (ListView)view.findViewById(R.id.messagesList);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        bBack = (Button) view.findViewById(R.id.bLeft);
        bSend = (Button) view.findViewById(R.id.bSend);
        etMessage = (EditText) view.findViewById(R.id.etMessage);

        Button bOverflow = (Button) view.findViewById(R.id.bRight);
        bOverflow.setVisibility(View.GONE);

        userCompletionView = (UserCompletionView) view.findViewById(R.id.userCompletionView);

        setup();
    }

    public void setup()
    {
        tvTitle.setText("Messages");
        bBack.setText("Cancel");
        bBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        userCompletionView.setPrefix("To:");
        userCompletionView.setThreshold(0);
        userCompletionView.allowCollapse(true);
        userCompletionView.allowDuplicates(false);
    }

    /**
     * Must run after onViewCreated, since it uses the progress bar and the send button bound
     * there.
     */
    public void set(User user, ArrayList<User> recipients)
    {
        this.user = user;
        this.recipients = recipients;

        progressBar.setVisibility(View.VISIBLE);

        // Only page 1 of friends is requested, so only those friends are offered and matched
        // against recipients.
        Backend.getFriends(1, new Backend.GetUsersCallback()
        {

            @Override
            public void onSuccess(ArrayList<User> friends)
            {
                if(getActivity() != null)
                {
                    progressBar.setVisibility(View.GONE);

                    CreateMessageFragment.this.friends = friends;

                    setupToField(friends);
                }
            }

            @Override
            public void onError(String error)
            {
                if(getActivity() != null)
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        // The send handler is attached here, so before set() the button does nothing from this
        // fragment.
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChat();
            }
        });
    }

    public void createChat()
    {
        // Recipients are checked before the message, so with no recipients the empty-message toast
        // never shows.
        if(recipients != null && !recipients.isEmpty()) {
            String message = etMessage.getText().toString();

            if (message.isEmpty()) {
                Toast.makeText(getActivity(), "Please type a message first", Toast.LENGTH_LONG).show();
            } else {
                // Send is disabled until a callback re-enables it, which blocks a second post of
                // the same chat.
                setCreatingChat(true);

                Backend.postChat(message, recipients, new Backend.OnResultCallback() {
                    @Override
                    public void onSuccess(boolean sent) {
                        if (getActivity() != null) {
                            setCreatingChat(false);

                            // A false result keeps the screen open with a toast. Only true closes
                            // it and records analytics.
                            if (sent) {
                                getActivity().finish();

                                //analytics
                                AnalyticsHelper.with(getActivity(), "Sent Message")
                                        .pushToAppsFlyer();
                                AnalyticsHelper.with(getActivity(), "Message Sent")
                                        .track("User ID of sender", User.getCurrentUser(getActivity()).getId())
                                        .increment("# of messages sent")
                                        .pushToMixPanel();
                            } else {
                                Toast.makeText(getActivity(), "We failed to create the chat, please try again later", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (getActivity() != null) {
                            setCreatingChat(false);

                            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
        else
        {
            Toast.makeText(getActivity(), "Please choose a recipient", Toast.LENGTH_LONG).show();
        }
    }

    private void setCreatingChat(boolean isCreatingChat)
    {
        if(isCreatingChat)
        {
            progressBar.setVisibility(View.VISIBLE);
            bSend.setEnabled(false);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            bSend.setEnabled(true);
        }
    }

    public void setupToField(ArrayList<User> users)
    {
        // The friends are copied into an array, which the ArrayAdapter constructor used here
        // takes.
        User[] friends = users.toArray(new User[users.size()]);
        friendsAdapter = new ArrayAdapter<User>(getActivity(), android.R.layout.simple_list_item_1, friends);
        userCompletionView.setAdapter(friendsAdapter);

        // A null recipients gets an empty list, so the token listener always has a list to add to.
        if(recipients == null )
        {
            recipients = new ArrayList<User>();
        }
        else
        {
            // Each recipient matching a friend by id gets that friend's object as a token. A
            // recipient with no match gets no token but stays in recipients, so it is still sent
            // to.
            for(User recipient : recipients)
            {
                for(User friend : users)
                {
                    if(recipient.getId() == friend.getId())
                    {
                        userCompletionView.addObject(friend);
                    }
                }
            }
        }

        // The listener is attached only after the prefilled tokens are added.
        userCompletionView.setTokenListener(new TokenCompleteTextView.TokenListener<User>() {
            @Override
            public void onTokenAdded(User recipient) {

                // A token whose user id is 0 gets a toast and is removed, and is never added to
                // recipients.
                if(recipient.getId() == 0)
                {
                    Toast.makeText(getActivity(), recipient.getFullName() + " is not one of your friends", Toast.LENGTH_LONG).show();
                    userCompletionView.removeObject(recipient);
                }
                else
                {
                    recipients.add(recipient);
                }
            }

            @Override
            public void onTokenRemoved(User recipient) {
                // Matched by id: a prefilled recipient and its friend token are different objects.
                for (int i = recipients.size() - 1; i >= 0; i--) {
                    if (recipients.get(i).getId() == recipient.getId()) {
                        recipients.remove(i);
                    }
                }
            }
        });
    }
}
