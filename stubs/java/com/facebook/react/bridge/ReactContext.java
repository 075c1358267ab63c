// Stand-in for React Native's ReactContext: React Native's Android engine cannot run on this JVM, so the
// context holds the created native modules by class, and its device event emitter records each event in
// DeviceEventManagerModule.EMITTED instead of sending it to JavaScript.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private final Map<Class<?>, NativeModule> mNativeModules = new LinkedHashMap<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    DeviceEventManagerModule.EMITTED.add(new AbstractMap.SimpleEntry<>(eventName, data));
                }
            };

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        mNativeModules.put(module.getClass(), module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        return moduleInterface.cast(mNativeModules.get(moduleInterface));
    }

    /** The only JavaScript module the code asks for is the device event emitter. */
    public <T> T getJSModule(Class<T> jsInterface) {
        // Asking for any other interface makes cast throw ClassCastException, where React Native
        // returns a proxy for whichever JavaScript module is asked for.
        return jsInterface.cast(mEventEmitter);
    }
}
