/*
 * Reads a title and url out of one JSON object through Utils.getStringFromJson and keeps them for
 * read-only getters.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The featured blog post of the feed (the first element of "featured_item").
 */
public class Blog implements Serializable {

    /**
     * Instance fields, not static, so they are serialized with each Blog.
     */
    public final String TITLE_KEY = "title";
    public final String URL_KEY = "url";

    private String title;
    private String url;

    public Blog(JSONObject json) {
        title = Utils.getStringFromJson(json, TITLE_KEY);
        url = Utils.getStringFromJson(json, URL_KEY);
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
