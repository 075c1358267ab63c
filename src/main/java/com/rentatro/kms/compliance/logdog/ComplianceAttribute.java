/*
 * Holds one compliance log record (level, SDK version, operation, submodule and an info object)
 * and turns it into a JSONObject for logging. Records are normally made through the nested
 * Builder, whose working values live in static fields shared by every Builder. newBuilder resets
 * those fields, or fills them from a property map, and replaces the static mBuilder instance. The
 * setters write to the fields and return that instance, and build copies the non-null values into
 * a new attribute. newBuilder must run before any setter, because until then mBuilder is null and
 * the setters return null.
 */
package com.rentatro.kms.compliance.logdog;

import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.logdog.LogdogLevel;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ComplianceAttribute {
    private LogdogLevel mLevel = LogdogLevel.LEVELINFO;
    private final String mSdkVersion = ComplianceService.VERSION;
    private String mOperation = "";
    private String mSubmodule = "";
    private JSONObject mInfo = new JSONObject();

    public void setSubmodule(String submodule) {
        this.mSubmodule = submodule;
    }

    public void setOperation(String operation) {
        this.mOperation = operation;
    }

    public void setInfo(JSONObject info) {
        this.mInfo = info;
    }

    public void setLevel(LogdogLevel level) {
        this.mLevel = level;
    }

    public LogdogLevel getLevel() {
        return this.mLevel;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The enum name is only lower-cased, so LEVELINFO is written as "levelinfo", not
            // "info".
            jsonObject.put("level", this.mLevel.name().toLowerCase());
            jsonObject.put("sdkVersion", this.mSdkVersion);
            // An empty operation, submodule or info is left out of the output, so a default record
            // has only level and sdkVersion.
            if (!this.mOperation.isEmpty()) {
                jsonObject.put("operation", this.mOperation);
            }
            if (this.mInfo.length() > 0) {
                jsonObject.put("info", this.mInfo);
            }
            if (!this.mSubmodule.isEmpty()) {
                jsonObject.put("submodule", this.mSubmodule);
            }
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static class Builder {

        /**
         * These fields are static, so every Builder reads and writes the same state, and
         * interleaved builds overwrite each other's values.
         */
        private static LogdogLevel mLevel = LogdogLevel.LEVELINFO;
        private static String mOperation = "";

        private static JSONObject mInfo = new JSONObject();
        private static String mSubmodule = "";

        public static Builder mBuilder = null;

        /**
         * Expects a lower-cased name and maps aliases onto one level ("fatal" and "fault" both
         * give LEVELFAULT). Any unrecognised text falls through to LEVELVERBOSE.
         */
        private static LogdogLevel getLevel(String level) {
            switch (level) {
                case "info":
                    return LogdogLevel.LEVELINFO;
                case "debug":
                    return LogdogLevel.LEVELDEBUG;
                case "error":
                    return LogdogLevel.LEVELERROR;
                case "fatal":
                case "fault":
                    return LogdogLevel.LEVELFAULT;
                case "warning":
                case "warn":
                    return LogdogLevel.LEVELWARNING;
                default:
                    return LogdogLevel.LEVELVERBOSE;
            }
        }

        public static Builder newBuilder(HashMap properties) {

            // A missing "level" key gives INFO, while a present but unknown value gives VERBOSE.
            // For example, "Warn" is lower-cased to "warn" and maps to LEVELWARNING, but "trace"
            // maps to LEVELVERBOSE.
            mLevel = properties.containsKey("level") ? Builder.getLevel((properties.get("level")).toString().toLowerCase()) : LogdogLevel.LEVELINFO;
            mOperation = properties.containsKey("operation") ? properties.get("operation").toString() : "";
            mSubmodule = properties.containsKey("submodule") ? properties.get("submodule").toString() : "";

            if (properties.containsKey("info")) {
                try {
                    mInfo = new JSONObject();
                    // "info" must already be a JSONObject. If the cast fails, the exception is
                    // printed and mInfo stays the empty object created just above. Only top-level
                    // keys are copied into a new object.
                    JSONObject tmpObject = (JSONObject) properties.get("info");
                    Iterator<String> iterator = tmpObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = tmpObject.get(key);
                        mInfo.put(key, value);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                mInfo = new JSONObject();
            }
            // Each call replaces the shared instance, so the setters return the most recently
            // created builder rather than necessarily this one.
            mBuilder = new Builder();
            return mBuilder;
        }

        public static Builder newBuilder() {
            mLevel = LogdogLevel.LEVELINFO;
            mOperation = "";
            mSubmodule = "";
            mInfo = new JSONObject();
            mBuilder = new Builder();
            return mBuilder;
        }

        public Builder setSubmodule(String submodule) {
            mSubmodule = submodule;
            return mBuilder;
        }

        public Builder setLevel(LogdogLevel level) {
            mLevel = level;
            return mBuilder;
        }

        public Builder setOperation(String operation) {
            mOperation = operation;
            return mBuilder;
        }

        public Builder setInfo(JSONObject info) {
            mInfo = info;
            return mBuilder;
        }

        /**
         * Null values are skipped, so the attribute keeps its own defaults for them. The shared
         * state is not reset afterwards, so building again without newBuilder repeats the same
         * values, and setInfo's object is passed on by reference.
         */
        public ComplianceAttribute build() {
            ComplianceAttribute complianceAttribute = new ComplianceAttribute();

            if (mOperation != null) {
                complianceAttribute.setOperation(mOperation);
            }
            if (mInfo != null) {
                complianceAttribute.setInfo(mInfo);
            }
            if (mSubmodule != null) {
                complianceAttribute.setSubmodule(mSubmodule);
            }

            if (mLevel != null) {
                complianceAttribute.setLevel(mLevel);
            }

            return complianceAttribute;
        }
    }
}
