/*
 * A menu category that implements Serializable, so it can travel in a Bundle, as CategoryActivity
 * does. It can be built empty, from a name, slug, post list and list type, or from JSON. The JSON
 * constructor reads only id, name and slug, leaving list_type and list_articles null.
 */
package com.zalverel.object;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

public class Category implements Serializable {
    public int id;
    public String name;
    public String slug;
    public String list_type;
    public List<Post> list_articles;
    public boolean loaded;
    public boolean extended_view;

    /**
     * Key names that the JSON constructor reads.
     */
    public static class CATEGORY_FIELDS {
        public static String ID = "id";
        public static String NAME = "name";
        public static String SLUG = "slug";
        public static String LIST_TYPE_MENU = "menu";
    }

    public Category() {
    }

    /**
     * The id stays 0 here, so filterById("0") can match a category built this way.
     */
    public Category(String name, String slug, List<Post> list_articles, String list_type) {
        this.name = name;
        this.slug = slug;
        this.list_articles = list_articles;
        this.list_type = list_type;
    }

    /**
     * getInt and getString throw JSONException when a key is missing or cannot be converted.
     */
    public Category(JSONObject json) throws JSONException {
        this.id = json.getInt(CATEGORY_FIELDS.ID);
        this.name = json.getString(CATEGORY_FIELDS.NAME);
        this.slug = json.getString(CATEGORY_FIELDS.SLUG);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getList_type() {
        return list_type;
    }

    public void setList_type(String list_type) {
        this.list_type = list_type;
    }

    public void setList_articles(List<Post> list_articles) {
        this.list_articles = list_articles;
    }
}
