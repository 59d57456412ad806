package com.torvavel.kahani.data.local;

/**
 * A table name with a sample JSON record whose keys define the columns.
 */
public class StoryItem {
    public String name;
    public String json;
    public boolean synced;

    public StoryItem(String name, String json) {
        this.name = name;
        this.json = json;
        synced = false;
    }
}
