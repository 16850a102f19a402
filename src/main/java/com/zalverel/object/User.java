/*
 * Post author with a name and an email, built from JSON, where missing keys become empty strings,
 * or from the Gson text stored in the posts table's author column.
 */
package com.zalverel.object;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.Serializable;

public class User implements Serializable {
    public String name;
    public String email;

    public User() {
    }

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public User(JSONObject json) {
        this(json.optString("name"), json.optString("email"));
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /** The text form stored in the posts table; read back by decodeForSQLite. */
    public String encodeForSQLite() {
        return new Gson().toJson(this);
    }

    /**
     * Empty or null text, which PostsTable writes for a post without author, gives null instead of
     * a User.
     */
    public static User decodeForSQLite(String str) {
        return (str == null || str.isEmpty()) ? null : new Gson().fromJson(str, User.class);
    }
}
