/*
 * Gson adapter for one image size. A JSON primitive becomes a url with zero width and height. An
 * object is read key by key, and a missing or JSON-null url stays null. Any other JSON gives null.
 * Widths and heights that cannot be read as int become 0 through size().
 */
package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/** Reads an image size {"url","width","height"} (sizes as numbers or text) or a bare url. */
public class ImageDeserializer implements JsonDeserializer<Image.ImageStructure> {
    @Override
    public Image.ImageStructure deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json.isJsonPrimitive()) {
            return new Image.ImageStructure(json.getAsString(), 0, 0);
        }
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject o = json.getAsJsonObject();
        JsonElement url = o.get("url");
        return new Image.ImageStructure(url == null || url.isJsonNull() ? null : url.getAsString(), size(o, "width"), size(o, "height"));
    }

    /**
     * o.get returns null for a missing key, so getAsInt throws NullPointerException; that and the
     * exception thrown for text such as "auto" both map to 0.
     */
    private static int size(JsonObject o, String key) {
        try {
            return o.get(key).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
