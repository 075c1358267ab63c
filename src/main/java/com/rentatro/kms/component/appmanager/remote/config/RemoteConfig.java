/*
 * Holds the remote configuration and A/B experiment lists that AppContentHelper delivers, and
 * answers value lookups against them. initRemoteConfig must run first: it records the activity,
 * builds the property map that condition expressions are tested against, and registers listeners
 * that parse each manifest when its content arrives. getValue returns the value of the first
 * condition_values entry whose expression matches those properties, and otherwise default_value.
 * getABTestValue looks for a matching experiment; when one applies it sends an event to the React
 * side and queues the key and callback. The reply comes in through onGetVariantInfoSuccess or
 * onGetVariantInfoFailed, which resolve the oldest queued lookup.
 */
package com.rentatro.kms.component.appmanager.remote.config;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.DataUtility;
import com.rentatro.kms.component.ErrorCode;
import com.rentatro.kms.component.appmanager.AppManagerController;
import com.rentatro.kms.component.appmanager.appcontent.AppContentHelper;
import com.rentatro.kms.component.appmanager.appcontent.AppContentListener;
import com.rentatro.kms.component.appmanager.appcontent.AppContentStruct;
import com.rentatro.kms.component.module.ComponentReactEventModule;
import com.rentatro.kms.core.CoreWrapper;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    private static final String TAG = "RemoteConfig";
    private static RemoteConfig instance = null;

    /**
     * Set by initRemoteConfig. setDefaultProperties reads the package manager through it, so it
     * must be set before that call.
     */
    private Activity mActivity;


    /**
     * 远程配置JSON对象。
     */
    private final JSONObject mRemoteConfig = new JSONObject();

    /**
     * Parsed from the A/B manifest and replaced as a whole on each successful load; it keeps its
     * previous contents when the manifest is empty or fails to parse.
     */
    private JSONArray abTestExperiments = new JSONArray();

    /**
     * 当前应用的 vName。
     */
    private String mAppVersionName = "";
    /**
     * These are fallbacks when the package lookup throws: the DataUtility calls come after that
     * lookup inside the same try, so they are skipped too.
     */
    private String mAppChannel = "release";
    private String mAppSpm = "";
    private String mAppId = "";

    /**
     * hasLoad makes loadRemoteConfig process content only once. isFetching, set by
     * fetchRemoteConfig, lets one more load through and is cleared when that load or a failure is
     * handled.
     */
    private boolean hasLoad;
    private boolean isFetching;
    /**
     * Name/value pairs copied into every RemoteConfigParser before it checks a condition; filled
     * by setDefaultProperties.
     */
    private final HashMap mProperties = new HashMap();
    /**
     * Key and callback of the lookup being handled. Each getABTestValue call overwrites them, and
     * so does each variant reply that dequeues a pending lookup.
     */
    private String mCurrentKey = "";
    private ABTestCallBack abTestCallBack;
    /**
     * Keys and callbacks of the lookups that wait for the view's variant reply, in the order the
     * events were sent; each reply is for the oldest of them.
     */
    private final LinkedList<String> pendingKeys = new LinkedList<>();
    /**
     * Kept in step with pendingKeys: conditionAbCheck appends to both together, and the reply
     * handlers poll both together.
     */
    private final LinkedList<ABTestCallBack> pendingCallBacks = new LinkedList<>();
    /**
     * Per key, the state a variant reply needs: defaultValue, experimentValues and experimentId.
     * An entry is created on the first lookup of its key and is never removed in this class.
     */
    private final HashMap<String, HashMap> currentAbInfo = new HashMap<>();

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static RemoteConfig getInstance() {
        if (instance == null) {
            instance = new RemoteConfig();
        }
        return instance;
    }

    /**
     * Builds mProperties from package info, DataUtility and the AppId in the core config. If AppId
     * is null or empty it returns before adding anything. Only non-empty values are added, and os
     * is always set to android once AppId is present.
     */
    private void setDefaultProperties() {
        try {
            PackageInfo info = mActivity.getPackageManager()
                    .getPackageInfo(this.mActivity.getPackageName(), 0);
            mAppVersionName = info.versionName;
            mAppSpm = DataUtility.getAppSpm();
            mAppChannel = DataUtility.getAppChannel();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取应用包信息失败", e);
        }

        mAppId = CoreWrapper.getKmsConfig().get("AppId");
        if (mAppId == null || mAppId.isEmpty()) {
            return;
        }
        if (!mAppVersionName.isEmpty()) {
            mProperties.put("appVersion", mAppVersionName);
        }
        if (!mAppChannel.isEmpty()) {
            mProperties.put("appChannel", mAppChannel);
        }
        if (!mAppId.isEmpty()) {
            mProperties.put("appId", mAppId);
        }
        if (!mAppSpm.isEmpty()) {
            mProperties.put("appSpm", mAppSpm);
        }
        mProperties.put("os", "android");
    }

    public void initRemoteConfig(Activity mActivity) {
        this.mActivity = mActivity;
        this.setDefaultProperties();
        // Registers one listener per manifest. Remote config failures are reported to
        // AppManagerController, while A/B manifest failures are ignored, which leaves the previous
        // experiment list in place.
        AppContentHelper.getInstance().addListener(AppContentStruct.ManifestFileName.REMOTE_CONFIG_FILE_NAME, new AppContentListener() {

            @Override
            public void onAppContentSuccess(boolean isServerConfigChanged) {
                loadRemoteConfig();
            }

            @Override
            public void onAppContentFailed(AppContentListener.AppContentFailedType failedType, String errorMessage) {
                // After a completed load, a failure is ignored unless fetchRemoteConfig asked for
                // a new one. In that case the fetch flag is cleared, and only
                // CHECK_REMOTE_CONFIG_FAILED is passed to the controller.
                if (hasLoad && !isFetching) {
                    return;
                }
                if (isFetching) {
                    isFetching = false;
                }
                if (failedType == AppContentListener.AppContentFailedType.CHECK_REMOTE_CONFIG_FAILED) {
                    AppManagerController.instance().onRemoteConfigFailed(ErrorCode.APP_MANAGER_REMOTE_CONFIG_CHECK_FAILED, errorMessage);
                }
            }

            @Override
            public void onAppContentFinish() {

            }
        });
        AppContentHelper.getInstance().addListener(AppContentStruct.ManifestFileName.AB_TEST_EXPERIMENTS_FILE_NAME, new AppContentListener() {
            @Override
            public void onAppContentSuccess(boolean isServerConfigChanged) {
                loadAbTestExperiments();
            }

            @Override
            public void onAppContentFailed(AppContentFailedType failedType, String errorMessage) {

            }

            @Override
            public void onAppContentFinish() {

            }
        });
    }

    /**
     * Parses the manifest, an array of objects, into mRemoteConfig keyed by parameter_name.
     * Objects without that field are skipped, and a repeated name keeps the last object. New
     * entries are added to the existing ones, so a refetch overwrites matching names but keeps
     * names the new manifest lacks. Example: [{parameter_name:"a"},{x:1}] stores only "a".
     */
    private void loadRemoteConfig() {
        String manifest = AppContentStruct.getInstance().getManifestFile(AppContentStruct.ManifestFileName.REMOTE_CONFIG_FILE_NAME);
        if (hasLoad && !isFetching) {
            return;
        }
        // Set before parsing, so an empty or malformed manifest still counts as loaded, and later
        // content is skipped until the next fetchRemoteConfig.
        hasLoad = true;
        try {
            if (isFetching) {
                isFetching = false;
            }
            if (manifest.isEmpty()) {
                AppManagerController.instance().onRemoteConfigFailed(ErrorCode.APP_MANAGER_REMOTE_CONFIG_EMPTY, "RemoteConfig is empty");
                return;
            }
            JSONArray array = new JSONArray(manifest);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.has("parameter_name")) {
                    mRemoteConfig.put(obj.getString("parameter_name"), obj);
                }
            }
            AppManagerController.instance().onRemoteConfigSuccess();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            AppManagerController.instance().onRemoteConfigFailed(ErrorCode.APP_MANAGER_REMOTE_CONFIG_ANALYSIS_ERROR, e.toString());
        }
    }

    /**
     * Has no hasLoad guard, so the list is replaced every time its manifest arrives.
     */
    private void loadAbTestExperiments() {
        String manifest = AppContentStruct.getInstance().getManifestFile(AppContentStruct.ManifestFileName.AB_TEST_EXPERIMENTS_FILE_NAME);
        try {
            if (manifest.isEmpty()) {
                return;
            }
            abTestExperiments = new JSONArray(manifest);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Get default_value
     **/
    private Object getDefaultValue(String key) {

        // Gives null when the key is absent or its entry has no default_value; get throws
        // JSONException in the second case, and the catch below handles it.
        try {
            if (mRemoteConfig.has(key)) {
                return mRemoteConfig.getJSONObject(key)
                        .get("default_value");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * 解析condition_values判定条件，返回具体的值
     **/
    private Object getConditionValue(String key) {
        // Walks condition_values in order with a new parser for each entry, and returns the value
        // of the first entry whose condition_expr holds for mProperties. Non-object entries and
        // entries without condition_expr are skipped. Example: [{expr false},{expr true, value 2}]
        // gives 2. Any exception, such as a matched entry with no value, ends the scan and yields
        // null.
        try {
            if (mRemoteConfig.has(key)) {
                JSONObject obj = mRemoteConfig.getJSONObject(key);
                if (obj.has("condition_values")) {
                    JSONArray arr = obj.getJSONArray("condition_values");
                    for (int i = 0; i < arr.length(); i++) {
                        Object tmp = arr.get(i);
                        if (tmp instanceof JSONObject) {
                            if (((JSONObject) tmp).has("condition_expr")) {
                                RemoteConfigParser parser = new RemoteConfigParser(((JSONObject) tmp).getString("condition_expr"));
                                for (Object item : mProperties.keySet()) {
                                    Object value = mProperties.get(item);
                                    parser.setProperty(item.toString(), value);
                                }
                                if (parser.checkCondition()) {
                                    return ((JSONObject) tmp).get("value");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }


    /**
     * 获取 Key 对应的值。
     *
     * @param key 远程配置JSON对象的 Key
     */

    public Object getValue(String key) {
        // The targeted value comes first. A null from getConditionValue, whether from no match or
        // from an error, falls back to default_value. A key missing from mRemoteConfig gives null.
        try {
            if (mRemoteConfig.has(key)) {
                Object targetedValue = getConditionValue(key);
                if (targetedValue != null) {
                    return targetedValue;
                }
                return getDefaultValue(key);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * 手动拉取远程配置
     **/
    public void fetchRemoteConfig() {
        // This flag lets loadRemoteConfig process the next manifest even though hasLoad is set;
        // the next load or failure clears it.
        isFetching = true;
        AppContentHelper.getInstance().updateAppContent();
    }

    /**
     * 对 A/B 实验进行集中处理
     **/
    public void getABTestValue(String key, ABTestCallBack abTestCallBack) {
        // conditionAbCheck reads the key and callback from these fields, not from parameters, so
        // they must be set before it runs.
        this.abTestCallBack = abTestCallBack;
        mCurrentKey = key;
        if (!currentAbInfo.containsKey(mCurrentKey)) {
            currentAbInfo.put(mCurrentKey, new HashMap<>());
        }
        // An empty mRemoteConfig means no remote config has loaded, so the lookup fails before the
        // login check.
        if (mRemoteConfig.length() == 0) {
            this.abTestCallBack.onFailed(ErrorCode.APP_MANAGER_ABTEST_CHECK_FAILED, "data not fetched");
            return;
        }
        if (!ComponentService.getInstance().isLogined()) {
            this.abTestCallBack.onFailed(ErrorCode.APP_MANAGER_ABTEST_USER_NOT_LOGIN, "user not logined");
            return;
        }
        try {
            if (mRemoteConfig.has(key)) {
                // getString throws when default_value is missing, and the catch below reports that
                // as an analysis error.
                currentAbInfo.get(mCurrentKey).put("defaultValue", mRemoteConfig.getJSONObject(key).getString("default_value"));
                conditionAbCheck(mRemoteConfig.getJSONObject(key));
            } else {
                this.abTestCallBack.onFailed(ErrorCode.APP_MANAGER_ABTEST_KEY_NOT_FOUND, "key not found,please check config");
            }
        } catch (JSONException jsonException) {
            this.abTestCallBack.onFailed(ErrorCode.APP_MANAGER_ABTEST_CHECK_ANALYSIS_ERROR, jsonException.getMessage());
        }
    }

    /**
     * 判断当前参数是否需要检查 abTest，符合后对接口数据进行下一步处理
     **/
    private void conditionAbCheck(JSONObject key) {
        // Experiments are tried in list order, and within each one its target_condition array in
        // order. The first matching condition whose experiment_id also appears in this key's
        // experiment_values wins. A matching experiment that is absent from experiment_values does
        // not stop the search. Example: [{id 5, cond false},{id 7, cond true}] with a value for id
        // 7 sends an event with experimentId 7.
        try {
            // If no experiment matches, or the experiment list is empty, the default value is
            // passed on. Otherwise the answer comes later through onGetVariantInfoSuccess or
            // onGetVariantInfoFailed.
            if (key.has("experiment_values") && key.getJSONArray("experiment_values").length() > 0) {
                if (abTestExperiments.length() > 0) {
                    for (int i = 0; i < abTestExperiments.length(); i++) {
                        JSONObject obj = abTestExperiments.getJSONObject(i);
                        if (obj.has("target_condition")) {
                            String targetCondition = obj.getString("target_condition");
                            // An empty target_condition is parsed as an empty array, so that
                            // experiment is skipped instead of throwing.
                            if (targetCondition.isEmpty()) {
                                targetCondition = "[]";
                            }
                            JSONArray arr = new JSONArray(targetCondition);
                            for (int j = 0; j < arr.length(); j++) {
                                if (arr.getJSONObject(j).has("condition_expr")) {
                                    RemoteConfigParser parser = new RemoteConfigParser(arr.getJSONObject(j).getString("condition_expr"));
                                    for (Object item : mProperties.keySet()) {
                                        Object value = mProperties.get(item);
                                        parser.setProperty(item.toString(), value);
                                    }
                                    if (parser.checkCondition()) {
                                        int id = obj.getInt("experiment_id");
                                        JSONArray tmp = key.getJSONArray("experiment_values");
                                        // Stored on every matching condition, even when the id is
                                        // then not found and the search goes on.
                                        currentAbInfo.get(mCurrentKey).put("experimentValues", tmp);
                                        for (int k = 0; k < tmp.length(); k++) {
                                            if (tmp.getJSONObject(k).has("experiment_id") && id == tmp.getJSONObject(k).getInt("experiment_id")) {
                                                WritableMap writableMap = Arguments.createMap();
                                                writableMap.putInt("experimentId", id);
                                                currentAbInfo.get(mCurrentKey).put("experimentId", id);
                                                // The key and callback are queued just before the
                                                // event is sent, so the reply handlers can pair the
                                                // next unanswered reply with this lookup.
                                                pendingKeys.add(mCurrentKey);
                                                pendingCallBacks.add(abTestCallBack);
                                                ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "APPMANAGER_GET_ABTEST_VARIANT_INFO", writableMap);
                                                // The callback stays unanswered until the React side
                                                // replies through one of the variant handlers.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached when no experiment matched or the experiment list is empty; the key's
                // stored default is the result.
                String value = currentAbInfo.get(mCurrentKey).get("defaultValue").toString();
                if (abTestCallBack != null) {
                    abTestCallBack.onSuccess(value);
                }
            } else if (key.has("experiment_values") && key.getJSONArray("experiment_values").length() == 0) {
                String value = currentAbInfo.get(mCurrentKey).get("defaultValue").toString();
                if (abTestCallBack != null) {
                    abTestCallBack.onSuccess(value);
                }
            } else {
                // A key with no experiment_values field fails instead of falling back to its
                // default.
                if (abTestCallBack != null) {
                    abTestCallBack.onFailed(ErrorCode.APP_MANAGER_ABTEST_EXPERIMENT_VALUES_NOT_EXISTED, "experiment_values is not existed");
                }
            }
        } catch (JSONException e) {
            // Any malformed experiment or value entry stops the whole check and fails the lookup.
            Log.e(TAG, "A/B测试实验数据解析失败", e);
            if (abTestCallBack != null) {
                abTestCallBack.onFailed(ErrorCode.APP_MANAGER_ABTEST_CHECK_ANALYSIS_ERROR, e.getMessage());
            }
        }
    }

    /**
     * 根据接口返回对象处理相关数据
     **/
    public void onGetVariantInfoSuccess(HashMap obj) {
        // Replies are paired with lookups only by order, so a lost or extra reply shifts the
        // pairing of every later reply.
        if (!pendingKeys.isEmpty()) {
            mCurrentKey = pendingKeys.poll();
            abTestCallBack = pendingCallBacks.poll();
        }
        try {
            // This reads the state that conditionAbCheck stored under the key of the oldest
            // waiting lookup (mCurrentKey when none is waiting). If that state
            // is missing, the cast throws and the failure is reported as 10710002. variant_id is
            // parsed from its string form, so "3" matches 3.
            JSONArray array = (JSONArray) currentAbInfo.get(mCurrentKey).get("experimentValues");
            int expId = (Integer) currentAbInfo.get(mCurrentKey).get("experimentId");
            int targetId = Integer.parseInt(obj.get("variant_id").toString());
            String targetValue = "";
            // Takes the value of the first entry whose variant and experiment ids both match. An
            // entry missing either id throws, which fails the lookup. Example: variant_id 2 with
            // experimentId 7 picks {experiment_id 7, variant_id 2}.
            for (int i = 0; i < array.length(); i++) {
                JSONObject tmp = array.getJSONObject(i);
                if (tmp.getInt("variant_id") == targetId && tmp.getInt("experiment_id") == expId) {
                    targetValue = tmp.getString("value");
                    break;
                }
            }
            // No match, or a matched entry whose value is an empty string, falls back to the key's
            // defaultValue.
            if (targetValue.isEmpty()) {
                targetValue = currentAbInfo.get(mCurrentKey).get("defaultValue").toString();
            }
            if (abTestCallBack != null) {
                abTestCallBack.onSuccess(targetValue);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取A/B测试变体值失败", e);
            if (abTestCallBack != null) {
                abTestCallBack.onFailed(ErrorCode.APP_MANAGER_ABTEST_CHECK_ANALYSIS_ERROR, e.getMessage());
            }
        }
    }

    /**
     * get variant info fail return
     **/
    public void onGetVariantInfoFailed(int code, String msg) {
        // Dequeues the same way as the success path so both queues stay paired, then passes the
        // caller's code and message on unchanged.
        if (!pendingKeys.isEmpty()) {
            mCurrentKey = pendingKeys.poll();
            abTestCallBack = pendingCallBacks.poll();
        }
        if (abTestCallBack != null) {
            abTestCallBack.onFailed(code, msg);
        }
    }

}
