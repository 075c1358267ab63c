// Stand-in for the react-native-webview package's RNCWebViewPackage: React Native's Android engine cannot run on this JVM,
// and the code needs none of the package's native modules.
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class RNCWebViewPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Returns no module, where the real package returns its web view module.
        return Collections.emptyList();
    }
}
