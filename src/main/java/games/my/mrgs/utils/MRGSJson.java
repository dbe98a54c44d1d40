/*
 * Converts between JSON text and nested MRGSMap and MRGSList values by walking the org.json tree
 * recursively. Parsing maps each JSONObject to an MRGSMap, each JSONArray to an MRGSList and
 * JSONObject.NULL to null. Writing reverses this: any Map becomes an object with stringified keys,
 * any Iterable becomes an array, and null becomes JSONObject.NULL.
 */
package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text to and from MRGSMap and MRGSList.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /** The JSON object as a map, or null when the text isn't one. */
    @Nullable
    public static MRGSMap mapWithString(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** The JSON array as a list, or null when the text isn't one. */
    @Nullable
    public static MRGSList listWithString(String json) {
        try {
            return toList(new JSONArray(json));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        return toJson(map).toString();
    }

    private static MRGSMap toMap(JSONObject object) throws JSONException {
        final MRGSMap map = new MRGSMap();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Values are converted recursively, so {"a":{"b":[1,null]}} becomes a map holding a
            // map that holds the list [1, null].
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static MRGSList toList(JSONArray array) throws JSONException {
        final MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers and booleans pass through as org.json gives them, and only the NULL
        // sentinel becomes a Java null.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            final JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf, so an Integer key 1 is written as "1".
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    // put throws JSONException for a non-finite number such as NaN, which is
                    // rethrown unchecked so stringWithMap declares nothing.
                    throw new IllegalArgumentException(e);
                }
            }
            return object;
        }
        // Map is tested before Iterable, so a value that is both is written as an object.
        if (value instanceof Iterable) {
            final JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Anything else is handed to org.json as is.
        return value == null ? JSONObject.NULL : value;
    }
}
