/*
 * Holds one chat message: its sender as a User, and its body and creation time as strings, built
 * either from given values or from a JSON object.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Serializable {

    public static final String SENDER_KEY = "sender";
    public static final String BODY_KEY = "body";
    public static final String CREATED_AT_KEY = "created_at";

    private User sender;
    private String body;
    private String createdAt;

    public ChatMessage(User sender, String body, String createdAt) {

        this.sender = sender;
        this.body = body;
        this.createdAt = createdAt;

    }

    public ChatMessage(JSONObject json) {

        // The sender is parsed in its own try, so a missing or non-object sender is logged and
        // leaves sender null, while body and created_at are still read below.
        try {

            this.sender = new User(json.getJSONObject(SENDER_KEY));

        } catch (JSONException e) {

            e.printStackTrace();

        }
        // These two lookups sit outside any try, so anything they throw reaches the caller.
        this.body = Utils.getStringFromJson(json, BODY_KEY);
        this.createdAt = Utils.getStringFromJson(json, CREATED_AT_KEY);

    }

    public User getSender() {

        return this.sender;

    }

    public String getBody() {

        return this.body;

    }

    public String getCreatedAt() {

        return this.createdAt;

    }

    public void setSender(User sender) {

        this.sender = sender;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
