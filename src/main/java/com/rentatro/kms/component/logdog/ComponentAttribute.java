/*
 * Holds the attributes of one component log record, namely a level, a fixed SDK version string and
 * optional operation, submodule and info, and turns them into a JSON object for logging. The
 * nested Builder fills these either from a loosely typed HashMap, with a level name string and a
 * nested info map, or from a LogdogLevel alone. build then copies the builder's static state into
 * a new attribute.
 */
package com.rentatro.kms.component.logdog;

import android.util.Log;

import com.rentatro.kms.logdog.LogdogLevel;

import java.util.HashMap;

import org.json.JSONObject;

public class ComponentAttribute {
    private static final String TAG = "ComponentAttribute";
    private LogdogLevel mLevel = LogdogLevel.LEVELINFO;
    private final String mSdkVersion = "1.2.30";
    private String mOperation = "";
    private String mSubmodule = "";
    private JSONObject mInfo = new JSONObject();

    public ComponentAttribute(LogdogLevel level){
        mLevel = level;
    }

    public void setSubmodule(String submodule){
        mSubmodule = submodule;
    }

    public void setOperation(String operation){
        mOperation = operation;
    }

    public void setInfo(JSONObject info){
        mInfo = info;
    }

    public LogdogLevel getLevel(){
        return mLevel;
    }

    /**
     * The level is written as its enum name in lower case, so LEVELINFO becomes "levelinfo";
     * operation, info and submodule are added only when non-empty. If any put fails, the error is
     * logged and an empty object is returned, not a partly filled one.
     */
    public JSONObject toJSONObject(){
        JSONObject result = new JSONObject();
        try{
            result.put("level", mLevel.name().toLowerCase());
            result.put("sdkVersion", mSdkVersion);
            if(!mOperation.isEmpty()){
                result.put("operation", mOperation);
            }
            if(mInfo.length() > 0){
                result.put("info", mInfo);
            }
            if(!mSubmodule.isEmpty()){
                result.put("submodule", mSubmodule);
            }
        }
        catch (Exception e){
            Log.e(TAG, "转换为JSONObject失败", e);
            result = new JSONObject();
        }
        return result;
    }

    /**
     * All builder state is static. Each newBuilder call sets operation, submodule and info afresh,
     * so nothing carries over from an earlier call. The setters return the most recently created
     * builder.
     */
    public static class Builder{
        private static LogdogLevel mLevel = LogdogLevel.LEVELINFO;
        private static String mOperation = "";
        private static JSONObject mInfo = new JSONObject();
        private static String mSubmodule = "";
        public static Builder mBuilder;

        /**
         * Maps a lower-case level name to a LogdogLevel; "warn" and "warning" give the same level,
         * as do "fatal" and "fault", and any unknown name falls back to verbose, not info.
         */
        private static LogdogLevel getLevel(String levelStr){
            switch (levelStr){
                case "verbose":{
                    return LogdogLevel.LEVELVERBOSE;
                }
                case "debug":{
                    return LogdogLevel.LEVELDEBUG;
                }
                case "info":{
                    return LogdogLevel.LEVELINFO;
                }
                case "warning":
                case "warn":{
                    return LogdogLevel.LEVELWARNING;
                }
                case "error":{
                    return LogdogLevel.LEVELERROR;
                }
                case "fatal":
                case "fault":{
                    return LogdogLevel.LEVELFAULT;
                }
                default:{
                    return LogdogLevel.LEVELVERBOSE;
                }
            }
        }

        @SuppressWarnings("unchecked")
        public static Builder newBuilder(HashMap logInfoHashMap){
            // The level string is lowercased before matching, so "WARN" gives LEVELWARNING; a
            // missing key gives info, and any present value is converted with toString.
            String levelStr = logInfoHashMap.containsKey("level") ? logInfoHashMap.get("level").toString().toLowerCase() : "info";
            mLevel = getLevel(levelStr);

            mOperation = logInfoHashMap.containsKey("operation") ? logInfoHashMap.get("operation").toString() : "";
            mSubmodule = logInfoHashMap.containsKey("submodule") ? logInfoHashMap.get("submodule").toString() : "";

            // Entries are copied into a new info object, so earlier attributes keep theirs. A
            // value that is not a HashMap is logged and skipped.
            if(logInfoHashMap.containsKey("info")){
                try{
                    mInfo = new JSONObject();
                    HashMap tempMap = (HashMap) logInfoHashMap.get("info");
                    for (Object key : tempMap.keySet()){
                        mInfo.put(key.toString(), tempMap.get(key));
                    }
                }
                catch (Exception e){
                    Log.e(TAG, "设置属性信息失败", e);
                }
            }
            else{
                mInfo = new JSONObject();
            }

            mBuilder = new Builder();
            return mBuilder;
        }

        /**
         * Only the level comes from the argument; operation, submodule and info start empty.
         */
        public static Builder newBuilder(LogdogLevel level){
            mLevel = level;
            mOperation = "";
            mSubmodule = "";
            mInfo = new JSONObject();
            mBuilder = new Builder();
            return mBuilder;
        }

        public Builder setSubmodule(String submodule){
            mSubmodule = submodule;
            return mBuilder;
        }

        public Builder setOperation(String operation) {
            mOperation = operation;
            return mBuilder;
        }

        /**
         * The given JSONObject is stored by reference and passed on as is by build, so later
         * changes to it show in the built attribute.
         */
        public Builder setInfo(JSONObject info) {
            mInfo = info;
            return mBuilder;
        }

        public ComponentAttribute build() {
            ComponentAttribute attribute = new ComponentAttribute(mLevel);
            // A null value is not copied, so the attribute keeps its own default, an empty string
            // or empty JSON object, which toJSONObject needs to be non-null.
            if (mOperation != null) attribute.setOperation(mOperation);
            if (mInfo != null) attribute.setInfo(mInfo);
            if (mSubmodule != null) attribute.setSubmodule(mSubmodule);
            return attribute;
        }
    }
}
