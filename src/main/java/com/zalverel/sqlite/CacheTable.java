/*
 * Keyed store of raw content per (type, id) in the shared database's cache table. open() must have
 * run first, because it sets db.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Stored content by type (1 page, 2 post) and id, for offline reading. */
public class CacheTable extends DbTable {

    public CacheTable(Context context) {
        super(context, "cache");
    }

    public void insertItemWithCheck(int type, int id, String content) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("id", id);
        v.put("content", content);
        // CONFLICT_REPLACE on the (type, id) primary key makes a second insert overwrite the
        // first.
        db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getContent(int type, int id) {
        Cursor c = db.rawQuery("SELECT content FROM cache WHERE type = ? AND id = ?",
                new String[]{String.valueOf(type), String.valueOf(id)});
        // Null when nothing is stored for that key.
        String content = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return content;
    }
}
