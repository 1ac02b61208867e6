/*
 * Converts plain Java values to org.json values and back. toJson walks maps, collections and
 * arrays recursively and keeps JSON leaves as they are, while toMap and fromJson recurse the other
 * way and turn JSONObject.NULL back into null. The two directions are not exact inverses: an
 * unknown object becomes its string form, and a Java array comes back as a List.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between plain Java values and org.json values.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Turns maps into JSONObjects, collections and arrays into JSONArrays (deeply), keeps strings, numbers,
     * booleans and org.json values, gives JSONObject.NULL for null and the string form of anything else.
     */
    public static Object toJson(Object value) throws JSONException {
        // Null becomes the JSONObject.NULL sentinel, so a map entry whose value is null stays as
        // an explicit JSON null and is not dropped by JSONObject.put.
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a map holding both the key 1 and the key "1"
                // gives a single JSON key, and whichever entry comes later in iteration wins.
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                json.put(toJson(item));
            }
            return json;
        }
        // Primitive arrays such as int[] are not Collections, so they are read through
        // java.lang.reflect.Array, which boxes each element; new int[]{1, 2} gives [1,2].
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                json.put(toJson(Array.get(value, i)));
            }
            return json;
        }
        // Any other type falls back to its toString, for example an enum constant becomes its
        // name.
        return String.valueOf(value);
    }

    /**
     * Turns a JSONObject into a HashMap, nested objects into HashMaps and arrays into ArrayLists.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is converted by fromJson, so nested objects become HashMaps at every
            // depth, not only at the top level.
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is compared by identity, so a JSON null reaches the map as a Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
