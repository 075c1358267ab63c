// Stand-in for React Native's JavaOnlyArray: React Native's Android engine cannot run on this JVM.
// A ReadableArray backed by an ArrayList; a test playing the JavaScript view builds one with of(...).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {

    private final List<Object> mBackingList;

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(values);
    }

    private JavaOnlyArray(Object... values) {
        mBackingList = new ArrayList<>(Arrays.asList(values));
    }

    @Override
    public int size() {
        return mBackingList.size();
    }

    @Override
    public String getString(int index) {
        return (String) mBackingList.get(index);
    }
}
