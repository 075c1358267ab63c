/*
 * Queue of log entries that, on report, empties itself into breadcrumbs of the crash plugin
 * registered as "sentry". Without that plugin nothing is dequeued.
 */
package com.rentatro.kms.logdog;

import android.util.Log;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceCrash;

import org.json.JSONException;
import org.json.JSONObject;

public class LastWordsQueue extends LogdogQueue{
    public LastWordsQueue(int maxSize) {
        super(maxSize);
    }

    public void reportLastWords() {
        InterfaceCrash iCrash = AgentManger.getInstance().getCrashPlugin("sentry");
        if (iCrash != null) {
            while (!isEmpty()) {
                try {
                    // Each entry must be JSON text with a "level" field. An entry that fails to
                    // parse is already dequeued, so it is dropped after a warning.
                    JSONObject jObj = new JSONObject(dequeue().toString());
                    iCrash.addBreadcrumb(jObj.toString(4), "logdog", jObj.getString("level"));
                } catch (JSONException e) {
                    Log.w(getClass().getName(), "An error occurred: " + e.getMessage());
                }
            }
        }
    }
}
