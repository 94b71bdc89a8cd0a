/*
 * Holds one album parsed from a JSON object: four string fields and a nested AlbumOwner, each
 * filled from its key constant, with plain getters and setters. The JSON constructor reads the
 * strings first and the owner last inside one try block that discards any Throwable. A failure
 * therefore stops parsing at that step and leaves the later fields null. The class is
 * Serializable, which requires the AlbumOwner it holds to be Serializable as well.
 */
package com.velvifen.coinaphoto.models;

import com.velvifen.coinaphoto.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class Album implements Serializable {

    public static final String ALBUM_ID_KEY = "album_id";
    public static final String CREATED_AT_KEY = "created_at";
    public static final String ALBUM_COVER_PHOTO_THUMB_URL_KEY = "album_cover_photo_thumb_url";
    public static final String ALBUM_TITLE_KEY = "album_title";
    public static final String ALBUM_OWNER_KEY = "album_owner";

    private String albumId; // album_id
    private String createdAt; // created_at
    private String albumCoverPhotoThumbUrl; // album_cover_photo_thumb_url
    private String albumTitle; // album_title
    private AlbumOwner albumOwner; // album_owner

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public Album() {
    }

    public Album(JSONObject json) {

        try {

            this.albumId = Utils.getStringFromJson(json, ALBUM_ID_KEY);
            this.createdAt = Utils.getStringFromJson(json, CREATED_AT_KEY);
            this.albumCoverPhotoThumbUrl = Utils.getStringFromJson(json, ALBUM_COVER_PHOTO_THUMB_URL_KEY);
            this.albumTitle = Utils.getStringFromJson(json, ALBUM_TITLE_KEY);
            // Runs after the four strings, so a missing or non-object album_owner makes
            // getJSONObject throw and leaves albumOwner null, while the strings already read are
            // kept.
            this.albumOwner = new AlbumOwner(json.getJSONObject(ALBUM_OWNER_KEY));

        } catch (Throwable ignored) {

        }

    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getAlbumCoverPhotoThumbUrl() {
        return albumCoverPhotoThumbUrl;
    }

    public void setAlbumCoverPhotoThumbUrl(String albumCoverPhotoThumbUrl) {
        this.albumCoverPhotoThumbUrl = albumCoverPhotoThumbUrl;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public AlbumOwner getAlbumOwner() {
        return albumOwner;
    }

    public void setAlbumOwner(AlbumOwner albumOwner) {
        this.albumOwner = albumOwner;
    }
}
