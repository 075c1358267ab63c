// Stand-in for React Native's DeviceEventManagerModule: React Native's Android engine cannot run on this JVM,
// so there is no JavaScript to receive events; emitted events are recorded in EMITTED (name -> data),
// where a test playing the JavaScript view reads them.
package com.facebook.react.modules.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DeviceEventManagerModule {

    public static final List<Map.Entry<String, Object>> EMITTED =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Object>>());

    /**
     * React Native's emitter interface extends JavaScriptModule; this one extends nothing.
     */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
