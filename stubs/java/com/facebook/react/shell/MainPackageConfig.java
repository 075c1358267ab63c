// Stand-in for React Native's MainPackageConfig: React Native's Android engine cannot run on this JVM.
// The code only passes it (null) to MainReactPackage.
package com.facebook.react.shell;

public class MainPackageConfig {
}
