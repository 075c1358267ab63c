/*
 * Contract for crash-reporting plugins. AgentManger registers them by getPluginName and sends them
 * exceptions, messages, breadcrumbs, user data and events.
 */
package com.belsalix.xsdk;

import java.util.HashMap;
import java.util.Hashtable;

public interface InterfaceCrash {

    int PluginType = 128;

    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    String getPluginVersion();

    boolean isFunctionSupported(String funcName);

    String getSDKVersion();

    /**
     * This value is the key in AgentManger's crash table, so it must be non-null and distinct for
     * each plugin.
     */
    String getPluginName();

    void reportException(Exception ex);

    void reportMessage(String message);

    void addBreadcrumb(String message, String category, String breadcrumbType);

    void setCustomKey(Hashtable<String, String> key_value_pairs);

    void setCustomKeys(Hashtable<String, Object> extra_data);

    void setTags(Hashtable<String, String> tags);

    void setUserIdentifier(String identifier);

    void setUserInfo(Hashtable<String, String> user_info);

    void sendEvent(String name, String type);

    void sendEvent(String name, String key, HashMap<String, Object> key_value_pairs);

    /**
     * The sendEvent overloads differ only by parameter types, so a call that passes null for a
     * string or map may be ambiguous at compile time and need a cast.
     */
    void sendEvent(String name, String key, HashMap<String, Object> key_value_pairs, HashMap<String, String> timedEvents);

    void sendEvent(String name, String timedEventLabel, String timedEventPhase);

    void sendEvent(String name, String label, String value, HashMap<String, String> timedEvents);

    void sendEvent(String name, HashMap<String, Object> key_value_pairs);

    void sendEvent(String name, HashMap<String, Object> key_value_pairs, HashMap<String, String> timedEvents);

    void setDebugMode(boolean debugMode);
}
