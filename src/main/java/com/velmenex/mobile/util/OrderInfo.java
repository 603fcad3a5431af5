/*
 * Copies each top-level key of a JSON object into a string map through optString, so {"price":6}
 * gives "6". getParams returns the live map, not a copy.
 */
package com.velmenex.mobile.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderInfo {
	private Map<String, String> mParams = new HashMap<String, String>();

	public OrderInfo(JSONObject json) {
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			mParams.put(key, json.optString(key));
		}
	}

	public Map<String, String> getParams() {
		return mParams;
	}
}
