/*
 * Site page, either parsed from a JSON object or rebuilt from a pages row together with its list
 * type. The list type is not read from JSON, so it stays null there until setList_type is called.
 */
package com.zalverel.object;

import org.json.JSONException;
import org.json.JSONObject;

public class Page {
    public int id;
    public String title;
    public String link;
    public String ml_link;
    public String list_type;

    public static class POST_FIELDS {
        public static String ID = "id";
        public static String TITLE = "title";
        public static String LINK = "link";
        public static String ML_LINK = "ml_link";
        /**
         * A value for list_type, not a JSON key like the other constants.
         */
        public static String LIST_TYPE_MENU = "menu";
    }

    public Page(int id, String title, String list_type) {
        this.id = id;
        this.title = title;
        this.list_type = list_type;
    }

    /**
     * id and title are required and throw JSONException when absent; link and ml_link become empty
     * strings when absent.
     */
    public Page(JSONObject json) throws JSONException {
        this.id = json.getInt(POST_FIELDS.ID);
        this.title = json.getString(POST_FIELDS.TITLE);
        this.link = json.optString(POST_FIELDS.LINK);
        this.ml_link = json.optString(POST_FIELDS.ML_LINK);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getMl_link() {
        return ml_link;
    }

    public String getList_type() {
        return list_type;
    }

    public void setList_type(String list_type) {
        this.list_type = list_type;
    }
}
