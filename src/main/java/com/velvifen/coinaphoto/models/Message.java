/*
 * Holds one private message read from a JSONObject. The constructor copies eight string fields
 * through Utils.getStringFromJson and two flags through Utils.getBooleanFromJson, and the rest of
 * the class is plain getters and setters. The key constants are instance fields, not static ones,
 * so code outside the class can only reach them through a Message object.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class Message implements Serializable {
    /**
     * These are the wire names the constructor reads. Note "fullname" is one word, and
     * "current_user" and "is_read" are read as booleans rather than strings.
     */
    public final String MESSAGE_KEY = "message";
    public final String PROFILE_URL_KEY = "profile_url";
    public final String USERNAME_KEY = "username";
    public final String THREAD_URL_KEY = "thread_url";
    public final String CURRENT_USER_KEY = "current_user";
    public final String PHOTO_URL_KEY = "photo_url";
    public final String CREATED_AT_KEY = "created_at";
    public final String IS_READ_KEY = "is_read";
    public final String THREAD_ID_KEY = "thread_id";
    public final String FULL_NAME_KEY = "fullname";

    private String message;
    private String profileUrl;
    private String username;
    private String threadUrl;
    /**
     * This is read from the current_user key as a boolean, and its accessors are named
     * isCurrentUser and setCurrentUser.
     */
    private boolean isCurrentUser;
    private String photoUrl;
    private String createdAt;
    private String threadId;
    private String fullname;
    /**
     * This comes from the is_read key; its getter is getIsRead rather than isRead.
     */
    private boolean isRead;

    public Message(JSONObject jsonObject) {
        message = Utils.getStringFromJson(jsonObject, MESSAGE_KEY);
        profileUrl = Utils.getStringFromJson(jsonObject, PROFILE_URL_KEY);
        username = Utils.getStringFromJson(jsonObject, USERNAME_KEY);
        threadUrl = Utils.getStringFromJson(jsonObject, THREAD_URL_KEY);
        photoUrl = Utils.getStringFromJson(jsonObject, PHOTO_URL_KEY);
        createdAt = Utils.getStringFromJson(jsonObject, CREATED_AT_KEY);
        threadId = Utils.getStringFromJson(jsonObject, THREAD_ID_KEY);
        fullname = Utils.getStringFromJson(jsonObject, FULL_NAME_KEY);
        // The two flags are read last with the boolean helper, so their values depend only on that
        // helper and not on the string reads above.
        isCurrentUser = Utils.getBooleanFromJson(jsonObject, CURRENT_USER_KEY);
        isRead = Utils.getBooleanFromJson(jsonObject, IS_READ_KEY);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getThreadUrl() {
        return threadUrl;
    }

    public void setThreadUrl(String threadUrl) {
        this.threadUrl = threadUrl;
    }

    public boolean isCurrentUser() {
        return isCurrentUser;
    }

    public void setCurrentUser(boolean isCurrentUser) {
        this.isCurrentUser = isCurrentUser;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }
}
