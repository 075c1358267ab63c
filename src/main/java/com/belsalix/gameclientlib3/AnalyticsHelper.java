/*
 * Forwards analytics calls to the plugins registered with the agent manager, first turning a JSON
 * object string into a flat string table. Login and the general event methods skip the plugin
 * stored under the key "adjust", while logEventAdjust sends only to that plugin, so each event
 * reaches either the general plugins or that single one. Default properties go to
 * DefaultProperties instead of to the plugins.
 */
package com.belsalix.gameclientlib3;

import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.belsalix.xsdk.thinkingdata.DefaultProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsHelper {
    public static void login(String userId) {

        for (Map.Entry<String, InterfaceAnalytics> entry : AgentManger.getInstance().getAnalyticsPlugins().entrySet()) {
            if (entry.getKey().equals("adjust")){
                continue;
            }
            entry.getValue().login(userId);
        }
    }

    public static void setDefaultProperties(String jsonProperties) {
        Hashtable<String, String> properties = parseJson(jsonProperties);

        DefaultProperties.setDefaultProperties(properties);
    }
    /**
     * Same path as logEventWithJsonString: the JSON is parsed once, and that one table is shared
     * by every plugin not stored under "adjust".
     */
    public static void logEvent(String eventName, String jsonProperties) {
        Hashtable<String, String> properties = parseJson(jsonProperties);
        for (Map.Entry<String, InterfaceAnalytics> entry : AgentManger.getInstance().getAnalyticsPlugins().entrySet()) {
            if (entry.getKey().equals("adjust")){
                continue;
            }
            entry.getValue().logEvent(eventName, properties);
        }
    }

    public static void logEventWithJsonString(String eventName,String jsonProperties){
        Hashtable<String, String> properties = parseJson(jsonProperties);
        for (Map.Entry<String, InterfaceAnalytics> entry : AgentManger.getInstance().getAnalyticsPlugins().entrySet()) {
            if (entry.getKey().equals("adjust")){
                continue;
            }
            entry.getValue().logEvent(eventName, properties);
        }
    }

    public static void updateEventWithJsonString(String eventName,String track_update,String jsonProperties){
        Hashtable<String, String> properties = parseJson(jsonProperties);
        // Hashtable rejects null values, so track_update must be non-null; it overwrites any
        // "track_update" key parsed from the JSON.
        properties.put("track_update", track_update);
        for (Map.Entry<String, InterfaceAnalytics> entry : AgentManger.getInstance().getAnalyticsPlugins().entrySet()) {
            if (entry.getKey().equals("adjust")){
                continue;
            }
            entry.getValue().logEvent(eventName, properties);
        }
    }

    public static void logEventAdjust(String eventName, String jsonProperties){
        Hashtable<String, String> properties = parseJson(jsonProperties);
        for (Map.Entry<String, InterfaceAnalytics> entry : AgentManger.getInstance().getAnalyticsPlugins().entrySet()) {
            // Only the plugin stored under "adjust" receives the event; if no plugin has that key,
            // nothing is sent.
            if (entry.getKey().equals("adjust")){
                entry.getValue().logEvent(eventName, properties);
            }
        }
    }

    public static Hashtable<String, String> parseJson(String jsonProperties){
        Hashtable<String, String> properties = new Hashtable<>();
        // jsonProperties must not be null; an empty string skips parsing and yields an empty
        // table, so "" gives {} while {"level":"high"} gives {level=high}.
        if(!jsonProperties.equals("")){
            try {
                JSONObject jsonObject = new JSONObject(jsonProperties);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return properties;
    }
}
