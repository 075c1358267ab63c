/*
 * Test app-linking plug-in whose identity is fixed: name "testlinking", plug-in and SDK version
 * "1.0". It reports every function as unsupported, and jumpApplication, configDeveloperInfo and
 * setDebugMode do nothing. It therefore only serves to be loaded and queried by name.
 */
package com.belsalix.xsdk.testlinking;

import android.content.Context;

import com.belsalix.xsdk.InterfaceLinking;

import java.util.Hashtable;

/** Test plug-in: an app-linking SDK that reports through LinkingWrapper. */
public class LinkingAdapter implements InterfaceLinking {
    public LinkingAdapter(Context context) {
    }

    @Override
    public String getPluginName() {
        return "testlinking";
    }

    @Override
    public String getPluginVersion() {
        return "1.0";
    }

    @Override
    public String getSDKVersion() {
        return "1.0";
    }

    @Override
    public boolean isSupportFunction(String funcName) {
        return false;
    }

    @Override
    public void jumpApplication(Hashtable<String, String> info) {
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> info) {
    }

    @Override
    public void setDebugMode(boolean debugMode) {
    }
}
