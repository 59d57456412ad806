/*
 * SQLite store named "story" that saves JSON objects as table rows and returns query results as
 * JSONArrays. onCreate builds each table from the sample JSON in StoryRegistry. buildContentValues
 * maps a JSON object onto whatever columns the table has, reading them from an unfiltered query
 * cursor. Each public method opens the database, does one operation and closes it again; several
 * catch failures, print them and return an empty array or false instead of throwing.
 */
package com.torvavel.kahani.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvavel.kahani.data.local.StoryRegistry;
import com.torvavel.kahani.data.local.TableSchema;
import com.torvavel.kahani.other.Logger;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryDatabase extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int VERSION = 7;

    public StoryDatabase(Context context) {
        super(context, "story", null, VERSION);
    }

    /**
     * Column 0 is skipped because onCreate puts _ids first. Every other column takes
     * json.optString, so a key missing from json stores an empty string; for example, updating
     * with only {"id":"5"} blanks title and the rest.
     */
    private ContentValues buildContentValues(JSONObject json, Cursor cursor, int id) {
        String cols[] = cursor.getColumnNames();
        ContentValues values = new ContentValues();
        // A value of -1 leaves _ids out so AUTOINCREMENT assigns it.
        if (id != -1)
            values.put("_ids", id);
        for (int i = 1; i < cursor.getColumnCount(); i++) {
            String val = json.optString(cols[i]);
            values.put(cols[i], val);
        }
        return values;
    }

    /**
     * Every value is read with getString, so integer columns come back as JSON strings. The cursor
     * is closed here, so callers must not reuse it.
     */
    private JSONArray cursorToJsonArray(Cursor cursor) {
        JSONArray json = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                JSONObject obj = new JSONObject();
                String[] colNames = cursor.getColumnNames();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    try {
                        obj.put(colNames[i], cursor.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                json.put(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return json;
    }

    // Logging is disabled.
    private void logMessage(String msg) {
    }


    public JSONArray rawQuery(String query) {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray jsonArray = new JSONArray();
        try {
            // A malformed query lands in the catch, and the caller gets an empty array.
            Cursor cursor = db.rawQuery(query, null);
            jsonArray = cursorToJsonArray(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return jsonArray;
    }

    public void updateByColumn(String table, String column, String value, JSONObject json) {
        updateByColumns(table, new String[]{column}, new String[]{value}, json);
    }

    /**
     * columns and value pair up by position: columns {a, b} build "a = ? AND b = ?", bound to
     * value[0] and value[1]. Null columns update every row. The full-table cursor is opened only
     * to supply column names to buildContentValues.
     */
    public void updateByColumns(String table, String[] columns, String[] value, JSONObject json) {
        SQLiteDatabase db = this.getWritableDatabase();
        StringBuilder where = null;
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        try {
            where = new StringBuilder();
            if (columns != null) {
                where.append(columns[0] + " = ?");
                for (int i = 1; i < columns.length; i++) {
                    where.append(" AND " + columns[i] + " = ?");
                }
                logMessage("update - where = " + where.toString());
            }
            db.update(table, buildContentValues(json, cursor, -1), columns != null ? where.toString() : null, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        db.close();
    }

    public boolean exists(String table, String selection, String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(table, null, selection + "=?", new String[]{id}, null, null, null, null);
        // True when at least one row has selection equal to id.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        db.close();
        return exists;
    }

    /**
     * where is a single column name, not a clause; " = ?" is appended and bound to whereArgs[0].
     * Returns true when any row changed.
     */
    public boolean updateValue(String table, String where, String whereArgs[], String column, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);

        int result = db.update(table, values, where + " = ?", whereArgs);
        db.close();
        Logger.log("baseDbHandler :: result = " + result);
        return result > 0;
    }

    public boolean insert(String table, JSONObject json) {
        return insertWithId(table, json, -1);
    }

    public boolean insertWithId(String table, JSONObject json, int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        long did = -1;
        try {
            Cursor cursor = db.query(table, null, null, null, null, null, null);
            // db.insert returns the new row id, or -1 on failure, so only a positive id counts as
            // success.
            did = db.insert(table, null, buildContentValues(json, cursor, id));
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return did > 0;
    }

    public void clearTable(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table, null, null);
        db.close();
    }

    public boolean isBookmarked(String table, String selection, String args) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches only rows for args whose bookmark column holds 1.
        Cursor cursor = db.query(table, null, selection + " = ? AND bookmark = 1", new String[]{args}, null, null, null);
        boolean bookmark = cursor.moveToFirst();
        cursor.close();
        db.close();
        return bookmark;
    }

    public JSONArray queryByColumn(String table, String columnName, String columnValue) {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONArray jsonArray = new JSONArray();
        try {
            // Rows come newest id first; id is the INTEGER column from onCreate, so the ordering
            // is numeric.
            Cursor cursor = db.query(table, null, columnName + "=?", new String[]{columnValue}, null, null, "id DESC");
            jsonArray = cursorToJsonArray(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        return jsonArray;
    }

    public void deleteByColumn(String table, String columnName, String columnValue) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null columnName deletes every row, the same as clearTable.
        if (columnName == null) {
            db.delete(table, null, null);
        } else {
            db.delete(table, columnName + "=?", new String[]{columnValue});
        }
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        List<TableSchema> items = StoryRegistry.getAllTables();
        for (int i = 0; i < items.size(); i++) {
            TableSchema table = items.get(i);
            // Each table gets _ids as an autoincrement key, an INTEGER column for an "id" key and
            // TEXT for every other key of the sample JSON. For example, keys id and title give
            // CREATE TABLE IF NOT EXISTS `story`(`_ids` INTEGER PRIMARY KEY AUTOINCREMENT, `id`
            // INTEGER, `title` TEXT ).
            String sqlQuery = "CREATE TABLE IF NOT EXISTS " + "`" + table.name + "`(`_ids` INTEGER PRIMARY KEY AUTOINCREMENT";
            try {
                JSONObject json = new JSONObject(table.json);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("id")) {
                        sqlQuery += ", " + "`" + key + "`" + " INTEGER";
                    } else
                        sqlQuery += ", " + "`" + key + "`" + " TEXT";
                }
                sqlQuery += " )";
                logMessage("onCreate query " + sqlQuery);
                db.execSQL(sqlQuery);
            } catch (Exception e) {
                e.printStackTrace();
            }
            logMessage(table.name + "created");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        logMessage("Upgrading database from version " + oldVersion + " to " + newVersion);
        List<TableSchema> items = StoryRegistry.getAllTables();
        for (int i = 0; i < items.size(); i++) {
            try {
                TableSchema table = items.get(i);
                // Rows are deleted but tables are not dropped. Because onCreate uses IF NOT
                // EXISTS, a table that already exists keeps its old columns.
                sqLiteDatabase.delete(table.name, null, null);
            } catch (Exception e) {
            }
        }
        onCreate(sqLiteDatabase);
    }
}
