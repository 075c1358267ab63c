/*
 * React Native module whose methods the JavaScript view calls. Each method forwards to the
 * ComponentService, AppManagerController or NoticeService singleton; the module keeps no state of
 * its own. ReadableMap arguments are turned into HashMaps with toHashMap before they are passed
 * on, so the receivers only ever see plain Java maps. Only the two getters at the end return a
 * value.
 */
package com.rentatro.kms.component.module;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.component.ComponentService;
import com.rentatro.kms.component.appmanager.AppManagerController;
import com.rentatro.kms.component.appmanager.notice.NoticeService;

import javax.annotation.Nonnull;

/**
 * The component view's answers to the events it gets from ComponentService, each handed on to
 * the callback that waits for it.
 */
public class ComponentReactJavaModule extends ReactContextBaseJavaModule {

    public ComponentReactJavaModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * The JavaScript side looks the module up by this name, which differs from the class name;
     * changing it breaks every call from the view.
     */
    @Override
    public String getName() {
        return "ComponentReactNativeModule";
    }

    /**
     * Methods without the blocking flag are queued by React Native and run on its native modules
     * thread, not the UI thread, so the singletons are entered from that thread.
     */
    @ReactMethod
    public void onViewInitSuccess(boolean success) {
        ComponentService.getInstance().setReactNativeInit(success);
    }

    @ReactMethod
    public void tryCloseView() {
        ComponentService.getInstance().tryCloseView();
    }

    /**
     * The view must pass a map, since it is dereferenced to convert it; the same holds for every
     * ReadableMap parameter below.
     */
    @ReactMethod
    public void onLoginSuccessed(ReadableMap map) {
        ComponentService.getInstance().onLoginSuccessed(map.toHashMap());
    }

    @ReactMethod
    public void onLoginFailed(int code, String msg) {
        ComponentService.getInstance().onLoginFailed(code, msg);
    }

    /**
     * The view's logout answer goes to callToLogoutCallback, while onUserLogout below is a
     * separate path into ComponentService.
     */
    @ReactMethod
    public void onLogoutSuccessed() {
        ComponentService.getInstance().callToLogoutCallback();
    }

    @ReactMethod
    public void onRefreshTokenSuccess(ReadableMap map) {
        ComponentService.getInstance().onRefreshTokenSuccess(map.toHashMap());
    }

    @ReactMethod
    public void onRefreshTokenFailed(int code, String response) {
        ComponentService.getInstance().onRefreshTokenFailed(code, response);
    }

    @ReactMethod
    public void onRealNameChecked(boolean flag, ReadableMap info) {
        ComponentService.getInstance().onRealNameChecked(flag, info.toHashMap());
    }

    @ReactMethod
    public void onPaySuccessed() {
        ComponentService.getInstance().onPaySuccessed();
    }

    @ReactMethod
    public void onPayFailed(int code, String msg) {
        ComponentService.getInstance().onPayFailed(code, msg);
    }

    @ReactMethod
    public void onUserLogout() {
        ComponentService.getInstance().onUserLogout();
    }

    @ReactMethod
    public void onUserDeletion(String msg) {
        ComponentService.getInstance().onUserDeletion(msg);
    }

    /**
     * The JavaScript name onAntiAddiction maps to tryAntiAddiction, so a search for one name does
     * not find the other.
     */
    @ReactMethod
    public void onAntiAddiction() {
        ComponentService.getInstance().tryAntiAddiction();
    }

    @ReactMethod
    public void onGetVariantInfoSuccess(ReadableMap variant) {
        AppManagerController.instance().onGetVariantInfoSuccess(variant.toHashMap());
    }

    @ReactMethod
    public void onGetVariantInfoFailed(int code, String msg) {
        AppManagerController.instance().onGetVariantInfoFailed(code, msg);
    }

    @ReactMethod
    public void noticeConfirm() {
        NoticeService.instance().noticeConfirm();
    }

    @ReactMethod
    public void openDownloadView(String url) {
        AppManagerController.instance().openDownloadView(url);
    }

    /**
     * Runs on the JavaScript thread and returns the map directly, so the view waits while
     * AppManagerController builds it.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getKmsConfig() {
        return AppManagerController.instance().getKmsConfig();
    }

    /**
     * The key is passed through unchanged; what it selects is decided by
     * AppManagerController.getParams.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getParams(String key) {
        return AppManagerController.instance().getParams(key);
    }
}
