/*
 * Delivers named events to the React Native JS side through RCTDeviceEventEmitter. When the view
 * has not reported a successful init, or no React context exists, sendEvent stores the event in
 * ComplianceService instead. sendEvents is the flush step: it emits every stored event and then
 * clears the store in ComplianceService.
 */
package com.rentatro.kms.compliance.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.compliance.ComplianceService;

import java.util.HashMap;

public class ComplianceReactEventModule {

    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        if (!ComplianceService.getInstance().isInitSuccess()) {
            ComplianceService.getInstance().setEvent(eventName, params);
            return;
        }
        if (reactContext == null) {
            ComplianceService.getInstance().setEvent(eventName, params);
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    public static void sendEvents(ReactContext reactContext, HashMap<String, WritableMap> events) {
        // Without a context, nothing is emitted and the stored events are kept rather than
        // cleared.
        if (reactContext == null) {
            return;
        }
        for (String key : events.keySet()) {
            WritableMap event = events.get(key);
            // Each event is emitted as a fresh map with the stored values merged in, not as the
            // stored map itself.
            WritableMap param = Arguments.createMap();
            param.merge(event);
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, param);
        }
        ComplianceService.getInstance().clearEvents();
    }

}
