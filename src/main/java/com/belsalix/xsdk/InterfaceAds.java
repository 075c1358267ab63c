/*
 * Contract for an ads plug-in, limited here to its name and version.
 */
package com.belsalix.xsdk;

public interface InterfaceAds {

    String getPluginName();

    String getPluginVersion();
}
