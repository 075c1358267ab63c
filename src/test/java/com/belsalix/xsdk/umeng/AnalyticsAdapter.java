/*
 * Test analytics plug-in under the "umeng" package; all recording behavior comes from
 * RecordingAnalytics, with only the Context constructor supplied.
 */
package com.belsalix.xsdk.umeng;

import android.content.Context;

import com.belsalix.xsdk.RecordingAnalytics;

/** Test plug-in "umeng", loaded as AgentManger.loadPlugin("umeng/AnalyticsAdapter"). */
public class AnalyticsAdapter extends RecordingAnalytics {
    public AnalyticsAdapter(Context context) {
        super(context);
    }
}
