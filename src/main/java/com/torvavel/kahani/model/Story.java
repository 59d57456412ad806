/*
 * Maps story JSON objects to Story fields and builds lists of them from JSON arrays.
 * parseListCached swaps in a previously stored object whenever one exists for the same id.
 */
package com.torvavel.kahani.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Story {
    /**
     * rawJson keeps the whole source object as a string, so the story can be rebuilt or passed on
     * with every field intact.
     */
    public String id, description, rawJson, publishedDate, readDate;
    public String title;
    public int viewsCount, commentsCount, ratingsCount;
    public double ratings;
    public boolean bookmarked;

    public Story(JSONObject obj) {

        try {
            id = obj.optString("id");
            title = obj.optString("title");
            publishedDate = obj.optString("published_date");
            commentsCount = obj.optInt("comments_count");
            viewsCount = obj.optInt("views_count");
            // optDouble gives NaN, not 0, when ratings is missing or not numeric.
            ratings = obj.optDouble("ratings");
            description = obj.optString("description");
            ratingsCount = obj.optInt("ratings_count");
            // True only for the exact string "1". A missing key yields an empty string and so
            // false.
            bookmarked = obj.optString("bookmark").equals("1");
            readDate = obj.optString("read_date");
            rawJson = obj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An element that is not a JSON object ends the loop; the stories parsed before it are still
     * returned.
     */
    public static List<Story> parseList(JSONArray arr) {
        List<Story> stories = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                Story story = new Story(arr.getJSONObject(i));
                stories.add(story);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stories;
    }

    /**
     * Membership is decided by the id string of each new object. When the map has that id, the
     * cached object is used and the new one is ignored. Example: cache holds id "7" and the array
     * has id "7" again, so the story comes from the cached copy.
     */
    public static List<Story> parseListCached(JSONArray arr, HashMap<String, JSONObject> cached) {
        List<Story> stories = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject newObj = arr.getJSONObject(i);
                if (cached.containsKey(newObj.optString("id"))) {
                    JSONObject oldObj = cached.get(newObj.optString("id"));
                    Story story = new Story(oldObj);
                    stories.add(story);
                } else {
                    Story story = new Story(newObj);
                    stories.add(story);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stories;
    }
}
