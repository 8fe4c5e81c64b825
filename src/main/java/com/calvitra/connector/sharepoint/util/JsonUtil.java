package com.calvitra.connector.sharepoint.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values out of SharePoint's verbose JSON answers.
 */
public class JsonUtil {

    /**
     * The key under which a file's Properties answer carries its content hash.
     */
    public static final String FILE_HASH_KEY = "vti_x005f_filehash";

    private JsonUtil() {
    }

    /**
     * Gives the hash from a file's Properties answer, {"d":{...}}, or null when it has none.
     */
    public static String extractHashFromProperties(JSONObject properties) {
        // Throws when "d" is missing. An absent or JSON-null hash gives null.
        return properties.getJSONObject("d").optString(FILE_HASH_KEY, null);
    }

    /**
     * Gives every string value of the key at any depth, inside arrays too; JSON nulls are skipped.
     */
    public static List<String> getValuesInObject(JSONObject jsonObject, String key) {
        List<String> values = new ArrayList<>();
        collectValues(jsonObject, key, values);
        return values;
    }

    private static void collectValues(Object node, String key, List<String> values) {
        if (node instanceof JSONObject object) {
            for (String name : object.keySet()) {
                Object value = object.get(name);
                // When the key matches but its value is not a string, the value is searched
                // further, so nested matches are still collected. JSONObject.NULL and numbers
                // under the key are neither kept nor searched.
                if (name.equals(key) && value instanceof String text) {
                    values.add(text);
                } else {
                    collectValues(value, key, values);
                }
            }
        } else if (node instanceof JSONArray array) {
            for (Object item : array) {
                collectValues(item, key, values);
            }
        }
    }
}
