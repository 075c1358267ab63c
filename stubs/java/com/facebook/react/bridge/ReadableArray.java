// Stand-in for React Native's ReadableArray: React Native's Android engine cannot run on this JVM.
package com.facebook.react.bridge;

public interface ReadableArray {

    int size();

    String getString(int index);
}
