// Stand-in for CodePush (react-native-code-push): React Native's Android engine cannot run on this JVM, so
// no update is ever checked for or downloaded; the bundle is always the one shipped in assets.
// The 5-argument constructor takes the version as a String, as the code calls it.
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class CodePush implements ReactPackage {

    private static final String ASSETS_BUNDLE_PREFIX = "assets://";

    public CodePush(String deploymentKey, Context context, boolean isDebugMode, String serverUrl, String version) {
    }

    /** With no downloaded update the bundle is the asset itself. */
    public static String getJSBundleFile(String assetsBundleFileName) {
        return ASSETS_BUNDLE_PREFIX + assetsBundleFileName;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Returns no module, where the real package returns the modules its JavaScript side calls
        // for updates.
        return Collections.emptyList();
    }
}
