/*
 * Holds the user's duel record, meaning wins, losses, rank and coin balance, all as strings for
 * display.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import org.json.JSONObject;

public class DuelsInfo {

    /**
     * These are instance constants, not static ones. Field initializers run before either
     * constructor body, so they are already set when the JSON constructor uses them.
     */
    public final String COINS_BALANCE_KEY = "coinsBalance";
    public final String WON_KEY = "won";
    public final String LOST_KEY = "lost";
    public final String RANK_KEY = "rank";

    /**
     * Placeholder text kept by the no-argument constructor. The JSON constructor replaces all four
     * with whatever the Utils getter returns.
     */
    private String won = "--";
    private String lost = "--";
    private String rank = "--";
    private String coinsBalance = "Loading...";

    public DuelsInfo() {
    }

    public DuelsInfo(JSONObject json) {
        won = Utils.getStringFromJson(json, WON_KEY);
        lost = Utils.getStringFromJson(json, LOST_KEY);
        rank = Utils.getStringFromJson(json, RANK_KEY);
        coinsBalance = Utils.getStringFromJson(json, COINS_BALANCE_KEY);
    }

    public String getWon() {
        return won;
    }

    public String getLost() {
        return lost;
    }

    public String getRank() {
        return rank;
    }

    public String getCoinsBalance() {
        return coinsBalance;
    }
}
