/*
 * Besides being started through initModule, a module reports its name and version and accepts core
 * events, each given as a key with string parameters.
 */
package com.rentatro.kms.core;

import android.app.Activity;

import java.util.HashMap;

/**
 * A KMS module that CoreWrapper creates through its (Context) constructor once compliance passes.
 */
public interface ModuleBaseInterface {

    void sendCoreEvent(String key, HashMap<String, String> params);

    void initModule(Activity activity);

    String getModuleName();

    String getModuleVersion();
}
