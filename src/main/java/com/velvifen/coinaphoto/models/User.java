/*
 * Holds a user profile parsed from a JSON object by fixed key names, with a getter and setter for
 * each field and a process-wide cached instance for the current user. getCurrentUser fills that
 * cache from the App's stored user JSON, and clearCurrentUser empties it so the next call parses
 * again. Slot and Transaction build User objects from their own JSON through the JSONObject
 * constructor.
 */
package com.velvifen.coinaphoto.models;

import android.content.Context;

import com.velvifen.coinaphoto.App;
import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    public static final String TYPE = "user";

	public static final String USERNAME_KEY = "username";
	public static final String FIRSTNAME_KEY = "first_name";
	public static final String LASTNAME_KEY = "last_name";
	public static final String FULLNAME_KEY = "full_name";
	public static final String NEXT_STATUS = "next_status";
	public static final String USER_TYPE_KEY = "user_type";
	public static final String EMAIL_KEY = "email";
	public static final String PHOTO_URL_KEY = "photo_url";
	public static final String COVER_URL_KEY = "cover_url";
	public static final String CURRENT_USER_KEY = "current_user";
	public static final String FOLLOWING_KEY = "following";
	public static final String CONNECTION_STATUS_KEY = "connection_status";
	public static final String ALLOW_SEND_MESSAGES_KEY = "allow_send_message";
	public static final String ID_KEY = "id";
	public static final String GENDER_KEY = "gender";
	public static final String ADDRESS_KEY = "address";
	public static final String COUNTRY_CODE_KEY = "country_code";
	public static final String COUNTRY_NAME_KEY = "country_name";
	public static final String TOKENS_KEY = "tokens";
	public static final String TOKENS_VALUE_KEY = "tokens_value";
	public static final String TOKENS_STRING_KEY = "tokens_string";
	public static final String TOKENS_VALUE_STRING_KEY = "tokens_value_string";
	
	private String username;
	/**
	 * id, following, gender, tokens and nextStatus are ints and tokens_value is a double; the
	 * other fields are strings copied as received.
	 */
	private int id;
	private String first_name;
	private String last_name;
	private String full_name;
	private String user_type;
	private String email;
	private String photo_url;
	private String cover_url;
	private String current_user;
	private int following;
	private String connection_status;
	private String allow_send_message;
	private int gender;
	private String address;
	private String country_code;
	private String country_name;
	private int tokens;
	private double tokens_value;
	private String tokens_string;
	private String tokens_value_string;
    private int nextStatus;

	/**
	 * Shared by every caller in the process. It is set only by getCurrentUser and reset only by
	 * clearCurrentUser.
	 */
	private static User CURRENT_USER;
	
	/**
	 * Leaves strings null and numbers 0; the setters fill it in.
	 */
	public User() {
		
	}
	
	/**
	 * Parses the text first. Malformed JSON throws JSONException from the JSONObject constructor
	 * before any field is set, and getCurrentUser catches exactly that.
	 */
	public User(String json) throws JSONException {
		this(new JSONObject(json));
    }

	/**
	 * gender is read with an explicit 0 as the third argument, while id, following, tokens and
	 * nextStatus use the two-argument form. What each form returns for a missing or non-numeric
	 * value is decided in Utils.
	 */
	public User(JSONObject json) {

        id = Utils.getIntFromJson(json, ID_KEY);
        username = Utils.getStringFromJson(json, USERNAME_KEY);
        first_name = Utils.getStringFromJson(json, FIRSTNAME_KEY);
        last_name = Utils.getStringFromJson(json, LASTNAME_KEY);
        full_name = Utils.getStringFromJson(json, FULLNAME_KEY);
        user_type = Utils.getStringFromJson(json, USER_TYPE_KEY);
        email = Utils.getStringFromJson(json, EMAIL_KEY);
        photo_url = Utils.getStringFromJson(json, PHOTO_URL_KEY);
        cover_url = Utils.getStringFromJson(json, COVER_URL_KEY);
        current_user = Utils.getStringFromJson(json, CURRENT_USER_KEY);
        following = Utils.getIntFromJson(json, FOLLOWING_KEY);
        connection_status = Utils.getStringFromJson(json, CONNECTION_STATUS_KEY);
        allow_send_message =Utils.getStringFromJson(json, ALLOW_SEND_MESSAGES_KEY);
        address = Utils.getStringFromJson(json, ADDRESS_KEY);
        country_code =Utils.getStringFromJson(json, COUNTRY_CODE_KEY);
        country_name = Utils.getStringFromJson(json, COUNTRY_NAME_KEY);
        tokens_string = Utils.getStringFromJson(json, TOKENS_STRING_KEY);
        tokens_value_string = Utils.getStringFromJson(json, TOKENS_VALUE_STRING_KEY);
        gender = Utils.getIntFromJson(json, GENDER_KEY, 0);
        tokens = Utils.getIntFromJson(json, TOKENS_KEY);
        nextStatus = Utils.getIntFromJson(json, NEXT_STATUS);
        // getDouble throws on a missing key or on a value it cannot read as a number. The empty
        // catch swallows that and any other Throwable, leaving tokens_value at 0.0. For example,
        // JSON without tokens_value gives getTokensValue() == 0.0.
        try {
            tokens_value = json.getDouble(TOKENS_VALUE_KEY);
        } catch (Throwable t) {

        }
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstName() {
		return first_name;
	}

	public void setFirstName(String first_name) {
		this.first_name = first_name;
	}

	public String getLastName() {
		return last_name;
	}

	public void setLastName(String last_name) {
		this.last_name = last_name;
	}

	public String getFullName() {
		return full_name;
	}

	public void setFullName(String full_name) {
		this.full_name = full_name;
	}

	public String getUserType() {
		return user_type;
	}

	public void setUserType(String user_type) {
		this.user_type = user_type;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhotoUrl() {
		return photo_url;
	}

	public void setPhotoUrl(String photo_url) {
		this.photo_url = photo_url;
	}

	public String getCoverUrl() {
		return cover_url;
	}

	public void setCoverUrl(String cover_url) {
		this.cover_url = cover_url;
	}

	public String getCurrentUser() {
		return current_user;
	}

	public void setCurrentUser(String current_user) {
		this.current_user = current_user;
	}

	/**
	 * Returns the int read from following, not a boolean, so callers compare it themselves.
	 */
	public int isFollowing() {
		return following;
	}

	public void setFollowing(int following) {
		this.following = following;
	}

	public String getConnectionStatus() {
		return connection_status;
	}

	public void setConnectionStatus(String connection_status) {
		this.connection_status = connection_status;
	}

	public String getAllowSendMessage() {
		return allow_send_message;
	}

	public void setAllowSendMessage(String allow_send_message) {
		this.allow_send_message = allow_send_message;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCountryCode() {
		return country_code;
	}

	public void setCountryCode(String country_code) {
		this.country_code = country_code;
	}

	public String getCountryName() {
		return country_name;
	}

	public void setCountryName(String country_name) {
		this.country_name = country_name;
	}

	public int getTokens() {
		return tokens;
	}

	public void setTokens(int tokens) {
		this.tokens = tokens;
	}

	public String getTokensString() {
		return tokens_string;
	}

	public void setTokensString(String tokens_string) {
		this.tokens_string = tokens_string;
	}

	public double getTokensValue() {
		return tokens_value;
	}

	public void setTokensValue(double tokens_value) {
		this.tokens_value = tokens_value;
	}

	public String getTokensValueString() {
		return tokens_value_string;
	}

	public void setTokensValueString(String tokens_value_string) {
		this.tokens_value_string = tokens_value_string;
	}

	/**
	 * Lists and string concatenation show the full name. For an instance built with the
	 * no-argument constructor and no setFullName call, this returns null.
	 */
	public String toString() {
		return this.full_name;
	}
	
	/**
	 * Builds the current user from app.getUserJson() on first use and caches it. The application
	 * context of context must be an App, or the cast throws. On JSONException, null is returned
	 * and nothing is cached, so the next call tries again.
	 */
	public static User getCurrentUser(Context context) {
		// Once set, the cache wins: later changes to the App's stored JSON are not seen until
		// clearCurrentUser is called.
		if (CURRENT_USER != null) {
			return CURRENT_USER;
		} else {
			// The cast and the read of the stored JSON happen only on a cache miss.
			App app = (App) context.getApplicationContext();
			try {
				CURRENT_USER = new User(app.getUserJson());
				return CURRENT_USER;
			} catch (JSONException e) {
				return null;
			}
		}
	}
	
	/**
	 * After this, the next getCurrentUser parses app.getUserJson() again instead of returning the
	 * old instance.
	 */
	public static void clearCurrentUser() {
		CURRENT_USER = null;
	}

    /**
     * The JSON constructor reads this as an int from the next_status key, a key that Slot does not
     * read.
     */
    public int getNextStatus() {
        return nextStatus;
    }

    public void setNextStatus(int nextStatus) {
        this.nextStatus = nextStatus;
    }
}
