/*
 * A React Native bridge module, registered as "ComplianceReactNativeModule", through which the
 * compliance JS view calls into native code. Nearly every method delegates to the
 * ComplianceService singleton. The synchronous methods return values directly to JS, such as
 * screen size, params, config, adapter info, folding state and orientation. The asynchronous ones
 * report view events or ask for actions: init result, close, exit, button clicks, permission
 * requests and dialogs. Boolean flags are also read and written in the "KMS_SHARED_PROPERTIES"
 * preferences of the service's current activity.
 */
package com.rentatro.kms.compliance.module;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.rentatro.kms.compliance.ComplianceService;
import com.rentatro.kms.compliance.logdog.ComplianceAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class ComplianceReactJavaModule extends ReactContextBaseJavaModule {

    private Context context;

    public ComplianceReactJavaModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        // JS looks the module up by this string, so changing it breaks every call from the view.
        return "ComplianceReactNativeModule";
    }

    @ReactMethod
    public void onViewInitSuccess(boolean success) {
        // The flag stored here decides whether ComplianceReactEventModule.sendEvent emits events
        // or stores them.
        ComplianceService.getInstance().initSuccessed(success);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void log(ReadableMap map) {
        HashMap<String, Object> properties = map.toHashMap();
        // The builder takes "info" as a JSONObject; the view sends it as a map.
        Object info = properties.get("info");
        if (info instanceof Map) {
            properties.put("info", new JSONObject((Map) info));
        }
        // newBuilder resets the shared builder state, so the JS map alone defines the record. A
        // missing level becomes info.
        ComplianceAttribute attribute = ComplianceAttribute.Builder.newBuilder(properties).build();
        ComplianceService.getInstance().log(attribute);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getScreenWidth() {
        return ComplianceService.getInstance().getScreenWidth();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getScreenHeight() {
        return ComplianceService.getInstance().getScreenHeight();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getModuleParams() {
        return ComplianceService.getInstance().getParams();
    }

    @ReactMethod
    public void tryCloseView() {
        ComplianceService.getInstance().tryCloseView();
    }

    @ReactMethod
    public void tryExitApp() {
        ComplianceService.getInstance().tryExitApp();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean getSharedProperties(String key) {
        // With no current activity, the result is false, the same as for a key that was never set.
        Activity activity = ComplianceService.getInstance().getActivity();

        if (activity != null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(key, false);
        }
        return false;
    }

    @ReactMethod
    public void setSharedProperties(String key, boolean value) {

        Activity activity = ComplianceService.getInstance().getActivity();
        if (activity != null) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("KMS_SHARED_PROPERTIES", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            // commit writes synchronously, so the value is saved before the bridge call returns.
            editor.commit();
        }
    }

    @ReactMethod
    public void preLaunchSuccessed() {
        ComplianceService.getInstance().onSuccessed(true);
    }

    @ReactMethod
    public void tryRequestPermissions(ReadableArray permissionsArray) {

        ArrayList<String> tmpPermissions = new ArrayList<>();

        // Every element is read as a string. An empty array skips the request entirely.
        for (int i = 0; i < permissionsArray.size(); i++) {
            tmpPermissions.add(permissionsArray.getString(i));
        }
        if (!tmpPermissions.isEmpty()) {
            String[] permissions = new String[tmpPermissions.size()];
            // The request uses request code 0 on the service's current activity, and the grant
            // result is delivered to that activity, not back to JS here.
            ComplianceService.getInstance().getActivity().requestPermissions(tmpPermissions.toArray(permissions), 0);
        }
    }

    @ReactMethod
    public void showAlertDialog(ReadableMap params, Callback callback) {
        HashMap<String, Object> properties = params.toHashMap();
        // The JS callback goes to the service, which decides whether and when it is invoked. A
        // React Native callback can be invoked only once.
        ComplianceService.getInstance().showAlertDialog(properties, callback);
    }

    @ReactMethod
    public void onViewButtonClicked(String type, String url) {

        ComplianceService.getInstance().onViewButtonClicked(type, url);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableMap getKmsConfig() {
        return ComplianceService.getInstance().getKmsConfig();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getAdapterInfo() {
        // Adapter info is computed for whatever activity the service currently holds.
        return ComplianceService.getInstance().getAdaptiveInfo(ComplianceService.getInstance().getActivity());
    }


    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getFoldingState() {
        return ComplianceService.getInstance().getFoldingState();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getOrientation() {
        // Returns the orientation the activity requested (an ActivityInfo.SCREEN_ORIENTATION_*
        // constant), not the device's current physical orientation.
        return ComplianceService.getInstance().getActivity().getRequestedOrientation();
    }
}
