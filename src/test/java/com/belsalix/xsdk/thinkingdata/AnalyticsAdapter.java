package com.belsalix.xsdk.thinkingdata;

import android.content.Context;

import com.belsalix.xsdk.RecordingAnalytics;

import java.util.Hashtable;

/** Test plug-in "thinkingdata": its events carry the default properties set from the game. */
public class AnalyticsAdapter extends RecordingAnalytics {
    public AnalyticsAdapter(Context context) {
        super(context);
    }

    @Override
    public void logEvent(String eventId, Hashtable<String, String> params) {
        Hashtable<String, String> all = new Hashtable<String, String>(DefaultProperties.getDefaultProperties());
        all.putAll(params);
        super.logEvent(eventId, all);
    }
}
