/*
 * Stores pages per list type and returns them in insertion order as Page objects, with link and
 * ml_link restored from their own columns.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zalverel.object.Page;

import java.util.ArrayList;
import java.util.List;

public class PagesTable extends DbTable {

    public PagesTable(Context context) {
        super(context, "pages");
    }

    public long insertItem(Page page) {
        ContentValues v = new ContentValues();
        v.put("id", page.getId());
        v.put("title", page.getTitle());
        v.put("link", page.getLink());
        v.put("ml_link", page.getMl_link());
        v.put("list_type", page.getList_type());
        // No unique constraint on id, so repeated inserts add duplicate rows; returns the new
        // rowid or -1.
        return db.insert(table, null, v);
    }

    public int checkIfHasData(String listType) {
        // Number of pages stored for the list type; 0 means none yet.
        return (int) DatabaseUtils.queryNumEntries(db, table, "list_type = ?", new String[]{listType});
    }

    public List<Page> getByType(String listType) {
        List<Page> list = new ArrayList<>();
        Cursor c = db.query(table, new String[]{"id", "title", "link", "ml_link"}, "list_type = ?",
                new String[]{listType}, null, null, "_id");
        while (c.moveToNext()) {
            // The list type comes from the argument rather than a column, since every matching row
            // carries that value.
            Page page = new Page(c.getInt(0), c.getString(1), listType);
            page.link = c.getString(2);
            page.ml_link = c.getString(3);
            list.add(page);
        }
        c.close();
        return list;
    }
}
