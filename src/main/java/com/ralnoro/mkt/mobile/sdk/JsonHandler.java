/*
 * Wraps one Gson instance so that objects are read from and written to JSON strings or streams
 * with a single date format. Dates go through a nested adapter that writes them as UTC text with
 * millisecond precision and parses the same pattern back.
 */
package com.ralnoro.mkt.mobile.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JsonHandler {

    private GsonBuilder builder = null;
    private Gson  gson    = null;

    public JsonHandler() {
        this.builder = new GsonBuilder();
        // Registering the adapter for Date makes every Date value in serialized objects use the
        // UTC pattern instead of Gson's default date format.
        this.builder.registerTypeAdapter(Date.class, new GmtDateTypeAdapter());

        this.gson = this.builder.create();
    }

    public Object fromJsonReader(Reader in, Type type) {
        return this.gson.fromJson(in, type);
    }

    public Object fromJsonString(String json, Type type) {
        return this.gson.fromJson(json, type);
    }

    public String toJsonString(Object src) {
        return this.gson.toJson(src);
    }

    public void toJsonWriter(Object src, Writer writer) {
        this.gson.toJson(src, writer);
    }

    private static class GmtDateTypeAdapter
        implements JsonSerializer, JsonDeserializer {

        /**
         * The pattern ends in a literal Z; the constructor sets the formatter to UTC, so that Z
         * matches the time that is written.
         */
        private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        private GmtDateTypeAdapter() {
            this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public JsonElement serialize(Object o, Type type, JsonSerializationContext jsonSerializationContext) {
            return serializeDate((Date) o, type, jsonSerializationContext);
        }

        @Override
        public synchronized Date deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                // SimpleDateFormat keeps parse and format state in the instance, so every use of
                // the shared formatter is serialized.
                synchronized (this.dateFormat) {
                    return this.dateFormat.parse(json.getAsString());
                }
            } catch (ParseException e) {
                // Text that does not match the pattern is reported as a JsonSyntaxException
                // carrying the rejected string.
                throw new JsonSyntaxException(json.getAsString(), e);
            }

        }

        public synchronized JsonElement serializeDate(Date src, Type typeOfSrc,
                                              JsonSerializationContext context) {

            JsonPrimitive primitive;

            synchronized (this.dateFormat) {
                String dateFormatAsString = this.dateFormat.format(src);
                primitive = new JsonPrimitive(dateFormatAsString);
            }

            return primitive;
        }
    }
}
