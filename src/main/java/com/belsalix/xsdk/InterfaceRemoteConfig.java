/*
 * Contract for a remote-config plug-in, which only reports its name.
 */
package com.belsalix.xsdk;

public interface InterfaceRemoteConfig {

    String getPluginName();
}
