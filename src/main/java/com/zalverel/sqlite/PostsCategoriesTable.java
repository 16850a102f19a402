package com.zalverel.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;

import java.util.ArrayList;
import java.util.List;

/** Which stored posts belong to which category slug. */
public class PostsCategoriesTable extends DbTable {
    // posts of a slug, in list order: sticky first, then newest
    private static final String OF_SLUG = " FROM posts p JOIN posts_categories c ON c.post_id = p.post_id"
            + " WHERE c.slug = ? ORDER BY p.sticky DESC, p.date DESC, p.post_id DESC";

    public PostsCategoriesTable(Context context) {
        super(context, "posts_categories");
    }

    public List<PostCategory> getForPostId(int postId) {
        List<PostCategory> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT slug FROM posts_categories WHERE post_id = ? ORDER BY _id",
                new String[]{String.valueOf(postId)});
        while (c.moveToNext()) {
            list.add(new PostCategory(c.getString(0)));
        }
        c.close();
        return list;
    }

    /** The stored posts of a category slug from offset on; null when there are none. */
    public List<Post> getPostsForCategoryId(String categorySlug, Integer offset) {
        List<Post> list = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT p.*" + OF_SLUG + " LIMIT -1 OFFSET ?",
                new String[]{String.valueOf(categorySlug), String.valueOf(offset == null ? 0 : offset)});
        while (c.moveToNext()) {
            list.add(new Post(c, context));
        }
        c.close();
        return list.isEmpty() ? null : list;
    }

    /** How many stored posts of the slug lie from offset on. */
    public int getNoPostsForCategorySlug(String categorySlug, Integer offset) {
        long n = DatabaseUtils.longForQuery(db, "SELECT COUNT(*)" + OF_SLUG, new String[]{String.valueOf(categorySlug)});
        return (int) Math.max(0, n - (offset == null ? 0 : offset));
    }

    public List<Integer> getPostIdsForCategorySlug(String slug) {
        List<Integer> ids = ints("SELECT p.post_id" + OF_SLUG, String.valueOf(slug));
        return ids.isEmpty() ? null : ids;
    }
}
