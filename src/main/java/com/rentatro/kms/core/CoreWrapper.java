/*
 * The host calls initKMSModules once with its activity. That call stores the activity for every
 * later static call, then sets up DataUtility, LogdogService and ComplianceService in that order.
 * The compliance result returns through prelaunchFinish, which creates each adapter listed in
 * kms/kmsPkgs.json. The host's own lifecycle methods must call the matching static methods here,
 * which pass each event to every listener the modules added. The JSON file is read on first use
 * and cached; getKmsConfig and getModuleParams read its "kmsConfig" and "moduleParams" objects.
 */
package com.rentatro.kms.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.component.DataUtility;
import com.rentatro.kms.logdog.LogdogService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the KMS modules and holds what they share: the host activity, its lifecycle listeners
 * and the parsed kms/kmsPkgs.json. All state is static; ComplianceService makes a new instance
 * only to call prelaunchFinish.
 */
public class CoreWrapper {

    private static final String TAG = "CoreWrapper";
    private static Activity mActivity;
    private static String mModulesDynamicBundlePath = "";
    private static JSONObject mKmsPkgs;
    /**
     * Each dispatch loop walks a snapshot of this list, so a listener may add or remove listeners
     * while an event is being sent; one added during onResume is first called on the next event.
     */
    private static final List<ActivityListener> mListeners = new CopyOnWriteArrayList<>();

    public CoreWrapper() {
    }

    /**
     * Duplicates are not checked: a listener added twice gets every event twice, and remove takes
     * out only one copy.
     */
    public static void addListener(ActivityListener listener) {
        mListeners.add(listener);
    }

    public static void removeListener(ActivityListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added, on the caller's thread; an exception from
     * one stops the loop, so listeners after it miss that event.
     */
    public static void onResume() {
        for (ActivityListener listener : mListeners) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (ActivityListener listener : mListeners) {
            listener.onPause();
        }
    }

    public static void onStop() {
        for (ActivityListener listener : mListeners) {
            listener.onStop();
        }
    }

    public static void onRestart() {
        for (ActivityListener listener : mListeners) {
            listener.onRestart();
        }
    }

    public static void onDestroy() {
        for (ActivityListener listener : mListeners) {
            listener.onDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityListener listener : mListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onNewIntent(Intent intent) {
        for (ActivityListener listener : mListeners) {
            listener.onNewIntent(intent);
        }
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        for (ActivityListener listener : mListeners) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The path starts empty and is only stored; nothing in this class reads it except the getter.
     */
    public static void setModulesDynamicBundlePath(String path) {
        mModulesDynamicBundlePath = path;
    }

    public static String getModulesDynamicBundlePath() {
        return mModulesDynamicBundlePath;
    }

    /**
     * The activity is stored first: a pass stored earlier is reported inside
     * initComplianceService, and prelaunchFinish then creates the modules with it.
     */
    public static void initKMSModules(Activity activity) {
        mActivity = activity;
        DataUtility.initUtility(activity);
        LogdogService.getInstance().initLogdogService(activity);
        ComplianceService.getInstance().initComplianceService(activity);
    }

    /**
     * Called by ComplianceService through reflection. On a pass, every adapter named in "modules"
     * is created through its (Context) constructor and started with initModule. A pass stored
     * earlier skips the screen that builds the compliance view; the agreement and privacy pages
     * need that view, so it is built here on the game activity when missing.
     */
    public void prelaunchFinish(boolean isSuccess) {
        // A failed result starts nothing, and the modules stay unstarted until a call passes true.
        if (!isSuccess) {
            return;
        }
        ComplianceService.getInstance().initMainView(mActivity);
        try {
            // Expects {"modules":[{"adapter":"fully.qualified.ClassName"}, ...]}; a missing
            // "modules" key, as in the empty object returned when the file cannot be read, throws
            // JSONException and only logs.
            JSONArray modules = getKmsPkgs().getJSONArray("modules");
            for (int i = 0; i < modules.length(); i++) {
                String adapter = modules.getJSONObject(i).getString("adapter");
                // The adapter must have a public constructor taking a Context and must implement
                // ModuleBaseInterface, or the cast throws ClassCastException.
                ModuleBaseInterface module = (ModuleBaseInterface) Class.forName(adapter)
                        .getConstructor(Context.class).newInstance(mActivity);
                module.initModule(mActivity);
            }
        } catch (JSONException | ReflectiveOperationException e) {
            Log.e(TAG, "Failed to start the KMS modules", e);
        }
    }

    /**
     * Every value is copied as a string through optString, so {"a":1,"b":true} gives a="1" and
     * b="true"; a missing "kmsConfig" gives an empty map. A new map is built on each call.
     */
    public static HashMap<String, String> getKmsConfig() {
        HashMap<String, String> config = new HashMap<>();
        JSONObject kmsConfig = getKmsPkgs().optJSONObject("kmsConfig");
        if (kmsConfig != null) {
            Iterator<String> keys = kmsConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                config.put(key, kmsConfig.optString(key));
            }
        }
        return config;
    }

    /**
     * The file is parsed once, so each call returns the same object for a module; null when the
     * module has no params.
     */
    public static JSONObject getModuleParams(String module) {
        JSONObject moduleParams = getKmsPkgs().optJSONObject("moduleParams");
        return moduleParams == null ? null : moduleParams.optJSONObject(module);
    }

    public static String getSPM() {
        return DataUtility.getAppSpm();
    }

    public static String getChannel() {
        return DataUtility.getAppChannel();
    }

    /**
     * Built from the default locale, giving tags such as en-US.
     */
    public static String getLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * ComplianceService reads this flag and shows the compliance screen again when it is set.
     */
    public static void setDebug(boolean isDebug) {
        // Needs initKMSModules to have run, since the preferences come from mActivity. commit
        // writes synchronously, so a read made right after the call sees the new flag.
        SharedPreferences preferences = mActivity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isDebug", isDebug);
        editor.commit();
    }

    /**
     * Read from the activity's assets as DataUtility does, lines joined without separators.
     * Before initKMSModules there is no activity: the failure is logged, an empty object is
     * returned and the next call tries again.
     */
    private static JSONObject getKmsPkgs() {
        if (mKmsPkgs == null) {
            try {
                StringBuilder sb = new StringBuilder();
                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                BufferedReader r = new BufferedReader(new InputStreamReader(mActivity.getAssets().open("kms/kmsPkgs.json")));
                String line;
                while ((line = r.readLine()) != null) {
                    // readLine strips line breaks, so the text is joined with nothing between
                    // lines: whitespace between JSON tokens is unaffected, but a string value
                    // broken over two lines loses its newline.
                    sb.append(line);
                }
                r.close();
                // The cache is set only after the whole file parses, so a malformed file is never
                // cached and each call parses again.
                mKmsPkgs = new JSONObject(sb.toString());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return new JSONObject();
            }
        }
        return mKmsPkgs;
    }
}
