/* Stand-in for the Google Play services Wearable data layer: the key-value content of an item. */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    final Map<String, Object> values = new HashMap<>();

    public void putLong(String key, long value) { values.put(key, value); }

    public void putString(String key, String value) { values.put(key, value); }

    public String getString(String key) { Object v = values.get(key); return v instanceof String ? (String) v : null; }

    public long getLong(String key) { return getLong(key, 0); }

    public long getLong(String key, long fallback) { Object v = values.get(key); return v instanceof Long ? (Long) v : fallback; }
}
