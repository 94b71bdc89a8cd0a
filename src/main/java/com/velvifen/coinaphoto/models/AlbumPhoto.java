/*
 * Holds one photo of an album parsed from a JSON object: twenty-three string fields, one per key
 * constant, plus a FeedItem built from the same JSON object. The constructor copies each key
 * through Utils.getStringFromJson and then constructs the FeedItem, all inside one try block that
 * discards any Throwable. A failure at any step leaves that field and every later one null.
 * Getters and setters cover the string fields, while the FeedItem has a getter only. Values such
 * as gold, silver, bronze and num_of_comments stay strings, and no number parsing happens here.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import org.json.JSONObject;

/**
 * This class does not implement Serializable, so instances cannot go through Java serialization as
 * Album and AlbumOwner can.
 */
public class AlbumPhoto {

    public static final String PHOTO_TITLE_KEY = "photo_title";
    public static final String PENDING_APPROVAL_KEY = "pending_approval";
    public static final String RESPECTED_BY_ME_KEY = "respected_by_me";
    public static final String BIG_PHOTO_URL_KEY = "big_photo_url";
    public static final String BRONZE_KEY = "bronze";
    /**
     * modelId, modelName, subjectId and relationId use camelCase keys while the others use
     * snake_case; lookups match the exact string, so each constant must keep its spelling.
     */
    public static final String MODEL_ID_KEY = "modelId";
    public static final String MODEL_NAME_KEY = "modelName";
    /**
     * id_del, id_for_like and photo_id are three separate keys read into three separate fields,
     * and nothing here links or compares them.
     */
    public static final String ID_DEL_KEY = "id_del";
    public static final String PHOTO_THUMB_URL_KEY = "photo_thumb_url";
    public static final String SUBJECT_ID_KEY = "subjectId";
    public static final String REJECTED_KEY = "rejected";
    public static final String ID_FOR_LIKE_KEY = "id_for_like";
    public static final String CREATED_AT_KEY = "created_at";
    public static final String LIKE_CLASS_KEY = "like_class";
    public static final String GOLD_KEY = "gold";
    public static final String SILVER_KEY = "silver";
    public static final String NUM_OF_COMMENTS_KEY = "num_of_comments";
    public static final String LUCKY_STRIKE_KEY = "lucky_strike";
    public static final String PHOTO_ID_KEY = "photo_id";
    public static final String COMMENTS_KEY = "comments";
    public static final String RESPECT_KEY = "respect";
    public static final String ACTIVITY_KEY = "activity";
    public static final String RELATION_ID_KEY = "relationId";

    private String photoTitle; // photo_title
    private String pendingApproval; // pending_approval
    private String respectedByMe; // respected_by_me
    private String bigPhotoUrl; // big_photo_url
    private String bronze; // bronze
    private String modelId; // modelId
    private String modelName; // modelName
    private String idDel; // id_del
    private String photoThumbUrl; // photo_thumb_url
    private String subjectId; // subjectId
    private String rejected; // rejected
    private String idForLike; // id_for_like
    private String createdAt; // created_at
    private String likeClass; // like_class
    private String gold; // gold
    private String silver; // silver
    private String numOfComments; // num_of_comments
    private String luckyStrike; // lucky_strike
    private String photoId; // photo_id
    private String comments; // comments
    private String respect; // respect
    private String activity; // activity
    private String relationId; // relationId

    /**
     * A FeedItem built from the same JSON object this photo was parsed from. It stays null if an
     * earlier lookup threw or the FeedItem constructor itself threw, and with no setter it is
     * fixed after construction.
     */
    private FeedItem albumAsFeedItem;

    public AlbumPhoto(JSONObject json) {

        // Lookups run in this order, which differs from the field declarations: bronze is read
        // after gold and silver, so a failure while reading gold or silver also leaves bronze
        // null.
        try {

            this.photoTitle = Utils.getStringFromJson(json, PHOTO_TITLE_KEY);
            this.pendingApproval = Utils.getStringFromJson(json, PENDING_APPROVAL_KEY);
            this.respectedByMe = Utils.getStringFromJson(json, RESPECTED_BY_ME_KEY);
            this.bigPhotoUrl = Utils.getStringFromJson(json, BIG_PHOTO_URL_KEY);
            this.modelId = Utils.getStringFromJson(json, MODEL_ID_KEY);
            this.modelName = Utils.getStringFromJson(json, MODEL_NAME_KEY);
            this.idDel = Utils.getStringFromJson(json, ID_DEL_KEY);
            this.photoThumbUrl = Utils.getStringFromJson(json, PHOTO_THUMB_URL_KEY);
            this.subjectId = Utils.getStringFromJson(json, SUBJECT_ID_KEY);
            this.rejected = Utils.getStringFromJson(json, REJECTED_KEY);
            this.idForLike = Utils.getStringFromJson(json, ID_FOR_LIKE_KEY);
            this.createdAt = Utils.getStringFromJson(json, CREATED_AT_KEY);
            this.likeClass = Utils.getStringFromJson(json, LIKE_CLASS_KEY);
            this.gold = Utils.getStringFromJson(json, GOLD_KEY);
            this.silver = Utils.getStringFromJson(json, SILVER_KEY);
            this.bronze = Utils.getStringFromJson(json, BRONZE_KEY);
            this.numOfComments = Utils.getStringFromJson(json, NUM_OF_COMMENTS_KEY);
            this.luckyStrike = Utils.getStringFromJson(json, LUCKY_STRIKE_KEY);
            this.photoId = Utils.getStringFromJson(json, PHOTO_ID_KEY);
            this.comments = Utils.getStringFromJson(json, COMMENTS_KEY);
            this.respect = Utils.getStringFromJson(json, RESPECT_KEY);
            this.activity = Utils.getStringFromJson(json, ACTIVITY_KEY);
            this.relationId = Utils.getStringFromJson(json, RELATION_ID_KEY);

            // Built last, after every string field, so a throw inside FeedItem leaves the strings
            // filled and only this reference null; FeedItem receives the same json reference.
            this.albumAsFeedItem = new FeedItem(json);

        } catch (Throwable ignored) {

        }

    }

    public String getSilver() {
        return silver;
    }

    public void setSilver(String silver) {
        this.silver = silver;
    }

    public String getPhotoTitle() {
        return photoTitle;
    }

    public void setPhotoTitle(String photoTitle) {
        this.photoTitle = photoTitle;
    }

    public String getPendingApproval() {
        return pendingApproval;
    }

    public void setPendingApproval(String pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    public String getRespectedByMe() {
        return respectedByMe;
    }

    public void setRespectedByMe(String respectedByMe) {
        this.respectedByMe = respectedByMe;
    }

    public String getBigPhotoUrl() {
        return bigPhotoUrl;
    }

    public void setBigPhotoUrl(String bigPhotoUrl) {
        this.bigPhotoUrl = bigPhotoUrl;
    }

    public String getBronze() {
        return bronze;
    }

    public void setBronze(String bronze) {
        this.bronze = bronze;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getIdDel() {
        return idDel;
    }

    public void setIdDel(String idDel) {
        this.idDel = idDel;
    }

    public String getPhotoThumbUrl() {
        return photoThumbUrl;
    }

    public void setPhotoThumbUrl(String photoThumbUrl) {
        this.photoThumbUrl = photoThumbUrl;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getRejected() {
        return rejected;
    }

    public void setRejected(String rejected) {
        this.rejected = rejected;
    }

    public String getIdForLike() {
        return idForLike;
    }

    public void setIdForLike(String idForLike) {
        this.idForLike = idForLike;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLikeClass() {
        return likeClass;
    }

    public void setLikeClass(String likeClass) {
        this.likeClass = likeClass;
    }

    public String getGold() {
        return gold;
    }

    public void setGold(String gold) {
        this.gold = gold;
    }

    public String getNumOfComments() {
        return numOfComments;
    }

    public void setNumOfComments(String numOfComments) {
        this.numOfComments = numOfComments;
    }

    public String getLuckyStrike() {
        return luckyStrike;
    }

    public void setLuckyStrike(String luckyStrike) {
        this.luckyStrike = luckyStrike;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getRespect() {
        return respect;
    }

    public void setRespect(String respect) {
        this.respect = respect;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    /**
     * Named differently from its field; returns the FeedItem made in the constructor, or null if
     * construction stopped before it or the FeedItem constructor threw.
     */
    public FeedItem getAsFeedItem() {
        return albumAsFeedItem;
    }
}
