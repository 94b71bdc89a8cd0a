/*
 * Turns JSON country entries into Country objects that each hold a name and a numeric id.
 * getCountries walks the array in order, builds one Country per element and skips any element that
 * fails to parse.
 */
package com.velvifen.coinaphoto.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Country implements Serializable {

    private static ArrayList<Country> COUNTRIES;

    public String name;
    public int id;

    /**
     * org.json's getString and getInt throw JSONException when name or id is missing, so no
     * half-built Country escapes.
     */
    public Country(JSONObject countryJSON) throws JSONException {
        name = countryJSON.getString("name");
        id = countryJSON.getInt("id");
    }

    /**
     * Returns a new list, empty for an empty array. For a three-element array with one broken
     * entry, the error is printed and the result holds the other two, in order.
     */
    public static ArrayList<Country> getCountries(JSONArray countriesJSON) {
        ArrayList<Country> countries = new ArrayList<>();
        for (int i = 0; i < countriesJSON.length(); i++) {
            try {
                JSONObject countryJSON = countriesJSON.getJSONObject(i);
                Country country = new Country(countryJSON);
                countries.add(country);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return countries;
    }
}
