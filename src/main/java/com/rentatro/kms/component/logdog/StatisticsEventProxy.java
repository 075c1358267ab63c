/*
 * A lazily created single instance wraps one StatisticsClient set up with fixed module and
 * submodule info, and passes user info, the user identifier and events straight through to it.
 */
package com.rentatro.kms.component.logdog;

import com.rentatro.kms.logdog.StatisticsClient;
import com.rentatro.kms.logdog.StatisticsEventInfo;

import java.util.HashMap;
import java.util.Hashtable;

public class StatisticsEventProxy {
    static StatisticsEventProxy instance;
    StatisticsClient statisticsClient;
    public  static StatisticsEventProxy getInstance() {
        if (instance == null) {
            instance = new StatisticsEventProxy();
        }
        return instance;
    }

    /**
     * The client gets module name, module version and submodule name entries; the version string
     * matches the one ComponentAttribute reports.
     */
    private StatisticsEventProxy() {
        HashMap<String, String> info = new HashMap<>();
        info.put("module.name", "KMS");
        info.put("module.version", "1.2.30");
        info.put("submodule.name", "component");
        this.statisticsClient = new StatisticsClient(info);
    }

    public void setUserInfo(Hashtable<String, String> userInfo)
    {
        this.statisticsClient.setUserInfo(userInfo);
    }

    public void setUserInfo(String key, String value)
    {
        this.statisticsClient.setUserInfo(key, value);
    }

    public void sendEvent(StatisticsEventInfo eventInfo)
    {
        this.statisticsClient.sendEvent(eventInfo);
    }

    public void setUserIdentifier(String userIdentifier)
    {
        this.statisticsClient.setUserIdentifier(userIdentifier);
    }
}
