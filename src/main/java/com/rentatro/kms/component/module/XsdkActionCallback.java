/*
 * Receives result callbacks from the plugin SDK and routes each one by the plugin's interface
 * type. User and verification results become analytics events and React Native events, payment
 * results go either to order replacement or to JavaScript, share results go to ComponentService,
 * and an analytics plugin that starts successfully gets its super properties. Each plugin whose
 * initialization outcome its branch recognizes is appended to the xsdk_detail array in xsdkInfos
 * and counted in initCount. When that count equals AgentManger's checkValidPlugins(),
 * PluginWrapper.initXSDKFinish() is called. Any exception is caught and logged, which ends only
 * that callback.
 */
package com.rentatro.kms.component.module;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.ErrorCode;
import com.rentatro.kms.component.analytic.AnalyticsService;
import com.rentatro.kms.core.CoreWrapper;
import com.belsalix.module.util.deviceinfo;
import com.belsalix.xsdk.ActionCallback;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceAds;
import com.belsalix.xsdk.InterfaceAnalytics;
import com.belsalix.xsdk.InterfaceCrash;
import com.belsalix.xsdk.InterfaceCustom;
import com.belsalix.xsdk.InterfaceIAP;
import com.belsalix.xsdk.InterfacePush;
import com.belsalix.xsdk.InterfaceRiskControl;
import com.belsalix.xsdk.InterfaceShare;
import com.belsalix.xsdk.InterfaceUser;
import com.belsalix.xsdk.InterfaceVerification;
import com.belsalix.xsdk.PluginWrapper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XsdkActionCallback implements ActionCallback {

    private static final String TAG = "XsdkActionCallback";
    /**
     * Holds one key, xsdk_detail, whose array collects one object per recorded plugin
     * initialization.
     */
    private final JSONObject xsdkInfos = new JSONObject();
    /**
     * Number of plugins recorded into xsdk_detail. It is compared with the valid plugin count
     * after callbacks to decide when initialization has finished.
     */
    private int initCount;
    /**
     * Payment result code for which no JavaScript event is sent.
     */
    private static final int PAYRESULT_GET_SKU = 9;
    private static final String SYSTEM_ARCHITECTURE_32_BIT = "32";
    private static final String SYSTEM_ARCHITECTURE_64_BIT = "64";
    private final Hashtable<String, String> mMappingTable = new Hashtable<>();

    public XsdkActionCallback() {
        try {
            // Seeds the empty array so that the getJSONArray call in onActionResult finds it from
            // the first callback on.
            xsdkInfos.put("xsdk_detail", new JSONArray());
        } catch (JSONException e) {
            Log.e(TAG, "初始化XSDK信息失败", e);
        }
    }

    /**
     * Returns the live object, so callers see later records, and any change they make affects it.
     */
    public JSONObject getXSDKInfos() {

        return xsdkInfos;
    }

    @Override
    public void onActionResult(Object plugin, int actionRet, String desc) {
        try {
            JSONArray xsdkDetail = xsdkInfos.getJSONArray("xsdk_detail");
            JSONObject xsdkDetailObject = new JSONObject();

            // Per-callback record state. A plugin is recorded only if its branch sets isAvaiable;
            // success marks the record as succeeded, otherwise errorReason is stored with it.
            Boolean success = false;
            Boolean isAvaiable = false;
            String errorReason ="";
            String pluginName = "";
            String ver = "";
            // For user plugins, 0 and 1 are initialization results, while the switch below handles
            // login outcomes: 2 is success, 3 to 6 are failures with a default reason when desc is
            // empty, and 7 is logout.
            if (plugin instanceof InterfaceUser) {
                pluginName = ((InterfaceUser) plugin).getPluginName() + "/User";
                ver = ((InterfaceUser) plugin).getPluginVersion();
                if (actionRet == 0) {
                    success = true;
                    isAvaiable = true;
                    errorReason = "";
                } else if (actionRet == 1) {
                    isAvaiable = true;
                    errorReason = desc;
                }

                WritableMap args = Arguments.createMap();
                // Ret and Message go out for every user result; login details are added only for
                // code 2.
                args.putInt("Ret", actionRet);
                args.putString("Message", desc);
                args.putString("PluginName", ((InterfaceUser) plugin).getPluginName());
                boolean isNeedRecord = false;
                boolean recordIsSuccess = false;
                String failReason = "";
                switch (actionRet) {
                    case 2:
                        InterfaceUser interfaceUser = (InterfaceUser) plugin;
                        if ("HuaWei".equals(interfaceUser.getPluginName())) {
                            if (Integer.parseInt(ver.replaceAll("[^0-9.]", "").split("[.]")[0]) >= 5) {
                                args.putString("SDKVersion", "5");
                            } else {
                                args.putString("SDKVersion", "2");
                            }
                        }
                        args.putString("PluginName", interfaceUser.getPluginName());
                        args.putString("UserId", interfaceUser.getUserId());
                        args.putString("AccessToken", interfaceUser.getAccessToken());
                        recordIsSuccess = true;
                        isNeedRecord = true;
                        break;
                    case 3:
                        isNeedRecord = true;
                        failReason = desc.isEmpty() ? "登录超时" : desc;
                        break;
                    case 4:
                        isNeedRecord = true;
                        failReason = desc.isEmpty() ? "无需重复登录" : desc;
                        break;
                    case 5:
                        isNeedRecord = true;
                        failReason = desc.isEmpty() ? "登录失败" : desc;
                        break;
                    case 6:
                        isNeedRecord = true;
                        failReason = desc.isEmpty() ? "取消登录" : desc;
                        break;
                    case 7:
                        // A logout result only triggers the logout callback and returns, so no
                        // JavaScript event, record or finish check happens.
                        ComponentService.getInstance().callToLogoutCallback();
                        return;
                }

                if (isNeedRecord) {
                    // Login duration is measured from the time ComponentService stored when the
                    // third-party login started.
                    long callThirdSdkLoginTime = ComponentService.getInstance().getStartThirdLoginTime();
                    long currentTime = System.currentTimeMillis();
                    String platformName = ((InterfaceUser) plugin).getPluginName();
                    String kmsPlatformName = "";
                    // Known lowercase plugin names map to fixed display names; any other name
                    // falls back to its own lowercase form.
                    if ("txysdk".equals(platformName.toLowerCase()) || "yingyongbao".equals(platformName.toLowerCase())) {
                        kmsPlatformName = "应用宝";
                    } else if ("honor".equals(platformName.toLowerCase())) {
                        kmsPlatformName = "荣耀";
                    } else if ("vivo".equals(platformName.toLowerCase()) || "vivonet".equals(platformName.toLowerCase())) {
                        kmsPlatformName = "Vivo";
                    } else if ("oppo".equals(platformName.toLowerCase())) {
                        kmsPlatformName = "Oppo";
                    } else if ("wechat".equals(platformName.toLowerCase()) || "weixin".equals(platformName.toLowerCase())) {
                        kmsPlatformName = "微信";
                    } else if ("huawei".equals(platformName.toLowerCase())) {
                        kmsPlatformName = "华为";
                    }
                    if (kmsPlatformName.isEmpty()) {
                        kmsPlatformName = platformName.toLowerCase();
                    }
                    // Locale.US keeps a dot as the decimal separator so parseDouble can read the
                    // formatted string. For example, a 1234 ms gap gives 1.234 seconds.
                    double timeConsuming = Double.parseDouble(String.format(Locale.US, "%.3f", (double) (currentTime - callThirdSdkLoginTime) / 1000));
                    JSONObject kmsCompleteLoginJsonObject = new JSONObject();
                    kmsCompleteLoginJsonObject.put("xsdk_name", platformName);
                    kmsCompleteLoginJsonObject.put("xsdk_is_success", recordIsSuccess);
                    kmsCompleteLoginJsonObject.put("kms_third_platform_name", kmsPlatformName);
                    kmsCompleteLoginJsonObject.put("xsdk_fail_reason", failReason);
                    kmsCompleteLoginJsonObject.put("xsdk_time_consuming", timeConsuming);
                    AnalyticsService.getInstance().logEventWithJson("xsdk_complete_login", kmsCompleteLoginJsonObject.toString());
                }

                // Code 12 asks the app to exit, but since it does not return, the user event below
                // is still sent.
                if (actionRet == 12) {
                    ComponentService.getInstance().tryExitApp();
                }
                // The event is sent only when a React context exists; sendEvent itself defers it
                // if React Native is not yet initialized.
                if (ComponentService.getInstance().getCurrentReactContext() != null) {
                    ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "XSDK_HANDLE_USER_CALLBACK", args);
                }
            } else if (plugin instanceof InterfaceVerification) {
                pluginName = ((InterfaceVerification) plugin).getPluginName() + "/Verification";
                ver = ((InterfaceVerification) plugin).getPluginVersion();
                if (actionRet == 0) {
                    success = true;
                    isAvaiable = true;
                    errorReason ="";
                } else if (actionRet == 1) {
                    isAvaiable = true;
                    errorReason = desc;
                }
                // 极光预登录结果
                if (actionRet == 9) {
                    JSONObject kmsPreLoginResultJsonObject = new JSONObject();
                    kmsPreLoginResultJsonObject.put("kms_prelogin_is_success", true);
                    AnalyticsService.getInstance().logEventWithJson("kms_jverification_prelogin_result", kmsPreLoginResultJsonObject.toString());
                } else {
                    JSONObject kmsPreLoginResultJsonObject = new JSONObject();
                    kmsPreLoginResultJsonObject.put("kms_prelogin_is_success", false);
                    kmsPreLoginResultJsonObject.put("kms_prelogin_fail_reason", desc);
                    AnalyticsService.getInstance().logEventWithJson("kms_jverification_prelogin_result", kmsPreLoginResultJsonObject.toString());
                }

                WritableMap args = Arguments.createMap();
                args.putInt("Ret", actionRet);
                args.putString("Message", desc);
                // Only a code 2 result carries the plugin name and verification token to
                // JavaScript.
                if (actionRet == 2) {
                    InterfaceVerification interfaceVerification = (InterfaceVerification) plugin;
                    args.putString("PluginName", interfaceVerification.getPluginName());
                    args.putString("Token", interfaceVerification.getVerificationToken());
                }
                if (ComponentService.getInstance().getCurrentReactContext() != null) {
                    ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "XSDK_HANDLE_VERIFICATION_CALLBACK", args);

                }
            } else if (plugin instanceof InterfaceIAP) {
                // Payment codes differ from the other plugins. Here 5 and 6 are initialization
                // results, while 0, 1 and 2 are payment outcomes whose empty desc is replaced by a
                // default message.
                String failReason = desc;
                pluginName = ((InterfaceIAP) plugin).getPluginName() + "/IAP";
                ver = ((InterfaceIAP) plugin).getPluginVersion();
                if (actionRet == 5) {
                    success = true;
                    isAvaiable = true;
                } else if (actionRet == 6) {
                    isAvaiable = true;
                    errorReason = desc;
                } else if (actionRet == 0) {
                    failReason = desc.isEmpty() ? "支付成功" : desc;
                } else if (actionRet == 1) {
                    failReason = desc.isEmpty() ? "支付失败" : desc;
                } else if (actionRet == 2) {
                    failReason = desc.isEmpty() ? "支付取消" : desc;
                }

                // While getIsShowUser is true, results go to order replacement instead of
                // JavaScript, and only 0 counts as success. Returning here skips the xsdk_detail
                // record and the finish check.
                if(ComponentService.getInstance().getIsShowUser()){

                    if(actionRet == 0){
                        ComponentService.getInstance().replaceOrderSuccess();
                    }else {
                        String message = failReason.isEmpty() ? "补单失败" : failReason;
                        ComponentService.getInstance().replaceOrderFailed(actionRet, message);
                    }
                    return;
                }else {
                    // A code 9 result is dropped without an event, and by returning it also skips
                    // the record and the finish check.
                    if(actionRet == PAYRESULT_GET_SKU){
                        return;
                    }
                    WritableMap args = Arguments.createMap();
                    args.putInt("Ret", actionRet);
                    args.putString("Message", failReason);
                    ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "XSDK_HANDLE_IAP_CALLBACK", args);

                }
            } else if (plugin instanceof InterfaceAnalytics) {
                pluginName = ((InterfaceAnalytics) plugin).getPluginName() + "/Analytics";
                ver = ((InterfaceAnalytics) plugin).getPluginVersion();
                if (actionRet == 0) {
                    success = true;
                    isAvaiable = true;
                    Hashtable<String, String> superProperties;
                    superProperties = new Hashtable<>();
                    // Super properties come from whichever KMS config keys are present, plus SPM,
                    // channel and language from CoreWrapper.
                    HashMap<String, String> kmsConfig = CoreWrapper.getKmsConfig();
                    if (kmsConfig.containsKey("AppId")) {
                        superProperties.put("app_id", kmsConfig.get("AppId"));
                    }
                    if (kmsConfig.containsKey("Stage")) {
                        superProperties.put("app_environment", kmsConfig.get("Stage"));
                    }
                    if (kmsConfig.containsKey("Host")) {
                        superProperties.put("app_host", kmsConfig.get("Host"));
                    }
                    superProperties.put("spm", CoreWrapper.getSPM());
                    superProperties.put("channel_name", CoreWrapper.getChannel());
                    superProperties.put("app_language", CoreWrapper.getLanguageTag());
                    // 系统是32还是64
                    String cpuABI = deviceinfo.getCPUAbi();
                    // Either 64-bit ABI name anywhere in the list marks the system as 64-bit. For
                    // example, "armeabi-v7a," gives "32" and abi "armeabi-v7a", since the regex
                    // strips one trailing comma.
                    if (cpuABI.indexOf("arm64-v8a") != -1 || cpuABI.indexOf("x86_64") != -1) {
                        superProperties.put("system_digits", SYSTEM_ARCHITECTURE_64_BIT);
                    } else {
                        superProperties.put("system_digits", SYSTEM_ARCHITECTURE_32_BIT);
                    }
                    superProperties.put("abi", cpuABI.replaceAll(",$", ""));
                    ((InterfaceAnalytics) plugin).setSuperProperties(superProperties);
                } else if (actionRet == 1) {
                    isAvaiable = true;
                    errorReason = desc;
                }
            } else if (plugin instanceof InterfaceAds) {
                pluginName = ((InterfaceAds) plugin).getPluginName() + "/Ads";
                ver = ((InterfaceAds) plugin).getPluginVersion();
                if (actionRet == 0) {
                    success = true;
                    isAvaiable = true;
                } else if (actionRet == 1) {
                    isAvaiable = true;
                    errorReason = desc;
                }
            } else if (plugin instanceof InterfaceShare) {
                pluginName = ((InterfaceShare) plugin).getPluginName() + "/Share";
                ver = ((InterfaceShare) plugin).getPluginVersion();
                // Share plugins use 4 and 5 for initialization. Code 0 and the failure codes 1, 6,
                // 7 and 8 are share outcomes reported to ComponentService, each failure with its
                // own error code. They leave isAvaiable false, so no record is written for them.
                if (actionRet == 4) {
                    success = true;
                    isAvaiable = true;
                } else if (actionRet == 5) {
                    isAvaiable = true;
                    errorReason = desc;
                } else if (actionRet == 0) {
                    ComponentService.getInstance().onShareSuccess(((InterfaceShare) plugin).getPluginName());
                } else if (actionRet == 1) {
                    ComponentService.getInstance().onShareFailed(((InterfaceShare) plugin).getPluginName(), ErrorCode.USER_SHARE_FAILED, desc);
                    errorReason = desc;
                } else if (actionRet == 8) {
                    ComponentService.getInstance().onShareFailed(((InterfaceShare) plugin).getPluginName(), ErrorCode.USER_SHARE_MEDIA_TYPE_NOT_SUPPORT, desc);
                    errorReason = desc;
                } else if (actionRet == 7) {
                    ComponentService.getInstance().onShareFailed(((InterfaceShare) plugin).getPluginName(), ErrorCode.USER_SHARE_PLATFORM_NOT_INSTALL, desc);
                    errorReason = desc;
                } else if (actionRet == 6) {
                    ComponentService.getInstance().onShareFailed(((InterfaceShare) plugin).getPluginName(), ErrorCode.USER_SHARE_PARAMS_ERROR, desc);
                    errorReason = desc;
                }
            } else if (plugin instanceof InterfaceRiskControl) {
                pluginName = ((InterfaceRiskControl) plugin).getPluginName() + "/RiskControl";
                ver = ((InterfaceRiskControl) plugin).getPluginVersion();
                if (actionRet == 0) {
                    success = true;
                    isAvaiable = true;
                } else if (actionRet == 1) {
                    isAvaiable = true;
                    errorReason = desc;
                }
            } else if (plugin instanceof InterfacePush) {
                pluginName = ((InterfacePush) plugin).getPluginName() + "/Push";
                ver = ((InterfacePush) plugin).getPluginVersion();
                if (actionRet == 0) {
                    success = true;
                    isAvaiable = true;
                } else if (actionRet == 1) {
                    isAvaiable = true;
                    errorReason = desc;
                }
            } else if (plugin instanceof InterfaceCrash) {
                pluginName = ((InterfaceCrash) plugin).getPluginName() + "/Crash";
                ver = ((InterfaceCrash) plugin).getPluginVersion();
                if (actionRet == 0) {
                    success = true;
                    isAvaiable = true;
                } else if (actionRet == 1) {
                    isAvaiable = true;
                    errorReason = desc;
                }
            } else if (plugin instanceof InterfaceCustom) {
                pluginName = ((InterfaceCustom) plugin).getPluginName() + "/Custom";
                ver = ((InterfaceCustom) plugin).getPluginVersion();
                if (actionRet == 0) {
                    success = true;
                    isAvaiable = true;
                } else if (actionRet == 1) {
                    isAvaiable = true;
                    errorReason = desc;
                }
            }
            // Records only results that a branch recognized as initialization outcomes, and only
            // when they have a name and version. For example, a user plugin named X reporting 0
            // adds xsdk_detail.xsdk_name "X/User" and xsdk_detail.xsdk_is_success true, with no
            // error reason.
            if (isAvaiable && !pluginName.isEmpty() && !ver.isEmpty()) {
                xsdkDetailObject.put("xsdk_detail.xsdk_name", pluginName);
                xsdkDetailObject.put("xsdk_detail.xsdk_version", ver);
                xsdkDetailObject.put("xsdk_detail.xsdk_is_success", success);
                if (!success) {
                    xsdkDetailObject.put("xsdk_detail.xsdk_error_reason", errorReason);
                }
                xsdkDetail.put(xsdkDetailObject);
                xsdkInfos.put("xsdk_detail", xsdkDetail);
                initCount++;
            }
            // This check runs after every callback that reaches this point. So initXSDKFinish runs
            // each time the count equals the valid plugin count, not only the first time it gets
            // there.
            if (AgentManger.getInstance().checkValidPlugins() == initCount) {
                PluginWrapper.initXSDKFinish();
            }
        } catch (Exception e) {
            Log.e(TAG, "记录XSDK初始化信息失败", e);
        }
    }

}
