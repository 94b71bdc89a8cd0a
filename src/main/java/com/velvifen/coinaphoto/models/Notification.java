/*
 * Holds one notification parsed from a JSONObject. Text, timestamps, the shown flag and reference
 * ids are read as strings, and the optional user, noice_type and object entries become a User and
 * two private nested classes. Callers reach the nested data only through accessors such as
 * getNoiceName, getObjectType, isObjectPublic and getObjectModelId. Inside this class the name
 * Object refers to the nested class, so java.lang.Object would have to be written fully qualified.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    public static final String CREATED_AT_KEY = "created_at";
    public static final String MODEL_ID_KEY = "model_id";
    public static final String FULL_TEXT_KEY = "full_text";
    public static final String SHOWN_KEY = "shown";
    public static final String TEXT_KEY = "text";
    public static final String SUBGROUP_KEY = "subgroup";
    public static final String NOICE_TYPE = "noice_type";
    private String text;
    private String createdAt;
    private String fullText;
    private User user;
    private NoiceType noiceType;
    private String subgroup;
    private String modelId;
    private String url;
    private Object object;
	/**
	 * This is a boxed Boolean, but the constructor always assigns it a plain true or false from a
	 * string comparison.
	 */
	private Boolean shown;

    public Notification(JSONObject json) {
        text = Utils.getStringFromJson(json, TEXT_KEY);
        createdAt = Utils.getStringFromJson(json, CREATED_AT_KEY);
        fullText = Utils.getStringFromJson(json, FULL_TEXT_KEY);
		// The comparison is exact and case-sensitive, so only "true" sets the flag; values such as
		// "True" or "1" give false.
		shown = Utils.getStringFromJson(json, SHOWN_KEY).equals("true");
        subgroup = Utils.getStringFromJson(json, SUBGROUP_KEY);
        modelId = Utils.getStringFromJson(json, MODEL_ID_KEY);
        // URL_KEY is declared at the end of the class, but it is a static constant, so using it
        // here is legal.
        url = Utils.getStringFromJson(json, URL_KEY);

        // Each nested entry is checked with has first, so a missing key is simply skipped. A key
        // that is present but is not a JSON object throws, which skips the later entries; the
        // exception is only printed.
        try {
            if (json.has(USER_KEY)) {
                JSONObject userJsonObject = json.getJSONObject(USER_KEY);
                user = new User(userJsonObject);
            }
            if (json.has(NOICE_TYPE)) {
                JSONObject noiceJson = json.getJSONObject(NOICE_TYPE);
                noiceType = new NoiceType(noiceJson);
            }
            if (json.has(OBJECT_KEY)) {
                JSONObject objectJSONObject = json.getJSONObject(OBJECT_KEY);
                // This builds the nested Object class below, not java.lang.Object.
                object = new Object(objectJSONObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

	public Boolean getShown() {
		return shown;
	}

	public void setShown(Boolean shown) {
		this.shown = shown;
	}

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getObjectType() {
        // This returns null when no object entry was present, unlike the two accessors that
        // follow.
        return object == null ? null : object.getType();
    }

    public boolean isObjectPublic() {
        // This needs an object entry; without one, object is null and the call throws
        // NullPointerException.
        return object.isPublic();
    }

    public String getObjectModelId() {
        // This prefers photoId and falls back to modelId when photoId is null or empty. For
        // example, photo_id "42" with model_id "7" gives "42", while an empty photo_id gives "7".
        // It also needs object to be non-null.
        return object.getPhotoId() != null && !object.getPhotoId().isEmpty()
                ? object.getPhotoId()
                : object.getModelId();
    }

    public String getSubgroup() {
        return subgroup;
    }

    public String getModelId() {
        return modelId;
    }

    public String getUrl() {
        return url;
    }

    public String getNoiceName() {
        // This returns null when the notification had no noice_type entry.
        return noiceType == null ? null : noiceType.getName();
    }

    /**
     * Only the name read from this entry reaches callers, through getNoiceName; the id comes from
     * the wire key "idt".
     */
    private class NoiceType {
        public static final String ID_KEY = "idt";
        public static final String NAME_KEY = "name";

        private String id;
        private String name;

        public NoiceType(JSONObject json) {
            id = Utils.getStringFromJson(json, ID_KEY);
            name = Utils.getStringFromJson(json, NAME_KEY);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * This class shares java.lang.Object's simple name, so every use of Object inside
     * Notification, including the field type and the constructor call, means this class.
     */
    private class Object {
        public static final String IS_PUBLIC_KEY = "is_public";
        public static final String TYPE_KEY = "type";
        public static final String PHOTO_ID_KEY = "photo_id";
        public static final String MODEL_ID_KEY = "model_id";

        private String type;
        private boolean isPublic;
        private String photoId;
        private String modelId;

        public Object(JSONObject json) {
            type = Utils.getStringFromJson(json, TYPE_KEY);
            // is_public is read with the boolean helper, while the other three values are read as
            // strings.
            isPublic = Utils.getBooleanFromJson(json, IS_PUBLIC_KEY);
            photoId = Utils.getStringFromJson(json, PHOTO_ID_KEY);
            modelId = Utils.getStringFromJson(json, MODEL_ID_KEY);
        }

        public String getType() {
            return type;
        }

        public boolean isPublic() {
            return isPublic;
        }

        public String getPhotoId() {
            return photoId;
        }

        public String getModelId() {
            return modelId;
        }
    }

    /**
     * These are declared after their first use, which works because static constants do not depend
     * on the order of declaration.
     */
    public static final String OBJECT_KEY = "object";
    public static final String USER_KEY = "user";
    public static final String URL_KEY = "url";
}
