/*
 * Holds one comment parsed from a JSON object: the commenting User, the time, text and class as
 * strings, and the relation and post ids as ints. The getters and setters use camelCase names over
 * the snake_case fields.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class Comment implements Serializable {

    private static final String USER_KEY = "commented_by";
    private static final String TIME_KEY = "time";
    private static final String TEXT_KEY = "text";
    private static final String RELATION_ID_KEY = "relation_id";
    private static final String CLASS_MODEL_ID_KEY = "class";
    private static final String POST_ID_KEY = "post_id";

    private User user; // commented_by
    private String time; // time
    private String text; // text
    /**
     * Int fields default to 0, so an id that was never read looks the same as a real 0.
     */
    private int relation_id; // relation_id
    private String classModel; // class
    private int post_id; // post_id

    public Comment() {

    }

    public Comment(JSONObject json) {

        try {

            // The user is read first, so a missing or non-object commented_by makes getJSONObject
            // throw and every other field stays null or 0.
            this.user = new User(json.getJSONObject(USER_KEY));
            this.time = Utils.getStringFromJson(json, TIME_KEY);
            this.text = Utils.getStringFromJson(json, TEXT_KEY);
            this.classModel = Utils.getStringFromJson(json, CLASS_MODEL_ID_KEY);
            // Read through Utils.getIntFromJson after the strings; if either int lookup throws,
            // that id and post_id keep 0, while the strings are already set.
            this.relation_id = Utils.getIntFromJson(json, RELATION_ID_KEY);
            this.post_id = Utils.getIntFromJson(json, POST_ID_KEY);

        } catch (Throwable ignored) {

        }

    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getRelationId() {
        return relation_id;
    }

    public void setRelationId(int relationId) {
        this.relation_id = relationId;
    }

    public String getClassModel() {
        return classModel;
    }

    public void setClassModel(String classModel) {
        this.classModel = classModel;
    }

    public int getPostId() {
        return post_id;
    }

    public void setPostId(int postId) {
        this.post_id = postId;
    }
}
