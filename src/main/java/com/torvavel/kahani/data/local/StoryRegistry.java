/*
 * Static table registry and constants shared by the data layer. StoryDatabase reads getAllTables
 * to create and clear its tables, and ApiClient posts to baseUrl.
 */
package com.torvavel.kahani.data.local;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryRegistry {
    public final static String STORY_TABLE = "story";
    public static String baseUrl = "http://api.example/v3/";

    public static int STATE_ACTIVE = 1;
    public static int STATE_INACTIVE = 0;
    public static int HTTP_OK = 200;
    public static int HTTP_NOT_FOUND = 404;

    /**
     * Each entry maps a table name to a TableSchema holding a sample JSON object.
     * StoryDatabase.onCreate uses only its keys to name columns, so adding a key here adds a
     * column for newly created databases.
     */
    public static final HashMap<String, TableSchema> TABLES = new HashMap<String, TableSchema>() {
        {
            put(STORY_TABLE, new TableSchema(STORY_TABLE, " {\n" +
                    "    \"id\": \"629\",\n" +
                    "    \"title\": \"उदास भाभी को जन्नत की सैर करवाई\",\n" +
                    "    \"description\": \"\",\n" +
                    "    \"category\": \"भाबीके कहानियां\",\n" +
                    "    \"read\": \"0\",\n" +
                    "    \"published_date\": \"2016-06-15\",\n" +
                    "    \"read_date\": \"2016-06-15\",\n" +
                    "    \"bookmark\": \"0\",\n" +
                    "    \"views_count\": \"1\",\n" +
                    "    \"comments_count\": \"1\",\n" +
                    "    \"ratings_count\": \"1\",\n" +
                    "    \"ratings\": \"5\"" +
                    "}"));
        }
    };
    private static boolean isEnabled = true;

    public static List<TableSchema> getAllTables() {
        // Builds a new list on each call, in HashMap iteration order.
        List<TableSchema> tables = new ArrayList<>();
        for (Map.Entry<String, TableSchema> entry : TABLES.entrySet()) {
            tables.add(entry.getValue());
        }
        return tables;
    }
}
