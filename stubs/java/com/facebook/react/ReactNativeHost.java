// Stand-in for React Native's ReactNativeHost: React Native's Android engine cannot run on this JVM.
// The code only names it as a parameter type.
package com.facebook.react;

public abstract class ReactNativeHost {
}
