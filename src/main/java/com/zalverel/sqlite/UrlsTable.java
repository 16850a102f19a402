/*
 * Stores the menu's links and returns them in insertion order. hasUrl lets a caller test for an
 * existing url, since inserts accept duplicates.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zalverel.object.URL;

import java.util.ArrayList;
import java.util.List;

/** The links of the menu. */
public class UrlsTable extends DbTable {

    public UrlsTable(Context context) {
        super(context, "urls");
    }

    public boolean hasUrl(String url) {
        // String.valueOf makes a null url match the text "null" instead of binding null.
        return DatabaseUtils.queryNumEntries(db, table, "url = ?", new String[]{String.valueOf(url)}) > 0;
    }

    public long insertUrl(String url, String title) {
        ContentValues v = new ContentValues();
        v.put("url", url);
        v.put("title", title);
        // Returns the new rowid, or -1 when the insert fails.
        return db.insert(table, null, v);
    }

    public int checkIfHasData() {
        return (int) DatabaseUtils.queryNumEntries(db, table);
    }

    public List<URL> getAllUrl() {
        List<URL> list = new ArrayList<>();
        // Ordering by _id returns the links in the order they were inserted.
        Cursor c = db.query(table, new String[]{"url", "title"}, null, null, null, null, "_id");
        while (c.moveToNext()) {
            list.add(new URL(c.getString(0), c.getString(1)));
        }
        c.close();
        return list;
    }
}
