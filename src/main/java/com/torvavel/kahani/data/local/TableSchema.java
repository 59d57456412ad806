/*
 * Pairs a table name with a sample JSON record and a synced flag, which always starts false when
 * constructed.
 */
package com.torvavel.kahani.data.local;

/**
 * A table name with a sample JSON record whose keys define the columns.
 */
public class TableSchema {
    public String name;
    public String json;
    public boolean synced;

    public TableSchema(String name, String json) {
        this.name = name;
        this.json = json;
        synced = false;
    }
}
