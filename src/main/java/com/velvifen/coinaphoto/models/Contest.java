/*
 * Holds one contest read from a JSON object and, as a SugarRecord subclass, can be stored through
 * the Sugar ORM. The JSONObject constructor copies each key named by the constants into a field of
 * its own, and takes the photo address from the nested excerpt photo object. Getters then expose
 * the values read-only; only slug and the raw json string also have setters. The json field is
 * filled by setJson or the copy constructor, never by parsing.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;
import com.orm.SugarRecord;

import java.io.Serializable;

import org.json.JSONObject;

public class Contest extends SugarRecord implements Serializable {

    /**
     * Type tag for contest items. Both the snake_case and the camelCase keys below are read, each
     * into a separate field, so a payload may fill either form or both.
     */
    public static final String TYPE = "contest";
    public static final String TITLE_KEY = "title";
    public static final String PRIZES_KEY = "prizes";
    public static final String GRAND_PRIZE_KEY = "grandPrize";
    public static final String PHOTO_KEY = "excerptPhoto";
    public static final String PHOTO_URL_KEY = "url";
    public static final String SUBMISSIONS_KEY = "submissions_text";
    public static final String ID_KEY = "id";
    public static final String PUBLISHEDAT_KEY = "publishedAt";
    public static final String SUBMISSIONSTEXT_KEY = "submissionsText";
    public static final String WINNERSTEXT_KEY = "winnersText";
    public static final String SLUG_KEY = "slug";
    public static final String FEATURED_KEY = "featured";
    public static final String SUBMISSIONS_FROM_KEY = "submissions_from";
    public static final String SUBMISSIONS_TO_KEY = "submissions_to";
    public static final String WINNERS_KEY = "winners_text";
    public static final String PUBLISHED_KEY = "published_at";
    public static final String EXCERPT_KEY = "excerpt";
    public static final String CONTENT_KEY = "content";

    private String title;
    private String submissions_text;
    private String url;
    /**
     * Marked transient, so Java serialization skips it: a deserialized Contest has this null while
     * url still holds the string that was taken from it.
     */
    private transient JSONObject excerptPhoto;
    private String grandPrize;
    private String prizes;
    public String id;
    private String publishedAt;
    private String submissionsText;
    private String winnersText;
    private String slug;
    private Boolean featured;
    private String submissions_from;
    private String submissions_to;
    private String winners_text;
    private String published_at;
    private String excerpt;
    private String content;
    /**
     * Raw JSON text, set only through setJson or the copy constructor; the JSONObject constructor
     * leaves it null.
     */
    private String json;


    public Contest() {

    }

    /**
     * Copies only the json string, so every parsed field of the new object stays null until it is
     * set some other way.
     */
    public Contest(Contest contest) {
        json = contest.json;
    }

    /**
     * Fields are read in the order written. org.json's getJSONObject, getString and getBoolean
     * throw when a key is missing or has the wrong type, and the catch swallows the error, so the
     * failing field and every later one stay null. For example, a payload with no excerptPhoto
     * object keeps title and grandPrize but leaves url, id and all the rest null.
     */
    public Contest(JSONObject json) {
        try {
            title = Utils.getStringFromJson(json, TITLE_KEY);
            grandPrize = Utils.getStringFromJson(json, GRAND_PRIZE_KEY);
            excerptPhoto = json.getJSONObject(PHOTO_KEY);
            // The picture address sits one level down, under the url key of the excerptPhoto
            // object, not at the top of the payload.
            url = excerptPhoto.getString(PHOTO_URL_KEY);
            id = Utils.getStringFromJson(json, ID_KEY);
            publishedAt = Utils.getStringFromJson(json, PUBLISHEDAT_KEY);
            submissionsText = Utils.getStringFromJson(json, SUBMISSIONSTEXT_KEY);
            winnersText = Utils.getStringFromJson(json, WINNERSTEXT_KEY);
            slug = Utils.getStringFromJson(json, SLUG_KEY);
            // getBoolean throws on a missing or non-boolean featured value, which ends parsing
            // here and leaves submissions_text through prizes null.
            featured = json.getBoolean(FEATURED_KEY);
            submissions_text = Utils.getStringFromJson(json, SUBMISSIONS_KEY);
            submissions_from = Utils.getStringFromJson(json, SUBMISSIONS_FROM_KEY);
            submissions_to = Utils.getStringFromJson(json, SUBMISSIONS_TO_KEY);
            winners_text = Utils.getStringFromJson(json, WINNERS_KEY);
            published_at = Utils.getStringFromJson(json, PUBLISHED_KEY);
            excerpt = Utils.getStringFromJson(json, EXCERPT_KEY);
            content = Utils.getStringFromJson(json, CONTENT_KEY);
            prizes = Utils.getStringFromJson(json, PRIZES_KEY);
        } catch (Throwable tr) {

        }
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getTitle() {
        return title;
    }

    public String getGrandPrize() {
        return grandPrize;
    }

    public JSONObject getExcerptPhoto() {
        return excerptPhoto;
    }

    public String getUrl() {
        return url;
    }

    public String getSubmissions_text() {
        return submissions_text;
    }

    public String getSubmissionsText() {
        return submissionsText;
    }

    public String getSubmissions_from() {
        return submissions_from;
    }

    public String getSubmissions_to() {
        return submissions_to;
    }

    public String getWinners_text() {
        return winners_text;
    }

    public String getWinnersText() {
        return winnersText;
    }

    public String getPublished_at() {
        return published_at;
    }

    public String getPublishedAt() { return publishedAt; }

    public String getExcerpt() {
        return excerpt;
    }

    public String getContent() {
        return content;
    }

    public String getPrizes() {
        return prizes;
    }

    private String updateProtocol(String url) {
        return url.replace("http://", "https://");
    }
}
