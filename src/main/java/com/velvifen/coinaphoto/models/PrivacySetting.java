/*
 * Models a named setting with an accepted flag and turns a JSON array of such objects into a list;
 * only the accepted flag can change after construction.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySetting implements Serializable {
	
	private String id;
	private String name;
	private Boolean accepted;
	
	/**
	 * These are instance fields rather than static, set before any constructor body runs, so the
	 * JSON constructor can read them.
	 */
	public final String ID_KEY = "id"; 
	public final String NAME_KEY = "name"; 
	public final String ACCEPTED_KEY = "accepted"; 
	
	public PrivacySetting() {
		
	}
	
	public PrivacySetting(JSONObject object) {
		id = Utils.getStringFromJson(object, ID_KEY);
		name = Utils.getStringFromJson(object, NAME_KEY);
		accepted = Utils.getBooleanFromJson(object, ACCEPTED_KEY);
	}
	
	/**
	 * An element that is not a JSON object throws inside the loop and is logged and skipped, so
	 * the list can be shorter than the array. Otherwise the list keeps the array's order.
	 */
	public static ArrayList<PrivacySetting> getPrivacySettings(JSONArray array) {
		ArrayList<PrivacySetting> privacySettings = new ArrayList<PrivacySetting>();
		
		for (int i = 0; i < array.length() ; i++) {
			try {
				JSONObject object = array.getJSONObject(i);
				PrivacySetting ps = new PrivacySetting(object);
				privacySettings.add(ps);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return privacySettings;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public Boolean getAccepted() {
		return accepted;
	}
	
	public void setAccepted(Boolean accepted) {
		this.accepted = accepted;
	}
	
}
