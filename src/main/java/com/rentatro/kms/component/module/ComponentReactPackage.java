/*
 * Registers the component view's native side with the React host: each call builds a new list
 * holding one new ComponentReactJavaModule bound to the context it is given.
 */
package com.rentatro.kms.component.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The component view's native module: ComponentReactJavaModule.
 */
public class ComponentReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ComponentReactJavaModule(reactContext));
        return modules;
    }
}
