/*
 * Bridges Android back into the game: doNativeCallback delivers a JSON message to the registered
 * universal listener on the GL thread, and getAppSpm and getAppChannel read the app's manifest
 * meta-data. Both paths go through Cocos2dxActivity.getContext, so they need the game activity to
 * exist.
 */
package com.belsalix.gameclientlib3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppHelper {
    private static final String TAG = "AppHelper";

    /**
     * Hands an {"opcode":..,"data":{..}} JSON string to the game on the GL thread, through the
     * universal listener the game registered with KmsHelper.setKmsUniversalListener (it calls the
     * game's Lua function). With no listener registered the JSON is dropped.
     */
    public static void doNativeCallback(final String json) {
        // The listener is captured here, so the posted call still reaches it even if it is
        // replaced before the GL thread runs.
        final KmsUtil.KmsUniversalListener listener = KmsUtil.getInstance().getKmsUniversalListener();
        if (listener == null) {
            Log.w(TAG, "doNativeCallback: no universal listener, dropped " + json);
            return;
        }
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                listener.kmsUniversalCall(json);
            }
        });
    }

    public static String getAppSpm() {
        return getMetaData("APP_SPM");
    }

    public static String getAppChannel() {
        return getMetaData("APP_CHANNEL");
    }

    /**
     * Returns "" when the key is absent, when metaData is missing or when the package lookup
     * fails; Bundle.getString also gives "" for a value that is not a String.
     */
    private static String getMetaData(String key) {
        Context context = Cocos2dxActivity.getContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString(key, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaData " + key, e);
        }
        return "";
    }
}
