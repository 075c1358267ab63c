// Stand-in for React Native's Callback: React Native's Android engine cannot run on this JVM.
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
