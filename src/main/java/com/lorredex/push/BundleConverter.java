/*
 * Turns Android Bundles into plain maps or JSON objects, and turns parsed JSON back into maps,
 * lists and plain values. toJson sends each value through wrapValue, which calls arrayToJson for
 * arrays, and arrayToJson calls wrapValue back for each element. fromJson and listFromJson recurse
 * the same way through nested JSON. Datetime values become their millisecond long on both Bundle
 * paths. No state is kept between calls.
 */
package com.lorredex.push;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BundleConverter {

    /**
     * A null Bundle gives null. Only a top-level Datetime is converted; every other value, nested
     * Bundles and arrays included, goes into the map unchanged.
     */
    static Map<String, Object> toMap(Bundle data) {
        if(data==null)
            return null;
        Map<String, Object> map = new HashMap<String, Object>();
        Set<String> keys = data.keySet();
        for(String key:keys) {
            Object value = data.get(key);
            if(value instanceof Datetime){
                map.put(key, ((Datetime) value).getTime());
            }
            else {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * A null Bundle gives null. A key is left out of the result when put throws, and also when
     * wrapValue returns null, since JSONObject.put with a null value removes the key.
     */
    static JSONObject toJson(Bundle data){
        if(data==null)
            return null;
        JSONObject jsonData = new JSONObject();
        for (String key : data.keySet()) {
            try {
                jsonData.put(key, BundleConverter.wrapValue(data.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonData;
    }

    /**
     * The checks run in order. Null becomes JSONObject.NULL, and JSON values, collections, maps,
     * arrays, boxed primitives and strings are handled first. Any other java.* object becomes its
     * toString(), so a java.util.Date gives its text rather than millis. A Datetime gives
     * getTime(). Anything else, such as a nested Bundle, gives null, and so does any exception.
     */
    private static Object wrapValue(Object object) {
        if (object == null) {
            return JSONObject.NULL;
        }
        if (object instanceof JSONArray || object instanceof JSONObject) {
            return object;
        }
        if (object.equals(JSONObject.NULL)) {
            return object;
        }
        try {
            if (object instanceof Collection) {
                return new JSONArray((Collection) object);
            } else if (object.getClass().isArray()) {
                return BundleConverter.arrayToJson(object);
            }
            if (object instanceof Map) {
                return new JSONObject((Map) object);
            }
            if (object instanceof Boolean ||
                    object instanceof Byte ||
                    object instanceof Character ||
                    object instanceof Double ||
                    object instanceof Float ||
                    object instanceof Integer ||
                    object instanceof Long ||
                    object instanceof Short ||
                    object instanceof String) {
                return object;
            }
            if (object.getClass().getPackage().getName().startsWith("java.")) {
                return object.toString();
            } else if(object instanceof Datetime){
                return ((Datetime)object).getTime();
            }
            return null;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Throws for a non-array. Each element goes through wrapValue, so an int[] {1, 2} gives [1,2]
     * and a null element gives JSONObject.NULL.
     */
    static JSONArray arrayToJson(Object array) throws JSONException {
        JSONArray json = new JSONArray();
        Class<?> classType = array.getClass();
        if (!classType.isArray()) {
            throw new JSONException("Not a primitive array: " + classType);
        }
        int length = Array.getLength(array);
        for (int i = 0; i < length; ++i) {
            json.put(BundleConverter.wrapValue(Array.get(array, i)));
        }
        return json;
    }


    /**
     * Converts a JSON value into maps, lists and plain values; JSONObject.NULL becomes null.
     */
    static Object fromJson(Object o) throws JSONException {
        if (o == JSONObject.NULL) {
            return null;
        }
        else if (o instanceof JSONObject) {
            JSONObject json = (JSONObject) o;

            Map<String, Object> map = new HashMap<String, Object>();

            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                value = fromJson(value);
                map.put(key, value);
            }

            return map;
        } else if (o instanceof JSONArray) {
            return listFromJson((JSONArray) o);
        } else {
            return o;
        }
    }

    /**
     * Returns a list containing the elements copied from the given JSONArray.
     */
    private static List listFromJson(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(BundleConverter.fromJson(array.get(i)));
        }
        return list;
    }
}
