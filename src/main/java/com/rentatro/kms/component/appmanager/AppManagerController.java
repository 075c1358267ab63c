/*
 * Gives the host one entry point for app-manager features: it holds config, opens web views, reads
 * remote config, handles deep links and downloads. initAppManager stores the activity and the
 * "appManager" module params in fields, then sets up the notice, remote config, app link and app
 * content helpers. Most other methods delegate to those helpers, or pass results to the
 * AppManagerCallback that ComponentService holds at the time of the call. Deep links that arrive
 * before a callback exists are queued until onDeepLinks flushes them. isAppInstalled and
 * getPackageName use the activity stored by initAppManager, so they need that call first.
 */
package com.rentatro.kms.component.appmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.AppManagerCallback;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.ErrorCode;
import com.rentatro.kms.component.appmanager.DownloaderAndInstaller.Downloader;
import com.rentatro.kms.component.appmanager.appcontent.AppContentHelper;
import com.rentatro.kms.component.appmanager.applinks.AppLinks;
import com.rentatro.kms.component.appmanager.notice.NoticeService;
import com.rentatro.kms.component.appmanager.remote.config.ABTestCallBack;
import com.rentatro.kms.component.appmanager.remote.config.RemoteConfig;
import com.rentatro.kms.component.logdog.StatisticsEventProxy;
import com.rentatro.kms.component.module.ComponentReactEventModule;
import com.rentatro.kms.component.web.WebViewLandscape;
import com.rentatro.kms.component.web.WebViewPortrait;
import com.rentatro.kms.core.CoreWrapper;
import com.rentatro.kms.logdog.StatisticsEventBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于管理器的方法
 */
public class AppManagerController {
    private static AppManagerController mInstance;
    private static final String TAG = "AppManagerController";
    /**
     * Static and replaced whole by initAppManager; until then it is an empty object, so getParam
     * returns "".
     */
    private static JSONObject paramMap = new JSONObject();
    /**
     * Set only when the params contain the key; otherwise it keeps its previous value, "" at
     * start.
     */
    private static String appContentUrl = "";
    private static String scheme = "";
    private Activity mActivity;
    /**
     * Set to true by openDownloadView; only setDownloadInView clears it.
     */
    private boolean isDownloadInView;
    /**
     * Deep-link payloads received while no AppManagerCallback was registered, kept in arrival
     * order for onDeepLinks.
     */
    private List<HashMap<String, String>> listDeepLinksParams = new ArrayList<>();
    /**
     * Only these two values open a web view in openNativeWebView; any other orientation does
     * nothing.
     */
    private static final int ORIENTATION_PORTRAIT = 1;
    private static final int ORIENTATION_LANDSCAPE = 0;

    public static AppManagerController instance() {
        if (mInstance == null) {
            mInstance = new AppManagerController();
        }
        return mInstance;
    }

    /**
     * Returns false when no "appManager" params exist, with mActivity already stored but no helper
     * set up. A failure while reading the URL or scheme is logged, and the helpers are still set
     * up.
     */
    public boolean initAppManager(Activity activity) {
        this.mActivity = activity;
        JSONObject params = CoreWrapper.getModuleParams("appManager");
        if (params == null) return false;
        paramMap = params;
        try {
            if (paramMap.has("appContentUrl")) {
                appContentUrl = paramMap.getString("appContentUrl");
            }
            if (paramMap.has("appScheme")) {
                scheme = paramMap.getString("appScheme");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse appManager parameters", ex);
        }
        NoticeService.instance().initNoticeService(activity);
        RemoteConfig.getInstance().initRemoteConfig(activity);
        AppLinks.instance().initAppLinks();
        AppContentHelper.getInstance().initAppContentHelper(activity);
        return true;
    }

    //获取指定参数
    public static String getParam(String key) {
        // Returns "" both for a missing key and when getString throws.
        String value = "";
        try {
            if (paramMap.has(key)) {
                value = paramMap.getString(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return value;
    }

    public static JSONObject getParamMap() {
        return paramMap;
    }

    public static String getAppContentUrl() {
        return appContentUrl;
    }

    public static String getScheme() {
        return scheme;
    }

    //获取KMS配置参数
    public WritableMap getKmsConfig() {
        // Each value is joined with "", so a null config value reaches the map as the text "null".
        WritableMap param = Arguments.createMap();
        HashMap<String, String> temp = CoreWrapper.getKmsConfig();
        for (String key : temp.keySet()) {
            param.putString(key, temp.get(key) + "");
        }
        return param;
    }

    //获取指定KMS配置参数
    public String getKmsConfigParams(String key) {
        // Returns "" for a missing key, but a key present with a null value returns null.
        HashMap<String, String> temp = CoreWrapper.getKmsConfig();
        if (temp.containsKey(key)) {
            return temp.get(key);
        }
        return "";
    }

    public WritableMap getParams(String key) {
        WritableMap param = Arguments.createMap();
        // Every module param is copied as a string; a key whose getString throws is logged and
        // left out, and null params give an empty map.
        JSONObject param_map = CoreWrapper.getModuleParams(key);
        if (param_map != null) {
            Iterator<String> keys = param_map.keys();
            while (keys.hasNext()) {
                try {
                    String k = keys.next();
                    param.putString(k, param_map.getString(k));
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return param;
    }

    //打开H5，包含参数url
    public void openNativeWebView(String url, int orientation) {
        // Uses the activity from ComponentService, not mActivity, and passes the URL as the "url"
        // extra.
        Activity activity = ComponentService.getInstance().getActivity();
        if (orientation == ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(activity, WebViewPortrait.class); // 垂直模式
            intent.putExtra("url", url);
            activity.startActivity(intent);
        } else if (orientation == ORIENTATION_LANDSCAPE) {
            Intent intent = new Intent(activity, WebViewLandscape.class); // 水平模式
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    public void openWebView(String url) {
        WritableMap data = Arguments.createMap();
        data.putString("Url", url);
        // Runs on the UI thread: the component view is shown first, then the AUTH_NATIVE_WEB_SCENE
        // event with the "Url" field is sent to the current React context.
        ComponentService.getInstance().getActivity().
            runOnUiThread(() -> {
                ComponentService.getInstance().tryShowComponentView();
                ComponentReactEventModule.sendEvent(ComponentService.getInstance().getCurrentReactContext(), "AUTH_NATIVE_WEB_SCENE", data);
            });
    }

    public String getRemoteConfigString(String key) {
        // A missing value gives "", otherwise String.valueOf of whatever the remote config holds.
        Object value = RemoteConfig.getInstance().getValue(key);
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    public int getRemoteConfigInt(String key) {
        // A missing value gives 0; any other value is parsed from its string form, so a value like
        // "3.5" or "abc" throws NumberFormatException to the caller.
        Object value = RemoteConfig.getInstance().getValue(key);
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(String.valueOf(value));
    }

    public boolean getRemoteConfigBoolean(String key) {
        // A missing value gives false; otherwise only text equal to "true", ignoring case, gives
        // true, and anything else gives false without throwing.
        Object value = RemoteConfig.getInstance().getValue(key);
        if (value == null) {
            return false;
        } else {
            return Boolean.parseBoolean(String.valueOf(value));
        }
    }

    public double getRemoteConfigDouble(String key) {
        // Like the int getter: null gives 0.0, and text that cannot be parsed throws
        // NumberFormatException.
        Object value = RemoteConfig.getInstance().getValue(key);
        if (value == null) {
            return 0.0;
        }
        return Double.parseDouble(String.valueOf(value));
    }

    public long getRemoteConfigLong(String key) {
        Object value = RemoteConfig.getInstance().getValue(key);
        if (value == null) {
            return 0;
        }
        return Long.parseLong(String.valueOf(value));
    }

    public float getRemoteConfigFloat(String key) {
        Object value = RemoteConfig.getInstance().getValue(key);
        if (value == null) {
            return 0;
        }
        return Float.parseFloat(String.valueOf(value));
    }

    public Object getRemoteConfigObject(String key) {
        return RemoteConfig.getInstance().getValue(key);
    }

    public void getRemoteABTestObject(String key, ABTestCallBack callBack) {
        // Nothing is returned here; the A/B value reaches the caller through callBack.
        RemoteConfig.getInstance().getABTestValue(key, callBack);

    }

    public void onGetVariantInfoSuccess(HashMap variant) {
        // Passes the variant result from the host back into RemoteConfig.
        RemoteConfig.getInstance().onGetVariantInfoSuccess(variant);
    }

    public void onGetVariantInfoFailed(int errorCode, String errorMessage) {
        RemoteConfig.getInstance().onGetVariantInfoFailed(errorCode, errorMessage);
    }

//    拉取远程配置文件
    public void fetchRemoteFile() {
        RemoteConfig.getInstance().fetchRemoteConfig();
    }

    public void onRemoteConfigSuccess() {
        // With no callback registered, the success notice is dropped, not queued like deep links.
        AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
        if (appManagerCallback == null) {
            return;
        }
        appManagerCallback.onRemoteConfigSuccess();
    }

    public void onRemoteConfigFailed(int errorCode, String errorMessage) {
        // Failures are dropped in the same way when no callback is registered.
        AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
        if (appManagerCallback == null) {
            return;
        }
        appManagerCallback.onRemoteConfigFailed(errorCode, errorMessage);
    }

    public String getRemoteVersion() {
        return AppContentHelper.getInstance().getVersion();
    }


    //AppLinks
    public void handleAppLinks(Intent intent) {
        AppLinks.instance().onDeepLink(intent);
    }

    /**
     * Delivers at once when a callback exists; otherwise the payload is queued for onDeepLinks.
     */
    public void onDeepLink(HashMap<String, String> value) {
        AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
        if (appManagerCallback == null) {
            listDeepLinksParams.add(value);
            return;
        }
        appManagerCallback.onAppLinksCallback(value);
    }

    /**
     * Delivers queued payloads in order, then clears the queue. If the callback is gone at some
     * entry, it returns before clearing, so the whole list stays, including entries already
     * delivered.
     */
    public void onDeepLinks() {
        for (HashMap<String, String> value : listDeepLinksParams) {
            AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
            if (appManagerCallback == null) {
                return;
            }
            appManagerCallback.onAppLinksCallback(value);
        }
        listDeepLinksParams.clear();
    }

    private String getFileName(String downloadUrl) {
        if (downloadUrl == null || downloadUrl.isEmpty() || (!downloadUrl.startsWith("http://") && !downloadUrl.startsWith("https://"))) {
            return "";
        }
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        if (fileName.contains("#")) {
            fileName = fileName.substring(0, fileName.indexOf("#"));
        }
        if (fileName.contains("&")) {
            fileName = fileName.substring(0, fileName.indexOf("&"));
        }
        if (fileName.contains("%")) {
            fileName = fileName.substring(0, fileName.indexOf("%"));
        }
        if (fileName.contains(";")) {
            fileName = fileName.substring(0, fileName.indexOf(";"));
        }
        if (fileName.contains("=")) {
            fileName = fileName.substring(0, fileName.indexOf("="));
        }
        return fileName;
    }

    public void download(String url, String fileName) {
        // An empty name reports APP_MANAGER_RESOLVE_URL_FAILED to the callback, if there is one,
        // and starts nothing; unlike the install variants, no statistics event is sent.
        if (fileName == null || fileName.isEmpty()) {
            AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
            if (appManagerCallback != null) {
                appManagerCallback.onDownloadFailed(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, "fileName is empty");
            }
            return;
        }
        Downloader.getInstance().download(ComponentService.getInstance().getActivity(), url, fileName);
    }

    public void download(String url) {
        // Derives the name from the URL; the empty check then runs again in the two-argument
        // overload, where it always passes.
        String fileName = getFileName(url);
        if (fileName.isEmpty()) {
            AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
            if (appManagerCallback != null) {
                appManagerCallback.onDownloadFailed(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, "fileName is empty");
            }
            return;
        }
        download(url, fileName);
    }

    public void downloadWithInstall(String url, String fileName) {
        // Besides the callback failure, sends an UpdateAppFailed warning statistics event before
        // returning.
        if (fileName == null || fileName.isEmpty()) {
            AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
            StatisticsEventProxy.getInstance().sendEvent(new StatisticsEventBuilder().setErrorCode("K10709003")
            .setLevel("warning").setEventName("UpdateAppFailed").addEventInfo("error.message", "fileName is empty").build());
            if (appManagerCallback != null) {
                appManagerCallback.onDownloadFailed(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, "fileName is empty");
            }
            return;
        }
        Downloader.getInstance().downloadWithInstall(ComponentService.getInstance().getActivity(), url, fileName);
    }

    public void downloadWithInstall(String url) {
        // When the derived name is empty, only the callback is told; the statistics event is sent
        // only by the overload that takes an explicit name.
        String fileName = getFileName(url);
        if (fileName.isEmpty()) {
            AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
            if (appManagerCallback != null) {
                appManagerCallback.onDownloadFailed(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, "fileName is empty");
            }
            return;
        }
        downloadWithInstall(url, fileName);
    }

    public void openDownloadView(String url, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
            StatisticsEventProxy.getInstance().sendEvent(new StatisticsEventBuilder().setErrorCode("K10709003")
                    .setLevel("warning").setEventName("UpdateAppFailed").addEventInfo("error.message", "fileName is empty").build());
            if (appManagerCallback != null) {
                appManagerCallback.onDownloadFailed(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, "fileName is empty");
            }
            return;
        }
        // The download view opens and the flag is set before the download starts, so
        // isDownloadInView is already true while downloadWithInstall runs.
        Downloader.getInstance().openDownloadView(ComponentService.getInstance().getActivity(), url, fileName);
        isDownloadInView = true;
        downloadWithInstall(url, fileName);
    }

    public void openDownloadView(String url) {
        // Sends the statistics event itself here, because an empty derived name returns before the
        // two-argument overload and its own check.
        String fileName = getFileName(url);
        if (fileName.isEmpty()) {
            AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
            StatisticsEventProxy.getInstance().sendEvent(new StatisticsEventBuilder().setErrorCode("K10709003")
                    .setLevel("warning").setEventName("UpdateAppFailed").addEventInfo("error.message", "fileName is empty").build());
            if (appManagerCallback != null) {
                appManagerCallback.onDownloadFailed(ErrorCode.APP_MANAGER_RESOLVE_URL_FAILED, "fileName is empty");
            }
            return;
        }
        openDownloadView(url, fileName);
    }


    public boolean isDownloadInView() {
        return isDownloadInView;
    }

    public void setDownloadInView(boolean downloadInView) {
        isDownloadInView = downloadInView;
    }

    /**
     * 判断包名是否已安装
     */
    public boolean isAppInstalled(String packageName) {
        // Uses mActivity, so calling this before initAppManager throws NullPointerException; an
        // unknown package gives false.
        PackageManager packageManager = mActivity.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void noticeInfoCallback(HashMap<String, Object> data) {
        // Notice data is dropped when no callback is registered.
        AppManagerCallback appManagerCallback = ComponentService.getInstance().getAppManagerCallback();
        if (appManagerCallback == null) {
            return;
        }
        appManagerCallback.onNoticeInfoCallBack(data);
    }

    public String getPackageName() {
        // Reads the package from mActivity, so it also needs initAppManager first.
        return  mActivity.getPackageName();
    }
}
