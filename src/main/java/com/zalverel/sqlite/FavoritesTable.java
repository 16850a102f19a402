/*
 * Keeps the favourite post ids in insertion order. PostsTable.clearTable spares posts whose ids
 * appear here, and PostsTable.getFavoritePosts turns these ids back into list rows.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/** Ids of the favourite posts; the posts themselves stay in PostsTable. */
public class FavoritesTable extends DbTable {

    public FavoritesTable(Context context) {
        super(context, "favorites");
    }

    public boolean checkIfFavoriteInTable(int postId) {
        return DatabaseUtils.queryNumEntries(db, table, "post_id = ?", new String[]{String.valueOf(postId)}) > 0;
    }

    public void insertFav(int postId) {
        ContentValues v = new ContentValues();
        v.put("post_id", postId);
        // CONFLICT_IGNORE with the UNIQUE post_id makes adding an existing favourite a no-op, so
        // it keeps its original position.
        db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFav(int postId) {
        db.delete(table, "post_id = ?", new String[]{String.valueOf(postId)});
    }

    public List<Integer> getAllFav() {
        // Ordered by _id, so the oldest favourite comes first.
        return ints("SELECT post_id FROM favorites ORDER BY _id");
    }
}
