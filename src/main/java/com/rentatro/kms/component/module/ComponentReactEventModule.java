/*
 * Delivers native events to the JavaScript side through React Native's device event emitter, but
 * only after ComponentService reports React Native as initialized. Before that, sendEvent hands
 * single events to ComponentService.setEvent instead of emitting them, and sendEvents emits a
 * batch of named events and then calls clearEvents.
 */
package com.rentatro.kms.component.module;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.rentatro.kms.component.ComponentService;

import java.util.HashMap;
import java.util.Objects;

public class ComponentReactEventModule {
    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        if (ComponentService.getInstance().isReactNativeInit()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            ComponentService.getInstance().setEvent(eventName, params);
        }
    }

    public static void sendEvents(ReactContext reactContext, HashMap<String, WritableMap> paramsHashMap) {
        // When React Native is not initialized, nothing is emitted or cleared. Each stored map is
        // merged into a new map before it is emitted. A key mapped to null makes requireNonNull
        // throw, which stops the loop before clearEvents runs.
        if (ComponentService.getInstance().isReactNativeInit()) {
            for (String key : paramsHashMap.keySet()) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.merge(Objects.requireNonNull(paramsHashMap.get(key)));
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(key, writableMap);
            }
            ComponentService.getInstance().clearEvents();
        }
    }
}
