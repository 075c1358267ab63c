/*
 * Contract for a user plug-in: name, version, user id and access token.
 */
package com.belsalix.xsdk;

public interface InterfaceUser {

    String getPluginName();

    String getPluginVersion();

    String getUserId();

    String getAccessToken();
}
