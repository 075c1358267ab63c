// Stand-in for React Native's Arguments: React Native's Android engine cannot run on this JVM, so maps are
// plain Java ones (JavaOnlyMap) instead of native-backed ones.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
