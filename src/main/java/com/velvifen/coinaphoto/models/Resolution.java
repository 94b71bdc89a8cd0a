/*
 * Turns a JSON object keyed by size name into a list of size, price and resolution strings, one
 * entry per usable key.
 */
package com.velvifen.coinaphoto.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class Resolution implements Serializable {
	
	
	public String size;
	public String price;
	public String resolution;

	
	/**
	 * Each value must be an object with price and res. If either is missing, getString throws
	 * before add, so that key is dropped whole and no half-filled Resolution is kept. The list
	 * follows the order of sizes.keys() and is not sorted.
	 */
	public static ArrayList<Resolution> getResolutions(JSONObject sizes) {
		ArrayList<Resolution> resolutions = new ArrayList<Resolution>();
		
        Iterator<String> keysIt = sizes.keys();

        while(keysIt.hasNext()) {
        	Resolution resolution = new Resolution();
        	resolution.size = keysIt.next();
        	try {
				JSONObject resSize = sizes.getJSONObject(resolution.size);
				resolution.price = resSize.getString("price");
				resolution.resolution = resSize.getString("res");
				resolutions.add(resolution);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        return resolutions;
	}
}
