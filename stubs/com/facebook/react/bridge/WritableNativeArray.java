// Stand-in for React Native's WritableNativeArray: holds its values in a list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    @Override public int size() { return values.size(); }
    @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }
    @Override public void pushInt(int value) { values.add(value); }
    @Override public void pushMap(ReadableMap map) { values.add(map); }

    @Override
    public boolean equals(Object other) {
        return other instanceof WritableNativeArray && values.equals(((WritableNativeArray) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
