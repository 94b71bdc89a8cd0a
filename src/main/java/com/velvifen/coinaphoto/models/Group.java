/*
 * Holds one group read from a JSON object. The constructor copies the admin flag, id, member
 * count, creation time, name and description through the Utils helpers, and the class offers
 * getters but no setters, so values stay as parsed.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class Group implements Serializable {
    public final String ID_KEY = "id";
    public final String ADMIN_KEY = "admin";
    public final String CREATED_AT_KEY = "created_At";
    public final String NAME_KEY = "name";
    public final String DESCRIPTION_KEY = "description";
    public final String MEMBERS_COUNT_KEY = "members_count";
    /**
     * isAdmin is data, not a key, even though it sits among the key constants; it is filled from
     * "admin" through the boolean helper.
     */
    private boolean isAdmin;

    private int id;
    private int membersCount;
    private String createdAt;
    private String name;
    private String description;

    /**
     * The constructor has no try/catch, unlike FeedItem's, so anything the Utils helpers throw
     * reaches the caller and no Group is created.
     */
    public Group(JSONObject json) {
        this.isAdmin = Utils.getBooleanFromJson(json, ADMIN_KEY);
        this.id = Utils.getIntFromJson(json, ID_KEY);
        this.membersCount = Utils.getIntFromJson(json, MEMBERS_COUNT_KEY);
        this.createdAt = Utils.getStringFromJson(json, CREATED_AT_KEY);
        this.name = Utils.getStringFromJson(json, NAME_KEY);
        this.description = Utils.getStringFromJson(json, DESCRIPTION_KEY);
    }

    public int getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public boolean isAdmin() {
        return isAdmin;
    }
}
