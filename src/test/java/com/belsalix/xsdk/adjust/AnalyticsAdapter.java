/*
 * Test analytics plug-in under the "adjust" package; all recording behavior comes from
 * RecordingAnalytics, with only the Context constructor supplied.
 */
package com.belsalix.xsdk.adjust;

import android.content.Context;

import com.belsalix.xsdk.RecordingAnalytics;

/** Test plug-in "adjust", loaded as AgentManger.loadPlugin("adjust/AnalyticsAdapter"). */
public class AnalyticsAdapter extends RecordingAnalytics {
    public AnalyticsAdapter(Context context) {
        super(context);
    }
}
