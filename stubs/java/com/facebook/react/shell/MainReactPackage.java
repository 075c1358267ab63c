// Stand-in for React Native's MainReactPackage: React Native's Android engine cannot run on this JVM, and
// the code needs none of its core modules.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class MainReactPackage implements ReactPackage {

    public MainReactPackage(MainPackageConfig config) {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Returns no module and ignores the config, where React Native's package returns its core
        // modules.
        return Collections.emptyList();
    }
}
