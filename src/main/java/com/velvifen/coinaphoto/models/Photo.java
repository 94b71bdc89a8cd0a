/*
 * Describes one photo, filled either from a JSON object through fixed keys or through setters, and
 * stored as a Sugar ORM record because it extends SugarRecord. type is never read from JSON and
 * changes only through setType. ownerFullname is set only by the JSON constructor, since it has no
 * setter.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;
import com.orm.SugarRecord;

import java.io.Serializable;

import org.json.JSONObject;

public class Photo extends SugarRecord implements Serializable{
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private String type;
	private String photoid;
	private String phototitle;
	private String thumb;
	private String created;
	private String ownerFullname;
	
	public static final String PHOTO_ID = "photo_id";
	public static final String PHOTO_TITLE = "photo_title";
	public static final String PHOTO_THUMB_URL = "photo_thumb_url";
	public static final String PHOTO_CREATED_AT = "created_at";
	public static final String OWNER_FULLNAME = "photo_owner_fullName";
	
	/**
	 * Sugar ORM builds records through a no-argument constructor when it loads them; every field
	 * starts null here.
	 */
	public Photo() {}
	
	/**
	 * Only the five key constants are read, so type stays null until setType is called.
	 */
	public Photo(JSONObject obj) {
		photoid = Utils.getStringFromJson(obj, PHOTO_ID);
		phototitle = Utils.getStringFromJson(obj, PHOTO_TITLE);
		thumb = Utils.getStringFromJson(obj, PHOTO_THUMB_URL);
		created = Utils.getStringFromJson(obj, PHOTO_CREATED_AT);
		ownerFullname = Utils.getStringFromJson(obj, OWNER_FULLNAME);
	}

	public String getPhotoId() {
		return photoid;
	}

	public void setPhotoId(String photo_id) {
		this.photoid = photo_id;
	}

	public String getPhotoTitle() {
		return phototitle;
	}

	public void setPhotoTitle(String photo_title) {
		this.phototitle = photo_title;
	}

	public String getThumbUrl() {
		return thumb;
	}

	public void setThumbUrl(String photo_thumb_url) {
		this.thumb = photo_thumb_url;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created_at) {
		this.created = created_at;
	}
	
	public String getOwnerFullname() {
		return ownerFullname;
	}

}
