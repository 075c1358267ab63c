/*
 * Contract for a risk-control plug-in, limited to its name and version.
 */
package com.belsalix.xsdk;

public interface InterfaceRiskControl {

    String getPluginName();

    String getPluginVersion();
}
