/*
 * Represents one gamification notification read from JSON. The constructor copies id, name,
 * description, info and the token reward values through the Utils helpers, and
 * getGamificationNotifications turns a whole JSON array into a list of them. Instances expose
 * getters only, so their values are fixed once built.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for a gamification notification.
 */
public class GamificationNotification implements Serializable {

    /**
     * This is the same string FeedItem uses as the key for its notification array.
     */
    public static final String TYPE = "gamification_notification";
	public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String DESCRIPTION_KEY = "description";
    public static final String INFO_KEY = "info";
    public static final String TOKEN_REWARD_AMOUNT_KEY = "tokenRewardAmount";
    public static final String TOKEN_REWARD_AMOUNT_TEXT_KEY = "tokenRewardAmount";

    private String id;
    private String name;
    private String description;
    private String info;
    private int tokenRewardAmount;
    private String tokenRewardAmountText;

	/**
	 * Declares no checked exception, so getGamificationNotifications can only catch failures from
	 * reading the array entry.
	 */
	public GamificationNotification(JSONObject json)  {
        id = Utils.getStringFromJson(json, ID_KEY);
        name = Utils.getStringFromJson(json, NAME_KEY);
        description = Utils.getStringFromJson(json, DESCRIPTION_KEY);
        info = Utils.getStringFromJson(json, INFO_KEY);
        tokenRewardAmountText = Utils.getStringFromJson(json, TOKEN_REWARD_AMOUNT_TEXT_KEY);
        // The reward amount is read with an explicit default of 0.
        tokenRewardAmount = Utils.getIntFromJson(json, TOKEN_REWARD_AMOUNT_KEY, 0);
	}

    /** Builds a notification from each object of the array; entries that cannot be read are skipped. */
    public static ArrayList<GamificationNotification> getGamificationNotifications(JSONArray json) {
        ArrayList<GamificationNotification> gamificationNotifications = new ArrayList<>();
        // Array order is kept, and an empty array yields an empty list, never null.
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonObject = json.getJSONObject(i);
                GamificationNotification gamificationNotification = new GamificationNotification(jsonObject);
                gamificationNotifications.add(gamificationNotification);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gamificationNotifications;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getInfo() { return info; }

    public int getTokenRewardAmount() { return tokenRewardAmount; }

    public String getTokenRewardAmountText() { return tokenRewardAmountText; }
}
