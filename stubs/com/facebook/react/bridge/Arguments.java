// Stand-in for React Native's Arguments: builds bridge maps and arrays from Java collections.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Null gives an empty array: the app hands over list fields that it keeps null. */
    public static WritableNativeArray makeNativeArray(List objects) {
        WritableNativeArray array = new WritableNativeArray();
        if (objects == null) {
            return array;
        }
        for (Object value : objects) {
            array.values.add(convert(value));
        }
        return array;
    }

    /** Null gives an empty map: the app hands over map fields that it keeps null. */
    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        if (objects == null) {
            return map;
        }
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            map.values.put(entry.getKey(), convert(entry.getValue()));
        }
        return map;
    }

    private static Object convert(Object value) {
        if (value instanceof Map) {
            return makeNativeMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            return makeNativeArray((List) value);
        }
        if (value instanceof Object[]) {
            return makeNativeArray(java.util.Arrays.asList((Object[]) value));
        }
        // Any other value is kept as it is here; React Native throws IllegalArgumentException for
        // a type it cannot convert.
        return value;
    }
}
