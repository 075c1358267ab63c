/*
 * Wraps a mobile platform SDK behind a lazily created singleton that a game calls for login,
 * payment, sharing, A/B test values, web views, update checks and logging. SDK callbacks are
 * turned into JSON strings and handed to the listener interfaces declared here. initKMSWithCompile
 * must run first: it stores the activity, registers the compliance callback, sets the bundle path
 * and spm, starts the modules, and builds the auth callback that login passes on. onCreate
 * registers the app manager callback that feeds the update and universal listeners. Logging and
 * statistics stay inactive until the compliance check passes, and the lifecycle methods forward to
 * CoreWrapper.
 */
package com.belsalix.gameclientlib3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rentatro.kms.compliance.ComplianceActionCallback;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.component.AppManagerCallback;
import com.rentatro.kms.component.AuthActionCallback;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.IAPActionCallback;
import com.rentatro.kms.component.ShareActionCallback;
import com.rentatro.kms.component.UserActionCallback;
import com.rentatro.kms.component.appmanager.remote.config.ABTestCallBack;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.kms.logdog.CrashHandler;
import com.rentatro.kms.logdog.LogdogInterface;
import com.rentatro.kms.logdog.LogdogLevel;
import com.rentatro.kms.logdog.LogdogService;
import com.rentatro.kms.logdog.StatisticsClient;
import com.rentatro.kms.logdog.StatisticsEventBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity, the listeners and the statistics client that the SDK callbacks read when
 * they fire, so one shared instance is used for every call.
 */
public class KmsUtil {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KmsUtil instance;
    /**
     * Receives JSON strings whose opcode is loginSuccess, loginFailed, loginOut or realname, each
     * with a data object.
     */
    public interface KmsAuthListener {
        public void authResultCall(String result);
    }
    /**
     * Receives JSON strings with opcode applinks and the app link map as data.
     */
    public interface KmsUniversalListener {
        public void kmsUniversalCall(String result);
    }
    /**
     * Called only when an update check reports isNeedUpdate as the string "true".
     */
    public interface KmsUpdateListener {
        public void checkUpdateCall();
    }
    /**
     * Gets true only when the compliance result status is 1, and false for any other status.
     */
    public interface KmsCompileListener {
        public void authCompileCall(boolean isPassed);
    }
    /**
     * State 0 with an empty message means the payment succeeded; any other state and message come
     * from the SDK failure callback.
     */
    public interface KmsIAPListener {
        public void kmsIapCall(int state ,String msg) throws  JSONException;
    }

    /**
     * Receives JSON holding the key and a code, plus value on success (code 0) or msg on failure.
     */
    public interface KmsABTestListener {
        public void abtestCall(String result);
    }

    /**
     * State 0 with an empty message means success; otherwise the SDK state and message are passed
     * through.
     */
    public interface KmsShareListener {
        public void kmsShareCall(int state ,String msg);
    }

    public interface KmsWebListener {
        public void webBtnClickCall(String result);
    }

   /**
    * Set only by initKMSWithCompile; login and recharge pass it to the SDK, so it is null before
    * init.
    */
   private Activity _mainActivity;
   private KmsAuthListener _kmsAuthListener = null;
   private KmsUniversalListener _kmsUniversalListener = null;
   /**
    * Set by checkAppUpdate and read by the onCheckUpdate callback registered in onCreate.
    */
   private KmsUpdateListener _kmsUpdateListener = null;
   /**
    * Built by initKMSCallback during init; login passes whatever is stored here, so it is null
    * until init has run.
    */
   private AuthActionCallback _authActionCallback;
   private boolean _initUserCenter = false;
   /**
    * JSON text of the last app link map that arrived while no universal listener was set;
    * getAppLinksParams returns it, and it is never cleared.
    */
   private String _applinksInfo;
    public static KmsUtil getInstance() {
        if (instance == null) {
            instance = new KmsUtil();
        }
        return instance;
    }


    public void setKmsUniversalListener(KmsUniversalListener listener){
        this._kmsUniversalListener = listener;
    }

    KmsUniversalListener getKmsUniversalListener() {
        return _kmsUniversalListener;
    }
    public void setKmsAuthListener(KmsAuthListener listener){
        this._kmsAuthListener = listener;
    }


   /**
    * The hosting activity must call each lifecycle method from its matching callback, because the
    * SDK gets these events only through CoreWrapper.
    */
   public void onResume() {
        CoreWrapper.onResume();
    }

   public void onRestart() {
      CoreWrapper.onRestart();
   }
   public void onStop() {
      CoreWrapper.onStop();
   }
    public void onPause() {
        CoreWrapper.onPause();
    }

    public void onDestroy() {
        CoreWrapper.onDestroy();
    }

   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      CoreWrapper.onActivityResult(requestCode,resultCode,data);
   }

   /**
    * Passes the new intent to handleAppLinks as well, just as onCreate does for the launch intent,
    * so links delivered to a running activity are also handled.
    */
   public void onNewIntent(Intent intent) {
      CoreWrapper.onNewIntent(intent);

      ComponentService.getInstance().handleAppLinks(intent);

   }
    /**
     * The context must be an Activity, because the cast on the next line throws ClassCastException
     * otherwise.
     */
    public void initKMSWithCompile(Context context, String spm, final KmsCompileListener listener) {
        _mainActivity = (Activity)context;
        String modulePath;
        try {
            // The dynamic bundle directory lives under the app's internal files directory; if the
            // canonical path fails, an empty path is used and init continues.
            modulePath = context.getFilesDir().getCanonicalPath() + "/RemoteAssets/bundlePath";
        } catch (IOException e) {
            e.printStackTrace();
            modulePath = "";
        }
        File bundleDir = new File(modulePath);
        // mkdirs creates any missing parent directories before the path is given to the SDK.
        if (!bundleDir.exists()) {
            bundleDir.mkdirs();
        }
        // The compliance callback is registered before initKMSModules runs, so it is already in
        // place when the modules start.
        initComplianceCallback(listener);
        CoreWrapper.setModulesDynamicBundlePath(modulePath);
        setSpm(AppHelper.getAppSpm());
        CoreWrapper.initKMSModules(_mainActivity);
        // Builds the auth callback last; a login before this point passes a null callback.
        initKMSCallback();
    }

    /**
     * When the check passes, sets up the logdog module, the statistics client and the crash
     * handler. Until then, logdog drops messages and reportException returns at once.
     */
    private void initComplianceCallback(final KmsCompileListener listener) {
        ComplianceService.getInstance().setCallback(new ComplianceActionCallback() {
            @Override
            public void onComplianceResult(int status, String msg) {
                // status 1 means the compliance check passed
                if (status == 1) {
                    listener.authCompileCall(true);
                    LogdogService.getInstance().createLogdog(LogName);

                    Log.i(LogName, "initKMSWithCompile");

                    HashMap<String, String> tags = new HashMap<String, String>();
                    tags.put("module.name", LogName);
                    tags.put("module.version", "3.11.2");
                    // Each passing result creates a new client that replaces the previous one;
                    // reportException and the login callback use whichever is current.
                    _statisticsClient = new StatisticsClient(tags);

                    //崩溃回调
                    LogdogService.getInstance().setCrashHandler(new CrashHandler() {
                        @Override
                        public void handleCrash() {
                            // Gets a crash description from AppBaseActivity and records it as a
                            // fatal breadcrumb before the crash is reported.
                            String crash = AppBaseActivity.nativeAppCrashed("", "", "");
                            LogdogService.getInstance().addBreadcrumb(crash, "nativeCrash", "fatal");
                        }
                    });
                } else {
                    listener.authCompileCall(false);
                }
            }
        });
    }
    /**
     * Copies each top-level key of the JSON data into payMap, so nested objects stay as JSONObject
     * values. For example, {"productId":"p1","amount":6} gives productId→"p1" and amount→6. If the
     * data is not valid JSON, the stack trace is printed, doPay is never called and the listener
     * is never called.
     */
    public void recharge(String data, final KmsIAPListener listener) {
        try {
            HashMap<String, Object> payMap = new HashMap<>();
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = jsonObject.get(key);
                payMap.put(key, value);
            }
            ComponentService.getInstance().doPay(_mainActivity,new IAPActionCallback(){
                @Override
                public void onPaySuccessed() {
                    try {
                        listener.kmsIapCall(0, "");
                    } catch (JSONException e1) {
                        // kmsIapCall declares JSONException, so it is wrapped as an unchecked
                        // exception and rethrown on the thread running the SDK callback.
                        throw new RuntimeException(e1);
                    }
                }
                @Override
                public void onPayFailed(int state, String msg) {
                    try {
                        listener.kmsIapCall(state, msg);
                    } catch (JSONException e1) {
                        throw new RuntimeException(e1);
                    }
                }
                // SKU, order replacement and subscription results are accepted but not forwarded
                // to the listener.
                public void onGetSKUSuccessed(boolean isSuccess, String data) {
                }
                public void onReplaceOrderSuccessed() {
                }
                public void onReplaceOrderFailed(int state, String msg) {
                }
                public void onGetSubscriptioResult(boolean isSuccess, List subscriptions) {
                }

            }, payMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The key is captured by both callbacks so it can be echoed back. Success sends
     * {"key":k,"value":o.toString(),"code":0}, and failure sends {"key":k,"msg":msg,"code":state}.
     */
    public void getRemoteABTestValue(String key, final KmsABTestListener kmsABTestListener) {
        ComponentService.getInstance().getRemoteABTestValue(key,new ABTestCallBack() {
            @Override
            public void onSuccess(Object o) {
                String result = o.toString();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key",key);
                    jsonObject.put("value", result);
                    jsonObject.put("code", 0);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                kmsABTestListener.abtestCall(jsonObject.toString());

            }
            @Override
            public void onFailed(int state ,String msg) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key",key);
                    jsonObject.put("msg", msg);
                    jsonObject.put("code", state);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                kmsABTestListener.abtestCall(jsonObject.toString());
            }
        });
    }

    /**
     * Module name used to create and look up the logdog logger, and sent as the module.name
     * statistics tag.
     */
    private static String LogName = "WolfClientLib";
    private StatisticsClient _statisticsClient = null;
    /**
     * Maps the integer level to a LogdogLevel, with 1 info, 2 warning, 3 error, 4 verbose and 5
     * fault. Any other value, such as 0 or 7, becomes debug. The message is dropped while no
     * logger is registered for LogName, which is the case before the compliance check passes.
     */
    public void logdog(int level, String msg) {
        LogdogInterface logInterface = LogdogService.getInstance().getLogdogByModuleName(LogName);
        LogdogLevel logLevel = LogdogLevel.LEVELDEBUG;
        switch (level) {
            case 1:
                logLevel = LogdogLevel.LEVELINFO;
                break;
            case 2:
                logLevel = LogdogLevel.LEVELWARNING;
                break;
            case 3:
                logLevel = LogdogLevel.LEVELERROR;
                break;
            case 4:
                logLevel = LogdogLevel.LEVELVERBOSE;
                break;
            case 5:
                logLevel = LogdogLevel.LEVELFAULT;
                break;
            default:
                logLevel = LogdogLevel.LEVELDEBUG;
                break;
        }

        if (logInterface != null) {
            logInterface.log(logLevel, msg);
        }
    }
    /**
     * Does nothing until the compliance check has created the statistics client. Levels 3 and 4
     * both map to "error", 5 maps to "fatal", and any other value falls back to "debug". The
     * message is sent as the error.message event info.
     */
    public void reportException(int level, String errorCode,String eventName, String msg,String extra) {
        if (_statisticsClient == null) {
            return;
        }

        String levelString = "debug";
        switch (level) {
            case 1:
                levelString = "info";
                break;
            case 2:
                levelString = "warning";
                break;
            case 3:
                levelString = "error";
                break;
            case 4:
                levelString = "error";
                break;
            case 5:
                levelString = "fatal";
                break;
            default:
                levelString = "debug";
                break;
        }

        StatisticsEventBuilder builder = new StatisticsEventBuilder();
        builder.setEventName(eventName)
                .setErrorCode(errorCode)
                .setLevel(levelString)
                .addEventInfo("error.message", msg);

        _statisticsClient.sendEvent(builder.build());
    }

    /**
     * The result arrives through onCheckUpdate, which onCreate registers, so onCreate must have
     * run for the listener to be called.
     */
    public void checkAppUpdate(KmsUpdateListener listener) {
        _kmsUpdateListener = listener;
        ComponentService.getInstance().checkUpdate(true);
    }
    /**
     * The param JSON is copied into a Hashtable for the SDK. If param is not valid JSON, the
     * exception is swallowed, share is not called and the listener never hears back.
     */
    public void share(String platform, String param, final KmsShareListener listener) {
        try {
            JSONObject jsonObject = new JSONObject(param);
            Hashtable<String, Object> map = jsonToMap(jsonObject);
            ComponentService.getInstance().share(platform, map, new ShareActionCallback() {
                @Override
                public void onSuccess() {
                    listener.kmsShareCall(0, "");
                }
                @Override
                public void onFailed(int state ,String msg) {
                    listener.kmsShareCall(state, msg);
                }

            });

        } catch (JSONException e) {
        }
    }

    /**
     * Shallow copy of the top-level keys. JSON null comes back from get as JSONObject.NULL rather
     * than Java null, so Hashtable.put accepts it.
     */
    public static Hashtable<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        Iterator<String> keys = json.keys();
        while(keys.hasNext()){
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
    /**
     * Handles the launch intent, then registers the app manager callback that routes update
     * results and app links to the listeners.
     */
    public void onCreate(Bundle savedInstanceState, Intent intent) {
        if (intent != null) {
            ComponentService.getInstance().handleAppLinks(intent);
        }

        ComponentService.getInstance().setAppManagerCallback(new AppManagerCallback() {
            @Override
            public void onCheckUpdate(HashMap<String, String> hashMap) {
                Log.d("testing", "onCheckUpdate");
                // Only the exact string "true" triggers the listener; a missing isNeedUpdate key
                // gives null and is ignored.
                if (_kmsUpdateListener != null && "true".equals(hashMap.get("isNeedUpdate"))) {
                    _kmsUpdateListener.checkUpdateCall();
                }
            }

            @Override
            public void onDownloadStart(Map<String, Object> map) {

            }

            @Override
            public void onDownloadProgress(Map<String, Object> map) {

            }

            @Override
            public void onDownloadSuccess(Map<String, Object> map) {

            }

            @Override
            public void onDownloadFailed(int i, String s) {

            }

            @Override
            public void onInstallFailed(int i, String s) {

            }

            @Override
            public void onNetSpeedCallback(int i, String s) {

            }

            @Override
            public void onNoticeConfirmCallback() {

            }

            @Override
            public void onNoticeInfoCallBack(HashMap<String, Object> hashMap) {

            }

            @Override
            public void onRemoteConfigSuccess() {

            }

            @Override
            public void onRemoteConfigFailed(int i, String s) {

            }

            @Override
            public void onAppLinksCallback(HashMap<String, String> hashMap) {
                Log.d("onAppLinksCallback","AppLinks回调:  "+hashMap.toString());
                    // With a listener set, sends {"opcode":"applinks","data":{...map...}} straight
                    // away; otherwise the map is stored for a later getAppLinksParams call.
                    if (_kmsUniversalListener != null) {
                        JSONObject json = new JSONObject();
                        try {
                            json = json.put("opcode", "applinks");
                            json = json.put("data", new JSONObject(hashMap));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        _kmsUniversalListener.kmsUniversalCall(json.toString());
                    }else{
                        // keep the app link data until a universal listener asks for it
                        JSONObject json = new JSONObject(hashMap);
                        _applinksInfo = json.toString();
                    }

            }
        });
    }
    /**
     * Needs initKMSWithCompile to have run first, for both the activity and the auth callback.
     * Results come back through _authActionCallback to the auth listener.
     */
    public void login(boolean enableAccountCenter) {
        ComponentService.getInstance().doLogin(_mainActivity,_authActionCallback, enableAccountCenter);
    }
    public void tryCloseLoginView() {
        ComponentService.getInstance().tryCloseLoginView();
    }

    public void refreshOAuthToken(String oauthToken) {
        ComponentService.getInstance().refreshOAuthToken(oauthToken);
    }

    public void logout() {
        ComponentService.getInstance().Logout();
    }

    public String getDeviceId() {
        return ComponentService.getInstance().getDeviceId();
    }

    public void setSpm(String spm) {
        ComponentService.getInstance().setSpm(spm);
    }

    public void tryOpenRealNameView() {
        ComponentService.getInstance().tryOpenRealNameView();
    }

    /**
     * The logout callback reports loginOut with isSwitch true, and the account deletion callback
     * reports it with isSwitch false.
     */
    public void openUserCenter(String Url,String tabName) {
        UserActionCallback callback = new UserActionCallback() {
            @Override
            public void LogoutCallback() {
                onLoginOut(true);
            }
            @Override
            public void DeletionCallback(String msg) {
                onLoginOut(false);
            }
        };

        if (!_initUserCenter){
            _initUserCenter = true;
        }
        ComponentService.getInstance().showUserCenterView(Url,callback);
    }

    /**
     * Sends {"opcode":"loginOut","data":{"isSwitch":status}}, the same shape onLogoutSuccessed
     * sends with true. Nothing is sent if no auth listener is set.
     */
    private void onLoginOut(boolean status) {
        JSONObject json = new JSONObject();
        try {
            json = json.put("opcode", "loginOut");
            JSONObject jsonData = new JSONObject();
            jsonData.put("isSwitch", status);
            json = json.put("data", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(_kmsAuthListener!=null){
            _kmsAuthListener.authResultCall(json.toString());
        }
    }
    public void openUrlInApp(String url) {
        ComponentService.getInstance().openWebView(url);
    }
    public void openUrlInApp2(String url,int orientation) {
        ComponentService.getInstance().openNativeWebView(url, orientation);
    }

    public void openUrlInBrowse(String url) {
        ComponentService.getInstance().openWebLink(url);
    }

    public void tryCloseWebView() {
        ComponentService.getInstance().tryCloseView();
    }

    /**
     * Each handled result becomes one JSON string for the auth listener; callbacks with empty
     * bodies are received but not forwarded.
     */
    private void initKMSCallback() {
        _authActionCallback = new AuthActionCallback() {
            @Override
            public void onLoginFailed(int code,String msg) {
                JSONObject json = new JSONObject();
                try {
                    json = json.put("opcode", "loginFailed");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("code", code);
                    jsonData.put("msg", msg);
                    json = json.put("data", jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(_kmsAuthListener!=null){
                    _kmsAuthListener.authResultCall(json.toString());
                }
            }
            @Override
            public void onLogoutSuccessed() {
                JSONObject json = new JSONObject();
                try {
                    json = json.put("opcode", "loginOut");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSwitch", true);
                    json = json.put("data", jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(_kmsAuthListener!=null){
                    _kmsAuthListener.authResultCall(json.toString());
                }
            }
            @Override
            public void onLogoutFailed(int state, String msg) {
            }
            @Override
            public void onLoginSuccessed(HashMap map) {
                JSONObject json = new JSONObject();
                try {
                    json = json.put("opcode", "loginSuccess");
                    JSONObject jsonData = new JSONObject();
                    // user_id, oauth_token and oauth_token_expire are read without presence
                    // checks, while the later keys are added only when present and non-null.
                    int user_id = parseInt(map.get("user_id").toString());
                    jsonData.put("user_id", user_id);
                    jsonData.put("oauth_token", map.get("oauth_token").toString());
                    jsonData.put("oauth_token_expire", map.get("oauth_token_expire").toString());

                    if (map.containsKey("login_type") && map.get("login_type") != null) {
                        // The login type goes through parseInt, so a value such as "2.0" is sent
                        // as 2.
                        int login_type = parseInt(map.get("login_type").toString());
                        jsonData.put("login_type", login_type);
                    }
                    if (map.containsKey("user_account") && map.get("user_account") != null) {
                        jsonData.put("user_account", map.get("user_account").toString());
                    }
                    if (map.containsKey("mobile_num") && map.get("mobile_num") != null) {
                        jsonData.put("mobile_num", map.get("mobile_num").toString());
                    }
                    if (map.containsKey("nick_name") && map.get("nick_name") != null) {
                        jsonData.put("nick_name", map.get("nick_name").toString());
                    }
                    json = json.put("data", jsonData);
                    // Tags later statistics events with this user id, but only if the compliance
                    // check has already created the client.
                    if (_statisticsClient != null) {
                        _statisticsClient.setUserIdentifier(String.valueOf(user_id));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON is built even when no listener is set; in that case it is discarded.
                if(_kmsAuthListener!=null){
                    _kmsAuthListener.authResultCall(json.toString());
                }
            }

            @Override
            public void onDeleteUserDataSuccessed(HashMap hashMap) {
            }
            @Override
            public void onDeleteUserDataFailed(int state, HashMap hashMap) {

            }
            @Override
            public void onBindingSuccessed(HashMap hashMap) {
            }
            @Override
            public void onBindingFailed(int state, HashMap hashMap) {
            }
            @Override
            public void onUnbindingSuccessed(HashMap hashMap) {
            }
            @Override
            public void onUnbindingFailed(int state, HashMap hashMap) {
            }
            @Override
            public void onGetUserDataSuccessed(HashMap hashMap) {
            }
            @Override
            public void onGetUserDataFailed(int state, HashMap hashMap) {
            }
            @Override
            public void onRefreshTokenSuccess(HashMap hashMap) {
            }
            @Override
            public void onRefreshTokenFailed(int state, String response) {
            }
            @Override
            public void onUploadUserDataSuccessed(HashMap hashMap) {
            }
            @Override
            public void onUploadUserDataFailed(int state, HashMap hashMap) {
            }

            @Override
            public void onAntiAddictionCallback() {
            }
            // When flag is true, data may hold age, is_can_play and is_had_auth; when it is false,
            // data may hold msg. isSuccess is always included.
            @Override
            public void onRealNameChecked(boolean flag,HashMap info) {
                JSONObject json = new JSONObject();
                try {
                    json = json.put("opcode", "realname");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", flag );
                    if(flag){
                        if (info.containsKey("age") && info.get("age") != null) {
                            int age = parseInt(info.get("age").toString());
                            jsonData.put("age", age);
                        }
                        if (info.containsKey("is_can_play") && info.get("is_can_play") != null) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // any other text, such as "1", gives false.
                            Boolean is_can_play = Boolean.parseBoolean(info.get("is_can_play").toString());
                            jsonData.put("is_can_play",is_can_play);
                        }
                        if (info.containsKey("is_had_auth") && info.get("is_had_auth") != null) {
                            Boolean is_had_auth = Boolean.parseBoolean(info.get("is_had_auth").toString());
                            jsonData.put("is_had_auth", is_had_auth);
                        }
                    }else{
                        if (info.containsKey("msg") && info.get("msg") != null) {
                            jsonData.put("msg", info.get("msg").toString());
                        }
                    }
                    json = json.put("data", jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(_kmsAuthListener!=null){
                    _kmsAuthListener.authResultCall(json.toString());
                }
            }
        };
    }
    /**
     * Parses through Double so that "18", "18.0" and "1.8e1" all give 18, and a fraction is cut
     * toward zero, so "17.9" gives 17. Non-numeric text throws NumberFormatException, which the
     * JSONException handlers around its callers do not catch.
     */
    private int parseInt(String str) {
        return Double.valueOf(str).intValue();
    }

    /**
     * Returns null if no app link arrived without a universal listener. The stored value is kept
     * after reading, so repeated calls return the same text.
     */
    public String getAppLinksParams(){
        return   this._applinksInfo;
    }

}
