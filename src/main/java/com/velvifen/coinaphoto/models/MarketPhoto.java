/*
 * Holds one photo record built from a JSONObject. The constructor first copies every scalar field
 * as a String through Utils.getStringFromJson, including counts, sizes and flags. It then builds
 * the nested creator User, the Category list, the Resolution list and the metadata map inside one
 * try block. After construction the object is a plain mutable bean whose getters and setters read
 * and write the fields directly. getCategoriesString is the one accessor that derives a value,
 * joining the category names for display.
 */
package com.velvifen.coinaphoto.models;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketPhoto implements Serializable {
    /**
     * These are the wire names of the JSON response, and each must match exactly. They mix
     * snake_case with camelCase (subjectId, relationId, modelId, modelReleaseString), and some
     * differ from the field they fill, such as KEYWORDS_KEY, which is "keys".
     */
    public static final String ACTIVITY_KEY = "activity";
    public static final String RESPECTED_BY_ME_KEY = "respected_by_me";
    public static final String RATING_COUNT_KEY = "rating_count";
    public static final String SUBJECT_ID_KEY = "subjectId";
    public static final String PHOTO_URL2_WIDTH_KEY = "photo_url2_width";
    public static final String PHOTO_URL2_HEIGHT_KEY = "photo_url2_height";
    public static final String ID_FOR_LIKE_KEY = "id_for_like";
    public static final String NUM_OF_COMMENTS_KEY = "num_of_comments";
    public static final String LUCKY_STRIKE_KEY = "lucky_strike";
    public static final String FILE_ID_KEY = "file_id";
    public static final String PINS_KEY = "pins";
    public static final String CREATED_AT_KEY = "created_at";
    public static final String LIKE_CLASS_KEY = "like_class";
    public static final String GOLD_KEY = "gold";
    public static final String PHOTO_URL1_KEY = "photo_url1";
    public static final String PHOTO_URL2_KEY = "photo_url2";
    public static final String PHOTO_ID_KEY = "photo_id";
    public static final String RELATION_ID_KEY = "relationId";
    /**
     * This key is read as a nested JSON object rather than a string, and it fills the user field
     * that getCreatedBy returns.
     */
    public static final String CREATED_BY_KEY = "created_by";
    public static final String KEYWORDS_KEY = "keys";
    public static final String PHOTO_URL_KEY = "photo_url";
    public static final String SILVER_KEY = "silver";
    public static final String PINNED_BY_ME_KEY = "pinned_by_me";
    public static final String PHOTO_TITLE_KEY = "photo_title";
    public static final String SINGLE_PHOTO_URL_KEY = "single_photo_url";
    public static final String MEDIUM_KEY = "medium";
    public static final String SIZE_KEY = "size";
    public static final String MODEL_ID_KEY = "modelId";
    public static final String BRONZE_KEY = "bronze";
    public static final String MODEL_NAME_KEY = "modelName";
    public static final String ID_DEL_KEY = "id_del";
    public static final String CATEGORIES_KEY = "categories";
    public static final String SMALL_KEY = "small";
    public static final String COMMENTS_KEY = "comments";
    public static final String RESPECT_KEY = "respect";
    public static final String LARGE_KEY = "large";
    public static final String MODEL_RELEASE_STRING_KEY = "modelReleaseString";
    /**
     * The wire name ends in "voted" while the constant name ends in VOTE, so anyone searching the
     * JSON must use the string value.
     */
    public static final String RATING_DID_USER_VOTE_KEY = "rating_did_user_voted";
    public static final String MODEL_RELEASE_ID_KEY = "modelReleaseId";
    public static final String RESOLUTIONS_KEY = "resolutions";
    public static final String BIG_PHOTO_URL_KEY = "big_photo_url";
    public static final String PUBLIC_PHOTO_KEY = "public_photo";
    public static final String RATING_AVERAGE_KEY = "rating_average";
    public static final String PHOTO_MODEL_RELEASE_KEY = "photoModelRelease";
    public static final String PHOTO_LICENSE_KEY = "photoLicense";
    /**
     * Metadata is the only nested key tested with has before it is read, so a response without it
     * does not end the try block in the constructor.
     */
    public static final String METADATA_KEY = "metadata";
    public static final String LOCATION_KEY = "location";
    public static final String DESCRIPTION_KEY = "description";
    public static final String CONTESTS_STRING_KEY = "contestsString";
    public static final String CONTESTS_KEY = "contests";

    /**
     * Numeric-looking values such as ratingCount, numOfComments, pins and ratingAverage are kept
     * as raw strings, so callers must parse them and handle text that is not a number.
     */
    private String activity;
    private String respectedByMe;
    private String ratingCount;
    private String subjectId;
    private String photoUrl2Width;
    private String photoUrl2Height;
    private String idForLike;
    private String numOfComments;
    private String luckyStrike;
    private String fileId;
    private String pins;
    private String createdAt;
    private String likeClass;
    private String gold;
    private String photoUrl1;
    private String photoUrl2;
    private String photoId;
    private String relationId;
    /**
     * This field is filled from the created_by object and is exposed as getCreatedBy and
     * setCreatedBy, not as getUser.
     */
    private User user;
    private String keywords;
    private String photoUrl;
    private String silver;
    private String pinnedByMe;
    private String photoTitle;
    private String singlePhotoUrl;
    private String medium;
    private String size;
    private String modelId;
    private String bronze;
    private String modelName;
    private String idDel;
    /**
     * This stays null if the created_by or categories read throws, because those reads come before
     * the assignment in the constructor's try block.
     */
    private ArrayList<Category> categories;
    private String small;
    /**
     * The constructor never assigns this list, so it is null until setComments is called;
     * numOfComments is read from JSON independently of it.
     */
    private ArrayList<Comment> comments;
    private String respect;
    private String large;
    private String modelReleaseString;
    private String ratingDidUserVoted;
    private String modelReleaseId;
    /**
     * This stays null when created_by, categories or resolutions is missing or has the wrong JSON
     * type.
     */
    private ArrayList<Resolution> resolutions;
    private String bigPhotoUrl;
    private String publicPhoto;
    private String photoModelRelease;
    private String photoLicense;
    private String ratingAverage;
    /**
     * It starts as an empty HashMap so getMetadata returns a map when the response has no metadata
     * key. The constructor also uses this initial value's class as the Gson target type.
     */
    private HashMap<String, String> metadata = new HashMap<>();
    private String location;
    private String description;
    private String contestsString;
    /**
     * The constructor only reads contestsString, so this array is null until setContests assigns
     * it.
     */
    private String[] contests;

    /**
     * The scalar reads are independent of each other. The nested objects are built afterwards, so
     * a failure there never loses the strings already copied.
     */
    public MarketPhoto(JSONObject json) {
        activity = Utils.getStringFromJson(json, ACTIVITY_KEY);
        respectedByMe = Utils.getStringFromJson(json, RESPECTED_BY_ME_KEY);
        ratingCount = Utils.getStringFromJson(json, RATING_COUNT_KEY);
        subjectId = Utils.getStringFromJson(json, SUBJECT_ID_KEY);
        photoUrl2Width = Utils.getStringFromJson(json, PHOTO_URL2_WIDTH_KEY);
        photoUrl2Height = Utils.getStringFromJson(json, PHOTO_URL2_HEIGHT_KEY);
        idForLike = Utils.getStringFromJson(json, ID_FOR_LIKE_KEY);
        numOfComments = Utils.getStringFromJson(json, NUM_OF_COMMENTS_KEY);
        luckyStrike = Utils.getStringFromJson(json, LUCKY_STRIKE_KEY);
        fileId = Utils.getStringFromJson(json, FILE_ID_KEY);
        pins = Utils.getStringFromJson(json, PINS_KEY);
        createdAt = Utils.getStringFromJson(json, CREATED_AT_KEY);
        likeClass = Utils.getStringFromJson(json, LIKE_CLASS_KEY);
        gold = Utils.getStringFromJson(json, GOLD_KEY);
        photoUrl1 = Utils.getStringFromJson(json, PHOTO_URL1_KEY);
        photoUrl2 = Utils.getStringFromJson(json, PHOTO_URL2_KEY);
        photoId = Utils.getStringFromJson(json, PHOTO_ID_KEY);
        relationId = Utils.getStringFromJson(json, RELATION_ID_KEY);
        keywords = Utils.getStringFromJson(json, KEYWORDS_KEY);
        photoUrl = Utils.getStringFromJson(json, PHOTO_URL_KEY);
        silver = Utils.getStringFromJson(json, SILVER_KEY);
        pinnedByMe = Utils.getStringFromJson(json, PINNED_BY_ME_KEY);
        photoTitle = Utils.getStringFromJson(json, PHOTO_TITLE_KEY);
        singlePhotoUrl = Utils.getStringFromJson(json, SINGLE_PHOTO_URL_KEY);
        medium = Utils.getStringFromJson(json, MEDIUM_KEY);
        size = Utils.getStringFromJson(json, SIZE_KEY);
        modelId = Utils.getStringFromJson(json, MODEL_ID_KEY);
        bronze = Utils.getStringFromJson(json, BRONZE_KEY);
        modelName = Utils.getStringFromJson(json, MODEL_NAME_KEY);
        idDel = Utils.getStringFromJson(json, ID_DEL_KEY);
        small = Utils.getStringFromJson(json, SMALL_KEY);
        respect = Utils.getStringFromJson(json, RESPECT_KEY);
        large = Utils.getStringFromJson(json, LARGE_KEY);
        modelReleaseString = Utils.getStringFromJson(json, MODEL_RELEASE_STRING_KEY);
        ratingDidUserVoted = Utils.getStringFromJson(json, RATING_DID_USER_VOTE_KEY);
        modelReleaseId = Utils.getStringFromJson(json, MODEL_RELEASE_ID_KEY);
        bigPhotoUrl = Utils.getStringFromJson(json, BIG_PHOTO_URL_KEY);
        publicPhoto = Utils.getStringFromJson(json, PUBLIC_PHOTO_KEY);
        photoModelRelease = Utils.getStringFromJson(json, PHOTO_MODEL_RELEASE_KEY);
        photoLicense = Utils.getStringFromJson(json, PHOTO_LICENSE_KEY);
        ratingAverage = Utils.getStringFromJson(json, RATING_AVERAGE_KEY);
        location = Utils.getStringFromJson(json, LOCATION_KEY);
        description = Utils.getStringFromJson(json, DESCRIPTION_KEY);
        contestsString = Utils.getStringFromJson(json, CONTESTS_STRING_KEY);

        // The four nested steps share one try block in a fixed order. A JSONException from any of
        // them skips every later step. For example, a response with created_by but no categories
        // array gets its user, but categories and resolutions stay null and metadata stays empty.
        try {
            JSONObject createdByJsonObject = json.getJSONObject(CREATED_BY_KEY);
            user = new User(createdByJsonObject);
            // org.json's getJSONArray throws when the key is absent or is not an array, so
            // categories is effectively required for resolutions and metadata to be read.
            JSONArray categoriesJsonArray = json.getJSONArray(CATEGORIES_KEY);
            categories = Category.getCategories(categoriesJsonArray);
            JSONObject resolutionsJsonObject = json.getJSONObject(RESOLUTIONS_KEY);
            resolutions = Resolution.getResolutions(resolutionsJsonObject);
            if (json.has(METADATA_KEY)) {
                // The value is turned back into JSON text because Gson parses from a String, not
                // from org.json objects. A JSON null becomes the text null, which Gson turns into
                // a null map that replaces the empty one.
                String jsonString = json.get(METADATA_KEY).toString();
                Gson gson = new Gson();
                // metadata.getClass() is HashMap, so Gson decides the types of the values from the
                // JSON itself.
                metadata = gson.fromJson(jsonString, metadata.getClass());
            }
        } catch (JSONException e) {
            // The exception is only printed and not rethrown, so the object is still constructed
            // with whatever fields were filled before the failure.
            e.printStackTrace();
        }
    }

    public String getPhotoUrl2() {
        return photoUrl2;
    }

    public void setPhotoUrl2(String photoUrl2) {
        this.photoUrl2 = photoUrl2;
    }

    public String getRatingDidUserVoted() {
        return ratingDidUserVoted;
    }

    public void setRatingDidUserVoted(String ratingDidUserVoted) {
        this.ratingDidUserVoted = ratingDidUserVoted;
    }

    /**
     * This returns the stored list itself, so changes a caller makes to it change this photo.
     */
    public ArrayList<Resolution> getResolutions() {
        return resolutions;
    }

    public void setResolutions(ArrayList<Resolution> resolutions) {
        this.resolutions = resolutions;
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

    public String getPins() {
        return pins;
    }

    public void setPins(String pins) {
        this.pins = pins;
    }

    public String getPublicPhoto() {
        return publicPhoto;
    }

    public void setPublicPhoto(String publicPhoto) {
        this.publicPhoto = publicPhoto;
    }

    public String getRatingAverage() {
        return ratingAverage;
    }

    public void setRatingAverage(String ratingAverage) {
        this.ratingAverage = ratingAverage;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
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

    public String getPhotoUrl1() {
        return photoUrl1;
    }

    public void setPhotoUrl1(String photoUrl1) {
        this.photoUrl1 = photoUrl1;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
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
     * This is null when the response has no created_by object, because that read is the first step
     * of the constructor's try block.
     */
    public User getCreatedBy() {
        return user;
    }

    public void setCreatedBy(User user) {
        this.user = user;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getSilver() {
        return silver;
    }

    public void setSilver(String silver) {
        this.silver = silver;
    }

    public String getPinnedByMe() {
        return pinnedByMe;
    }

    public void setPinnedByMe(String pinnedByMe) {
        this.pinnedByMe = pinnedByMe;
    }

    public String getPhotoTitle() {
        return photoTitle;
    }

    public void setPhotoTitle(String photoTitle) {
        this.photoTitle = photoTitle;
    }

    public String getSinglePhotoUrl() {
        return singlePhotoUrl;
    }

    public void setSinglePhotoUrl(String singlePhotoUrl) {
        this.singlePhotoUrl = singlePhotoUrl;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getBronze() {
        return bronze;
    }

    public void setBronze(String bronze) {
        this.bronze = bronze;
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

    public String getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(String ratingCount) {
        this.ratingCount = ratingCount;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * This and the height getter return the raw strings for photoUrl2's size, so they must be
     * parsed before use as pixel dimensions.
     */
    public String getPhotoUrl2Width() {
        return photoUrl2Width;
    }

    public void setPhotoUrl2Width(String photoUrl2Width) {
        this.photoUrl2Width = photoUrl2Width;
    }

    public String getPhotoUrl2Height() {
        return photoUrl2Height;
    }

    public void setPhotoUrl2Height(String photoUrl2Height) {
        this.photoUrl2Height = photoUrl2Height;
    }

    public String getIdForLike() {
        return idForLike;
    }

    public void setIdForLike(String idForLike) {
        this.idForLike = idForLike;
    }

    /**
     * This returns the stored list itself; it is null if the constructor's nested reads stopped at
     * or before categories.
     */
    public ArrayList<Category> getCategories() {
        return categories;
    }

    /**
     * The loop reads each Category's name field directly and joins the names with a comma and a
     * space. For example, categories named Nature and Travel give "Nature, Travel", and an empty
     * list gives an empty string. The categories list must be non-null, or the for loop throws
     * NullPointerException.
     */
    public String getCategoriesString() {
        ArrayList<String> categoryStrings = new ArrayList<>();
        for (Category category : categories) {
            categoryStrings.add(category.name);
        }
        return TextUtils.join(", ", categoryStrings);
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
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

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    /**
     * This returns only what setComments stored; a freshly parsed photo returns null here.
     */
    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public String getRespect() {
        return respect;
    }

    public void setRespect(String respect) {
        this.respect = respect;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public String getModelReleaseString() {
        return modelReleaseString;
    }

    public void setModelReleaseString(String modelReleaseString) {
        this.modelReleaseString = modelReleaseString;
    }

    public String getModelReleaseId() {
        return modelReleaseId;
    }

    public void setModelReleaseId(String modelReleaseId) {
        this.modelReleaseId = modelReleaseId;
    }

    /**
     * This returns the stored map itself, so changes made by a caller change this photo.
     */
    public HashMap<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(HashMap<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContestsString() {
        return contestsString;
    }

    public void setContestsString(String contestsString) {
        this.contestsString = contestsString;
    }

    /**
     * This returns the stored array itself and is null unless setContests was called.
     */
    public String[] getContests() {
        return contests;
    }

    public void setContests(String[] contests) {
        this.contests = contests;
    }

    /**
     * This field and photoLicense have no setters, so their only source is the constructor's JSON
     * read.
     */
    public String getPhotoModelRelease() {
        return photoModelRelease;
    }

    public String getPhotoLicense() {
        return photoLicense;
    }
}
