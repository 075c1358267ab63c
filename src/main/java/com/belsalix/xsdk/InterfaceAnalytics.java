/*
 * Contract for analytics plug-ins such as the adapter in the thinkingdata package, which sends
 * every event together with the login user id and the super properties.
 */
package com.belsalix.xsdk;

import java.util.Hashtable;

public interface InterfaceAnalytics {

    String getPluginName();

    String getPluginVersion();

    void login(String userId);

    void logEvent(String eventId, Hashtable<String, String> params);

    void logEventWithJsonString(String eventId, String json);

    void logEventWithJsonString(String category, String event, String action);

    void setSuperProperties(Hashtable<String, String> properties);
}
