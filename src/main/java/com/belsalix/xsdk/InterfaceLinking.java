/*
 * Contract for plugins that jump to another application; AgentManger stores them by getPluginName,
 * and LinkingWrapper relays their results.
 */
package com.belsalix.xsdk;

import java.util.Hashtable;

public interface InterfaceLinking {
    int PluginType = 14;

    void jumpApplication(Hashtable<String, String> info);

    String getPluginVersion();

    String getSDKVersion();

    boolean isSupportFunction(String funcName);

    String getPluginName();

    void configDeveloperInfo(Hashtable<String, String> info);

    void setDebugMode(boolean debugMode);
}
