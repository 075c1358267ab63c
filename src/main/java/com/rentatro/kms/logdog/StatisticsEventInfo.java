/*
 * Mutable record of one event that the builder fills and the client sends.
 */
package com.rentatro.kms.logdog;

import java.util.HashMap;

public class StatisticsEventInfo {
    public String eventName;
    public String level;
    public String errorCode;
    public HashMap<String, Object> eventInfo;
    public HashMap<String, String> tags;
}
