// Stand-in for React Native's NativeModule: React Native's Android engine cannot run on this JVM.
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
