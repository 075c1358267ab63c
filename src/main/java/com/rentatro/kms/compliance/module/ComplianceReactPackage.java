/*
 * Registers one native module, ComplianceReactJavaModule, with React Native. Each call to
 * createNativeModules builds a new module bound to the context it is given.
 */
package com.rentatro.kms.compliance.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ComplianceReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ComplianceReactJavaModule(reactContext));
        return modules;
    }
}
