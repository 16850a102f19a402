/*
 * Menu link with a url and a title, built from plain values or from JSON.
 */
package com.zalverel.object;

import org.json.JSONException;
import org.json.JSONObject;

/** A link of the menu. */
public class URL {
    public String url;
    public String title;

    public URL(String url, String title) {
        this.url = url;
        this.title = title;
    }

    /**
     * Both keys are required; a missing key throws JSONException.
     */
    public URL(JSONObject json) throws JSONException {
        this(json.getString("url"), json.getString("title"));
    }
}
