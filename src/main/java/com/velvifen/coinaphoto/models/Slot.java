/*
 * Holds one account-like entry from a JSON object, keeping every value as a string and also
 * keeping the source object so it can be turned into a User later. The constructor reads all
 * nineteen keys once, and the getters and setters then work only on the copied fields. getAsUser
 * goes back to the stored JSON, so it reflects the data as received, not edits made through the
 * setters.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import org.json.JSONObject;

public class Slot {
	
	/**
	 * Each of these key strings also appears among User's keys, so one JSON object can feed both
	 * classes. User also reads gender, address and next_status, which Slot ignores.
	 */
	public final static String CONNECTION_STATUS_KEY = "connection_status";
	public final static String COVER_URL_KEY = "cover_url";
	public final static String USER_TYPE_KEY = "user_type";
	public final static String ALLOW_SEND_MESSAGE_KEY = "allow_send_message";
	public final static String PHOTO_URL_KEY = "photo_url";
	public final static String COUNTRY_CODE_KEY = "country_code";
	public final static String COUNTRY_NAME_KEY = "country_name";
	public final static String TOKENS_VALUE_KEY = "tokens_value";
	public final static String ID_KEY = "id";
	public final static String FIRST_NAME_KEY = "first_name";
	public final static String USERNAME_KEY = "username";
	public final static String FOLLOWING_KEY = "following";
	public final static String EMAIL_KEY = "email";
	public final static String CURRENT_USER_KEY = "current_user";
	public final static String LAST_NAME_KEY = "last_name";
	public final static String TOKENS_STRING_KEY = "tokens_string";
	public final static String TOKENS_KEY = "tokens";
	public final static String FULL_NAME_KEY = "full_name";
	public final static String TOKENS_VALUE_STRING_KEY = "tokens_value_string";
	
	/**
	 * All fields here are strings, even where User parses numbers. User turns id, following and
	 * tokens into int and tokens_value into a double, so in this class they must be compared or
	 * converted as text.
	 */
	private String connectionStatus;
	private String coverUrl;
	private String userType;
	private String tokensValueString;
	private String allowSendMessage;
	private String photoUrl;
	private String countryCode;
	private String countryName;
	private String tokensValue;
	private String id;
	private String firstName;
	private String username;
	private String following;
	private String email;
	private String currentUser;
	private String lastName;
	private String tokensString;
	private String tokens;
	private String fullName;
	/**
	 * The object passed to the constructor, kept by reference and never changed by this class;
	 * getAsUser rebuilds a User from it.
	 */
	private JSONObject jsonObject;
	
	/**
	 * Each key is read once here, and nothing later re-reads the object except getAsUser. Whatever
	 * getStringFromJson yields for an absent key is what the matching getter returns.
	 */
	public Slot(JSONObject obj) {
		jsonObject = obj;
		connectionStatus = Utils.getStringFromJson(obj, CONNECTION_STATUS_KEY);
		tokensValueString = Utils.getStringFromJson(obj, TOKENS_VALUE_STRING_KEY);
		allowSendMessage = Utils.getStringFromJson(obj, ALLOW_SEND_MESSAGE_KEY);
		coverUrl = Utils.getStringFromJson(obj, COVER_URL_KEY);
		userType = Utils.getStringFromJson(obj, USER_TYPE_KEY);
		photoUrl = Utils.getStringFromJson(obj, PHOTO_URL_KEY);
		countryCode = Utils.getStringFromJson(obj, COUNTRY_CODE_KEY);
		countryName = Utils.getStringFromJson(obj, COUNTRY_NAME_KEY);
		tokensValue = Utils.getStringFromJson(obj, TOKENS_VALUE_KEY);
		tokensString = Utils.getStringFromJson(obj, TOKENS_STRING_KEY);
		id = Utils.getStringFromJson(obj, ID_KEY);
		firstName = Utils.getStringFromJson(obj, FIRST_NAME_KEY);
		username = Utils.getStringFromJson(obj, USERNAME_KEY);
		following = Utils.getStringFromJson(obj, FOLLOWING_KEY);
		email = Utils.getStringFromJson(obj, EMAIL_KEY);
		currentUser = Utils.getStringFromJson(obj, CURRENT_USER_KEY);
		lastName = Utils.getStringFromJson(obj, LAST_NAME_KEY);
		tokens = Utils.getStringFromJson(obj, TOKENS_KEY);
		fullName = Utils.getStringFromJson(obj, FULL_NAME_KEY);
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	/**
	 * Changes only this field. jsonObject keeps the received value, so a later getAsUser still
	 * sees the old connection status.
	 */
	public void setConnectionStatus(String connection_status) {
		this.connectionStatus = connection_status;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String cover_url) {
		this.coverUrl = cover_url;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String user_type) {
		this.userType = user_type;
	}

	public String getTokensValueString() {
		return tokensValueString;
	}

	public void setTokensValueString(String tokens_value_string) {
		this.tokensValueString = tokens_value_string;
	}

	public String getAllowSendMessage() {
		return allowSendMessage;
	}

	public void setAllowSendMessage(String allow_send_message) {
		this.allowSendMessage = allow_send_message;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photo_url) {
		this.photoUrl = photo_url;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String country_code) {
		this.countryCode = country_code;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String country_name) {
		this.countryName = country_name;
	}

	public String getTokensValue() {
		return tokensValue;
	}

	public void setTokensValue(String tokens_value) {
		this.tokensValue = tokens_value;
	}

	public String getId() {
		return id;
	}

	/**
	 * Setting id here does not affect getAsUser, whose User takes id from jsonObject and parses it
	 * as an int.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String first_name) {
		this.firstName = first_name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFollowing() {
		return following;
	}

	public void setFollowing(String following) {
		this.following = following;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(String current_user) {
		this.currentUser = current_user;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String last_name) {
		this.lastName = last_name;
	}

	public String getTokensString() {
		return tokensString;
	}

	public void setTokensString(String tokens_string) {
		this.tokensString = tokens_string;
	}

	public String getTokens() {
		return tokens;
	}

	public void setTokens(String tokens) {
		this.tokens = tokens;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String full_name) {
		this.fullName = full_name;
	}
	
	/**
	 * Builds a fresh User on every call from the stored JSON, so two calls return distinct objects
	 * with equal contents, and edits made through this class's setters are not carried over. User
	 * parses the numeric keys, so a non-numeric id here becomes whatever Utils.getIntFromJson
	 * gives.
	 */
	public User getAsUser() {
		return new User(jsonObject);
	}
}
