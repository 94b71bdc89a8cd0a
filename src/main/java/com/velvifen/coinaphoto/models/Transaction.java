/*
 * Represents one transfer of gold, silver and bronze amounts between two users, built from a JSON
 * object that holds nested user objects. getTransactions maps a JSON array to a list by calling
 * the constructor for each element. Every field is set once in the constructor and exposed only
 * through getters.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Serializable {
	
	private int gold;
	private int silver;
	private int bronze;
	private int typeId;
	private String type;
	private String createdAt;
	private User fromUser;
	private User toUser;
	
	private static final String GOLD_KEY = "gold";
	private static final String SILVER_KEY = "silver";
	private static final String BRONZE_KEY = "bronze";
	private static final String TYPE_ID_KEY = "type_id";
	private static final String TYPE_KEY = "type";
	private static final String CREATED_AT_KEY = "created_at";

	private static final String FROM_USER_KEY = "from_user";
	private static final String TO_USER_KEY = "to_user";
	
	/**
	 * Both users share one try block. If from_user is missing or not an object, the exception
	 * skips both assignments and both users stay null. If only to_user fails, fromUser is set and
	 * toUser stays null. The transaction is still built either way.
	 */
	public Transaction(JSONObject json) {
		gold = Utils.getIntFromJson(json, GOLD_KEY, 0);
		silver = Utils.getIntFromJson(json, SILVER_KEY, 0);
		bronze = Utils.getIntFromJson(json, BRONZE_KEY, 0);
		typeId = Utils.getIntFromJson(json, TYPE_ID_KEY, 0);
		type = Utils.getStringFromJson(json, TYPE_KEY);
		createdAt = Utils.getStringFromJson(json, CREATED_AT_KEY);
		try {
			fromUser = new User(json.getJSONObject(FROM_USER_KEY));
			toUser = new User(json.getJSONObject(TO_USER_KEY));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only elements that are not JSON objects are dropped. A transaction with missing users is
	 * still added, so callers must allow null from getFromUser and getToUser.
	 */
	public static ArrayList<Transaction> getTransactions(JSONArray jsonArray) {
		ArrayList<Transaction> transactions = new ArrayList<>();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject json = jsonArray.getJSONObject(i);
				Transaction transaction = new Transaction(json);
				transactions.add(transaction);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return transactions;
	}
	
	public int getGold() {
		return gold;
	}
	
	public int getSilver() {
		return silver;
	}
	
	public int getBronze() {
		return bronze;
	}
	
	public int getTypeId() {
		return typeId;
	}

	public String getType() {
		return type;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}
	
	public User getFromUser() {
		return fromUser;
	}
	
	public User getToUser() {
		return toUser;
	}
}
