/*
 * Builds a chat from a JSON object holding a messages array and a participants array, turning each
 * element into a ChatMessage or a User and exposing both lists through getters.
 */
package com.velvifen.coinaphoto.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat implements Serializable {

    public static final String MESSAGES_KEY = "messages";
    public static final String PARTICIPANTS_KEY = "participants";

    private ArrayList<ChatMessage> chatMessages;
    private ArrayList<User> participants;

    public Chat() {

    }

    public Chat(JSONObject json) {

        try {

            // Both arrays are fetched before either list is created, so if either key is missing,
            // both lists stay null rather than empty.
            JSONArray chatMessagesJsonArray = json.getJSONArray(MESSAGES_KEY);
            JSONArray participantsJsonArray = json.getJSONArray(PARTICIPANTS_KEY);

            chatMessages = new ArrayList<>();

            // getJSONObject throws if an element is not an object; the loop then stops, leaving
            // chatMessages partly filled and participants null.
            for (int i = 0; i < chatMessagesJsonArray.length(); ++i) {

                ChatMessage chatMessage = new ChatMessage(chatMessagesJsonArray.getJSONObject(i));
                chatMessages.add(chatMessage);

            }

            participants = new ArrayList<>();

            for (int i = 0; i < participantsJsonArray.length(); ++i) {

                User user = new User(participantsJsonArray.getJSONObject(i));
                participants.add(user);

            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public ArrayList<User> getParticipants() {
        return participants;
    }
}
