/*
 * Holds default tags and user info for error reporting and forwards them to crash plugins. User
 * info set as a whole table goes to every crash plugin. Single entries, the user identifier and
 * events go only to the plugin stored under "sentry". sendEvent fills defaults into the event,
 * merges in the client's tags and adds the error code as a tag before sending.
 */
package com.rentatro.kms.logdog;

import android.util.Log;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceCrash;

import java.util.HashMap;
import java.util.Hashtable;

public class StatisticsClient {
    HashMap<String, String> tags;
    Hashtable<String,String> userInfo = new Hashtable<>();

    public StatisticsClient() {
        tags = new HashMap<>();
    }

    public StatisticsClient(HashMap<String, String> tags) {
        this.tags = tags;
    }

    public void setUserInfo(Hashtable<String,String> userInfo) {
        this.userInfo = userInfo;
        Hashtable<String, InterfaceCrash> crashPlugins =  AgentManger.getInstance().getCrashPlugins();
        if (crashPlugins != null && !crashPlugins.isEmpty()){
            for (InterfaceCrash crashPlugin : crashPlugins.values()) {
                if (crashPlugin != null){
                    crashPlugin.setUserInfo(userInfo);
                }
            }
        }
    }

    /**
     * Hashtable rejects null keys and values, so both must be non-null; an existing value for the
     * key is replaced, and the whole table is resent.
     */
    public void setUserInfo(String key, String value) {
        if (userInfo.get(key) != null) {
            userInfo.remove(key);
        }
        userInfo.put(key, value);
        InterfaceCrash crashPlugin = AgentManger.getInstance().getCrashPlugin("sentry");
        if (crashPlugin != null) {
            crashPlugin.setUserInfo(userInfo);
        }
    }

    public void setUserIdentifier(String value){
        InterfaceCrash crashPlugin = AgentManger.getInstance().getCrashPlugin("sentry");
        if (crashPlugin != null) {
            crashPlugin.setUserIdentifier(value);
        }
    }

    public void setTag(String key, String value) {
        if (tags.get(key) != null) {
            tags.remove(key);
        }
        tags.put(key, value);
    }

    public void setTags(HashMap<String, String> tags) {
        this.tags = tags;
    }

    /**
     * An event needs a non-empty errorCode, otherwise it is only logged; for example, errorCode
     * "E42" with no name becomes "error.code:E42". Defaults for level and details are filled only
     * when the "sentry" plugin exists, and they change the info that was passed in.
     */
    public void sendEvent(StatisticsEventInfo info) {
        if (info.errorCode != null && !info.errorCode.isEmpty()) {
            if (info.eventName == null || info.eventName.isEmpty()) {
                info.eventName = "error.code:" + info.errorCode;
            }
            InterfaceCrash crashPlugin = AgentManger.getInstance().getCrashPlugin("sentry");
            if (crashPlugin != null) {
                if (info.level == null || info.level.isEmpty()) {
                    info.level = "info";
                }
                if (info.eventInfo == null) {
                    info.eventInfo = new HashMap<>();
                }
                if (info.tags == null) {
                    // Without event tags the client's own map is used, so the error.code entry
                    // added below is also written into the client's tags.
                    info.tags = this.tags;
                } else {
                    // Client tags with non-empty values overwrite event tags that have the same
                    // key.
                    for (String key : this.tags.keySet()) {
                        String value = this.tags.get(key);
                        if (value != null && !value.isEmpty()) {
                            info.tags.put(key, value);
                        }
                    }
                }
                info.tags.put("error.code", info.errorCode);
                crashPlugin.sendEvent(info.eventName, info.level, info.eventInfo, info.tags);
            }
        } else {
            Log.w(this.getClass().getName(), "errorCode is null or empty");
        }
    }

}
