/*
 * Lazy singleton that gives the share plug-in its app id and a place for login responses.
 */
package com.belsalix.xsdk.wechat_onlyshare;

import android.util.Log;

import com.belsalix.xsdk.PluginWrapper;

/**
 * WeChat (share only): the app id from the developer info (WXAppId).
 */
public class SDKWrapper {
    private static final String TAG = "WeChat.SDKWrapper";

    private static SDKWrapper mInstance;

    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    public String getAppId() {
        // Read from the developer info on every call, so it is null when WXAppId is absent from
        // the config.
        return PluginWrapper.getDeveloperInfo().get("WXAppId");
    }

    /**
     * A WeChat login response (2 auth code, 5 error, 6 denied or cancelled). This share-only plug-in
     * has no user plug-in to report it to, so it is logged.
     */
    public void loginResult(int code, String msg) {
        Log.i(TAG, "loginResult: " + code + " " + msg);
    }
}
