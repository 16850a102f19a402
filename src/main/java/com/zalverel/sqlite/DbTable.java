/*
 * Base for every table wrapper. Each subclass names its table, calls open() to get the writable
 * database from one process-wide SQLiteOpenHelper, and then runs its queries on db. The helper is
 * created lazily from the application context. On first open, onCreate builds all seven tables
 * from SCHEMA. onUpgrade does nothing, so raising the version number alone leaves existing tables
 * as they are.
 */
package com.zalverel.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Base of the tables; all share one database, which close() leaves open. */
public abstract class DbTable {
    /**
     * The UNIQUE post_id columns and the composite keys of posts_categories and cache are what the
     * subclasses' REPLACE and IGNORE conflict modes act on.
     */
    private static final String[] SCHEMA = {
            // column order as Post(Cursor) reads it
            "CREATE TABLE posts (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER UNIQUE, title TEXT,"
                    + " content TEXT, author TEXT, url TEXT, date TEXT, img_url TEXT, img_width INTEGER,"
                    + " img_height INTEGER, sticky TEXT, type TEXT, featured_url TEXT, category_slug TEXT,"
                    + " comments_count INTEGER, saved_time INTEGER, custom1 TEXT, excerpt TEXT)",
            "CREATE TABLE posts_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER, slug TEXT,"
                    + " UNIQUE (post_id, slug))",
            "CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, slug TEXT,"
                    + " list_type TEXT)",
            "CREATE TABLE pages (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, title TEXT, link TEXT,"
                    + " ml_link TEXT, list_type TEXT)",
            "CREATE TABLE urls (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT)",
            "CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id INTEGER UNIQUE)",
            "CREATE TABLE cache (type INTEGER, id INTEGER, content TEXT, PRIMARY KEY (type, id))"};
    /**
     * Static and shared across all table instances; the synchronized helper() guards creation.
     */
    private static SQLiteOpenHelper helper;
    /**
     * Records which context built helper; passing a different context object replaces the helper.
     */
    private static Context helperContext;

    protected final Context context;
    protected final String table;
    /**
     * Null until open() runs; every query method in the subclasses dereferences it.
     */
    protected SQLiteDatabase db;

    DbTable(Context context, String table) {
        this.context = context;
        this.table = table;
    }

    private static synchronized SQLiteOpenHelper helper(Context app) {
        if (helper == null || helperContext != app) {
            helperContext = app;
            helper = new SQLiteOpenHelper(app, "zalverel.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String sql : SCHEMA) {
                        db.execSQL(sql);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper;
    }

    public void open() {
        // Uses the application context so the helper does not hold an activity.
        // getWritableDatabase returns the helper's cached connection, shared by every table, so
        // closing it here would close it for all of them.
        db = helper(context.getApplicationContext()).getWritableDatabase();
    }

    public void close() {
        // the shared database stays open
    }

    public void clearTable() {
        // Deletes every row of this table; PostsTable overrides this.
        db.delete(table, null, null);
    }

    /** The first column of each row as int. */
    List<Integer> ints(String sql, String... args) {
        // An empty result gives an empty list, not null; the cursor is closed before returning.
        List<Integer> list = new ArrayList<>();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            list.add(c.getInt(0));
        }
        c.close();
        return list;
    }
}
