/*
 * Stand-in for the Titanium host program's KrollDict (Titanium can't be had here): a script's
 * object as a map.
 */
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

public class KrollDict extends HashMap<String, Object> {
    public KrollDict(Map<String, Object> values) {
        super(values);
    }

    public int getInt(String key) {
        return ((Number) get(key)).intValue();
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
