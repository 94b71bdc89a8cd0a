/*
 * Reports whether a string's first JSON value is an array by tokenizing it; an object, any other
 * value, or input that throws JSONException gives false.
 */
package com.velvifen.coinaphoto.helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONHelper {

    public static boolean isArray(String inputString) {
        boolean isArray = false;

        try {
            Object json = new JSONTokener(inputString).nextValue();
            if (json instanceof JSONObject) {
                //it's an object
            } else if (json instanceof JSONArray) {
                isArray = true;
            }

        } catch (JSONException e) {
        }
        return isArray;
    }

}
