/*
 * Listener for plug-in results; PluginWrapper.callback calls every registered one.
 */
package com.belsalix.xsdk;

/**
 * Receives every plug-in result handed to PluginWrapper.callback.
 */
public interface ActionCallback {

    void onActionResult(Object plugin, int code, String result);
}
