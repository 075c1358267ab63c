// Stand-in for React Native's WritableMap: React Native's Android engine cannot run on this JVM.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {

    void putString(String key, String value);

    void putInt(String key, int value);

    void putMap(String key, ReadableMap value);

    void merge(ReadableMap source);
}
