/*
 * Sends compliance attributes to one logdog channel named "compliance", which is created once when
 * the class loads. Each attribute is passed as its level together with its JSON form.
 */
package com.rentatro.kms.compliance.logdog;

import com.rentatro.kms.logdog.LogdogInterface;
import com.rentatro.kms.logdog.LogdogLevel;
import com.rentatro.kms.logdog.LogdogService;

import org.json.JSONObject;

public class LogdogProxy {

    private final static LogdogInterface mLogdog = LogdogService.getInstance().createLogdog("compliance");

    public static void log(ComplianceAttribute attribute) {
        log(attribute.getLevel(), attribute.toJSONObject());
    }

    private static void log(LogdogLevel level, JSONObject object) {
        mLogdog.log(level, object);
    }
}
