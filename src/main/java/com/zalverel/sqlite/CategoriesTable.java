/*
 * Stores categories per list type in the shared database and reads them back in insertion order,
 * ordered by the row's own _id. Lookups go by list type or slug. Each read rebuilds Category
 * objects from the four stored columns.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zalverel.object.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoriesTable extends DbTable {

    public CategoriesTable(Context context) {
        super(context, "categories");
    }

    public long insertItem(Category category) {
        ContentValues v = new ContentValues();
        v.put("id", category.getId());
        v.put("name", category.getName());
        v.put("slug", category.getSlug());
        v.put("list_type", category.getList_type());
        // Plain insert with no unique constraint, so the same category inserted twice yields two
        // rows; returns the new rowid or -1.
        return db.insert(table, null, v);
    }

    public int checkIfHasData(String listType) {
        // Number of rows for the list type; 0 means nothing is stored for it.
        return (int) DatabaseUtils.queryNumEntries(db, table, "list_type = ?", new String[]{listType});
    }

    public List<Category> getWithType(String listType) {
        return query("list_type = ?", listType);
    }

    public Category getCategoryBySlug(String slug) {
        // String.valueOf turns a null slug into the text "null" rather than binding null.
        List<Category> list = query("slug = ?", String.valueOf(slug));
        // When several rows share a slug, the first one inserted is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Category> query(String where, String arg) {
        List<Category> list = new ArrayList<>();
        Cursor c = db.query(table, new String[]{"id", "name", "slug", "list_type"}, where, new String[]{arg}, null, null, "_id");
        while (c.moveToNext()) {
            // Column indexes follow the projection order id, name, slug, list_type; the id is set
            // after construction from column 0.
            Category category = new Category(c.getString(1), c.getString(2), null, c.getString(3));
            category.id = c.getInt(0);
            list.add(category);
        }
        c.close();
        return list;
    }
}
