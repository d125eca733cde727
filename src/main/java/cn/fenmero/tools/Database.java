/*
 * Keeps string and boolean settings in one SQLite key/value table at a path set by initSqlite.
 * initSqlite must run first, because it stores the path in the static field that every other
 * method opens. Each method opens the database, runs one statement and closes it, so no connection
 * is held between calls. The read methods create the table if it is absent, while the write
 * methods assume it exists.
 */
package cn.fenmero.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class Database {
    private static final String TAG = "Database";
    private static String sqlitePath = "";

    private static final String keyValueTable = "key_value";

    public enum DatabaseInit {
        DB_EXIST, DB_NOT_EXIST
    }

    public static DatabaseInit initSqlite(String path) {
        Database.sqlitePath = path;
        File pathFile = new File(sqlitePath);
        File parentFile = pathFile.getParentFile();
        // getParentFile returns null for a bare file name, so path must include a directory.
        if (!parentFile.exists())
            parentFile.mkdirs();
        // The result only says whether the file existed beforehand; an existing file is not
        // checked for the table.
        if (!pathFile.exists()) {
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(sqlitePath, null);
            Database.createTableKeyValue(database);
            database.close();
            return DatabaseInit.DB_NOT_EXIST;
        } else {
            return DatabaseInit.DB_EXIST;
        }
    }

    private static void createTableKeyValue(SQLiteDatabase db) {
        // SQLite treats these declared types as affinities only. key is not limited to 10
        // characters, and value, declared BIT, also holds the text that setValue writes.
        String sql = "CREATE TABLE IF NOT EXISTS [key_value](" +
                "[key] [VARCHAR](10) NOT NULL PRIMARY KEY, " +
                "[value] [BIT] NOT NULL" +
                ")";
        db.execSQL(sql);
    }

    public static boolean addDebugInfo(boolean isDebug) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlitePath, null);
        ContentValues values = new ContentValues();
        values.put("key", "debug");
        values.put("value", isDebug);
        // replace deletes any row with the same key and inserts a new one, so the debug key keeps
        // a single row. It returns -1 on error, hence id > 0. The boolean is stored as 1 or 0,
        // which getDebugInfo reads back with getInt(1) > 0.
        long id = db.replace(keyValueTable, null, values);
        db.close();
        return id > 0;
    }

    public static boolean getDebugInfo() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlitePath, null);
        createTableKeyValue(db);
        Cursor cursor = db.query(keyValueTable, new String[]{"key", "value"}, "key=?",
                new String[]{"debug"}, null, null, null);
        boolean isDebug = false;
        // Column 1 is value because the projection lists key first. With no debug row the result
        // stays false.
        if (cursor.moveToNext())
            isDebug = cursor.getInt(1) > 0;
        cursor.close();
        db.close();
        Log.d(TAG, "getDebugInfo: " + isDebug);
        return isDebug;
    }

    public static boolean setValue(String key, String value) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlitePath, null);
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        long id = db.replace(keyValueTable, null, values);
        db.close();
        return id > 0;
    }

    public static String getValue(String key) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlitePath, null);
        Database.createTableKeyValue(db);
        Cursor cursor = db.query(keyValueTable, new String[]{"key", "value"}, "key=?",
                new String[]{key}, null, null, null);
        String value = null;
        // key is the primary key, so at most one row matches, and a missing key returns null.
        if (cursor.moveToNext()) {
            value = cursor.getString(1);
        }
        cursor.close();
        db.close();
        return value;
    }
}
