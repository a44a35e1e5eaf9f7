package com.dictionaries;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * The open data files: one SQLite connection for each file, opened when the file is first added.
 */
public class DBConnDict {
    private final HashMap<String, SQLiteDatabase> connections = new HashMap<String, SQLiteDatabase>();

    /** Registers the file (x is not used) and returns its connection, opening it only once. */
    public synchronized SQLiteDatabase addToDict(String file, String x) {
        SQLiteDatabase db = connections.get(file);
        // A connection that was closed elsewhere is replaced. OPEN_READWRITE without a create flag
        // means the file must already exist, or opening throws.
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);
            connections.put(file, db);
        }
        return db;
    }

    public synchronized void closeConnection(String file) {
        // The entry is removed before closing, so the next addToDict opens a fresh connection.
        SQLiteDatabase db = connections.remove(file);
        if (db != null) {
            db.close();
        }
    }
}
