/*
 * Builds home-screen entries from a JSON string whose home array holds one object per entry. Each
 * field is read with opt getters, so a missing key gives an empty string, 0 or null instead of an
 * error.
 */
package com.torvavel.kahani.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeItem {

    public String title, type, color, url, data;
    public int height;
    /**
     * Kept as the raw value of values, which may be a JSONArray, a JSONObject, another JSON value,
     * or null when the key is absent.
     */
    public Object values;

    public HomeItem(JSONObject obj) {
        title = obj.optString("title");
        type = obj.optString("type");
        color = obj.optString("color");
        url = obj.optString("url");
        data = obj.optString("data");
        height = obj.optInt("height");
        values = obj.opt("values");
    }

    /**
     * Returns an empty list when the JSON cannot be parsed or has no home array. If an element is
     * not an object, parsing stops there and the entries built so far are returned.
     */
    public static List<HomeItem> parseHome(String homeData) {
        List<HomeItem> home = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(homeData);
            JSONArray homeArr = json.getJSONArray("home");
            for (int i = 0; i < homeArr.length(); i++) {
                HomeItem item = new HomeItem(homeArr.getJSONObject(i));
                home.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return home;
    }
}
