/*
 * A lazily created singleton that owns the current activity, the component view and one stored
 * callback per area. Requests go out as React Native events through ComponentReactEventModule.
 * Answers come back as calls to the on* methods, which forward them to the most recently stored
 * callback, so a newer request takes over the listener of an older one. Events made before the
 * view has started can wait in a map until setReactNativeInit(true) sends them. The logged-in,
 * foreground and pending anti-addiction flags are kept here between calls.
 */
package com.rentatro.kms.component;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.analytic.AnalyticsService;
import com.rentatro.kms.component.appmanager.AppManagerController;
import com.rentatro.kms.component.appmanager.remote.config.ABTestCallBack;
import com.rentatro.kms.component.module.ComponentReactEventModule;
import com.rentatro.kms.component.module.XsdkActionCallback;
import com.rentatro.kms.component.share.ShareService;
import com.rentatro.kms.component.view.ComponentView;
import com.belsalix.xsdk.AgentManger;
import com.belsalix.xsdk.InterfaceIAP;
import com.belsalix.xsdk.PluginWrapper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The component's façade. Account, payment, share and app-manager calls come in here; the
 * component React Native view is asked through events, and its answers come back through
 * ComponentReactJavaModule to the callbacks stored here. App links and the app-manager callback
 * work before initComponentService.
 */
public class ComponentService {

    private static final String TAG = "ComponentService";
    // singleton
    private static ComponentService mComponentService;

    // business
    private Activity mActivity;
    /**
     * Made once, for the first activity. Later activities reuse it and run initComponentView again
     * with their own activity.
     */
    private ComponentView mComponentView;

    // callbacks
    private AuthActionCallback mAuthCallback;
    /**
     * Each callback field holds only the latest callback passed in and is null until its feature
     * is first used, so every forwarder checks for null and drops the answer when there is none.
     */
    private IAPActionCallback mIAPCallback;
    private ShareActionCallback mShareCallback;
    private UserActionCallback mUserCallback;
    private AppManagerCallback mAppManagerCallback;

    // React Native init status, set by the view
    private boolean isReactNativeInit = false;
    /**
     * Pending events keyed by name and flushed when the view reports its init. A second setEvent
     * with the same name replaces the first payload.
     */
    private HashMap<String, WritableMap> events = new HashMap<>();

    /**
     * The React instance starts RESUMED, so the activity counts as in the foreground until the
     * first pause.
     */
    private boolean isForeground = true;
    /**
     * True while an anti-addiction notice waits for the activity to come back to the foreground.
     */
    private boolean isNeedAntiAddiction = false;
    /**
     * Set by a login success and cleared by any logout or account-deletion answer. A failed login
     * leaves it unchanged.
     */
    private boolean isLogined = false;
    /**
     * Time in milliseconds of the latest doLogin, or 0 before any login.
     */
    private long mStartThirdLoginTime = 0;
    /**
     * Replace-order mode: while true, IAP results go to replaceOrderSuccess/Failed.
     */
    private boolean isShowUser = false;

    /**
     * Created lazily on the first call and then shared.
     */
    public static ComponentService getInstance() {
        if (mComponentService == null) {
            mComponentService = new ComponentService();
        }
        return mComponentService;
    }

    /**
     * Called from both the ComponentAdapter constructor and its initModule: a second call with the
     * same activity does nothing. A new activity gets the app manager and the component view, rebuilt
     * for it, whose events wait for its init answer; analytics and the XSDK callback are started once.
     */
    public void initComponentService(Activity activity) {
        if (mComponentView != null && activity == mActivity) {
            return;
        }
        // Decided before any field changes, so the analytics and XSDK setup below runs only for
        // the very first activity.
        boolean firstStart = mComponentView == null;
        mActivity = activity;
        // The app manager is initialised again for every new activity, before the view.
        AppManagerController.instance().initAppManager(activity);
        if (firstStart) {
            mComponentView = new ComponentView(activity);
        }
        // a new view runs its JavaScript afresh: events wait for its own init answer
        isReactNativeInit = false;
        mComponentView.initComponentView(activity);
        if (firstStart) {
            AnalyticsService.getInstance().initAnalyticService();
            PluginWrapper.setCallback(new XsdkActionCallback());
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Later calls that use mActivity need a new activity set first.
     */
    public void onDestroy() {
        mActivity = null;
    }

    /**
     * Resends width and height in dp, taken from the real display size.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        // The work is posted to the UI thread and mActivity is read there, so mActivity must still
        // be set when the runnable runs, not only when it is posted.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getCurrentReactContext() != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    // getRealMetrics includes the system bars, so this is the size of the whole
                    // display and not of the app window.
                    mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    WritableMap data = Arguments.createMap();
                    data.putInt("width", pxToDp(dm.widthPixels));
                    data.putInt("height", pxToDp(dm.heightPixels));
                    ComponentReactEventModule.sendEvent(getCurrentReactContext(), "UPDATE_SCREEN_INFO", data);
                }
            }
        });
    }

    /**
     * Rounds up: 1080 px at density 2.75 is 392.7, returned as 393.
     */
    private int pxToDp(int px) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return (int) Math.ceil(px / density);
    }

    public void setForeground(boolean foreground) {
        // tryAntiAddiction reads this flag to choose between notifying now and deferring the
        // notice.
        isForeground = foreground;
    }

    public boolean isNeedAntiAddiction() {
        return isNeedAntiAddiction;
    }

    public void setNeedAntiAddiction(boolean needAntiAddiction) {
        // Only tryAntiAddiction sets this to true here. Whoever delivers the deferred notice is
        // responsible for clearing it.
        isNeedAntiAddiction = needAntiAddiction;
    }

    public void onAntiAddictionCallback() {
        // Without a stored auth callback the notice is dropped, and the pending flag is left as it
        // is.
        if (mAuthCallback != null) {
            mAuthCallback.onAntiAddictionCallback();
        }
    }

    /**
     * The view's anti-addiction notice: told now in the foreground, otherwise on the next resume
     * (ComponentView's listener).
     */
    public void tryAntiAddiction() {
        if (isForeground) {
            onAntiAddictionCallback();
        } else {
            setNeedAntiAddiction(true);
        }
    }

    /**
     * finishAffinity closes the task's activities, then System.exit ends the process.
     */
    public void tryExitApp() {
        mActivity.finishAffinity();
        System.exit(0);
    }

    // ------------------------------ React Native view / events ------------------------------

    /**
     * Null until the component view has been made.
     */
    public ReactContext getCurrentReactContext() {
        if (mComponentView != null) {
            return mComponentView.getCurrentReactContext();
        }
        return null;
    }

    public boolean isReactNativeInit() {
        return isReactNativeInit;
    }

    /**
     * Called by the view when it has started; the queued events go out then.
     */
    public void setReactNativeInit(boolean init) {
        // Passing false sends nothing and does not recall events already sent.
        isReactNativeInit = init;
        if (isReactNativeInit) {
            // The map is not cleared here, so clearing it is left to clearEvents.
            ComponentReactEventModule.sendEvents(getCurrentReactContext(), events);
        }
    }

    public void setEvent(String event, WritableMap data) {
        events.put(event, data);
    }

    public void clearEvents() {
        events.clear();
    }

    public void tryShowComponentView() {
        // Nothing is shown until initComponentService has made the view.
        if (mComponentView != null) {
            mComponentView.showComponentView(getActivity());
        }
    }

    /**
     * Runs on the UI thread, since the view may ask from another thread. A closed view no longer
     * shows downloads.
     */
    public void tryCloseView() {
        // Returns quietly before init and after onDestroy.
        if (mComponentView == null || mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mComponentView.tryCloseView();
                AppManagerController.instance().setDownloadInView(false);
            }
        });
    }

    public void showDownloadView() {
        // Showing the view and asking it to open the download page are posted together, so the
        // view is visible before the event arrives.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tryShowComponentView();
                ComponentReactEventModule.sendEvent(getCurrentReactContext(), "APPMANAGER_OPEN_DOWNLOAD_VIEW", Arguments.createMap());
            }
        });
    }

    /**
     * Sent only while the download view is open. status is an int; fileName, total, downloaded
     * and progress are strings.
     */
    public void sendDownloadProgressIntoView(Map<String, Object> downloadInfo) {
        if (!AppManagerController.instance().isDownloadInView()) {
            return;
        }
        WritableMap data = Arguments.createMap();
        for (String key : downloadInfo.keySet()) {
            Object value = downloadInfo.get(key);
            // Integer values keep their type. Anything else, including Long or Double, is sent as
            // its string form, and a null value becomes the text "null".
            if (value instanceof Integer) {
                data.putInt(key, (Integer) value);
            } else {
                data.putString(key, String.valueOf(value));
            }
        }
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "APPMANAGER_DOWNLOAD_PROGRESS", data);
    }

    public String getKmsConfigParams(String key) {
        return AppManagerController.instance().getKmsConfigParams(key);
    }

    // ------------------------------ Auth / account ------------------------------

    /**
     * Shows the view and asks it for a login; the answer arrives through onLoginSuccessed or
     * onLoginFailed.
     */
    public void doLogin(Activity activity, AuthActionCallback callback, boolean enableAccountCenter) {
        // The activity passed here replaces mActivity, so later UI-thread posts and browser
        // launches use it.
        mActivity = activity;
        // Replaces any earlier auth callback, so a late answer to an earlier login goes to this
        // one.
        mAuthCallback = callback;
        mStartThirdLoginTime = System.currentTimeMillis();
        tryShowComponentView();
        WritableMap data = Arguments.createMap();
        // The flag is sent as the text "true" or "false", not as a boolean.
        data.putString("EnableAccountCenter", String.valueOf(enableAccountCenter));
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_LOGIN", data);
    }

    public long getStartThirdLoginTime() {
        return mStartThirdLoginTime;
    }

    public boolean isLogined() {
        return isLogined;
    }

    public void onLoginSuccessed(HashMap map) {
        // The flag is set even when no callback is stored.
        isLogined = true;
        if (mAuthCallback != null) {
            mAuthCallback.onLoginSuccessed(map);
        }
    }

    public void onLoginFailed(int code, String msg) {
        if (mAuthCallback != null) {
            mAuthCallback.onLoginFailed(code, msg);
        }
    }

    public void Logout() {
        // This only asks the view. isLogined stays true until the answer reaches
        // callToLogoutCallback.
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_LOGOUT", Arguments.createMap());
    }

    /**
     * Reached from the view's logout answer and from the user plug-in's logout (XSDK code 7).
     */
    public void callToLogoutCallback() {
        isLogined = false;
        if (mAuthCallback != null) {
            mAuthCallback.onLogoutSuccessed();
        }
    }

    /**
     * The answer arrives through onRefreshTokenSuccess or onRefreshTokenFailed.
     */
    public void refreshOAuthToken(String oauthToken) {
        WritableMap data = Arguments.createMap();
        data.putString("OAuthToken", oauthToken);
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_REFRESH_TOKEN", data);
    }

    public void onRefreshTokenSuccess(HashMap map) {
        if (mAuthCallback != null) {
            mAuthCallback.onRefreshTokenSuccess(map);
        }
    }

    public void onRefreshTokenFailed(int code, String response) {
        if (mAuthCallback != null) {
            mAuthCallback.onRefreshTokenFailed(code, response);
        }
    }

    public void tryCloseLoginView() {
        // Closes whatever the component view shows, not only the login page.
        tryCloseView();
    }

    /**
     * The answer arrives through onRealNameChecked.
     */
    public void tryOpenRealNameView() {
        // The view is shown first so the real-name page has a place to appear.
        tryShowComponentView();
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "AUTH_NATIVE_REALNAME", Arguments.createMap());
    }

    public void onRealNameChecked(boolean flag, HashMap info) {
        if (mAuthCallback != null) {
            mAuthCallback.onRealNameChecked(flag, info);
        }
    }

    /**
     * The answers arrive through onUserLogout and onUserDeletion.
     */
    public void showUserCenterView(String url, UserActionCallback callback) {
        // Stored before the event goes out, so the view's answer always finds this callback.
        mUserCallback = callback;
        tryShowComponentView();
        WritableMap data = Arguments.createMap();
        data.putString("Url", url);
        ComponentReactEventModule.sendEvent(getCurrentReactContext(), "USER_NATIVE_USER_CENTER", data);
    }

    public void onUserLogout() {
        // Clears the login flag even when no user callback is stored.
        isLogined = false;
        if (mUserCallback != null) {
            mUserCallback.LogoutCallback();
        }
    }

    public void onUserDeletion(String msg) {
        isLogined = false;
        if (mUserCallback != null) {
            mUserCallback.DeletionCallback(msg);
        }
    }

    public String getDeviceId() {
        return DataUtility.getDeviceId();
    }

    public void setSpm(String spm) {
        DataUtility.setAppSpm(spm);
    }

    public String getChannelPlatform() {
        return DataUtility.getAppChannel();
    }

    // ------------------------------ Pay ------------------------------

    /**
     * Every value is handed to the plug-in as a string. The plug-in's result reaches the view as
     * XSDK_HANDLE_IAP_CALLBACK, and the view answers through onPaySuccessed or onPayFailed.
     */
    public void doPay(Activity activity, IAPActionCallback callback, HashMap<String, Object> params) {
        // Stored first, even when there is no plug-in, so the failure below reaches this callback.
        // A null callback here would throw on that path.
        mIAPCallback = callback;
        InterfaceIAP iap = AgentManger.getInstance().getIAPPlugin();
        // With no IAP plug-in the caller is told at once, and no payment starts.
        if (iap == null) {
            Log.w(TAG, "no IAP plugin");
            mIAPCallback.onPayFailed(ErrorCode.PAY_ERROR_NO_PLUGIN, "支付插件不存在");
            return;
        }
        Hashtable<String, String> productInfo = new Hashtable<>();
        // Each value becomes text: an Integer 600 becomes "600" and a null value becomes "null".
        // Keys are kept as they are.
        for (String key : params.keySet()) {
            productInfo.put(key, String.valueOf(params.get(key)));
        }
        // Returns without waiting. The result arrives later through the view, as described above.
        iap.payForProduct(productInfo);
    }

    public void onPaySuccessed() {
        if (mIAPCallback != null) {
            mIAPCallback.onPaySuccessed();
        }
    }

    public void onPayFailed(int code, String msg) {
        if (mIAPCallback != null) {
            mIAPCallback.onPayFailed(code, msg);
        }
    }

    public boolean getIsShowUser() {
        return isShowUser;
    }

    public void replaceOrderSuccess() {
        if (mIAPCallback != null) {
            mIAPCallback.onReplaceOrderSuccessed();
        }
    }

    public void replaceOrderFailed(int code, String msg) {
        if (mIAPCallback != null) {
            mIAPCallback.onReplaceOrderFailed(code, msg);
        }
    }

    // ------------------------------ Share ------------------------------

    public void share(String platform, Hashtable<String, Object> params, ShareActionCallback callback) {
        // Stored before sharing starts, so a result that ShareService reports straight away still
        // finds it.
        mShareCallback = callback;
        ShareService.instance().share(platform, params);
    }

    public void onShareSuccess(String platform) {
        if (mShareCallback != null) {
            mShareCallback.onSuccess();
        }
        // Analytics records every outcome, with or without a callback. A success is reported with
        // code 0 and an empty message.
        AnalyticsService.getInstance().completeShare(platform, true, 0, "");
    }

    public void onShareFailed(String platform, int code, String msg) {
        if (mShareCallback != null) {
            mShareCallback.onFailed(code, msg);
        }
        AnalyticsService.getInstance().completeShare(platform, false, code, msg);
    }

    // ------------------------------ App manager ------------------------------

    /**
     * App links queued before a callback existed are replayed at once.
     */
    public void setAppManagerCallback(AppManagerCallback callback) {
        mAppManagerCallback = callback;
        AppManagerController.instance().onDeepLinks();
    }

    public AppManagerCallback getAppManagerCallback() {
        return mAppManagerCallback;
    }

    public void handleAppLinks(Intent intent) {
        AppManagerController.instance().handleAppLinks(intent);
    }

    public void getRemoteABTestValue(String key, ABTestCallBack callBack) {
        AppManagerController.instance().getRemoteABTestObject(key, callBack);
    }

    /**
     * Reports currentVersion (the app's version name), remoteVersion (the app-content version,
     * "0" until loaded) and isNeedUpdate ("true" when the remote one is higher). The flag is not
     * read: the one caller always passes true.
     */
    public void checkUpdate(boolean isCheck) {
        if (mAppManagerCallback == null) {
            return;
        }
        String currentVersion = DataUtility.getAppVersionName();
        String remoteVersion = AppManagerController.instance().getRemoteVersion();
        HashMap<String, String> result = new HashMap<>();
        result.put("currentVersion", currentVersion);
        result.put("remoteVersion", remoteVersion);
        // For example, a remote "1.10.0" against a current "1.9" compares 10 with 9, so
        // isNeedUpdate is "true". Equal versions or an older remote give "false".
        result.put("isNeedUpdate", String.valueOf(compareVersion(remoteVersion, currentVersion) > 0));
        mAppManagerCallback.onCheckUpdate(result);
    }

    /**
     * Compares dotted versions part by part as numbers: "1.10" is higher than "1.9", and a
     * missing part counts as 0.
     */
    private int compareVersion(String v1, String v2) {
        // split takes a regular expression, so the dot is escaped: "1.2" gives ["1", "2"].
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // The shorter version is padded with zeros, so "1.0" equals "1".
            int x = i < a.length ? versionPart(a[i]) : 0;
            int y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) {
                // The first part that differs decides the result, and only the sign of the return
                // value matters.
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private int versionPart(String part) {
        // Non-digits are removed within a part, so "3-beta" counts as 3 and "rc" as 0. Digits on
        // both sides of a letter are joined, so "1a2" counts as 12. A run of digits beyond the int
        // range makes parseInt throw.
        String digits = part.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public void openWebView(String url) {
        AppManagerController.instance().openWebView(url);
    }

    public void openNativeWebView(String url, int orientation) {
        AppManagerController.instance().openNativeWebView(url, orientation);
    }

    /**
     * Opens the url in the device's browser.
     */
    public void openWebLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Started from mActivity, so mActivity must be set. If no app can handle the url,
        // startActivity throws ActivityNotFoundException.
        mActivity.startActivity(intent);
    }

    public void noticeConfirm() {
        // Dropped when no app-manager callback has been set.
        if (mAppManagerCallback != null) {
            mAppManagerCallback.onNoticeConfirmCallback();
        }
    }
}
