/*
 * Sends component log records to the logdog for module "component", which is looked up once when
 * the class loads and then shared by every call.
 */
package com.rentatro.kms.component.logdog;

import com.rentatro.kms.logdog.LogdogInterface;
import com.rentatro.kms.logdog.LogdogLevel;
import com.rentatro.kms.logdog.LogdogService;

import org.json.JSONObject;

public class LogdogProxy {
    private static final LogdogInterface M_LOGDOG = LogdogService.getInstance().getLogdogByModuleName("component");

    /**
     * Logs the attribute's JSON form at the attribute's own level.
     */
    public static void log(ComponentAttribute attribute){
        log(attribute.getLevel(), attribute.toJSONObject());
    }

    private static void log(LogdogLevel level, JSONObject docObject){
        M_LOGDOG.log(level, docObject);
    }
}
