/*
 * Records every analytics call into the shared static LOG, prefixed with a name taken from the
 * package of the runtime class. A subclass in package ...adjust therefore logs as adjust, so
 * several plug-ins are told apart in one list. LOG is a copy-on-write list, so appends from posted
 * callbacks and reads from the test do not interfere.
 */
package com.belsalix.xsdk;

import android.content.Context;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test plug-in: an analytics SDK from outside this code, named after its package's last part. It
 * reports its init (code 0) as plug-ins do and records every call it gets into LOG.
 */
public class RecordingAnalytics implements InterfaceAnalytics {
    public static final List<String> LOG = new CopyOnWriteArrayList<String>();
    private final String mName;

    public RecordingAnalytics(Context context) {
        String pkg = getClass().getPackage().getName();
        // lastIndexOf gives -1 for a name without dots, and +1 then keeps the whole string;
        // com.belsalix.xsdk gives xsdk.
        mName = pkg.substring(pkg.lastIndexOf('.') + 1);
        // The init report is posted to the GL thread rather than sent here, so it arrives only
        // after construction has returned and the looper runs.
        PluginWrapper.runOnGLThread(() -> PluginWrapper.callback(this, 0, "init success"));
    }

    @Override
    public String getPluginName() {
        return mName;
    }

    @Override
    public String getPluginVersion() {
        return "1.0";
    }

    @Override
    public void login(String userId) {
        LOG.add(mName + ".login(" + userId + ")");
    }

    @Override
    public void logEvent(String eventId, Hashtable<String, String> params) {
        // Copied into a TreeMap so the params print in key order whatever the Hashtable's order,
        // e.g. {gold=9, track_update=b1}.
        LOG.add(mName + ".logEvent(" + eventId + "," + new TreeMap<String, String>(params) + ")");
    }

    @Override
    public void logEventWithJsonString(String eventId, String json) {
        LOG.add(mName + ".logEventWithJsonString(" + eventId + "," + json + ")");
    }

    @Override
    public void logEventWithJsonString(String category, String event, String action) {
        LOG.add(mName + ".logEventWithJsonString(" + category + "," + event + "," + action + ")");
    }

    @Override
    public void setSuperProperties(Hashtable<String, String> properties) {
        LOG.add(mName + ".setSuperProperties(" + new TreeMap<String, String>(properties) + ")");
    }
}
