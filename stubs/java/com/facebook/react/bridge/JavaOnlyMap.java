// Stand-in for React Native's JavaOnlyMap: React Native's Android engine cannot run on this JVM.
// A WritableMap backed by a LinkedHashMap (insertion order kept).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Getters cast the stored value, so a missing key gives null from getString and getMap but throws
 * from getInt, getDouble and getBoolean; toHashMap also converts nested maps into HashMaps.
 */
public class JavaOnlyMap implements WritableMap {

    private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

    @Override
    public boolean hasKey(String name) {
        return mBackingMap.containsKey(name);
    }

    @Override
    public String getString(String name) {
        return (String) mBackingMap.get(name);
    }

    @Override
    public int getInt(String name) {
        return ((Number) mBackingMap.get(name)).intValue();
    }

    @Override
    public double getDouble(String name) {
        return ((Number) mBackingMap.get(name)).doubleValue();
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mBackingMap.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) mBackingMap.get(name);
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void merge(ReadableMap source) {
        mBackingMap.putAll(((JavaOnlyMap) source).mBackingMap);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> hashMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
            Object value = entry.getValue();
            hashMap.put(entry.getKey(), value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
        }
        return hashMap;
    }

    @Override
    public String toString() {
        return mBackingMap.toString();
    }
}
