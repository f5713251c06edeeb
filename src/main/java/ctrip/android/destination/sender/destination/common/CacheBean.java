/*
 * Process-wide cache in two levels: a group name selects an inner map, and a key selects the value
 * within it.
 */
package ctrip.android.destination.sender.destination.common;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of values by group and key, for the life of the process.
 */
public class CacheBean {

    /**
     * Plain HashMaps, touched only inside the synchronized methods below, which lock on the class.
     */
    private static final Map<String, Map<String, Object>> CACHE = new HashMap<>();

    /**
     * Returns null for a missing group, a missing key, or a stored null alike.
     */
    public static synchronized Object getParam(String group, String key) {
        Map<String, Object> values = CACHE.get(group);
        return values == null ? null : values.get(key);
    }

    /**
     * Creates the group's map on first use; storing under an existing key replaces the old value.
     */
    public static synchronized void putParam(String group, String key, Object value) {
        Map<String, Object> values = CACHE.get(group);
        if (values == null) {
            values = new HashMap<>();
            CACHE.put(group, values);
        }
        values.put(key, value);
    }
}
