package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/** Reads a video as its url, or an object with a "url". */
public class VideoDeserializer implements JsonDeserializer<Video> {
    @Override
    public Video deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json.isJsonObject() && json.getAsJsonObject().has("url")) {
            json = json.getAsJsonObject().get("url");
        }
        return json.isJsonPrimitive() ? new Video(json.getAsString()) : null;
    }
}
