/*
 * Holds one entry of a feed parsed from a server JSON object, and can be stored through Sugar ORM
 * and serialized. The JSON constructor first reads one nested owner, either a user or a contest.
 * It then reads plain string and int values through the Utils helpers, and finally the slots list,
 * duel, gamification notifications and user2, in that order. All of this runs under one catch that
 * stops at the first failure. A few fields (blog, item position, item type and item data) are
 * never read from JSON and get values only through setters. Values are exposed through plain
 * getters, most with setters, and none of them validate input.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for a feed item.
 */
public class FeedItem extends SugarRecord implements Serializable {
    //Keys
    public final String USER_KEY = "user";
    /**
     * The key constants are public final instance fields, not static ones, so each FeedItem
     * carries its own copy and outside code needs an instance to read them.
     */
    public final String USER2_KEY = "user2";
    public final String CONTEST_KEY = "contest";
    public final String TEXT_KEY = "text";
    public final String FULL_TEXT_KEY = "full_text";
    public final String TYPE_KEY = "type";
    public final String BASE_TYPE_KEY = "base_type";
    public final String FEED_ITEM_ID_KEY = "feed_item_id";
    public final String SINGLE_FEED_PAGE_KEY = "single_feed_page";
    public final String ADMIN_CONTENT_KEY = "admin_content";
    public final String IS_PUBLIC_KEY = "is_public";
    public final String PHOTO_ID_KEY = "photo_id";
    public final String BIG_PHOTO_URL_KEY = "big_photo_url";
    public final String PHOTO_URL2_KEY = "photo_url2";
    public final String PHOTO_URL2_WIDTH_KEY = "photo_url2_width";
    public final String PHOTO_URL2_HEIGHT_KEY = "photo_url2_height";
    public final String POST_OWNER_KEY = "post_owner";
    public final String ADD_TO_PUBLIC_LIBRARY_KEY = "add_to_public_library";
    public final String LIKE_CLASS_KEY = "like_class";
    public final String LUCKY_STRIKE_KEY = "lucky_strike";
    public final String BRONZE_KEY = "bronze";
    public final String SILVER_KEY = "silver";
    public final String GOLD_KEY = "gold";
    public final String RESPECT_KEY = "respect";
    public final String RESPECTED_BY_ME_KEY = "respected_by_me";
    public final String ID_FOR_LIKE_KEY = "id_for_like";
    public final String ID_DEL_KEY = "id_del";
    public final String MODEL_KEY = "model";
    public final String TIME_KEY = "time";
    public final String NUM_OF_COMMENTS_KEY = "num_of_comments";
    public final String MODEL_ID_KEY = "modelId";
    public final String MODEL_NAME_KEY = "modelName";
    public final String ACTIVITY_KEY = "activity";
    public final String RELATION_ID_KEY = "relationId";
    public final String SUBJECT_ID_KEY = "subjectId";
    public final String SLOTS_KEY = "slots";
    public final String SELL_PHOTO_KEY = "sell_photo";
    /**
     * This is a singular key with the same string as GamificationNotification.TYPE, yet its value
     * is read as a JSON array.
     */
    public final String GAMIFICATION_NOTIFICATIONS_KEY = "gamification_notification";
    //Fields
    private User user;
    private User user2;
    private Contest contest;
    /**
     * blog has no JSON key and is filled only through setBlog.
     */
    private Blog blog;
    private String text;
    private String fullText;
    private String type;
    private String baseType;
    private int feedItemId;
    private String singleFeedPage;
    private String adminContent;
    /**
     * Flags such as isPublic, addToPublicLibrary and luckyStrike are kept as the ints read from
     * JSON, not turned into booleans as canSellPhoto is.
     */
    private int isPublic;
    private int photoId;
    private String bigPhotoUrl;
    private String photoUrl2;
    private int photoUrl2Width;
    private int photoUrl2Height;
    private String postOwner;
    private int addToPublicLibrary;
    private String likeClass;
    private int luckyStrike;
    private int bronze;
    private int silver;
    private int gold;
    private int respect;
    private String respectedByMe;
    private int idForLike;
    private int idDel;
    private String model;
    /**
     * The time is kept as the raw JSON string; nothing here parses it.
     */
    private String time;
    private int numOfComments;
    private String modelId;
    private String modelName;
    private String activity;
    private String relationId;
    private String subjectId;
    /**
     * This stays null when the JSON has no slots key. An empty list means the key was present with
     * an empty array.
     */
    private ArrayList<Slot> slots;
    private String singlePhotoUrl;
    /**
     * itempos, itemtype and itemdata are not read from JSON; they are filled only through setPos,
     * setItemType and setData.
     */
    private String itempos;
    private String itemtype;
    private String itemdata;
    private Duel duel;
    /**
     * This starts false, and in the JSON constructor it becomes true only when sell_photo equals
     * 1.
     */
    private boolean canSellPhoto = false;
    /**
     * This stays null when the JSON has no gamification_notification key.
     */
    private ArrayList<GamificationNotification> gamificationNotifications;

    /**
     * The empty constructor leaves every data field at its default (null, 0, or false for
     * canSellPhoto); Sugar ORM creates records through such a constructor when loading them.
     */
    public FeedItem() {

    }

    public FeedItem(JSONObject json) {
        try {
            // Because of the else-if, contest is read only when user is absent. For an object
            // holding both "user" and "contest", only user is set and getContest returns null.
            if (json.has(USER_KEY)) {
                JSONObject userJson = json.getJSONObject(USER_KEY);
                user = new User(userJson);
            } else if (json.has(CONTEST_KEY)) {
                JSONObject contestJson = json.getJSONObject(CONTEST_KEY);
                contest = new Contest(contestJson);
            }
            // Strings are read before ints, so if a helper throws while reading a string, every
            // int field below keeps its default of 0.
            this.text = Utils.getStringFromJson(json, TEXT_KEY);
            this.fullText = Utils.getStringFromJson(json, FULL_TEXT_KEY);
            this.type = Utils.getStringFromJson(json, TYPE_KEY);
            this.baseType = Utils.getStringFromJson(json, BASE_TYPE_KEY);
            this.singleFeedPage = Utils.getStringFromJson(json, SINGLE_FEED_PAGE_KEY);
            this.adminContent = Utils.getStringFromJson(json, ADMIN_CONTENT_KEY);
            this.bigPhotoUrl = Utils.getStringFromJson(json, BIG_PHOTO_URL_KEY);
            this.photoUrl2 = Utils.getStringFromJson(json, PHOTO_URL2_KEY);
            this.postOwner = Utils.getStringFromJson(json, POST_OWNER_KEY);
            this.likeClass = Utils.getStringFromJson(json, LIKE_CLASS_KEY);
            this.respectedByMe = Utils.getStringFromJson(json, RESPECTED_BY_ME_KEY);
            this.model = Utils.getStringFromJson(json, MODEL_KEY);
            this.time = Utils.getStringFromJson(json, TIME_KEY);
            this.modelId = Utils.getStringFromJson(json, MODEL_ID_KEY);
            this.modelName = Utils.getStringFromJson(json, MODEL_NAME_KEY);
            this.activity = Utils.getStringFromJson(json, ACTIVITY_KEY);
            this.relationId = Utils.getStringFromJson(json, RELATION_ID_KEY);
            this.subjectId = Utils.getStringFromJson(json, SUBJECT_ID_KEY);
            this.feedItemId = Utils.getIntFromJson(json, FEED_ITEM_ID_KEY);
            this.numOfComments = Utils.getIntFromJson(json, NUM_OF_COMMENTS_KEY);
            this.isPublic = Utils.getIntFromJson(json, IS_PUBLIC_KEY);
            this.photoId = Utils.getIntFromJson(json, PHOTO_ID_KEY);
            this.photoUrl2Width = Utils.getIntFromJson(json, PHOTO_URL2_WIDTH_KEY);
            this.photoUrl2Height = Utils.getIntFromJson(json, PHOTO_URL2_HEIGHT_KEY);
            this.addToPublicLibrary = Utils.getIntFromJson(json, ADD_TO_PUBLIC_LIBRARY_KEY);
            this.bronze = Utils.getIntFromJson(json, BRONZE_KEY);
            this.silver = Utils.getIntFromJson(json, SILVER_KEY);
            this.gold = Utils.getIntFromJson(json, GOLD_KEY);
            this.respect = Utils.getIntFromJson(json, RESPECT_KEY);
            this.idForLike = Utils.getIntFromJson(json, ID_FOR_LIKE_KEY);
            this.idDel = Utils.getIntFromJson(json, ID_DEL_KEY);
            this.luckyStrike = Utils.getIntFromJson(json, LUCKY_STRIKE_KEY);
            // A default of 0 is passed explicitly, and only exactly 1 counts: values such as 0, 2
            // or -1 all leave canSellPhoto false.
            canSellPhoto = Utils.getIntFromJson(json, SELL_PHOTO_KEY, 0) == 1;
            // Slots are built in array order. A slot entry that fails to parse ends the
            // constructor, leaving slots partial and duel, gamificationNotifications and user2
            // unset.
            if (json.has(SLOTS_KEY)) {
                slots = new ArrayList<>();
                JSONArray slotsJson = json.getJSONArray(SLOTS_KEY);
                for (int i = 0; i < slotsJson.length(); ++i) {
                    JSONObject slotJson = slotsJson.getJSONObject(i);
                    Slot slot = new Slot(slotJson);
                    slots.add(slot);
                }
            }
            // This uses the literal key "duel", which has no constant among the keys above.
            if (json.has("duel")) {
                JSONObject duelJson = json.getJSONObject("duel");
                duel = new Duel(duelJson);
            }
            // Unlike GamificationNotification.getGamificationNotifications, one unreadable entry
            // here is not skipped. It ends the whole constructor, so the list stays partial and
            // user2 is left unset.
            if (json.has(GAMIFICATION_NOTIFICATIONS_KEY)) {
                gamificationNotifications = new ArrayList<>();
                JSONArray gameNotificationsJson = json.getJSONArray(GAMIFICATION_NOTIFICATIONS_KEY);
                for (int i = 0; i < gameNotificationsJson.length(); ++i) {
                    JSONObject gameNotificationJson = gameNotificationsJson.getJSONObject(i);
                    GamificationNotification gamificationNotification = new GamificationNotification(gameNotificationJson);
                    gamificationNotifications.add(gamificationNotification);
                }
            }
            // user2 is read last, so a failure while parsing slots or duel also leaves it null.
            if (json.has(USER2_KEY)) {
                user2 = new User(json.getJSONObject(USER2_KEY));
            }
        } catch (Throwable t) {
            // on a parse error the fields not yet read stay unset
        }
    }

    /**
     * This is null when the JSON had no user key, which includes items built from a contest.
     */
    public User getUser() {return user;}

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser2() {return user2;}

    public void setUser2(User user) {
        this.user2 = user;
    }

    /**
     * This is null whenever the JSON held a user key, because the constructor reads contest only
     * in the else branch.
     */
    public Contest getContest() {
        return contest;
    }

    public void setContest(Contest contest) {this.contest = contest;}

    public Blog getBlog() {
        return blog;
    }

    public void setBlog(Blog blog) {this.blog = blog;}

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBaseType() {
        return baseType;
    }

    public void setBaseType(String baseType) {
        this.baseType = baseType;
    }

    public int getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(int feedItemId) {
        this.feedItemId = feedItemId;
    }

    public String getSingleFeedPage() {
        return singleFeedPage;
    }

    public void setSingleFeedPage(String singleFeedPage) {
        this.singleFeedPage = singleFeedPage;
    }

    public String getAdminContent() {
        return adminContent;
    }

    public void setAdminContent(String adminContent) {
        this.adminContent = adminContent;
    }

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    public String getBigPhotoUrl() {
        return bigPhotoUrl;
    }

    public void setBigPhotoUrl(String bigPhotoUrl) {
        this.bigPhotoUrl = bigPhotoUrl;
    }

    public String getPhotoUrl2() {
        return photoUrl2;
    }

    public void setPhotoUrl2(String photoUrl2) {
        this.photoUrl2 = photoUrl2;
    }

    public int getPhotoUrl2Width() {
        return photoUrl2Width;
    }

    public void setPhotoUrl2Width(int photoUrl2Width) {
        this.photoUrl2Width = photoUrl2Width;
    }

    public int getPhotoUrl2Height() {
        return photoUrl2Height;
    }

    public void setPhotoUrl2Height(int photoUrl2Height) {
        this.photoUrl2Height = photoUrl2Height;
    }

    public String getPostOwner() {
        return postOwner;
    }

    public void setPostOwner(String postOwner) {
        this.postOwner = postOwner;
    }

    public int getAddToPublicLibrary() {
        return addToPublicLibrary;
    }

    public void setAddToPublicLibrary(int addToPublicLibrary) {
        this.addToPublicLibrary = addToPublicLibrary;
    }

    public String getLikeClass() {
        return likeClass;
    }

    public void setLikeClass(String likeClass) {
        this.likeClass = likeClass;
    }

    public int getLuckyStrike() {
        return luckyStrike;
    }

    public void setLuckyStrike(int luckyStrike) {
        this.luckyStrike = luckyStrike;
    }

    public int getBronze() {
        return bronze;
    }

    public void setBronze(int bronze) {
        this.bronze = bronze;
    }

    public int getSilver() {
        return silver;
    }

    public void setSilver(int silver) {
        this.silver = silver;
    }

    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    public int getRespect() {
        return respect;
    }

    public void setRespect(int respect) {
        this.respect = respect;
    }

    public String getRespectedByMe() {
        return respectedByMe;
    }

    public void setRespectedByMe(String respectedByMe) {
        this.respectedByMe = respectedByMe;
    }

    public int getIdForLike() {
        return idForLike;
    }

    public void setIdForLike(int idForLike) {
        this.idForLike = idForLike;
    }

    public int getIdDel() {
        return idDel;
    }

    public void setIdDel(int idDel) {
        this.idDel = idDel;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getNumOfComments() {
        return numOfComments;
    }

    public void setNumOfComments(int numOfComments) {
        this.numOfComments = numOfComments;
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

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * Returns itempos, which only setPos fills.
     */
    public String getPos() {
        return itempos;
    }

    public void setPos(String pos) {
        this.itempos = pos;
    }

    /**
     * Returns itemtype as set through setItemType, not the value parsed from the JSON type key.
     */
    public String getItemType() {
        return itemtype;
    }

    public void setItemType(String type) {
        this.itemtype = type;
    }

    public String getData() {
        return itemdata;
    }

    public void setData(String data) {
        this.itemdata = data;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this item. It is null
     * when the JSON had no slots key, and there is no setter.
     */
    public ArrayList<Slot> getSlots() {
        return slots;
    }

    public Duel getDuel() {
        return duel;
    }

    public void setDuel(Duel duel) {
        this.duel = duel;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    /**
     * Reflects sell_photo == 1 from JSON, or the value of the last setCanSellPhoto call.
     */
    public boolean canSellPhoto() {
        return canSellPhoto;
    }

    public void setCanSellPhoto(boolean canSellPhoto) {
        this.canSellPhoto = canSellPhoto;
    }

    /**
     * This is null when the key was absent, and the list may be partial if one of its entries
     * failed to parse.
     */
    public ArrayList<GamificationNotification> getGamificationNotifications() { return gamificationNotifications; }

    public void setGamificationNotifications(ArrayList<GamificationNotification> notifications) { this.gamificationNotifications = notifications; }
}
