/*
 * Contract for a verification plug-in: name, version and a verification token.
 */
package com.belsalix.xsdk;

public interface InterfaceVerification {

    String getPluginName();

    String getPluginVersion();

    String getVerificationToken();
}
