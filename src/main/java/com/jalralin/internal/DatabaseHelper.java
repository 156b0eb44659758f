/*
 * An SQLite helper for insight.db at version 1. onCreate makes one table per DatabaseTable
 * constant, each with an autoincrement id and a json text column. insert serializes any object
 * with Gson into a new row of the named table.
 */
package com.jalralin.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

/**
 * The library's database: a table for each DatabaseTable, each row one object as JSON.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final Gson gson = new Gson();

    public DatabaseHelper(Context context) {
        super(context, "insight.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseTable table : DatabaseTable.values()) {
            // The table name comes from the enum constant, so it matches table.name() in insert.
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void insert(DatabaseTable table, Object object) {
        ContentValues values = new ContentValues();
        values.put("json", gson.toJson(object));
        // getWritableDatabase opens the file, or creates it and runs onCreate the first time.
        getWritableDatabase().insert(table.name(), null, values);
    }
}
