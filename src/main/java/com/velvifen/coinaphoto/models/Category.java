/*
 * Parses categories from a JSON array into objects with a name and an integer id, and caches the
 * list parsed from the application's category string in a static field shared by all callers.
 */
package com.velvifen.coinaphoto.models;

import android.content.Context;

import com.velvifen.coinaphoto.App;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Serializable {

    private static ArrayList<Category> CATEGORIES;

    public String name;
    public int id;

    public Category (JSONObject json) throws JSONException {
        name = json.getString("name");
        id = json.getInt("id");
    }

    public static ArrayList<Category> getCategories(JSONArray json) {
        ArrayList<Category> categories = new ArrayList<>();
        // An element lacking a valid name or id makes the constructor throw and is logged and
        // skipped, so an array of three whose second element lacks id yields two categories.
        for (int i = 0; i < json.length(); i++) {
            try {
                Category category = new Category(json.getJSONObject(i));
                if (category != null) {
                    categories.add(category);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categories;
    }

    public static ArrayList<Category> getCategories(Context context) {
        // Later calls return a fresh copy, but the first call returns the cached list itself, so
        // changes made to that first result reach every later caller.
        if (CATEGORIES != null) {
            ArrayList<Category> categories = new ArrayList<>();
            for (Category category : CATEGORIES) {
                if (category != null) {
                    categories.add(category);
                }
            }
            return categories;
        } else {
            // The application context must be an App, or the cast throws ClassCastException.
            App app = (App)context.getApplicationContext();
            try {
                CATEGORIES = getCategories(new JSONArray(app.getCategories()));
                return CATEGORIES;
            } catch (JSONException e) {
                // The cache stays null on failure, so the next call parses again.
                return new ArrayList<>();
            }
        }
    }
}
