/*
 * Sends analytics events to the plugins registered with AgentManger, optionally filtered by a list
 * of SDK keys read from the "analytics" module params. initAnalyticService fills that list, and
 * every logging call checks it again; while it is empty, no filtering applies and every registered
 * plugin gets the event. logEvent serialises a map to a JSON string and passes it to the
 * two-argument logEventWithJson, while sendShare and completeShare build fixed share events the
 * same way. One lazily created instance holds the list for all callers.
 */
package com.rentatro.kms.component.analytic;

import android.util.Log;

import com.rentatro.kms.component.share.ShareMediaScene;
import com.rentatro.kms.component.share.ShareMediaType;
import com.rentatro.kms.core.CoreWrapper;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsService {
    private static final String TAG = "AnalyticsService";
    /**
     * Created on the first getInstance call and then reused.
     */
    private static AnalyticsService mAnalyticsService;
    /**
     * Plugin keys allowed to receive events; an empty list means no filter at all.
     */
    private final List<String> supportSdkList = new ArrayList<>();

    public static AnalyticsService getInstance() {
        if (mAnalyticsService == null) {
            mAnalyticsService = new AnalyticsService();
        }
        return mAnalyticsService;
    }

    /**
     * Appends each entry of the "analyticsSDK" array, so a second call adds duplicates, which only
     * affect the contains check. A missing array or null params throws, and the catch logs it;
     * entries added before the failure stay in the list.
     */
    public void initAnalyticService() {
        JSONObject json = CoreWrapper.getModuleParams("analytics");
        try {
            JSONArray analytics = json.getJSONArray("analyticsSDK");
            for (int i = 0; i <analytics.length(); i++) {
                supportSdkList.add(analytics.getString(i));
            }
        } catch (Exception e) {
            Log.e(TAG, "初始化分析服务失败", e);
        }
    }

    /**
     * A null or empty eventId, or null params, drops the event without logging. Each entry is put
     * separately, so one value that JSONObject rejects (for example a NaN Double) is logged and
     * skipped while the rest still go out; {"level":3} becomes the string {"level":3}.
     */
    public void logEvent(String eventId, HashMap<String, Object> params) {
        if (eventId == null || eventId.isEmpty() || params == null) {
            return;
        }
        JSONObject json = new JSONObject();
        for (String key : params.keySet()) {
            try {
                json.put(key, params.get(key));
            } catch (Exception e ) {
                Log.e(TAG, "记录事件参数失败: " + eventId, e);
            }
        }
        logEventWithJson(eventId, json.toString());
    }

    /**
     * A plugin key is skipped only when the list is non-empty and lacks it: with list ["A"] and
     * plugins A and B, only A is called, while with an empty list both are.
     */
    public void logEventWithJson(String eventId, String params) {
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if (!analyticsPlugins.isEmpty()) {
            for (Object key : analyticsPlugins.keySet()) {
                if (!supportSdkList.isEmpty() && !supportSdkList.contains(key)) {
                    continue;
                }
                InterfaceAnalytics analytics = analyticsPlugins.get(key);
                if (analytics != null) {
                    analytics.logEventWithJsonString(eventId, params);
                }
            }
        }
    }

    /**
     * Same key filtering as the two-argument overload, but passes category, event and action
     * through as three strings.
     */
    public void logEventWithJson(String category, String event, String action) {
        Hashtable<String, InterfaceAnalytics> analyticsPlugins = AgentManger.getInstance().getAnalyticsPlugins();
        if (!analyticsPlugins.isEmpty()) {
            for (Object key : analyticsPlugins.keySet()) {
                if (!supportSdkList.isEmpty() && !supportSdkList.contains(key)) {
                    continue;
                }
                InterfaceAnalytics analytics = analyticsPlugins.get(key);
                if (analytics != null) {
                    analytics.logEventWithJsonString(category, event, action);
                }
            }
        }
    }

    /**
     * Wraps a JSON params string as {"eventId": name, "eventParams": {...}}; if action is not
     * valid JSON object text, the error is logged and "" is returned.
     */
    private String individualData(String name, String action) {
        String result = "";
        try {
            JSONObject json = new JSONObject(action);
            JSONObject res = new JSONObject();
            res.put("eventId", name);
            res.put("eventParams", json);
            result = res.toString();
        } catch (JSONException e) {
            Log.e(TAG, "构建事件数据失败: " + name, e);
        }
        return result;
    }

    public void sendShare(String sharePlatform, int shareScene, int shareType) {
        JSONObject params = new JSONObject();
        try {
            params.put("kms_share_platform", sharePlatform);
            // The int scene and type are turned into enum names with fromValue before logging, so
            // the event carries names, not numbers.
            params.put("kms_share_object", ShareMediaScene.fromValue(shareScene).name());
            params.put("kms_share_content_type", ShareMediaType.fromValue(shareType).name());
            logEventWithJson("kms_send_sharing", params.toString());
        } catch (JSONException e) {
            Log.e(TAG, "记录分享统计失败", e);
        }
    }

    public void completeShare(String platform, boolean status, int code, String message) {
        JSONObject params = new JSONObject();
        try {
            params.put("kms_share_platform", platform);
            params.put("kms_is_success", status);
            // Result code and error reason are only recorded for failures; a success event carries
            // just platform and kms_is_success.
            if (!status) {
                params.put("kms_result_code", code);
                params.put("kms_error_reason", message);
            }
            logEventWithJson("kms_complete_sharing", params.toString());
        } catch (JSONException e) {
            Log.e(TAG, "记录分享完成统计失败", e);
        }
    }

}
