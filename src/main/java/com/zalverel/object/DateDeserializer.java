/*
 * Gson adapter that turns a JSON string into a Date through Post.getDateFromRawValue; JSON null,
 * arrays and objects give null without parsing.
 */
package com.zalverel.object;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;

/** Reads "yyyy-MM-dd kk:mm:ss"; anything else gives null. */
public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        return json.isJsonPrimitive() ? Post.getDateFromRawValue(json.getAsString()) : null;
    }
}
