/*
 * Test crash plug-ins that log every reporting call as a text line in the shared static CALLS
 * list, so a test can assert both the order and the arguments of what reached each plug-in. The
 * record method builds each line, and rec prefixes the plug-in name, so the same methods serve the
 * base class as "sentry" and the nested Other as "other". Map arguments are copied into a TreeMap
 * before printing, so the text does not depend on hash order. Tests must clear CALLS themselves
 * between cases, because it is static and only ever grows.
 */
package com.belsalix.xsdk.logdogtest;

import android.content.Context;

import com.belsalix.xsdk.InterfaceCrash;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test crash plug-ins for the logdog tests: CrashRecorder takes the Sentry plug-in's name "sentry",
 * Other is a second crash plug-in. Every call is recorded into CALLS as "name.method(arg|arg...)",
 * maps sorted by key.
 */
public class CrashRecorder implements InterfaceCrash {
    /**
     * Shared by every instance and both plug-in names; a CopyOnWriteArrayList lets calls from
     * other threads be added while a test iterates it without a ConcurrentModificationException.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    public CrashRecorder(Context context) {
    }

    /**
     * Second crash plug-in; it changes only the name, so its lines read "other.method(...)" while
     * it records exactly what the base class records.
     */
    public static class Other extends CrashRecorder {
        public Other(Context context) {
            super(context);
        }

        @Override
        public String getPluginName() {
            return "other";
        }
    }

    /**
     * Joins the arguments with "|" inside parentheses; for example record("sentry.sendEvent", "e",
     * "info", {b=2, a=1}, {}) adds "sentry.sendEvent(e|info|{a=1, b=2}|{})". No arguments give
     * "name()", and a null argument prints as "null".
     */
    public static void record(String call, Object... args) {
        StringBuilder line = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            // Sorting a Map by key fixes the printed entry order, so the expected strings in tests
            // stay stable.
            Object arg = args[i] instanceof Map ? new TreeMap<Object, Object>((Map<?, ?>) args[i]) : args[i];
            line.append(i > 0 ? "|" : "").append(arg);
        }
        CALLS.add(line.append(')').toString());
    }

    /**
     * getPluginName is virtual, so this picks up "other" in the subclass without any extra code.
     */
    private void rec(String method, Object... args) {
        record(getPluginName() + "." + method, args);
    }

    @Override
    public String getPluginName() {
        return "sentry";
    }

    @Override
    public void reportException(Exception ex) {
        rec("reportException", ex);
    }

    @Override
    public void reportMessage(String message) {
        rec("reportMessage", message);
    }

    @Override
    public void addBreadcrumb(String message, String category, String level) {
        rec("addBreadcrumb", message, category, level);
    }

    @Override
    public void setUserIdentifier(String identifier) {
        rec("setUserIdentifier", identifier);
    }

    @Override
    public void setUserInfo(Hashtable<String, String> userInfo) {
        rec("setUserInfo", userInfo);
    }

    @Override
    public void sendEvent(String name, String level, HashMap<String, Object> info, HashMap<String, String> tags) {
        rec("sendEvent", name, level, info, tags);
    }

    // not called by the logdog code
    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
    }

    @Override
    public String getPluginVersion() {
        return "1.0";
    }

    @Override
    public boolean isFunctionSupported(String funcName) {
        return false;
    }

    @Override
    public String getSDKVersion() {
        return "1.0";
    }

    @Override
    public void setCustomKey(Hashtable<String, String> pairs) {
    }

    @Override
    public void setCustomKeys(Hashtable<String, Object> data) {
    }

    @Override
    public void setTags(Hashtable<String, String> tags) {
    }

    @Override
    public void sendEvent(String name, String type) {
    }

    @Override
    public void sendEvent(String name, String key, HashMap<String, Object> pairs) {
    }

    @Override
    public void sendEvent(String name, String label, String phase) {
    }

    @Override
    public void sendEvent(String name, String label, String value, HashMap<String, String> tags) {
    }

    @Override
    public void sendEvent(String name, HashMap<String, Object> pairs) {
    }

    @Override
    public void sendEvent(String name, HashMap<String, Object> pairs, HashMap<String, String> tags) {
    }

    @Override
    public void setDebugMode(boolean debugMode) {
    }
}
