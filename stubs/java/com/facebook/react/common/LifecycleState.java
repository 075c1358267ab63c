// Stand-in for React Native's LifecycleState: React Native's Android engine cannot run on this JVM.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
