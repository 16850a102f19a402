/*
 * Stores posts for offline reading, one row per post id, and keeps the post-to-slug links in
 * posts_categories. insertPostWithCheck flattens a Post into the schema's columns and picks its
 * list image with Image.of. getPostsById rebuilds a Post from a row, and getFavoritePosts applies
 * it to the ids from FavoritesTable.
 */
package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.object.PostCategory;
import com.zalverel.object.PostListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PostsTable extends DbTable {

    public PostsTable(Context context) {
        super(context, "posts");
    }

    /** Favourite posts are kept, so the Favorites screen still lists them. */
    @Override
    public void clearTable() {
        // The subquery reads favorites at delete time; posts_categories links are left in place,
        // so posts that are kept still belong to their slugs.
        db.delete(table, "post_id NOT IN (SELECT post_id FROM favorites)", null);
    }

    /** Inserts the post, or replaces the stored one with the same id, and links its categories. */
    public long insertPostWithCheck(Post post, String categorySlug) {
        ContentValues v = new ContentValues();
        v.put("post_id", post.id);
        v.put("title", post.title);
        v.put("content", post.content);
        // The author is stored as Gson text, and "" marks no author; User.decodeForSQLite turns ""
        // back into null.
        v.put("author", post.author == null ? "" : post.author.encodeForSQLite());
        v.put("url", post.url);
        // Writes the same "yyyy-MM-dd kk:mm:ss" text the date deserializer reads; Locale.US keeps
        // the digits ASCII whatever the device locale.
        v.put("date", post.date == null ? "" : new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US).format(post.date));
        Image.ImageStructure img = Image.of(post);
        // With no image, or a chosen size without url, "" and 0x0 are stored instead of nulls.
        boolean hasImg = img != null && img.url != null;
        v.put("img_url", hasImg ? img.url : "");
        v.put("img_width", hasImg ? img.width : 0);
        v.put("img_height", hasImg ? img.height : 0);
        v.put("sticky", String.valueOf(post.sticky));
        v.put("type", post.type);
        // Takes only the featured image's big_thumb url, independent of which image img_url holds.
        v.put("featured_url", post.featuredImage == null || post.featuredImage.getBig_thumb() == null ? null : post.featuredImage.getBig_thumb().url);
        v.put("category_slug", categorySlug);
        v.put("comments_count", post.comments_count);
        // Epoch milliseconds of this save; a replace refreshes it.
        v.put("saved_time", System.currentTimeMillis());
        v.put("custom1", post.custom1);
        v.put("excerpt", post.excerpt);
        // REPLACE deletes any row with the same UNIQUE post_id and inserts a fresh one, so _id
        // changes and every column is rewritten; returns the new rowid or -1.
        long row = db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);

        List<String> slugs = new ArrayList<>();
        if (post.list_categories != null) {
            for (PostCategory c : post.list_categories) {
                slugs.add(c.getSlug());
            }
        }
        // Links the slug the post was fetched under as well as its own categories. Null slugs are
        // skipped by the check below, and repeated pairs are skipped by CONFLICT_IGNORE on
        // UNIQUE(post_id, slug).
        slugs.add(categorySlug);
        for (String slug : slugs) {
            if (slug != null) {
                ContentValues link = new ContentValues();
                link.put("post_id", post.id);
                link.put("slug", slug);
                db.insertWithOnConflict("posts_categories", null, link, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        return row;
    }

    public Post getPostsById(int postId) {
        Cursor c = db.rawQuery("SELECT * FROM posts WHERE post_id = ?", new String[]{String.valueOf(postId)});
        // Only the first row is read; post_id is UNIQUE, so at most one matches.
        Post post = c.moveToFirst() ? new Post(c, context) : null;
        c.close();
        return post;
    }

    public void updateImageSize(int postId, int width, int height) {
        ContentValues v = new ContentValues();
        v.put("img_width", width);
        v.put("img_height", height);
        // An id with no stored row leaves the table unchanged.
        db.update(table, v, "post_id = ?", new String[]{String.valueOf(postId)});
    }

    public List<PostListItem> getFavoritePosts(List<Integer> ids) {
        List<PostListItem> list = new ArrayList<>();
        // Ids whose post row is missing are skipped, so the result can be shorter than ids; order
        // follows ids.
        for (Integer id : ids) {
            Post post = getPostsById(id);
            if (post != null) {
                list.add(new PostListItem(post));
            }
        }
        return list;
    }
}
