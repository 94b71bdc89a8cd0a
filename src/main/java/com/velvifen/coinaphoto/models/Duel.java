/*
 * Describes a photo duel between a challenger and an opponent. It is built either from a server
 * JSON object or locally from two Photo objects as a dummy. The JSON constructor fills each side's
 * photo, id and name fields, plus vote, comment, price and timing data, through the Utils getters.
 * The Photo constructor fills only the thumbnail URL, title and owner name for each side and
 * leaves everything else at Java defaults. isPending and isSent are local flags that are never
 * read from JSON and change only through their setters.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class Duel implements Serializable {

    public static final String TYPE = "duel";

    /**
     * JSON key names. The private ones are used only inside the JSON constructor; a few are
     * exposed through the static getters below.
     */
    private static final String CHALLENGER_PHOTO_URL_KEY = "challengerPhotoUrl";
    private static final String CHALLENGER_PHOTO_URL_BIG_KEY = "challengerPhotoUrlBig";
    private static final String CHALLENGER_PHOTO_COUNT_KEY = "challengerPhotoCount";
    private static final String CHALLENGER_PHOTO_ID_KEY = "challengerPhotoId";
    private static final String CHALLENGER_ID_KEY = "challengerId";
    private static final String CHALLENGER_PHOTO_NAME_KEY = "challengerPhoto";
    private static final String CHALLENGER_NAME_KEY = "challenger";

    private static final String OPPONENT_PHOTO_URL_KEY = "opponentPhotoUrl";
    private static final String OPPONENT_PHOTO_URL_BIG_KEY = "opponentPhotoUrlBig";
    private static final String OPPONENT_PHOTO_COUNT_KEY = "opponentPhotoCount";
    private static final String OPPONENT_PHOTO_ID_KEY = "opponentPhotoId";
    private static final String OPPONENT_ID_KEY = "opponentId";
    private static final String OPPONENT_PHOTO_NAME_KEY = "opponentPhoto";
    private static final String OPPONENT_NAME_KEY = "opponent";

    private static final String IS_ACTIVE_KEY = "isActive";
    private static final String CREATED_AT_KEY = "createdAt";
    private static final String USER_VOTED_FOR_KEY = "userVotedFor";
    private static final String HAS_USER_VOTED_KEY = "hasUserVoted";
    private static final String NUM_OF_COMMENT_KEY = "num_of_comments";
    private static final String MODEL_NAME_KEY = "modelName";
    private static final String ACTIVITY_KEY = "activity";
    private static final String RELATION_ID_KEY = "relationId";
    private static final String SHARE_URL_KEY = "share_url";
    private static final String ID_KEY = "id";
    private static final String MODEL_ID_KEY = "modelId";
    private static final String SUBJECT_ID_KEY = "subjectId";
    private static final String ACCEPTED_AT_KEY = "acceptedAt";
    private static final String IS_ENABLE_FOR_VOTE_KEY = "isEnabledForVote";
    private static final String PRICE_KEY = "price";
    private static final String VALID_UNTIL_KEY = "validUntil";
    private static final String IS_USER_PARTICIPANT_KEY = "isUserParticipate";
    private static final String STATUS_KEY = "status";
    /**
     * Local state flags, false on creation whichever constructor runs; they are not part of the
     * server payload.
     */
    private boolean isPending = false;
    private boolean isSent = false;

    /**
     * True only for duels built from two Photo objects. Those duels carry no ids, counts, prices
     * or vote data.
     */
    private boolean isDummy;

    /**
     * Exposes the private key so code outside this class can refer to the same field name in a
     * JSON payload without repeating the literal.
     */
    public static String getUserVotedForKey() {
        return USER_VOTED_FOR_KEY;
    }

    public static String getRelationIdKey() {
        return RELATION_ID_KEY;
    }

    public static String getShareUrlKey() {
        return SHARE_URL_KEY;
    }

    public static String getSubjectIdKey() {
        return SUBJECT_ID_KEY;
    }

    public static String getPriceKey() {
        return PRICE_KEY;
    }

    public static String getValidUntilKey() {
        return VALID_UNTIL_KEY;
    }

    /**
     * Photo ids and counts are primitive ints, while the challenger and opponent user ids further
     * down are kept as strings, each matching the Utils getter used for it.
     */
    private String challengerPhotoUrl;
    private String challengerPhotoUrlBig;
    private int challengerPhotoCount;
    private int challengerPhotoId;
    private String challengerPhotoName;
    private String challengerName;


    private String opponentPhotoUrl;
    private String opponentPhotoUrlBig;
    private int opponentPhotoCount;
    private int opponentPhotoId;
    private String opponentPhotoName;
    private String opponentName;

    /**
     * Boxed, so on a dummy duel this stays null. Unboxing isActive() or isEnabledForVote() into a
     * primitive boolean would then throw a NullPointerException.
     */
    private Boolean isActive;
    private String createdAt;
    /**
     * Filled from the userVotedFor key as an int; a dummy duel leaves it 0 because no JSON is
     * read.
     */
    private int userVotedFor;
    private boolean hasUserVoted;
    private int numOfComments;
    private String modelName;
    private String activity;
    private String relationId;
    private String shareUrl;
    private String id;
    private String modelId;

    private String subjectId;
    private String acceptedAt;
    private Boolean isEnabledForVote;
    private int price;
    private String validUntil;
    private String challengerId;
    private String opponentId;
    private boolean isUserParticipant;
    private int status;


    /**
     * Builds a placeholder that holds only display data for each side. Ids, counts, price, status,
     * the big photo URLs and the dates keep their defaults (null, 0 or false), and isDummy()
     * returns true so such duels can be told apart from parsed ones.
     */
    public Duel(Photo photoA, Photo photoB) {

        isDummy = true;

        // Each Photo's thumbnail URL fills the small photo URL field; the big URL field is left
        // null.
        challengerPhotoUrl = photoA.getThumbUrl();
        challengerPhotoName = photoA.getPhotoTitle();
        challengerName = photoA.getOwnerFullname();

        opponentPhotoUrl = photoB.getThumbUrl();
        opponentPhotoName = photoB.getPhotoTitle();
        opponentName = photoB.getOwnerFullname();
    }

    /**
     * Reads every field in one pass through the Utils helpers. No field depends on another, so the
     * order of these assignments does not matter.
     */
    public Duel(JSONObject json) {

        isDummy = false;
        challengerPhotoUrlBig = Utils.getStringFromJson(json, CHALLENGER_PHOTO_URL_BIG_KEY);
        challengerPhotoCount = Utils.getIntFromJson(json, CHALLENGER_PHOTO_COUNT_KEY);
        challengerPhotoId = Utils.getIntFromJson(json, CHALLENGER_PHOTO_ID_KEY);
        challengerId = Utils.getStringFromJson(json, CHALLENGER_ID_KEY);
        challengerPhotoName = Utils.getStringFromJson(json, CHALLENGER_PHOTO_NAME_KEY);
        challengerPhotoUrl = Utils.getStringFromJson(json, CHALLENGER_PHOTO_URL_KEY);
        challengerName = Utils.getStringFromJson(json, CHALLENGER_NAME_KEY);

        opponentPhotoUrlBig = Utils.getStringFromJson(json, OPPONENT_PHOTO_URL_BIG_KEY);
        opponentPhotoCount = Utils.getIntFromJson(json, OPPONENT_PHOTO_COUNT_KEY);
        opponentPhotoId = Utils.getIntFromJson(json, OPPONENT_PHOTO_ID_KEY);
        opponentId = Utils.getStringFromJson(json, OPPONENT_ID_KEY);
        opponentPhotoName = Utils.getStringFromJson(json, OPPONENT_PHOTO_NAME_KEY);
        opponentPhotoUrl = Utils.getStringFromJson(json, OPPONENT_PHOTO_URL_KEY);
        opponentName = Utils.getStringFromJson(json, OPPONENT_NAME_KEY);

        // Boolean results go into boxed fields for isActive and isEnabledForVote, and into
        // primitive fields for hasUserVoted and isUserParticipant.
        isActive = Utils.getBooleanFromJson(json, IS_ACTIVE_KEY);
        createdAt = Utils.getStringFromJson(json, CREATED_AT_KEY);
        userVotedFor = Utils.getIntFromJson(json, USER_VOTED_FOR_KEY);
        hasUserVoted = Utils.getBooleanFromJson(json, HAS_USER_VOTED_KEY);
        numOfComments = Utils.getIntFromJson(json, NUM_OF_COMMENT_KEY);
        modelName = Utils.getStringFromJson(json, MODEL_NAME_KEY);
        activity = Utils.getStringFromJson(json, ACTIVITY_KEY);
        relationId = Utils.getStringFromJson(json, RELATION_ID_KEY);
        shareUrl = Utils.getStringFromJson(json, SHARE_URL_KEY);
        id = Utils.getStringFromJson(json, ID_KEY);
        subjectId = Utils.getStringFromJson(json, SUBJECT_ID_KEY);
        acceptedAt = Utils.getStringFromJson(json, ACCEPTED_AT_KEY);
        isEnabledForVote = Utils.getBooleanFromJson(json, IS_ENABLE_FOR_VOTE_KEY);
        price = Utils.getIntFromJson(json, PRICE_KEY);
        validUntil = Utils.getStringFromJson(json, VALID_UNTIL_KEY);

        // modelId and subjectId are kept as strings, like id and relationId, rather than parsed to
        // numbers.
        modelId = Utils.getStringFromJson(json, MODEL_ID_KEY);
        isUserParticipant = Utils.getBooleanFromJson(json, IS_USER_PARTICIPANT_KEY);
        status = Utils.getIntFromJson(json, STATUS_KEY);

    }


    public String getOpponentPhotoUrlBig() {
        return opponentPhotoUrlBig;
    }

    public int getOpponentPhotoCount() {
        return opponentPhotoCount;
    }

    public int getOpponentPhotoId() {
        return opponentPhotoId;
    }

    public String getOpponentPhotoName() {
        return opponentPhotoName;
    }

    public String getOpponentPhotoUrl() {
        return opponentPhotoUrl;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public Boolean isActive() {
        return isActive;
    }

    public int getUserVotedFor() {
        return userVotedFor;
    }

    public String getRelationId() {
        return relationId;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public int getPrice() {
        return price;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getChallengerPhotoUrlBig() {
        return challengerPhotoUrlBig;
    }

    public int getChallengerPhotoCount() {
        return challengerPhotoCount;
    }

    public int getChallengerPhotoId() {
        return challengerPhotoId;
    }

    public String getChallengerPhotoName() {
        return challengerPhotoName;
    }

    public String getChallengerPhotoUrl() {
        return challengerPhotoUrl;
    }

    public String getChallengerName() {
        return challengerName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean hasUserVoted() {
        return hasUserVoted;
    }

    public int getNumOfComments() {
        return numOfComments;
    }

    /**
     * The only server-derived field with a setter, so the comment count can be changed in place
     * without rebuilding the duel from JSON.
     */
    public void setNumOfComments(int numComment) {
        numOfComments = numComment;
    }

    public String getModelName() {
        return modelName;
    }

    public String getActivity() {
        return activity;
    }

    public String getId() {
        return id;
    }


    public String getAcceptedAt() {
        return acceptedAt;
    }

    public Boolean isEnabledForVote() {
        return isEnabledForVote;
    }

    public String getModelId() {
        return modelId;
    }

    public boolean isDummy() {
        return isDummy;
    }

    public boolean isPending() {
        return isPending;
    }

    /**
     * Changes only local state; nothing here sends or persists it.
     */
    public void setPending(boolean pending) {
        isPending = pending;
    }

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean sent) {
        isSent = sent;
    }

    public String getChallengerId() {
        return challengerId;
    }

    public String getOpponentId() {
        return opponentId;
    }

    public boolean isUserParticipant() {
        return isUserParticipant;
    }

    public int getStatus() {
        return status;
    }
}
