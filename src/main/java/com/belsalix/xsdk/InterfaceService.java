/*
 * Contract for a service plug-in, which only reports its name.
 */
package com.belsalix.xsdk;

public interface InterfaceService {

    String getPluginName();
}
