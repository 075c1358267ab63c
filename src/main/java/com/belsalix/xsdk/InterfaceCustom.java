/*
 * Contract for a custom plug-in, limited to reporting its name and version.
 */
package com.belsalix.xsdk;

public interface InterfaceCustom {

    String getPluginName();

    String getPluginVersion();
}
