/*
 * Wraps MiCommplatform in a singleton that is created lazily and remembers three things: whether
 * init succeeded, whether a login succeeded, and the last user id. initSDK runs before userLogin.
 * Both report to an ILoginCallback with the SDK's code, and success means the code equals
 * CODE_SUCCESS. The plug-in name and both version strings are fixed constants.
 */
package com.belsalix.xsdk.xiaomi;

import android.app.Activity;
import android.util.Log;

import com.belsalix.xsdk.ILoginCallback;
import com.belsalix.xsdk.InterfaceIAP;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;

import java.util.Hashtable;

/**
 * Xiaomi game-centre SDK: init with the developer info (MiAppId, MiAppKey) and the account login.
 */
public class SDKWrapper {
    private static final String TAG = "Xiaomi.SDKWrapper";
    private static final String PLUGIN_NAME = "xiaomi";
    private static final String PLUGIN_VERSION = "1.0.0";
    private static final String SDK_VERSION = "3.3.5";

    private static SDKWrapper mInstance;

    private boolean mInited = false;
    private boolean mLoggedIn = false;
    /**
     * Empty until a login succeeds.
     */
    private String mUserId = "";

    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    /**
     * The init result goes to callback; false when the developer info has no MiAppId or MiAppKey.
     */
    public boolean initSDK(Activity activity, Hashtable<String, String> devInfo, InterfaceIAP iap, ILoginCallback callback) {
        String appId = devInfo.get("MiAppId");
        String appKey = devInfo.get("MiAppKey");
        if (appId == null || appKey == null) {
            Log.e(TAG, "MiAppId or MiAppKey missing");
            // Returning false means no callback fires. The true return below only means the
            // callback was told the outcome, even when init failed.
            return false;
        }
        int code = MiCommplatform.getInstance().init(activity, appId, appKey);
        // Overwritten on every call, so a later failed init clears an earlier success.
        mInited = code == MiCommplatform.CODE_SUCCESS;
        if (mInited) {
            callback.onSuccessed(code, "init success");
        } else {
            callback.onFailed(code, "MiCommplatform init failed: " + code);
        }
        return true;
    }

    public boolean isInited() {
        return mInited;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * The result arrives later in the listener, and mLoggedIn and mUserId change only there.
     */
    public void userLogin(Activity activity, final ILoginCallback callback) {
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, String uid) {
                if (code == MiCommplatform.CODE_SUCCESS) {
                    mLoggedIn = true;
                    mUserId = uid;
                    callback.onSuccessed(code, uid);
                } else {
                    // A failed login clears the flag but keeps the user id from the previous
                    // login.
                    mLoggedIn = false;
                    callback.onFailed(code, "login failed: " + code);
                }
            }
        });
    }

    public String getUserId() {
        return mUserId;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getPluginName() {
        return PLUGIN_NAME;
    }
}
