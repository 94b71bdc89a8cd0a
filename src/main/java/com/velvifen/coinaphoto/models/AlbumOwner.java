/*
 * Holds the owner of an album as seventeen string fields, one per key constant, filled from a JSON
 * object and exposed through getters and setters. Every value, including the token and country
 * ones, is kept exactly as the String read through Utils.getStringFromJson, with no conversion
 * here. The constructor reads the keys in a fixed order inside one try block whose catch discards
 * any Throwable. If one lookup throws, that field and all fields after it stay null, while earlier
 * ones keep their values. Album builds one of these from its album_owner object.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class AlbumOwner implements Serializable {

    public static final String COVER_URL_KEY = "cover_url";
    public static final String USER_TYPE_KEY = "user_type";
    public static final String TOKENS_VALUE_STRING_KEY = "tokens_value_string";
    public static final String PHOTO_URL_KEY = "photo_url";
    public static final String ALLOWED_APN_KEY = "allowed_apn";
    public static final String COUNTRY_CODE_KEY = "country_code";
    public static final String COUNTRY_NAME_KEY = "country_name";
    public static final String TOKENS_VALUE_KEY = "tokens_value";
    public static final String ID_KEY = "id";
    public static final String FIRST_NAME_KEY = "first_name";
    public static final String EMAIL_KEY = "email";
    public static final String CURRENT_USER_KEY = "current_user";
    public static final String USERNAME_KEY = "username";
    public static final String TOKENS_STRING_KEY = "tokens_string";
    public static final String LAST_NAME_KEY = "last_name";
    public static final String TOKENS_KEY = "tokens";
    public static final String FULL_NAME_KEY = "full_name";

    /**
     * Fields are declared in the order the constructor reads them, so a field's position in this
     * list shows which earlier lookups must succeed before it is set.
     */
    private String coverUrl; // cover_url
    private String userType; // user_type
    private String tokensValueString; // tokens_value_string
    private String photoUrl; // photo_url
    private String allowedApn; // allowed_apn
    private String countryCode; // country_code
    private String countryName; // country_name
    private String tokensValue; // tokens_value
    private String id; // id
    private String firstName; // first_name
    private String username; // username
    private String email; // email
    private String currentUser; // current_user
    private String tokensString; // tokens_string
    private String lastName; // last_name
    private String tokens; // tokens
    private String fullName; // full_name

    /**
     * The only constructor takes a JSON object, and there is no empty one as Album has; the
     * setters can then overwrite any field. The json argument goes straight to each lookup without
     * a null check of its own.
     */
    public AlbumOwner(JSONObject json) {

        try {

            // Read first, so if this lookup throws, every field of the new object stays null.
            this.coverUrl = Utils.getStringFromJson(json, COVER_URL_KEY);
            this.userType = Utils.getStringFromJson(json, USER_TYPE_KEY);
            this.tokensValueString = Utils.getStringFromJson(json, TOKENS_VALUE_STRING_KEY);
            this.photoUrl = Utils.getStringFromJson(json, PHOTO_URL_KEY);
            this.allowedApn = Utils.getStringFromJson(json, ALLOWED_APN_KEY);
            this.countryCode = Utils.getStringFromJson(json, COUNTRY_CODE_KEY);
            this.countryName = Utils.getStringFromJson(json, COUNTRY_NAME_KEY);
            // tokensValue, tokensValueString, tokensString and tokens come from four separate keys
            // and are not checked against each other; each holds only the string read for its own
            // key.
            this.tokensValue = Utils.getStringFromJson(json, TOKENS_VALUE_KEY);
            this.id = Utils.getStringFromJson(json, ID_KEY);
            this.firstName = Utils.getStringFromJson(json, FIRST_NAME_KEY);
            this.username = Utils.getStringFromJson(json, USERNAME_KEY);
            this.email = Utils.getStringFromJson(json, EMAIL_KEY);
            // Like every other field this stays a String, and no boolean or number parsing happens
            // in this class.
            this.currentUser = Utils.getStringFromJson(json, CURRENT_USER_KEY);
            this.tokensString = Utils.getStringFromJson(json, TOKENS_STRING_KEY);
            this.lastName = Utils.getStringFromJson(json, LAST_NAME_KEY);
            this.tokens = Utils.getStringFromJson(json, TOKENS_KEY);
            this.fullName = Utils.getStringFromJson(json, FULL_NAME_KEY);

        } catch (Throwable t) {

        }

    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getTokensValueString() {
        return tokensValueString;
    }

    public void setTokensValueString(String tokensValueString) {
        this.tokensValueString = tokensValueString;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getAllowedApn() {
        return allowedApn;
    }

    public void setAllowedApn(String allowedApn) {
        this.allowedApn = allowedApn;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getTokensValue() {
        return tokensValue;
    }

    public void setTokensValue(String tokensValue) {
        this.tokensValue = tokensValue;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the current_user value as read, or null if parsing stopped before reaching it.
     */
    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    public String getTokensString() {
        return tokensString;
    }

    public void setTokensString(String tokensString) {
        this.tokensString = tokensString;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
