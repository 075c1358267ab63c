/*
 * Central static hub of the plug-in framework, whose state is shared by every plug-in. The assets
 * config is read lazily on the first getDeveloperInfo or getSupportPlugins call, and only once the
 * Cocos2dx activity context exists; calls before that get empty values, and the read is tried
 * again on the next call. initPlugin builds a plug-in by reflection, and its constructor may
 * itself read the developer info and report an init result through callback. Results reach every
 * ActionCallback through callback, and the lifecycle methods pass each event to every
 * PluginListener.
 */
package com.belsalix.xsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plug-in framework entry: the plug-in list and developer info (assets/xsdk/plugins.properties, read
 * once), plug-in creation, the result callbacks and the activity lifecycle fan-out.
 */
public class PluginWrapper {
    private static final String TAG = "PluginWrapper";
    private static final String CONFIG_FILE = "xsdk/plugins.properties";
    private static final String KEY_PLUGINS = "plugins";

    /**
     * getDeveloperInfo returns this table itself, not a copy, so every plug-in sees the same
     * entries and any change a caller makes.
     */
    private static final Hashtable<String, String> mDeveloperInfo = new Hashtable<String, String>();
    /**
     * Empty until the config is loaded, and also empty when the file has no "plugins" key.
     */
    private static String[] mSupportPlugins = new String[0];
    private static boolean mConfigLoaded = false;

    /**
     * Copy-on-write lists let a callback or listener register another one while a fan-out loop
     * runs; the loop keeps the snapshot it started with. Duplicates are kept, so one registered
     * twice runs twice.
     */
    private static final List<ActionCallback> mCallbacks = new CopyOnWriteArrayList<ActionCallback>();
    private static final List<PluginListener> mListeners = new CopyOnWriteArrayList<PluginListener>();
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private static Cocos2dxGLSurfaceView mGLSurfaceView;
    private static boolean mXSDKInitFinished = false;

    private static Context getContext() {
        return Cocos2dxActivity.getContext();
    }

    /**
     * Key "plugins" is the plug-in list; every other key is developer info. Keys already put into
     * the developer info before the file is read keep their values.
     */
    private static synchronized void loadConfig() {
        // Synchronized, so concurrent first calls read the file only once.
        if (mConfigLoaded) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            Log.w(TAG, "no context yet, " + CONFIG_FILE + " not read");
            return;
        }
        // Set before the read, so a missing or broken file is logged once and later calls see an
        // empty config instead of retrying.
        mConfigLoaded = true;
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            Log.e(TAG, "read " + CONFIG_FILE + " failed", e);
        }
        for (String key : properties.stringPropertyNames()) {
            // Example: "plugins= a, ,b" gives ["a", "b"]; blank entries are dropped, and an empty
            // value gives an empty list.
            String value = properties.getProperty(key).trim();
            if (KEY_PLUGINS.equals(key)) {
                List<String> plugins = new ArrayList<String>();
                for (String name : value.split(",")) {
                    if (!name.trim().isEmpty()) {
                        plugins.add(name.trim());
                    }
                }
                mSupportPlugins = plugins.toArray(new String[0]);
            } else {
                mDeveloperInfo.putIfAbsent(key, value);
            }
        }
    }

    public static Hashtable<String, String> getDeveloperInfo() {
        loadConfig();
        return mDeveloperInfo;
    }

    public static String[] getSupportPlugins() {
        loadConfig();
        return mSupportPlugins;
    }

    /**
     * classPath is "com/belsalix/xsdk/<dir>/<Class>"; the plug-in is built through its (Context)
     * constructor and registered with AgentManger.
     */
    public static void initPlugin(String classPath) {
        // Example: "com/belsalix/xsdk/wechat_onlyshare/ShareAdapter" becomes
        // "com.belsalix.xsdk.wechat_onlyshare.ShareAdapter". A missing class, a missing (Context)
        // constructor or a constructor that throws is logged, and the plug-in is not registered.
        String className = classPath.replace('/', '.');
        try {
            Class<?> pluginClass = Class.forName(className);
            Object plugin = pluginClass.getConstructor(Context.class).newInstance(getContext());
            AgentManger.getInstance().setPlugin(plugin);
        } catch (Exception e) {
            Log.e(TAG, "initPlugin failed: " + className, e);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // Always posted, so the runnable runs later even when the caller is already on the main
        // thread.
        mMainHandler.post(runnable);
    }

    public static void runOnGLThread(Runnable runnable) {
        ((Cocos2dxActivity) getContext()).runOnGLThread(runnable);
    }

    public static void setGLSurfaceView(Cocos2dxGLSurfaceView view) {
        mGLSurfaceView = view;
    }

    /**
     * The engine library (android.app.lib_name) is loaded by Cocos2dxActivity, so the native
     * result calls are made.
     */
    public static boolean isNoJni() {
        return false;
    }

    public static void setCallback(ActionCallback callback) {
        mCallbacks.add(callback);
    }

    /**
     * Runs on the caller's thread; the wrappers post to the GL thread first. An exception from one
     * callback stops the rest.
     */
    public static void callback(Object plugin, int code, String msg) {
        for (ActionCallback callback : mCallbacks) {
            callback.onActionResult(plugin, code, msg);
        }
    }

    /**
     * Every valid plug-in has reported its init result.
     */
    public static void initXSDKFinish() {
        // Only the first call has an effect; later calls do nothing.
        if (!mXSDKInitFinished) {
            mXSDKInitFinished = true;
            Log.i(TAG, "XSDK init finish");
        }
    }

    public static void addListener(PluginListener listener) {
        mListeners.add(listener);
    }

    /**
     * Listeners run in registration order on the caller's thread, and the lifecycle methods below
     * do the same.
     */
    public static void onResume() {
        for (PluginListener listener : mListeners) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : mListeners) {
            listener.onPause();
        }
    }

    public static void onStop() {
        for (PluginListener listener : mListeners) {
            listener.onStop();
        }
    }

    public static void onRestart() {
        for (PluginListener listener : mListeners) {
            listener.onRestart();
        }
    }

    public static void onDestroy() {
        for (PluginListener listener : mListeners) {
            listener.onDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginListener listener : mListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onNewIntent(Intent intent) {
        for (PluginListener listener : mListeners) {
            listener.onNewIntent(intent);
        }
    }
}
